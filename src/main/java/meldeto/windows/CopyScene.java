/*
 * Runs a modal dialog that copies one scene's JSON into a destination the user picks: a stack cue,
 * a slot in one of the submaster-style areas, or a chase pattern step. showDialog builds the
 * dialog and restores the last used area and suggested position from static fields, then shows it.
 * The destination list switches a card panel of location editors, and each location change
 * re-queries the destination to show or hide the "already in use" warning. The copy button reads
 * the existing destination scene and hands off to a per-area method that writes through SystemIO
 * and records where the next copy should go.
 */
package meldeto.windows;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.ComboBox;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.styles.Styles;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.stack.CueTextField;
import meldeto.subscreens.stack.GetInsertChoicesDialog;
import meldeto.subscreens.submaster.selectorControl;
import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.CheckBoxKeySupportUI;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.ListItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Builds a pop up window that is used to copy a scene to a different step.
 */
@SuppressWarnings("serial")
public class CopyScene extends TransparentPanelDialogBase {

  /**
   * Scene being copied; its levels always come from here through SceneData, and so do its timing
   * and linked chase values unless "Copy Levels Only" is checked.
   */
  private final JSONObject _Source;
  /**
   * Set only by the Cancel button; hiding the dialog after a completed copy leaves it false, so
   * showDialog reports success.
   */
  private boolean _IsCancelled = false;

  public boolean isCancelled() {
    return _IsCancelled;
  }

  /**
   * Shared by every dialog instance and assigned only after a completed copy; while it is null,
   * showDialog falls back to the caller's default area.
   */
  private static Area s_nextSaveDestination;
  /**
   * Shared position hint written by each perform method whenever a write was attempted, even a
   * failed one. Stack uses "Step", submaster-style areas use "Area" plus the Location fields, and
   * chase uses "Pattern" with an optional "Step".
   */
  private static JSONObject s_nextSuggestedLocation;

  /**
   * Returns true unless Cancel was pressed. A JSON problem while restoring the remembered position
   * is only logged, and the dialog still opens with the remembered area selected.
   */
  public static boolean showDialog(JSONObject Source, Area defaultDestinationArea) {
    CopyScene dlg = new CopyScene(Application.getWindow(), Source);
    if (s_nextSaveDestination == null) {
      ListItem.setSelectedValue(dlg.destinationList, defaultDestinationArea);
    } else {
      try {
        dlg.applySuggestedLocation();
      } catch (JSONException ex) {
        ExceptionHandling.Log(ex);
      }
    }
    // The result is read right after showModal, so this depends on the call returning only once
    // Copy or Cancel has hidden the dialog.
    dlg.showModal();
    return !dlg.isCancelled();
  }

  private CopyScene(JFrame parent, JSONObject Source) {
    super(parent);
    _Source = Source;

    initComponents();
    initializeListModels();
    // Presets the shared selector to slot 1, step 1. Its own area chooser is hidden because the
    // destination list sets the area through setArea instead.
    submasterLocation.setSelection(Area.SUBMASTERS, 1, 1);
    submasterLocation.showAreaSelection(false);

    setDefaultButton(this.copyButton);
    setCancelButton(this.cancelButton);
  }

  /*
   * Fills the copy destination list box with the supported areas.
   */
  private void initializeListModels() {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    // This array fixes the order of the list, and Capabilities drops areas the system does not
    // support.
    for (Area area : new Area[]{Area.STACK, Area.SUBMASTERS, Area.QUICKLOOK, Area.SUPERFADER, Area.CHASE}) {
      if (Capabilities.isSupported(area)) {
        model.addElement(new ListItem<>(area, Capabilities.getAreaTitle(area, true)));
      }
    }
    this.destinationList.setModel(model);

    // The pattern list is loaded here, before showDialog may call setCurrentPattern with a
    // remembered pattern number.
    this.chaseSelector.refreshPatternListAndSelect();
  }
  
  /**
   * Selects the remembered area first, so the list shows it even if restoring the position then
   * throws. Example: a copy to stack cue 4.5 left Step 5.0, so the next dialog opens at cue 5.
   */
  private void applySuggestedLocation() throws JSONException {
    ListItem.setSelectedValue(this.destinationList, s_nextSaveDestination);
    try {
      if (s_nextSuggestedLocation != null) {
        switch (s_nextSaveDestination) {
          case STACK:
            this.cueTextField.setCurrentStep(s_nextSuggestedLocation.optDouble("Step", 1.0));
            break;
          case QUICKLOOK:
          case SUPERFADER:
          case SUBMASTERS:
            // Location is built from the whole hint object, which holds the fields written by
            // Location.toJson alongside "Area".
            this.submasterLocation.setSelection(Area.valueOfJson(s_nextSuggestedLocation.getString("Area")), new Location(s_nextSuggestedLocation));
            break;
          case CHASE:
            this.chaseSelector.setCurrentPattern(s_nextSuggestedLocation.optInt("Pattern", 1));
            // A missing "Step" means the last chase copy went to a new step, so a new step is
            // selected again.
            if (s_nextSuggestedLocation.has("Step")) {
              this.chaseSelector.setCurrentStep(s_nextSuggestedLocation.optInt("Step", 1));
            } else {
              this.chaseSelector.setCurrentStepNew();
            }
            break;
          default:
            throw new UnexpectedEnumerationException(s_nextSaveDestination);
        }
      }
    } catch (RuntimeException ex) {
      // reset the suggestion so invalid data is not continually failed upon.
      s_nextSuggestedLocation = null;
      // The hint is cleared first so the next dialog does not fail on the same data, then the
      // exception is rethrown for the caller to log.
      throw ex; 
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    JLabel titleLabel = new JLabel();
    copyButton = new JButton();
    cancelButton = new JButton();
    JLabel jLabel2 = new JLabel();
    destinationList = new ComboBox();
    locationPanel = new JPanel();
    submasterLocation = new selectorControl();
    JPanel stackLocation = new JPanel();
    JLabel cueLabel = new JLabel();
    cueTextField = new CueTextField();
    JPanel chaseLocation = new JPanel();
    chaseSelector = new ChaseSelector();
    levelsOnly = new JCheckBox();
    sceneInUseLabel = new JLabel();

    setFocusCycleRoot(true);
    // Keyboard focus moves through the children in the order they are added below.
    setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
    setFocusTraversalPolicyProvider(true);
    setMinimumSize(new java.awt.Dimension(350, 386));
    setPreferredSize(new java.awt.Dimension(355, 386));
    setLayout(new AbsoluteLayout());

    titleLabel.setFont(Styles.dialogTitleFont
    );
    titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    titleLabel.setText("Copy Scene");
    titleLabel.setFocusable(false);
    titleLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    titleLabel.setMaximumSize(new java.awt.Dimension(100, 33));
    titleLabel.setPreferredSize(new java.awt.Dimension(100, 33));
    titleLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
    add(titleLabel, new AbsoluteConstraints(20, 0, 320, 33));

    copyButton.setFont(Styles.buttonsFont
    );
    copyButton.setForeground(new java.awt.Color(255, 255, 255));
    copyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/wider_button.png")));
    copyButton.setMnemonic('S');
    copyButton.setText("Save Copy");
    copyButton.setBorderPainted(false);
    copyButton.setContentAreaFilled(false);
    copyButton.setFocusPainted(false);
    copyButton.setFocusable(false);
    copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    // A negative gap draws the button text over its image icon.
    copyButton.setIconTextGap(-22);
    copyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    copyButton.setMinimumSize(new java.awt.Dimension(102, 39));
    copyButton.setPreferredSize(new java.awt.Dimension(102, 39));
    copyButton.setPressedIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/wider_button_selected.png")));
    copyButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        copyButtonActionPerformed(evt);
      }
    });
    add(copyButton, new AbsoluteConstraints(40, 340, 140, -1));

    cancelButton.setFont(Styles.buttonsFont
    );
    cancelButton.setForeground(new java.awt.Color(255, 255, 255));
    cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
    cancelButton.setMnemonic('C');
    cancelButton.setText("Cancel");
    cancelButton.setBorderPainted(false);
    cancelButton.setContentAreaFilled(false);
    cancelButton.setFocusPainted(false);
    cancelButton.setFocusable(false);
    cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    cancelButton.setIconTextGap(-22);
    cancelButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    cancelButton.setMinimumSize(new java.awt.Dimension(102, 39));
    cancelButton.setPreferredSize(new java.awt.Dimension(102, 39));
    cancelButton.setPressedIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    add(cancelButton, new AbsoluteConstraints(200, 340, -1, -1));

    jLabel2.setText("Where do you want to paste this scene?");
    jLabel2.setFocusable(false);
    add(jLabel2, new AbsoluteConstraints(60, 40, 290, -1));

    destinationList.setBorder(null
    );
    destinationList.setFont(Styles.textBoxFont
    );
    destinationList.setName("Destination"); // NOI18N
    destinationList.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        destinationListActionPerformed(evt);
      }
    });
    add(destinationList, new AbsoluteConstraints(60, 60, 240, -1));

    locationPanel.setFocusable(false);
    // Cards are keyed by Area.name(). There are only SUBMASTERS, STACK and CHASE cards; QUICKLOOK
    // and SUPERFADER reuse the SUBMASTERS card.
    locationPanel.setLayout(new CardLayout());

    submasterLocation.setNumberListMaximumRowCount(15);
    submasterLocation.setPageMaximumRowCount(16);
    submasterLocation.addSelectionChangedListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        submasterLocationSelectionChanged(evt);
      }
    });
    // One selectorControl serves all three submaster-style areas; destinationListActionPerformed
    // retargets it with setArea.
    locationPanel.add(submasterLocation, Area.SUBMASTERS.name());

    stackLocation.setFocusable(false);
    stackLocation.setLayout(new AbsoluteLayout());

    cueLabel.setFont(Styles.labelFont
    );
    cueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    cueLabel.setText("Cue:");
    cueLabel.setFocusable(false);
    stackLocation.add(cueLabel, new AbsoluteConstraints(0, 20, 110, -1));

    cueTextField.setName("Cue"); // NOI18N
    cueTextField.addValueChangedListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cueTextFieldValueChanged(evt);
      }
    });
    stackLocation.add(cueTextField, new AbsoluteConstraints(120, 20, 70, -1));

    locationPanel.add(stackLocation, Area.STACK.name());

    chaseLocation.setFocusable(false);
    chaseLocation.setLayout(new AbsoluteLayout());

    chaseSelector.setPatternMaximumRowCount(16);
    chaseSelector.setShowChaseTitles(true);
    chaseSelector.setShowSystemChases(false);
    chaseSelector.addSelectionChangedListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        chaseSelectorSelectionChanged(evt);
      }
    });
    chaseLocation.add(chaseSelector, new AbsoluteConstraints(0, 20, 330, -1));

    locationPanel.add(chaseLocation, Area.CHASE.name());

    add(locationPanel, new AbsoluteConstraints(0, 100, 350, -1));

    levelsOnly.setText("Copy Levels Only");
    levelsOnly.setToolTipText("If checked, only the levels will be copied, all other values (timing, etc.) will use current values or defaults.");
    levelsOnly.setUI(new CheckBoxKeySupportUI());
    add(levelsOnly, new AbsoluteConstraints(120, 310, -1, -1));

    sceneInUseLabel.setFont(Styles.labelFont
    );
    sceneInUseLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/alert_icon.png")));
    sceneInUseLabel.setText("That scene is already in use.");
    sceneInUseLabel.setFocusable(false);
    // Its visibility is driven by refreshDisplay whenever the destination or location changes.
    add(sceneInUseLabel, new AbsoluteConstraints(50, 280, 280, -1));

  }// </editor-fold>//GEN-END:initComponents

  /**
   * Reads the current destination scene, picks where non-level data comes from, and passes the
   * parsed levels to the method for the selected area. The dialog closes only when that method
   * reports a completed write, so failures leave it open for another try.
   */
  private void copyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_copyButtonActionPerformed
    boolean CopyCompleted = false;
    JSONObject existing = getExistingDestinationScene();
    // A failed lookup has already been reported, so nothing is copied and the dialog stays open.
    if (existing == null) {
      return;
    }
    // With "Copy Levels Only", timing and linked chase values are taken from the scene already at
    // the destination, so only the levels from _Source replace it.
    JSONObject NonLevelDataSource = (levelsOnly.isSelected()
            ? existing
            : _Source);
    SceneData Data;
    try {
      // If the source cannot be parsed, the error is reported, nothing is written, and the dialog
      // stays open.
      Data = new SceneData(_Source);
    } catch (JSONException ex) {
      ExceptionHandling.LogAndReport(ex);
      Data = null;
    }

    if (Data != null) {
      switch (getCurrentArea()) {
        case STACK:
          CopyCompleted = performCopyToStack(existing, NonLevelDataSource, Data);
          break;
        case QUICKLOOK:
        case SUPERFADER:
        case SUBMASTERS:
          CopyCompleted = performCopyToSubmaster(existing, NonLevelDataSource, Data);
          break;
        case CHASE:
          CopyCompleted = performCopyToChase(existing, NonLevelDataSource, Data);
          break;
        default:
          throw new UnexpectedEnumerationException(getCurrentArea());
      }
      if (CopyCompleted) {
        // Remembered only on success, so the next dialog opens on the area that last received a
        // copy.
        s_nextSaveDestination = getCurrentArea();
        setVisible(false);
      }
    }
  }//GEN-LAST:event_copyButtonActionPerformed

  private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    _IsCancelled = true;
    setVisible(false);
  }//GEN-LAST:event_cancelButtonActionPerformed

  /**
   * Shows the card matching the chosen area and re-checks the warning, because the same location
   * fields may now point at a different scene.
   */
  private void destinationListActionPerformed(ActionEvent evt) {//GEN-FIRST:event_destinationListActionPerformed
    CardLayout Cards = (CardLayout) this.locationPanel.getLayout();
    String layoutName;
    switch (getCurrentArea()) {
      case STACK:
      case CHASE:
        layoutName = getCurrentArea().name();
        break;
      case QUICKLOOK:
      case SUPERFADER:
      case SUBMASTERS:
        layoutName = Area.SUBMASTERS.name();
        // Without this the shared selector would keep reading and writing the previous
        // submaster-style area.
        this.submasterLocation.setArea(getCurrentArea());
        break;
      default:
        throw new UnexpectedEnumerationException(getCurrentArea());
    }
    Cards.show(this.locationPanel, layoutName);
    
    refreshDisplay();
  }//GEN-LAST:event_destinationListActionPerformed

  /**
   * Processes the copy scene to stack request. This assumes that the current
   * area is the stack.
   */
  private boolean performCopyToStack(JSONObject existing, JSONObject NonLevelDataSource, SceneData Data) {
    boolean copied = false;
    Double Step = null;
    // A cue of zero means none was entered; focus moves to the cue field and the method returns
    // false, so the dialog stays open.
    if (!this.cueTextField.getCurrentStep().equals(0.0f)) {
      Step = this.cueTextField.getCurrentStepAsDouble();
      // May prompt about the chosen step; a null or non-positive result skips the write.
      Step = GetInsertChoicesDialog.CheckForAvailableStackStepAndPrompt(Step);
    } else {
      this.cueTextField.requestFocusInWindow();
    }
    if (Step != null && Step > 0.0) {
      JSONObject NewScene = new JSONObject();
      NewScene.put("Step", Step.doubleValue());
      // Title and NextStep always come from the destination scene. When it has no NextStep,
      // putting null leaves the key out of the new scene.
      NewScene.put("Title", existing.optString("Title"));
      NewScene.put("NextStep", (existing.has("NextStep")
              ? existing.optDouble("NextStep")
              : null));

      // Timing is read from the non-level source, with the default stack timing passed in as well.
      Timing Time = new Timing(NonLevelDataSource, Application.getDefaultStackTiming());
      Time.ToJson(NewScene, Area.STACK);

      NewScene.put("LinkedChase", NonLevelDataSource.optInt("LinkedChase"));
      NewScene.put("LinkedChaseRateBPM", NonLevelDataSource.optInt("LinkedChaseRateBPM"));

      try {
        Data.ToJson(NewScene);
        SystemIO.Current.Stack_SetStep(NewScene);
        copied = true;
      } catch (Exception ex) {
        ExceptionHandling.ProcessSysIo(ex, true);
      }
      // The hint is written even if the write failed. It points at the next whole cue: a copy to
      // 3.7 gives floor(3.7) + 1 = 4.0, and a copy to 5.0 gives 6.0.
      s_nextSuggestedLocation = new JSONObject();
      s_nextSuggestedLocation.put("Step", Math.floor(Step) + 1.0);
    }
    return copied;
  }

  /**
   * Processes the copy scene to a submaster request. This assumes that the
   * current area is a submaster of some sort.
   */
  private boolean performCopyToSubmaster(JSONObject existing, JSONObject NonLevelDataSource, SceneData Data) {
    boolean copied = false;
    InsertMode overwrite = InsertMode.REPLACE;
    // An "IsEmpty" key marks a free slot, which is replaced without asking; an occupied slot
    // prompts for overwrite, insert or cancel.
    if (!existing.has("IsEmpty")) {
      overwrite = OverwritePromptDialog.ShowDialog();
    }
    if (overwrite != InsertMode.UI_Cancel) {
      Timing Time = new Timing(NonLevelDataSource, Application.getDefaultSubmasterAndSnapshotTiming());
      try {
        // Builds the scene for the selector's current area, then writes it to that area's location
        // and step using the chosen insert mode.
        JSONObject NewScene = SystemIO.Current.Scene_CreateJSON(Time, NonLevelDataSource.optInt("LinkedChase"), NonLevelDataSource.optInt("LinkedChaseRateBPM"), Data, this.submasterLocation.getArea());
        SystemIO.Current.Scenes_SetStep(submasterLocation.getArea(), submasterLocation.get_Location(), submasterLocation.getStep(), overwrite, NewScene);
        copied = true;
      } catch (Exception ex) {
        ExceptionHandling.ProcessSysIo(ex, true);
      }
      // The next slot comes from Capabilities for the same area and is stored with the area's JSON
      // name so applySuggestedLocation can rebuild it.
      Location next = Capabilities.getSuggestedNextLocation(submasterLocation.getArea(),submasterLocation.get_Location());
      s_nextSuggestedLocation = new JSONObject();
      s_nextSuggestedLocation.put("Area", submasterLocation.getArea().getJsonName());
      next.toJson(s_nextSuggestedLocation);
    }
    return copied;
  }

  /**
   * Processes the copy scene to a chase request. This assumes that the current
   * area is a chase of some sort.
   */
  private boolean performCopyToChase(JSONObject existing, JSONObject NonLevelDataSource, SceneData Data) {
    boolean copied = false;
    // An empty target, including a new step, is appended. For an occupied step, list insertion is
    // changed to inserting a single step, since one scene is written.
    InsertMode overwrite = InsertMode.APPEND;
    if (!existing.has("IsEmpty")) {
      overwrite = OverwritePromptDialog.ShowDialog();
      if (overwrite == InsertMode.INSERT_LIST) {
        overwrite = InsertMode.INSERT_STEP;
      }
    }
    if (overwrite != InsertMode.UI_Cancel) {
      try {
        JSONObject NewScene = new JSONObject();
        Data.ToJson(NewScene);
        // Only the parsed levels are written here; the chase step gets no timing or linked chase
        // fields.
        SystemIO.Current.Scenes_SetStep(Area.CHASE, new Location(this.chaseSelector.getCurrentPattern()), this.chaseSelector.getCurrentStep(), overwrite, NewScene);
        copied = true;
      } catch (Exception ex) {
        ExceptionHandling.ProcessSysIo(ex, true);
      }
      s_nextSuggestedLocation = new JSONObject();
      s_nextSuggestedLocation.put("Pattern", this.chaseSelector.getCurrentPattern());
      // After a copy to a new step, "Step" is left out so the next dialog selects a new step
      // again; otherwise the following step is suggested, for example 3 then 4.
      if (!this.chaseSelector.isCurrentStepNew()) {
        s_nextSuggestedLocation.put("Step", this.chaseSelector.getCurrentStep() + 1);
      }
    }
    return copied;
  }

  /**
   * Returns the Area stored in the selected list item; every switch over it throws for any value
   * it does not handle.
   */
  private Area getCurrentArea() {
    return (Area) ListItem.getSelectedValue(destinationList);
  }

  private void submasterLocationSelectionChanged(ActionEvent evt) {//GEN-FIRST:event_submasterLocationSelectionChanged
    refreshDisplay();
  }//GEN-LAST:event_submasterLocationSelectionChanged

  private void cueTextFieldValueChanged(ActionEvent evt) {//GEN-FIRST:event_cueTextFieldValueChanged
    refreshDisplay();
  }//GEN-LAST:event_cueTextFieldValueChanged

  private void chaseSelectorSelectionChanged(ActionEvent e) {//GEN-FIRST:event_chaseSelectorSelectionChanged
    // Only step changes refresh the warning; other action commands from the selector leave it
    // unchanged.
    if (e.getActionCommand().equals("STEP")) {
      refreshDisplay();
    }
  }//GEN-LAST:event_chaseSelectorSelectionChanged

  /**
   * Used by both the warning and the copy. It returns null after a SystemIO failure, which
   * ProcessSysIo has already reported, so the warning hides and the copy aborts.
   */
  private JSONObject getExistingDestinationScene() {
    JSONObject rv = null;
    try {
      switch (getCurrentArea()) {
        case STACK:
          rv = SystemIO.Current.Stack_GetStep(cueTextField.getCurrentStepAsDouble());
          break;
        case QUICKLOOK:
        case SUPERFADER:
        case SUBMASTERS:
          rv = SystemIO.Current.Scenes_GetStep(getCurrentArea(), submasterLocation.get_Location(), submasterLocation.getStep());
          break;
        case CHASE:
          // A step of zero or less means a new chase step, so a synthetic empty marker is returned
          // instead of querying SystemIO.
          if (chaseSelector.getCurrentStep() > 0) {
            rv = SystemIO.Current.Scenes_GetStep(Area.CHASE, new Location(chaseSelector.getCurrentPattern()), chaseSelector.getCurrentStep());
          } else {
            rv = new JSONObject();
            rv.put("IsEmpty", true);
          }
          break;
        default:
          throw new UnexpectedEnumerationException(getCurrentArea());
      }
    } catch (Exception ex) {
      ExceptionHandling.ProcessSysIo(ex, true);
    }
    return rv;
  }

  /**
   * Shows the warning only when the lookup succeeded and the scene lacks the "IsEmpty" marker. A
   * failed lookup may report its error again on every change.
   */
  private void refreshDisplay() {
    JSONObject Scene = getExistingDestinationScene();
    boolean SceneExists = (Scene != null && !Scene.has("IsEmpty"));
    this.sceneInUseLabel.setVisible(SceneExists);
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton cancelButton;
  private ChaseSelector chaseSelector;
  private JButton copyButton;
  /**
   * Holds the target cue; zero means no cue has been entered yet.
   */
  private CueTextField cueTextField;
  private ComboBox destinationList;
  private JCheckBox levelsOnly;
  /**
   * CardLayout container whose visible card is picked by destinationListActionPerformed.
   */
  private JPanel locationPanel;
  private JLabel sceneInUseLabel;
  private selectorControl submasterLocation;
  // End of variables declaration//GEN-END:variables
}
