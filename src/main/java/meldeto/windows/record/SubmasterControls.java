/*
 * Lets the user pick a location and step for one area, edit its fades, title, linked chase and
 * chase rate, and save the result in one of several insert modes. reinitialize creates the page
 * lock manager and chase list, then refreshDisplay loads the selected step from SystemIO.Current
 * and fills every field. Whether the step already holds a scene is stored only as the visibility
 * of the sceneInUse label. refreshSaveContent reads that state to choose which save actions are
 * enabled and which button is the default. A save writes the step, writes any changed scene
 * properties, updates the selector's step count and moves to the next location. refreshDisplay
 * reads _pageLocks, so reinitialize has to run before the display is refreshed.
 */
package meldeto.windows.record;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.PageLockManager;
import meldeto.application.ResourceManager;
import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.controls.SceneTimingField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.osk.KeyboardMode;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.submaster.DeleteDialog;
import meldeto.subscreens.submaster.SceneProperties;
import meldeto.subscreens.submaster.playbackproperties.PlaybackPropertiesDialog;
import meldeto.subscreens.submaster.selectorControl;
import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.util.ListItem;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

class SubmasterControls extends RecordControls {

    /**
     * Fixed at construction; the location selector is built with this single area only.
     */
    private final Area _area;
    private IntegerField chaseRateTextField;
    private SceneTimingField downFadeTextField;
    private ComboBox linkedChaseBox;
    private selectorControl location;
    /**
     * Its visibility is the in-use flag: isSceneInUse reads it and refreshSaveContent enables the
     * save buttons from it.
     */
    private JLabel sceneInUse;
    private TextField titleTextField;
    private SceneTimingField upFadeTextField;
    /**
     * Replaced on every refreshDisplay and null before the first one, which is why the title
     * listener checks it.
     */
    private SceneProperties sceneProperties;
    private JLabel pageLockWarning;
    /**
     * Created in reinitialize and cleared in uninitialize.
     */
    private PageLockManager _pageLocks;
    private JPanel saveContent;

    private SaveStepAction saveNew;
    private SaveStepAction insertSceneList;
    private SaveStepAction replaceExisting;
    /**
     * Stays null when the area has no steps, so every use of it is null-checked.
     */
    private SaveStepAction insertStep;

    /**
     * Pairs a save button with an InsertMode; a click passes this action to performSave, which
     * reads the mode from it.
     */
    private class SaveStepAction extends SaveAction {

        /**
         * Only used for the text from getSaveLocationText; performSave takes the step from the
         * location selector instead.
         */
        private int _stepNumber;
        private final InsertMode _insertMode;

        public SaveStepAction(InsertMode insertMode, JButton linkedButton) {
            super(linkedButton);
            _insertMode = insertMode;
        }

        public void setStep(int stepNumber) {
            _stepNumber = stepNumber;
            updateText();
        }

        public int getStep() {
            return _stepNumber;
        }

        public InsertMode getInsertMode() {
            return _insertMode;
        }

        @Override
        String getSaveLocationText() {
            return Integer.toString(_stepNumber);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performSave(this);
        }
    }

    public SubmasterControls(RecordControlHost host, Area area) {
        super(host);
        _area = area;
        // Builds only the widgets; the chase list and the displayed values are loaded later by
        // reinitialize.
        createControls();
    }

    @Override
    public Area getArea() {
        return _area;
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // location is null until createControls runs, so a call made earlier, for example during
        // construction, only colours this panel.
        if (location != null) {
            location.setBackground(bg);
        }
    }

    private void createControls() {
        // Use absolute positioning.
        setLayout(new AbsoluteLayout());

        // Display the location selector control.
        location = new selectorControl(new Area[]{_area});
        location.setBackground(this.getBackground());
        // Any change of location or step reloads the whole form through refreshDisplay.
        location.addSelectionChangedListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationSelectionChanged(e);
            }
        });
        add(location, new AbsoluteConstraints(10, 10, -1, -1));

        // Create the fade fields.
        add(createFieldLabel("Up Fade:"), new AbsoluteConstraints(320, 50, 110, -1));
        upFadeTextField = new SceneTimingField("Up Fade");
        // The down fade field is created before it is styled so the up fade field can be linked to
        // it on the next lines.
        downFadeTextField = new SceneTimingField("Down Fade");
        upFadeTextField.setBorder(Styles.createInputFieldBorder());
        upFadeTextField.setPushToField(downFadeTextField);
        bindTimingField(TimingType.INTENSITY_UP_FADE, upFadeTextField);
        add(upFadeTextField, new AbsoluteConstraints(440, 50, 100, -1));

        add(createFieldLabel("Down Fade:"), new AbsoluteConstraints(320, 90, 110, -1));
        downFadeTextField.setBorder(Styles.createInputFieldBorder());
        bindTimingField(TimingType.INTENSITY_DOWN_FADE, downFadeTextField);
        add(downFadeTextField, new AbsoluteConstraints(440, 90, 100, -1));

        String titleLabel = "Title:";
        boolean hasSteps = Capabilities.getSupportsSteps(getArea());
        // Areas with steps get the area title as a prefix, for example "Step Title:" if the area
        // title were "Step".
        if (hasSteps) {
            titleLabel = Capabilities.getAreaTitle(getArea(), false) + " " + titleLabel;
        }
        add(createFieldLabel(titleLabel), new AbsoluteConstraints(320, 130, 110, -1));
        titleTextField = new TextField();
        titleTextField.setBorder(Styles.createInputFieldBorder());
        titleTextField.setFont(Styles.labelFont);
        add(titleTextField, new AbsoluteConstraints(440, 130, 180, 20));
        // A committed edit goes only into sceneProperties; it reaches the system when performSave
        // finds pending changes.
        titleTextField.addEditCommitListener(new TextField.EditCommitListener() {
            @Override
            public void editCommitted(EventObject evt) {
                if (SubmasterControls.this.sceneProperties != null) {
                    SubmasterControls.this.sceneProperties.setTitle(titleTextField.getText());
                }
            }
        });

        // Create controls for choosing the linked chase.
        add(createFieldLabel("Linked Chase:"), new AbsoluteConstraints(565, 50, 120, -1));
        linkedChaseBox = new ComboBox("Link Chase");
        linkedChaseBox.setBorder(null);
        linkedChaseBox.setMaximumRowCount(25);
        linkedChaseBox.setFont(Styles.labelFont);
        // Entries are picked by number, so key selection and the on-screen keyboard are both
        // numeric.
        linkedChaseBox.setKeySelectionManager(new NumericKeySelectionManager<>());
        linkedChaseBox.setOskMode(KeyboardMode.Numeric);
        add(linkedChaseBox, new AbsoluteConstraints(700, 50, 200, -1));

        // Create controls for choosing the chase rate.
        add(createFieldLabel("Chase Rate:"), new AbsoluteConstraints(565, 90, 120, -1));
        chaseRateTextField = new IntegerField("Rate BPM");
        chaseRateTextField.setBorder(Styles.createInputFieldBorder());
        // An empty rate is allowed, and the value is bounded by the capability limits on the next
        // lines.
        chaseRateTextField.setAllowNull(true);
        chaseRateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        chaseRateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        add(chaseRateTextField, new AbsoluteConstraints(700, 90, 100, -1));

        // Add playback properties button.
        boolean supportsSteps = Capabilities.getSupportsSteps(_area);
        if (supportsSteps) {
            JButton playbackPropertiesBtn = new JButton(Capabilities.getAreaTitle(_area, false) + " Properties");
            StyleManager.Apply(playbackPropertiesBtn, ButtonClass.Normal);
            playbackPropertiesBtn.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    playbackPropertiesButtonActionPerformed(e);
                }
            });
            // Right-aligns the button so that its right edge sits 25 pixels left of x=770; a
            // preferred width of 150 gives x = 770 - 150 - 25 = 595.
            int x = 770 - playbackPropertiesBtn.getPreferredSize().width - 25;
            add(playbackPropertiesBtn, new AbsoluteConstraints(x, 0, -1, 39));
        }

        // Add the delete button.
        if (_area != Area.SUPERFADER) {
            JButton deleteButton = new JButton();
            deleteButton.setFont(Styles.buttonsFont);
            deleteButton.setForeground(new java.awt.Color(255, 255, 255));
            deleteButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
            deleteButton.setMnemonic('D');
            deleteButton.setText("Delete...");
            deleteButton.setBorderPainted(false);
            deleteButton.setContentAreaFilled(false);
            deleteButton.setFocusPainted(false);
            deleteButton.setFocusable(false);
            deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
            // The text is centred over the button image, and the negative gap pulls the label onto
            // the icon.
            deleteButton.setIconTextGap(-22);
            deleteButton.setMargin(new Insets(0, 0, 0, 0));
            deleteButton.setPreferredSize(new Dimension(102, 39));
            deleteButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    deleteButtonActionPerformed(evt);
                }
            });
            add(deleteButton, new AbsoluteConstraints(880, 0, -1, -1));
        }

        // Add the scene in use label.
        sceneInUse = new JLabel("That scene is already in use.");
        sceneInUse.setFont(Styles.labelFont);
        sceneInUse.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        sceneInUse.setFocusable(false);
        sceneInUse.setVisible(false);
        add(sceneInUse, new AbsoluteConstraints(230, 165, 280, -1));

        // Add the page lock warning label.
        pageLockWarning = new JLabel();
        StyleManager.Apply(pageLockWarning);
        pageLockWarning.setIcon(new ImageIcon(ResourceManager.getResource("images/lock.png"))); // NOI18N
        add(pageLockWarning, new AbsoluteConstraints(229, 188, 400, -1));
        pageLockWarning.setVisible(false);

        // Create save-type buttons, and actions.
        saveContent = new JPanel(new MigLayout("insets 0 0, hidemode 3"));

        String itemName = Capabilities.getAreaTitle(_area, false);
        JButton temp = new JButton("Insert " + itemName);
        StyleManager.Apply(temp, ButtonClass.Normal);
        insertSceneList = new SaveStepAction(InsertMode.INSERT_LIST, temp);
        temp.setAction(insertSceneList);
        // Each save action starts disabled; refreshSaveContent enables the right ones once a step
        // has been loaded.
        insertSceneList.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        if (supportsSteps) {
            temp = new JButton("Insert Step");
            StyleManager.Apply(temp, ButtonClass.Normal);
            insertStep = new SaveStepAction(InsertMode.INSERT_STEP, temp);
            temp.setAction(insertStep);
            insertStep.setEnabled(false);
            saveContent.add(temp, "height 0.4in!, grow 0 0");
        }

        // Areas with steps say "step"; other areas use the area title instead.
        temp = new JButton("Replace " + (supportsSteps ? "step" : itemName));
        StyleManager.Apply(temp, ButtonClass.Normal);
        replaceExisting = new SaveStepAction(InsertMode.REPLACE, temp);
        temp.setAction(replaceExisting);
        replaceExisting.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        temp = new JButton("Save new " + (supportsSteps ? "step" : itemName));
        StyleManager.Apply(temp, ButtonClass.Normal);
        saveNew = new SaveStepAction(InsertMode.APPEND, temp);
        temp.setAction(saveNew);
        saveNew.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");
    }

    @Override
    public void reinitialize() {
        // A new lock manager is made on every reinitialize, scoped to this area.
        _pageLocks = new PageLockManager();
        _pageLocks.setArea(_area);
        // The chase list is loaded before refreshDisplay because refreshDisplay selects chases by
        // index into that model.
        initializeListModels();
        refreshDisplay();
    }

    private void initializeListModels() {
        DefaultComboBoxModel chases;
        try {
            chases = ChaseSelector.createPatternListModel(true, true, false);
        } catch (Exception ex) {
            ExceptionHandling.Log(ex);
            // On failure an empty model is used, and it still receives the blank entry below, so
            // the box stays usable.
            chases = new DefaultComboBoxModel();
        }
        // Puts a blank item with value 0 at index 0; refreshDisplay uses 0 for "no linked chase",
        // both for empty scenes and when LinkedChase is absent.
        chases.insertElementAt(new ListItem<Integer>(0, ""), 0);
        linkedChaseBox.setModel(chases);
        // Step counts may depend on data that was just reloaded, so the selector is told to
        // recount.
        location.stepCountsInvalidated();
    }

    @Override
    public void uninitialize() {
        super.uninitialize();
        // After this, refreshDisplay cannot check page locks until reinitialize runs again.
        _pageLocks = null;
    }

    @Override
    public Component getSaveContent() {
        return saveContent;
    }

    private boolean isSceneInUse() {
        return sceneInUse.isVisible();
    }

    private void setIsSceneInUse(boolean inUse) {
        sceneInUse.setVisible(inUse);
    }

    private void locationSelectionChanged(ActionEvent evt) {
        refreshDisplay();
    }

    private void playbackPropertiesButtonActionPerformed(ActionEvent evt) {
        // Commits any half-typed text first, so the dialog sees the current sceneProperties.
        TextField.commitCurrentFocusOwner();

        PlaybackPropertiesDialog dlg = new PlaybackPropertiesDialog(
                _area,
                location.get_Location(),
                location.getStepCount(),
                sceneProperties,
                location.getStep()
        );

        dlg.showModal(Application.getWindow());

        boolean alreadyRefreshed = false;
        if (dlg.wereStepsDeleted()) {
            // The result is kept as alreadyRefreshed; when true, the full reload below is skipped.
            alreadyRefreshed = location.stepCountsInvalidated();
        }

        // Check if anything actually changed.
        if (dlg.wasStepModified(location.getStep()) && !alreadyRefreshed) {
            refreshDisplay();
        } else {
            pushScenePropertiesToForm();
        }
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        DeleteDialog dlg = new DeleteDialog(Application.getWindow());
        dlg.setVisible(true);

        // A delete can change step counts, so the selector recounts.
        location.stepCountsInvalidated();

        // Update the scene in use indicator.
        if (isSceneInUse()) {
            try {
                JSONObject scene = SystemIO.Current.Scenes_GetStep(location.getArea(), location.get_Location(), location.getStep());
                setIsSceneInUse(!scene.has("IsEmpty"));
                refreshSaveContent();
            } catch (Exception ex) {
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
    }

    private void refreshDisplay() {
        try {
            Location which = location.get_Location();
            // Reads the step chosen in the selector for this panel's area.
            JSONObject scene = SystemIO.Current.Scenes_GetStep(_area, which, location.getStep());

            // Get the scene properties.
            sceneProperties = new SceneProperties(SystemIO.Current.Scenes_GetProperties(_area, which));

            Timing timing;
            // "IsEmpty" marks a step with no stored scene: the chase link and rate are cleared,
            // default timing is applied and the step counts as free.
            if (scene.has("IsEmpty")) {
                linkedChaseBox.setSelectedIndex(0);
                chaseRateTextField.setIntValue(null);

                // Apply the default timing to an empty scene.
                timing = new Timing(Application.getDefaultSubmasterAndSnapshotTiming());
                setIsSceneInUse(false);
            } else {
                // A missing LinkedChase gives 0, which selects the blank first entry.
                int chaseId = scene.optInt("LinkedChase", 0);
                linkedChaseBox.setSelectedIndex(chaseId);
                if (scene.has("LinkedChaseRateBPM")) {
                    chaseRateTextField.setIntValue(scene.getInt("LinkedChaseRateBPM"));
                } else {
                    chaseRateTextField.setValue(null);
                }

                // Copy the existing scene timing values.
                timing = new Timing(scene);
                setIsSceneInUse(true);
            }

            // Apply scene properties to ui elements.
            pushScenePropertiesToForm();

            // Bind the timing.
            setCurrentTiming(timing);

            // Check whether the scene is locked to a different page than the current one.
            Integer lockedPage = _pageLocks.getLockedPage(which.getNumber());
            // A warning is shown only if the area has pages and the number is locked to another
            // page; for example, location 5 viewed on page 1 but locked to page 3 gives "Warning:
            // <area> 5 is currently locked to Page 3".
            if (Capabilities.getSupportsPages(_area) && lockedPage != null
                    && lockedPage.intValue() != which.getPage().intValue()) {
                pageLockWarning.setText(String.format("Warning: %s %d is currently locked to Page %d", Capabilities.getAreaTitle(_area, false), which.getNumber(), lockedPage));
                pageLockWarning.setVisible(true);
            } else {
                pageLockWarning.setVisible(false);
            }

            // Update save buttons.
            refreshSaveContent();
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    // Update the enabled state of items in the save content panel.
    private void refreshSaveContent() {
        // A free step allows only "save new"; a used step allows insert and replace but not "save
        // new".
        if (!isSceneInUse()) {
            saveNew.setEnabled(true);
            insertSceneList.setEnabled(false);
            replaceExisting.setEnabled(false);
            if (insertStep != null) {
                insertStep.setEnabled(false);
            }
        } else {
            saveNew.setEnabled(false);
            insertSceneList.setEnabled(true);
            replaceExisting.setEnabled(true);
            if (insertStep != null) {
                insertStep.setEnabled(true);
            }
        }
        refreshDefaultButton();
    }

    @Override
    protected void refreshDefaultButton() {
        // Enter triggers "save new" when it is enabled, otherwise "replace".
        _host.setDefaultButton((saveNew.isEnabled() ? saveNew : replaceExisting).getLinkedButton());
    }

    // Transfer the current scene properties object to the form.
    private void pushScenePropertiesToForm() {
        // Requires sceneProperties to be set, which refreshDisplay does before calling this.
        titleTextField.setText(sceneProperties.getTitle());
    }

    private void performSave(SaveStepAction saveAction) {
        try {
            TextField.commitCurrentFocusOwner();

            // Starts from the data built by getSceneData and adds the selected chase id and the
            // rate.
            JSONObject scene = getSceneData();
            scene.put("LinkedChase", (Integer) ListItem.getSelectedValue(linkedChaseBox));
            scene.put("LinkedChaseRateBPM", chaseRateTextField.getIntValue());

            // Determine the step to save to.
            Location l = location.get_Location();
            int step = location.getStep();

            // Save the scene.
            int stepCount = SystemIO.Current.Scenes_SetStep(_area, l, step, saveAction.getInsertMode(), scene);

            // Save the scene properties.
            if (sceneProperties.hasChanges()) {
                SystemIO.Current.Scenes_SetProperties(_area, l, sceneProperties.ToJson());
                sceneProperties.setHasChanges(false);
            }

            // Tell the location control the new step count.
            location.setUpdatedStepCount(_area, l, stepCount);

            // Move to the next item in the Location control.
            moveToNextLocation();

            // The host is notified after the selector has moved.
            _host.onSceneSaved();
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    protected void moveToNextLocation() {
        if (Capabilities.getSupportsSteps(_area)) {
            // Areas with steps go to one past the current count, for example step 5 when 4 steps
            // exist, which is a free step at the end.
            location.setStep(location.getStepCount() + 1);
        } else {
            // Areas without steps use the capability's suggested next location.
            Location suggested = Capabilities.getSuggestedNextLocation(_area, location.get_Location());
            location.setSelection(_area, suggested);
        }
    }
}
