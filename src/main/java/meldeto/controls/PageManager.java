package meldeto.controls;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.AbstractButton;

/**
 * Manages the buttons used to change pages of a {@link Pageable} target.
 */
public class PageManager extends Component implements PageChangeListener, ActionListener {
    /**
     * Buttons are kept in registration order. In previous/next mode, index 0 is previous and index
     * 1 is next.
     */
    protected ArrayList<AbstractButton> _PageButtons = new ArrayList<AbstractButton>();
    /**
     * Maps each configured button to the page it selects, MORE_ACTION for the More button, or -1
     * for a disabled previous/next button at an end.
     */
    private HashMap<AbstractButton, Integer> _ButtonMapping = new HashMap<AbstractButton, Integer>();

    private ArrayList<Integer> PageValues;

    private Pageable _Target;

    private boolean _IsNextPrevious;
    private boolean _WrapAround;
    /**
     * Sentinel for the More button. A page whose value is Integer.MIN_VALUE would be treated as
     * More.
     */
    private static final int MORE_ACTION = Integer.MIN_VALUE;
    /**
     * Configuration index of the first page shown. More advances it, and
     * configureMultiplePageButtons resets it.
     */
    private int _PageButtonStartingOffset = 0;


    /**
     * Header text of the button which increases the page count
     */
    private String _moreButtonText = "More";

    /**
     * The standard format of all page buttons used by formatButtonText
     */
    private String _pageButtonTextFormat = "%s";

    /**
     * If this is false, the More button will appear directly after the
     * other pages. Otherwise it will always occur in the same spot (in the
     * last button position)
     */
    private boolean _moreButtonPositionFixed = false;


    /**
     * Gets the text for the more button
     *
     * @return
     */
    public String getMoreButtonText() {
        return _moreButtonText;
    }

    /**
     * Sets the text for the more button
     *
     * @param moreButtonText
     */
    public void setMoreButtonText(String moreButtonText) {
        this._moreButtonText = moreButtonText;
    }

    /**
     * Gets the format for the text of the page buttons
     *
     * @return
     */
    public String getPageButtonTextFormat() {
        return _pageButtonTextFormat;
    }

    /**
     * Gets the fixed position state of the more button
     *
     * @return True if the More button is always at
     * the end of the page selection, otherwise false
     */
    public boolean isMoreButtonPositionFixed() {
        return _moreButtonPositionFixed;
    }

    /**
     * Sets the fixed position state of the more button.
     *
     * @param moreButtonPositionFixed True if the More button is always at
     *                                the end of the page selection, otherwise false
     */
    public void setMoreButtonPositionFixed(boolean moreButtonPositionFixed) {
        this._moreButtonPositionFixed = moreButtonPositionFixed;
    }

    /**
     * Sets the text format of page buttons that are used
     *
     * @param pageButtonTextFormat
     */
    public void setPageButtonTextFormat(String pageButtonTextFormat) {
        this._pageButtonTextFormat = pageButtonTextFormat;
    }

    public PageManager() {
        // Never drawn. It only ties registered buttons to the target.
        setVisible(false);
    }

    private ComponentListener _ComponentListener = new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
            target_Hidden();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            target_Shown();
        }
    };


    @Override
    public void addNotify() {
        // Listeners are removed before being added so that repeated add/remove cycles do not
        // attach them twice. configureButtons dereferences _Target, so a target must be set before
        // this is added.
        super.addNotify();
        if (_Target != null) {
            registerTargetListeners(_Target);
        }
        for (AbstractButton b : _PageButtons) {
            b.removeActionListener(this);
            b.addActionListener(this);
        }
        configureButtons();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (_Target != null) {
            unregisterTargetListeners(_Target);
        }
        for (AbstractButton b : _PageButtons) {
            b.removeActionListener(this);
        }
    }

    public void setTarget(Pageable target) {
        if (_Target != null) {
            unregisterTargetListeners(_Target);
        }

        _Target = target;

        if (_Target != null) {
            registerTargetListeners(_Target);
        }
    }

    private void unregisterTargetListeners(Pageable target) {
        target.removePageChangeListener(this);
        if (target instanceof Component) {
            ((Component) target).removeComponentListener(_ComponentListener);
        }
    }

    private void registerTargetListeners(Pageable target) {
        // Unregistering first keeps repeated registration from adding this listener a second time.
        unregisterTargetListeners(target);
        target.addPageChangeListener(this);
        if (target instanceof Component) {
            ((Component) target).addComponentListener(_ComponentListener);
        }
    }

    public void registerButton(AbstractButton pageBtn) {
        _PageButtons.add(pageBtn);
        pageBtn.addActionListener(this);
        // Resets to page-button mode. Calling this after registerButtons switches the mode back.
        _IsNextPrevious = false;
    }

    /**
     * Registers a previous/next button pair instead of individual page buttons.
     *
     * @param PreviousButton
     * @param NextButton
     * @param WrapAround
     */
    public void registerButtons(AbstractButton PreviousButton, AbstractButton NextButton, boolean WrapAround) {
        // Previous and next must be the first two registered buttons, because
        // configureNextPreviousButtons reads indices 0 and 1.
        registerButton(PreviousButton);
        registerButton(NextButton);
        _IsNextPrevious = true;
        _WrapAround = WrapAround;
    }

    private void target_Hidden() {
        for (AbstractButton b : _PageButtons)
            b.setVisible(false);
    }

    private void target_Shown() {
        configureButtons();
    }

    /**
     * Configures the registered buttons which trigger page changes,
     * either as previous/next buttons or as individual page buttons.
     */
    public void configureButtons() {
        // Requires a non-null target.
        ArrayList<Pageable.ButtonConfiguration> Configuration = _Target.getButtonConfiguration();

        if (_IsNextPrevious) {
            configureNextPreviousButtons(Configuration);
        } else {
            configureMultiplePageButtons(Configuration);
        }
    }

    /**
     * Gets the number of buttons available, given a specific page count
     *
     * @param PageCount
     * @return
     */
    protected int getAvailableButtonCount(int PageCount) {
        // Hook for subclasses. The base version ignores the page count and offers every registered
        // button.
        return _PageButtons.size();
    }


    private void configureMultiplePageButtons(ArrayList<Pageable.ButtonConfiguration> Configuration) {
        int ButtonsNeeded = 0;

        // A single page shows no page buttons.
        if (Configuration.size() == 1) {
            ButtonsNeeded = 0;
        } else {
            ButtonsNeeded = Configuration.size();
        }
        int ButtonsAvailable = getAvailableButtonCount(Configuration.size());

        // We're already at the end of hidden buttons, put the pointer back to the beginning
        if (ButtonsNeeded <= ButtonsAvailable) {
            _PageButtonStartingOffset = 0;
        } else if (_PageButtonStartingOffset >= Configuration.size()) {
            _PageButtonStartingOffset = 0;
        }
        int ButtonIndex = 0;
        int CurrentPage = _Target.getPageValue();
        if (ButtonsNeeded > 0) {
            for (int ConfigIndex = _PageButtonStartingOffset; ConfigIndex < Configuration.size(); ConfigIndex++) {

                Pageable.ButtonConfiguration config = Configuration.get(ConfigIndex);
                if (ButtonIndex >= _PageButtons.size() || ButtonIndex >= ButtonsAvailable) {
                    break;
                }
                AbstractButton Button = _PageButtons.get(ButtonIndex);

                Button.setVisible(true);
                Button.setText(formatButtonText(config));
                Button.setSelected((CurrentPage == config.PageValue));
                _ButtonMapping.put(Button, config.PageValue);
                ButtonIndex++;
            }
        }
        int LastUsedButtonIndex = ButtonIndex - 1;
        for (; ButtonIndex < _PageButtons.size(); ButtonIndex++) {

            _PageButtons.get(ButtonIndex).setVisible(false);
        }

        // Example: 10 pages and 4 buttons at offset 0. Buttons 0 to 3 get pages 0 to 3, then
        // button 3, at min(4, 3), is relabelled More. Clicking it adds 3 to the offset, so pages 3
        // to 6 are shown next.
        if (ButtonsNeeded > ButtonsAvailable && ButtonsAvailable > 0) {
            // If the more button position is fixed, use the last
            // button available, otherwise put it in the next button
            // after the last page, unless that is going to be replaced,
            // in which case, put it on the last available button.
            int MoreIndex = _moreButtonPositionFixed ?
                    ButtonsAvailable - 1 :
                    Math.min(LastUsedButtonIndex + 1, (ButtonsAvailable - 1));
            AbstractButton Button = _PageButtons.get(MoreIndex);
            Button.setVisible(true);
            Button.setSelected(false);
            Button.setText(_moreButtonText);
            _ButtonMapping.put(Button, MORE_ACTION);
        }
    }

    protected String formatButtonText(Pageable.ButtonConfiguration config) {
        // The format receives Text first and PageValue second, so "%s" shows the caption and
        // "%2$d" shows the value.
        return String.format(_pageButtonTextFormat, config.Text, config.PageValue);
    }

    private void configureNextPreviousButtons(ArrayList<Pageable.ButtonConfiguration> Configuration) {
        _ButtonMapping.clear();

        AbstractButton Previous = _PageButtons.get(0);
        AbstractButton Next = _PageButtons.get(1);

        PageValues = new ArrayList<Integer>();

        for (Pageable.ButtonConfiguration config : Configuration) {
            PageValues.add(config.PageValue);
        }

        if (Configuration.size() > 1) {
            Previous.setVisible(true);
            Next.setVisible(true);

            int PageIndex = 0;

            // PageIndex is the first index whose value is at least the current page, or size() if
            // none is. This assumes the values are in ascending order. Example: for [0, 5, 10]
            // with current page 5, previous is 0 and next is 10.
            for (int PageValue : PageValues) {
                if (PageValue >= _Target.getPageValue()) {
                    break;
                }

                PageIndex++;
            }

            if (!_WrapAround) {
                Previous.setEnabled(PageIndex > 0);
                _ButtonMapping.put(Previous, PageIndex > 0 ? PageValues.get(PageIndex - 1) : -1);
                Next.setEnabled(PageIndex + 1 < PageValues.size());
                _ButtonMapping.put(Next, (PageIndex + 1 < PageValues.size()) ? PageValues.get(PageIndex + 1) : -1);
            } else {
                // With wraparound, previous from the first page goes to the last page, and next
                // from the last page goes to the first.
                _ButtonMapping.put(Previous, (PageIndex > 0) ? PageValues.get(PageIndex - 1) : (int) Iterables.getLast(PageValues));
                _ButtonMapping.put(Next, (PageIndex + 1 < PageValues.size()) ? PageValues.get(PageIndex + 1) : PageValues.get(0));
            }
        } else {
            Previous.setVisible(false);
            Next.setVisible(false);
        }
    }

    /**
     * @param evt
     * @see PageChangeListener#pageConfigurationChanged(EventObject)
     */
    public void pageConfigurationChanged(EventObject evt) {
        // While the target component is hidden, reconfiguring is skipped. target_Shown rebuilds
        // the buttons when it reappears.
        if (!(_Target instanceof Component) || ((Component) _Target).isVisible()) {
            configureButtons();
        }
    }

    public void pageValueChanged(PageValueChangedEventObject evt) {
        int Value = evt.getNewPageValue();

        if (_IsNextPrevious) {
            configureButtons();
        } else {
            for (AbstractButton b : _PageButtons) {
                if (_ButtonMapping.containsKey(b) && _ButtonMapping.get(b) == Value) {
                    b.setSelected(true);
                } else {
                    b.setSelected(false);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        AbstractButton Button = (AbstractButton) e.getSource();
        if (_ButtonMapping.containsKey(Button)) {
            Integer Action = _ButtonMapping.get(Button);
            if (Action == MORE_ACTION) {
                int MoreButtonIndex = _PageButtons.indexOf(Button);
                // Advances the offset by the More button's index, so the page that More covered is
                // shown first. Once the offset reaches the page count, it wraps to 0.
                _PageButtonStartingOffset += MoreButtonIndex;
                configureButtons();
            } else {
                // The stored mapping points at the current page, so it is recomputed from the
                // actual current page and then read again.
                if (_IsNextPrevious && _Target.getPageValue() == Action) {
                    configureButtons();
                    Action = _ButtonMapping.get(Button);
                }
                _Target.setPageValue(Action);
            }
        }
    }
}
