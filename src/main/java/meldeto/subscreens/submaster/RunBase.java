/*
 * Base for run screens that show a FaderDisplay for one area chosen from those a subclass allows.
 * createTopControls builds the display, the Set Page and Page Lock buttons, one radio button per
 * allowed area, and the Previous/Next page buttons. Choosing an area through SetArea points the
 * display at it, enables Page Lock according to page support, refreshes the page buttons and
 * registers the realtime listener for that area. initializeOnce selects the first area, so
 * createTopControls must have run first. Scene status updates are subscribed on focus gain,
 * dropped on focus loss and passed to the display.
 */
package meldeto.subscreens.submaster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import meldeto.application.Capabilities;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.PageChangeListener;
import meldeto.realtime.RealTimeUpdates;
import meldeto.realtime.UpdateListener;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.subscreens.SubScreenWithFixtures;
import meldeto.subscreens.submaster.faderdisplay.FaderDisplay;
import meldeto.sysio.Area;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public abstract class RunBase extends SubScreenWithFixtures {

  protected RunBase() {
    super(true, false);
  }

  /**
   * The first area returned becomes the default selection in initializeOnce. At least one area is
   * required there.
   */
  protected abstract Area[] getAllowedAreas();

  @Override
  protected JPanel createTopControls() {
    JPanel rv = new JPanel(new MigLayout("fill", "0[]push[]push[]5", "0[][]0"));

    faderDisplay = new FaderDisplay();
    pageButton = new JButton();
    faderPreviousButton = new JButton();
    faderNextButton = new JButton();

    //======== faderDisplay ========
    faderDisplay.setFocusable(false);
    // Any page change or page setup change on the display re-syncs the Previous/Next buttons.
    faderDisplay.addPageChangeListener(new PageChangeListener() {

      @Override
      public void pageValueChanged(PageChangeListener.PageValueChangedEventObject evt) {
        updatePageButtonState();
      }

      @Override
      public void pageConfigurationChanged(EventObject evt) {
        updatePageButtonState();
      }

    });
    rv.add(faderDisplay, "span 3, growx, growy 0, gapbottom 10!, height 142!, wrap");

    //---- pageButton ----
    StyleManager.Apply(pageButton, ButtonClass.Normal);
    pageButton.setMnemonic('P');
    pageButton.setText("Set Page");
    pageButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        pageButtonActionPerformed(evt);
      }
    });
    rv.add(pageButton, "split 2, pad 0, sizegroup page, height 39!");

    pageLock = new JButton("Page Lock");
    StyleManager.Apply(pageLock, ButtonClass.Normal);
    pageLock.setMnemonic('L');
    pageLock.setIcon(new ImageIcon(ResourceManager.getResource("images/lock.png")));
    pageLock.setIconTextGap(0);
    pageLock.setHorizontalTextPosition(SwingConstants.RIGHT);
    pageLock.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        pageLockActionPerformed();
      }
    });
    rv.add(pageLock, "pad 0, sizegroup page, height 39!");

    showWhatGroup = new ButtonGroup();
    // Only the first radio button gets the split constraint, so all area buttons share one centred
    // cell. Later buttons get an empty constraint.
    String areaButtonRunningStyle = "split " + getAllowedAreas().length + ", center, gapright 5%";
    for (Area a : getAllowedAreas()) {
      JRadioButton areaButton = new JRadioButton();
      areaButton.setAction(new SetArea(a));
      showWhatGroup.add(areaButton);
      StyleManager.Apply(areaButton);
      areaButton.setBackground(getBackground());
      areaButton.setText(Capabilities.getAreaTitle(a, true));
      areaButton.setFocusable(false);
      // With a single allowed area, its button is hidden but stays in the group, so initializeOnce
      // can still select it.
      areaButton.setVisible(getAllowedAreas().length > 1);
      rv.add(areaButton, areaButtonRunningStyle);
      areaButtonRunningStyle = "";
    }

    //---- faderPreviousButton ----
    StyleManager.Apply(faderPreviousButton);
    faderPreviousButton.setText("Previous");
    faderPreviousButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        faderPreviousButtonActionPerformed(evt);
      }
    });
    rv.add(faderPreviousButton, "split 2, right, width 105!, height 39!");

    //---- faderNextButton ----
    StyleManager.Apply(faderNextButton);
    faderNextButton.setText("Next");
    faderNextButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        faderNextButtonActionPerformed(evt);
      }
    });
    rv.add(faderNextButton, "wrap, width 105!, height 39!");

    return rv;
  }

  private void pageButtonActionPerformed(ActionEvent evt) {
    super.launchPageSelector();
  }

  protected class SetArea extends AbstractAction {
    private final Area _area;

    public SetArea(Area area) {
      _area = area;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      faderDisplay.setDisplayArea(_area);
      // Page Lock is enabled only when the newly chosen area supports pages.
      pageLock.setEnabled(Capabilities.getSupportsPages(_area));
      updatePageButtonState();
      // The realtime listener is registered again so that updates follow the newly displayed area.
      updateListener();
    }
  }

  private void pageLockActionPerformed() {
    PageLockDialog.launch(faderDisplay.getDisplayArea(), faderDisplay.getPageLockManager());
  }

  /**
   * Previous maps to pageUp on the display, and Next to pageDown.
   */
  private void faderPreviousButtonActionPerformed(ActionEvent evt) {
    faderDisplay.pageUp();
  }

  private void faderNextButtonActionPerformed(ActionEvent evt) {
    faderDisplay.pageDown();
  }

  @Override
  public void initializeOnce(BottomMenu Menu) {
    super.initializeOnce(Menu);
    // The first group element is the first allowed area. Its action is run directly because
    // selecting the model alone does not fire it, and the display would then have no area set.
    AbstractButton first = (AbstractButton) showWhatGroup.getElements().nextElement();
    first.getAction().actionPerformed(new ActionEvent(first, 1, ""));
    showWhatGroup.setSelected(first.getModel(), true);
  }

  @Override
  public void screenActivated() {
    super.screenActivated();
    pageButton.requestFocusInWindow();
  }

  @Override
  public void screenGotFocus(BottomMenu Menu) {
    super.screenGotFocus(Menu);
    updateListener();
  }

  private void updateListener() {
    // The listener is registered for whatever area the display currently shows.
    RealTimeUpdates.addSceneStatusListener(_RTUpdateListener, faderDisplay.getDisplayArea());
  }

  @Override
  public void screenLostFocus() {
    super.screenLostFocus();
    // The listener is removed on focus loss, so the display is not updated while another screen
    // has focus.
    RealTimeUpdates.removeSceneStatusListener(_RTUpdateListener);
  }
  private UpdateListener _RTUpdateListener = new UpdateListener() {

    @Override
    public void update(JSONObject Data) {
      faderDisplay.processUpdate(Data);
    }
  };

  /**
   * Previous/Next are shown only when the display has pages, and each is disabled at its end. On
   * the first page only Next is enabled.
   */
  private void updatePageButtonState() {
    faderPreviousButton.setVisible(faderDisplay.hasPages());
    faderNextButton.setVisible(faderDisplay.hasPages());
    faderPreviousButton.setEnabled(!faderDisplay.isFirstPage());
    faderNextButton.setEnabled(!faderDisplay.isLastPage());
  }
  protected FaderDisplay faderDisplay;
  protected JButton faderNextButton;
  protected JButton faderPreviousButton;
  protected JButton pageButton;
  protected ButtonGroup showWhatGroup;
  protected JButton pageLock;
}
