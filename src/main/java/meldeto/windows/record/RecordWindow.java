/*
 * Runs the record dialog as one lazily created, modal instance. Each supported area gets a tab
 * button and a CardLayout card holding its RecordControls panel. Switching tabs deactivates the
 * old card and activates the new one, moves the new card's save content into the Save panel, and
 * points the timing controls at its area. Hardware buttons are mapped to tab switches, cancel, or
 * the default button. When a scene is saved, a static listener list is notified on the Swing event
 * thread and the dialog hides.
 */
package meldeto.windows.record;

import com.google.common.base.Predicate;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.datacontroller.DataController;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.IntensityDataSource;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.LedState;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.Iterables2;
import meldeto.util.ListenerList;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWindow
    extends TransparentPanelDialogBase
    implements RecordControlHost {

    /**
     * Shared instance. disposeSingleton nulls it, so the next showWindow builds a fresh dialog.
     */
    private static RecordWindow s_Singleton;

    /**
     * Controller for the masked record intensity source, tied to the main window's menu. addNotify
     * turns it on and removeNotify turns it off, so it is active only while the dialog is
     * displayable.
     */
    private final DataController _controller =
        new DataController(
            Application.getWindow().getMenu(),
            IntensityDataSource.MASKED_RECORD,
            true
        );

    /**
     * Timing panel shown under the tabs only while Show Timing is toggled on. Its area follows the
     * active tab.
     */
    private TimingControls _timingControls;

    /** List of ActionListener to notify when a scene is saved. */
    private static final List<ActionListener> s_sceneSavedListeners =
        new ListenerList<>();

    /** Adds a listener to be notified when a scene is saved. */
    public static void addSceneSavedListener(ActionListener listener) {
        s_sceneSavedListeners.add(listener);
    }

    /** Removes a listener to be notified when a scene is saved. */
    public static void removeSceneSavedListener(ActionListener listener) {
        s_sceneSavedListeners.remove(listener);
    }
    
    /** Fire the scene saved notification in the Swing thread. */
    private static void fireSceneSaved() {
        // Off the event thread, the method reposts itself with invokeLater. The reposted call then
        // takes the else branch, so listeners only ever run on the Swing thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireSceneSaved();
                }
            });
        }
        else {
            // Listeners get a fixed event whose source is the boxed Integer 1, with id 1 and an
            // empty command. It carries nothing about which scene was saved.
            ActionEvent evt = new ActionEvent((Integer)1, 1, "");
            for (ActionListener listener : s_sceneSavedListeners) {
                listener.actionPerformed(evt);
            }
        }
    }

    public static void showWindow() {
        if (s_Singleton == null) {
            s_Singleton = new RecordWindow();
        }

        // The reference is held locally because systemReconfigured or showFileChanged may clear
        // s_Singleton while the modal dialog is up.
        RecordWindow window = s_Singleton;

        // The record mode LED blinks while the dialog is open. Once showModal returns, the mode
        // and sub-mode LEDs go back to steady ON for the application's current modes.
        Application.setRadioLEDs(
            Application.Mode.class,
            Application.Mode.RECORD,
            LedState.BLINK);
        window.showModal(Application.getWindow());
        Application.setRadioLEDs(
            Application.Mode.class,
            Application.getMode(),
            LedState.ON);
        Application.setRadioLEDs(
            Application.SubMode.class,
            Application.getSubMode(),
            LedState.ON);

        // If the singleton was cleared while this instance was showing, disposeSingleton skipped
        // disposing it, so it is disposed here after it closes.
        if (s_Singleton != window) {
            window.dispose();
        }
    }

    public static void systemReconfigured() {
        disposeSingleton();
    }

    public static void showFileChanged() {
        disposeSingleton();
    }

    /**
     * The reference is cleared first so showWindow builds a new instance next time. A showing
     * instance is left for showWindow to dispose once its modal call returns.
     */
    private static void disposeSingleton() {
        RecordWindow temp = s_Singleton;
        s_Singleton = null;
        if (temp != null && !temp.isShowing()) {
            temp.dispose();
        }
    }

    /**
     * Private, so instances are created only through showWindow.
     */
    private RecordWindow() {
        super(null, true);
        initComponents();
    }

    public void dispose() {
        // Releases every binding held by the controller's timing manager.
        _controller.getTimingManager().unbindAll();
    }

    public DataController getController() {
        return _controller;
    }

    @Override
    public void setDefaultButton(AbstractButton defaultButton) {
        super.setDefaultButton(defaultButton);
    }

    private void initComponents() {
        int margin = 5;

        // One fill column with 5 px side margins. Rows are a 40 px top gap, then the tab row, then
        // a filling content row, then a 5 px bottom margin.
        setLayout(
            new MigLayout(
                "fill, insets 0 0, gap 0 0",
                margin + "[fill]" + margin,
                "40[]0[fill]" + margin
            )
        );

        JButton cancelButton = new JButton("Cancel");
        StyleManager.Apply(cancelButton, ButtonClass.Normal);
        StyleManager.ApplyShamrock(cancelButton);
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                exitButtonActionPerformed();
            }
        });
        // Absolutely positioned at the right edge of the top gap, outside the flow rows below.
        this.add(cancelButton, "pos 1al 0, height 0.4in");
        setCancelButton(cancelButton);

        JPanel buttonRow = new JPanel(new MigLayout("insets 0 0", "[]10", "0:6:6[]"));
        buttonRow.setBackground(this.getBackground());
       
        final String tabConstraints = "aligny bottom, sizegroup tabs, height 35!";

        areaButtonGroup = new ButtonGroup();
        tabContents = new JPanel(new CardLayout());
        tabContents.setFocusable(false);
        tabContents.setBackground(
            StyleManager.getSelectedColor(ButtonClass.DetailsTab)
        );
        // Tabs are built in this fixed order, and only for supported areas. The first tab built
        // becomes the default selection the first time the dialog is shown.
        for (Area area : new Area[] {
            Area.STACK,
            Area.SUBMASTERS,
            Area.QUICKLOOK,
            Area.SUPERFADER,
            Area.CHASE
        }) {
            if (Capabilities.isSupported(area)) {
                JButton areaButton =
                    createModeTabButton(
                        Capabilities.getAreaTitle(area, false)
                    );
                // The enum name is used as the card name, and setCurrentArea parses it back with
                // Area.valueOf, so both must stay in step.
                areaButton.setActionCommand(area.name());
                areaButtonGroup.add(areaButton);

                areaButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent evt) {
                        areaTabClicked(evt);
                    }
                });
                buttonRow.add(areaButton, tabConstraints);
                areaButtonGroup.add(areaButton);
                
                RecordControls sub = initializeAreaContents(area);
                tabContents.add((Component)sub, area.name());
            }
        }
        
        add(buttonRow, "growy, wrap");
        // Every corner except north-west is rounded.
        final RoundedCornersBorder cornersBorder = new RoundedCornersBorder();
        cornersBorder.setCorners(
            EnumSet.of(Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST)
        );
        tabContents.setBorder(cornersBorder);
        add(tabContents, "growx, growy, wrap");
                
        JToggleButton showTiming = new JToggleButton("Show Timing");
        StyleManager.Apply(showTiming, ButtonClass.Normal);
        showTiming.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showTimingActionPerformed(e);
            }
        });
        // split 2 puts the toggle and the Save panel in the same cell, with the Save panel aligned
        // right.
        add(showTiming, "split 2, grow 0 0, height 0.4in, width 100");
        
        savePanel = new JPanel(new MigLayout(""));
        savePanel.setBackground(this.getBackground());
        savePanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Styles.groupBorder, 2),
            "Save",
            TitledBorder.CENTER,
            TitledBorder.TOP,
            Styles.labelFont)
        );
        add(savePanel, "alignx right, grow 0 0");
        
        _timingControls = new TimingControls(_controller.getTimingManager(), false);
        _timingControls.setVisible(false);
        // hidemode 3 makes the hidden timing panel take no layout space.
        add(_timingControls, "newline, grow 0 0, hidemode 3");
    }

    /**
     * Maps each area to its panel type. QUICKLOOK, SUPERFADER and SUBMASTERS share
     * SubmasterControls, which is given the area. Any other area throws.
     */
    private RecordControls initializeAreaContents(Area area) {
        RecordControls controls;        
        switch (area) {
        case CHASE:          
            controls = new ChaseControls(this);
            break;
        case STACK:
            controls = new StackControls(this);
            break;
        case QUICKLOOK:
        case SUPERFADER:
        case SUBMASTERS:
            controls = new SubmasterControls(this, area);
            break;
        default:
            throw new UnexpectedEnumerationException(area);
        }
        
        // Panels take the tab background so the cards blend with the selected tab color.
        controls.setBackground(tabContents.getBackground());
        return controls;
    }
        
    @Override
    public void addNotify() {
        super.addNotify();
        _controller.setActive(true);
        
        // On the first show nothing is selected, so clicking the first tab runs areaTabClicked,
        // which activates the card and fills the Save panel. On later shows the current card is
        // reactivated, since deactivate() had deactivated it.
        if (areaButtonGroup.getSelection() == null) {
            AbstractButton first = areaButtonGroup.getElements().nextElement();
            first.doClick();
        }
        else {
            RecordControls active = getActiveControls();
            active.activate();
            _timingControls.setArea(active.getArea());
        }
       
        updateSubModeLed();
    }

    @Override
    public void removeNotify() {
        // The controller is turned off before the base class tears down the native peer.
        _controller.setActive(false);
        super.removeNotify();
    }

    @Override
    protected void deactivate() {
        // Deactivates only the visible card but uninitializes every card, so the next addNotify
        // must activate again.
        RecordControls active = getActiveControls();
        if (active != null) {
            active.deactivate();
        }
        for (Component c : tabContents.getComponents()) {
            if (c instanceof RecordControls)
                ((RecordControls)c).uninitialize();
        }
    }
    
    private void areaTabClicked(ActionEvent evt) {
        CardLayout card = (CardLayout)tabContents.getLayout();
        // The old card has to be found before card.show, because getActiveControls picks whichever
        // card is currently visible.
        RecordControls active = getActiveControls();
        if (active != null) {
            active.deactivate();
        }
        card.show(tabContents, evt.getActionCommand());
        active = getActiveControls();
        active.activate();
        
        // Replaces the Save panel's content with the new card's save widgets. revalidate and
        // repaint are needed because the panel changes while on screen.
        savePanel.removeAll();
        savePanel.add(active.getSaveContent());
        savePanel.revalidate();
        savePanel.repaint();
        _timingControls.setArea(active.getArea());
        
        // Clicking a JButton does not select its model, so the group selection is set here
        // explicitly. addNotify relies on that selection to tell a first show from a reopen.
        areaButtonGroup.setSelected(((JButton)evt.getSource()).getModel(), true);

        updateSubModeLed();
    }

    private RecordControls getActiveControls() {
        // Returns the first visible RecordControls card, or null when none is visible.
        for (Component c : tabContents.getComponents()) {
            if (c.isVisible() && c instanceof RecordControls) {
                return (RecordControls)c;
            }
        }
        return null;
    }
    
    private Area getCurrentArea() {
        return getActiveControls().getArea();
    }
    
    private void setCurrentArea(final Area area) {
        // Finds the tab whose action command names the area. An unsupported area has no tab, so
        // nothing happens. doClick routes the switch through areaTabClicked.
        AbstractButton target =
            Iterables2.firstOrDefault(
                Collections.list(areaButtonGroup.getElements()),
                new Predicate<AbstractButton>() {
                    public boolean apply(AbstractButton t) {
                        return area == Area.valueOf(t.getActionCommand());
                    }
                }
            );
        
        if (target != null) {
            target.doClick();
        }
    }
    
    private JButton createModeTabButton(String text) {
        JButton button = new JButton(text);
        StyleManager.Apply(button, ButtonClass.DetailsTab);
        return button;
    }

    private void exitButtonActionPerformed() {
        setVisible(false);
    }

    private void showTimingActionPerformed(ActionEvent e) {
        JToggleButton showTiming = (JToggleButton)e.getSource();
        // The label tracks the toggle: selected reads Hide Timing, unselected reads Show Timing.
        showTiming.setText(showTiming.isSelected() ? "Hide Timing" : "Show Timing");
        _timingControls.setVisible(showTiming.isSelected());
    }

    private JPanel tabContents;
    private ButtonGroup areaButtonGroup;
    private JPanel savePanel;

    public JSONObject getSceneData(Area area) throws JSONException {
        // Both the timing for the given area and the current scene with its output intensity are
        // written into one JSON object.
        JSONObject scene = new JSONObject();
        _controller.getTimingManager().getCurrentTiming().ToJson(scene, area);
        _controller.getSceneManager().getCurrentSceneAndOutputIntensity().ToJson(scene);
        return scene;
    }

    /**
     * Listeners are notified first, then the dialog hides.
     */
    public void onSceneSaved() {
        fireSceneSaved();
        setVisible(false);
    }
    
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // Only unconsumed clicks are handled. Each matched case consumes the event, and SETUP and
        // STAGE are consumed without any action so the base class never sees them. Unmatched
        // buttons and unconsumed events fall through to the base class.
        if (!evt.isConsumed() && evt.isClick()) {
            switch (evt.getButton()) {
            case KEY_SHAMROCK:
                exitButtonActionPerformed();
                evt.consume(); break;
            case RECORD:
                this.doDefaultButtonClick();
                evt.consume(); break;
            case SETUP:
                evt.consume(); break;
            case STACK:
                setCurrentArea(Area.STACK);
                evt.consume(); break;
            case SUBMASTER:
                // Steps to the next supported entry after the current area, wrapping around. From
                // SUBMASTERS the index goes 0 to 1, which is QUICKLOOK if supported. If QUICKLOOK
                // is unsupported it goes to 2, wraps to 0, and stays on SUBMASTERS.
                Area[] cycle = {Area.SUBMASTERS, Area.QUICKLOOK};
                int index = Iterables2.findIndex(cycle, getCurrentArea());
                ++index;
                while (index < 0 || index >= cycle.length || !Capabilities.isSupported(cycle[index])) {
                    // past the end wraps to the beginning; otherwise step forward
                    if (index >= cycle.length) {
                        index = 0;
                    }
                    else {
                        ++index;
                    }
                }
                setCurrentArea(cycle[index]);
                evt.consume(); break;
            case SUPERFADER:
                setCurrentArea(Area.SUPERFADER);
                evt.consume(); break;
            case STAGE:
                evt.consume(); break;
            case CHASE:
                setCurrentArea(Area.CHASE);
                evt.consume(); break;
            default:
                break;
            }
        }
        if (!evt.isConsumed()) {
            super.hardwareButtonClicked(evt);
        }
    }

    private void updateSubModeLed() {
        // The sub-mode LED follows the active tab's area.
        Application.setRadioLEDs(
            Application.SubMode.class,
            getCurrentArea().getSubMode(),
            LedState.ON);
    }

}
