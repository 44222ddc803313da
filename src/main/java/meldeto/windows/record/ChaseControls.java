/*
 * Provides the chase recording panel, where the user picks a chase and step in a ChaseSelector,
 * edits the chase's title, rate, blend and maximum loop count, and saves the host's current scene
 * into that chase as an appended, inserted or replacing step. Selection events from the selector
 * lead either to refreshChase, which loads the chase details into the inputs, or to refreshStep,
 * which toggles the in-use warning and chooses which save buttons are visible. Each save button's
 * SaveStepAction calls performSave, which writes the chase details, then the step, updates the
 * selector, moves it back to the new-step slot and notifies the host. The save buttons live in
 * saveContent, a separate panel that the host shows through getSaveContent.
 */
package meldeto.windows.record;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.osk.Offset;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.chase.DeleteDialog;
import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ImprovedClickSliderUI;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

@SuppressWarnings("serial")
class ChaseControls extends RecordControls
{
    /**
     * Save action tied to one insert mode, whose step number fills the %s of its button label; for
     * example, setStep(3) turns "Replace %s" into "Replace 3".
     */
    private class SaveStepAction extends RecordControls.SaveAction
    {
        /**
         * Step index passed to Scenes_SetStep; only insertBefore and replaceExisting are ever
         * given one, so saveNew saves with the default 0.
         */
        private int _stepNumber;

        private final InsertMode _insertMode;

        public SaveStepAction(InsertMode insertMode, JButton linkedButton)
        {
            super(linkedButton);
            _insertMode = insertMode;
        }

        public void setStep(int stepNumber)
        {
            _stepNumber = stepNumber;
            // Relabels the button at once, so the label always matches the step that will be
            // saved.
            updateText();
        }

        public int getStep()
        {
            return _stepNumber;
        }

        public InsertMode getInsertMode()
        {
            return _insertMode;
        }

        @Override
        String getSaveLocationText()
        {
            return Integer.toString(_stepNumber);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Routes to the outer panel so that all three actions share one save path and differ
            // only in step and insert mode.
            ChaseControls.this.performSave(this);
        }
    }

    private ChaseSelector chaseSelector;
    /**
     * True when the selector's current step is an existing step rather than the new-step slot; set
     * in refreshStep.
     */
    private boolean _isStepInUse;
    private JLabel chaseStepInUseLabel;
    private JSlider blendSlider;
    private IntegerField loopCountTextField;
    private IntegerField rateTextField;
    private TextField titleTextField;

    /**
     * Never added to this panel; the host places it itself after calling getSaveContent.
     */
    private JPanel saveContent;
    private SaveStepAction saveNew;
    private SaveStepAction insertBefore;
    private SaveStepAction replaceExisting;

    public ChaseControls(RecordControlHost host)
    {
        super(host);
        createControls();
    }

    @Override
    public Area getArea()
    {
        return Area.CHASE;
    }

    @Override
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        // The null checks matter because Swing can call setBackground while the JPanel superclass
        // is still being constructed, before createControls has built these children.
        if (chaseSelector != null)
            chaseSelector.setBackground(bg);
        if (blendSlider != null)
            blendSlider.setBackground(bg);
    }

    private void createControls()
    {
        // AbsoluteConstraints take x, y, width and height in pixels, where -1 means the
        // component's preferred size.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        chaseSelector = new ChaseSelector();
        chaseSelector.setBackground(getBackground());
        // Only user chases are offered, so saves never target system chases.
        chaseSelector.setShowSystemChases(false);
        chaseSelector.setShowChaseTitles(true);
        // The selector reports "PATTERN" when the chase changes and "STEP" when the step changes;
        // both arrive here.
        chaseSelector.addSelectionChangedListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                chaseSelectorSelectionChanged(e);
            }
        });
        add(chaseSelector, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, 70));


        add(createFieldLabel("Rate:"), new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 130, 100, -1));

        rateTextField = new IntegerField("Rate BPM");
        rateTextField.setBorder(Styles.createInputFieldBorder());
        // Rate input is limited to the device's supported BPM range.
        rateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        rateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        rateTextField.setOskButtonOffset(new Offset().FromRight(50));
        add(rateTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 130, 50, -1));

        JLabel BPMLabel = createFieldLabel("BPM");
        BPMLabel.setHorizontalAlignment(SwingConstants.LEFT);
        add(BPMLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, 50, -1));

        add(createFieldLabel("Title:"), new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 50, 80, -1));

        titleTextField = new TextField();
        titleTextField.setBorder(Styles.createInputFieldBorder());
        titleTextField.setFont(Styles.labelFont);
        add(titleTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 50, 220, 20));

        add(createFieldLabel("Blend:"), new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 90, 80, -1));

        blendSlider = new javax.swing.JSlider();
        blendSlider.setBackground(getBackground());
        blendSlider.setFont(Styles.labelFont);
        blendSlider.setForeground(new java.awt.Color(0, 0, 0));
        // Ticks every 10 with snapping, on JSlider's default 0 to 100 range, restrict blend to 0,
        // 10, 20 and so on up to 100.
        blendSlider.setMajorTickSpacing(10);
        blendSlider.setMinorTickSpacing(10);
        blendSlider.setPaintLabels(true);
        blendSlider.setPaintTicks(true);
        blendSlider.setPaintTrack(false);
        blendSlider.setSnapToTicks(true);
        blendSlider.setFocusable(false);
        blendSlider.setPreferredSize(new java.awt.Dimension(180, 25));
        blendSlider.setUI(new ImprovedClickSliderUI(blendSlider));
        add(blendSlider, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 90, 240, 40));


        // Hidden by setUIState whenever the selected step is the new-step slot, and shown for an
        // existing step.
        chaseStepInUseLabel = new JLabel("That chase step is already in use.");
        chaseStepInUseLabel.setFont(Styles.labelFont);
        chaseStepInUseLabel.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
        chaseStepInUseLabel.setFocusable(false);
        add(chaseStepInUseLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 170, 280, -1));

        add(createFieldLabel("Max Loop Count:"), new org.netbeans.lib.awtextra.AbsoluteConstraints(670, 50, 140, -1));

        loopCountTextField = new IntegerField("Loops");
        loopCountTextField.setBorder(Styles.createInputFieldBorder());
        // An empty field is allowed; refreshChase produces it when MaxLoopCount is missing or
        // null, and performSave passes it on as the Integer read from the field.
        loopCountTextField.setAllowNull(true);
        loopCountTextField.setMaximumValue(Capabilities.MAX_LOOP_COUNT);
        loopCountTextField.setMinimumValue(1);
        add(loopCountTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(820, 50, 60, -1));

        JButton deleteButton = new JButton();
        deleteButton.setFont(Styles.buttonsFont);
        deleteButton.setForeground(new java.awt.Color(255, 255, 255));
        deleteButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteButton.setMnemonic('D');
        deleteButton.setText("Delete...");
        deleteButton.setBorderPainted(false);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setFocusPainted(false);
        deleteButton.setFocusable(false);
        // Together with the negative gap, this draws the text over the background image.
        deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteButton.setIconTextGap(-22);
        deleteButton.setMargin(new Insets(0, 0, 0, 0));
        deleteButton.setPreferredSize(new Dimension(102, 39));
        deleteButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        deleteButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteButtonActionPerformed();
            }
        });
        add(deleteButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 0, -1, -1));

        // With hidemode 3, invisible components take no space, so save buttons hidden by
        // SaveAction.setEnabled collapse out of the row.
        saveContent = new JPanel(new MigLayout("insets 0 0, hidemode 3"));

        JButton temp;

        temp = new JButton("Insert step before %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        insertBefore = new SaveStepAction(InsertMode.INSERT_STEP, temp);
        temp.setAction(insertBefore);
        // Disabling also hides the button, so all three save buttons start hidden until a step
        // event arrives.
        insertBefore.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        temp = new JButton("Replace %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        replaceExisting = new SaveStepAction(InsertMode.REPLACE, temp);
        temp.setAction(replaceExisting);
        replaceExisting.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        temp = new JButton("Append new step");
        StyleManager.Apply(temp, ButtonClass.Normal);
        saveNew = new SaveStepAction(InsertMode.APPEND, temp);
        temp.setAction(saveNew);
        saveNew.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");


    }

    @Override
    public void reinitialize()
    {
        // With no selection, the chase list is reloaded and the first user chase selected;
        // otherwise the list is reloaded and the current selection restored.
        if (!chaseSelector.hasSelection())
        {
            chaseSelector.refreshPatternModel();
            chaseSelector.setCurrentPattern(chaseSelector.getFirstUserChase());
        }
        else
            chaseSelector.refreshPatternListAndSelect();
    }

    private void chaseSelectorSelectionChanged(ActionEvent e)
    {
        // Commands other than "PATTERN" and "STEP" are ignored.
        if (e.getActionCommand().equals("PATTERN"))
        {
            refreshChase();
        }
        else if (e.getActionCommand().equals("STEP"))
        {
            refreshStep();
        }
    }

    protected void refreshChase()
    {
        try
        {
            JSONObject chase;

            chase = SystemIO.Current.Chase_GetDetails(chaseSelector.getCurrentPattern());

            // A null result means no stored details for the chase, so the inputs fall back to
            // application defaults.
            if (chase == null)
                clearInputs();
            else
            {
                titleTextField.setText(chase.getString("Title"));

                rateTextField.setIntValue(chase.getInt("ChaseRateBPM"));

                // Both a missing key and an explicit JSON null map to an empty loop count field.
                if (chase.has("MaxLoopCount") && !chase.isNull("MaxLoopCount"))
                    loopCountTextField.setIntValue(chase.getInt("MaxLoopCount"));
                else
                    loopCountTextField.setIntValue(null);

                blendSlider.setValue(chase.getInt("Blend"));
            }

        }
        catch (Exception ex)
        {
            // Any failure, including a missing Title, ChaseRateBPM or Blend key, is reported here,
            // and fields set before the failure keep their new values.
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    private void refreshStep()
    {
        try
        {
            // _isStepInUse is simply the inverse of isCurrentStepNew.
            if (!chaseSelector.isCurrentStepNew())
                _isStepInUse = true;
            else
                _isStepInUse = false;

            setUIState(!_isStepInUse);

            refreshSaveContent();
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }

    }

    /**
     * For the new-step slot, only append is shown; for an existing step, insert-before and replace
     * are shown, labelled with its number, so step 4 gives "Insert step before 4" and "Replace 4".
     */
    private void refreshSaveContent()
    {

        if (chaseSelector.isCurrentStepNew())
        {
            saveNew.setEnabled(true);
            insertBefore.setEnabled(false);
            replaceExisting.setEnabled(false);
        }
        else
        {
            saveNew.setEnabled(false);

            insertBefore.setEnabled(true);
            insertBefore.setStep(chaseSelector.getCurrentStep());

            replaceExisting.setStep(chaseSelector.getCurrentStep());
            replaceExisting.setEnabled(true);
        }

        refreshDefaultButton();
    }

    @Override
    protected void refreshDefaultButton()
    {
        // Enter triggers append while it is enabled, and otherwise the replace button.
        _host.setDefaultButton((saveNew.isEnabled() ? saveNew : replaceExisting).getLinkedButton());
    }

    @Override
    public Component getSaveContent()
    {
        return saveContent;
    }

    private void clearInputs()
    {
        rateTextField.setIntValue(Application.getDefaultChaseRateBpm());
        titleTextField.setText("");
        // Empties the loop count field instead of setting a number, matching the null case in
        // refreshChase.
        loopCountTextField.setValue("");
        blendSlider.setValue(Application.getDefaultChaseBlend());
    }

    private void setUIState(boolean stepEmpty)
    {
        chaseStepInUseLabel.setVisible(!stepEmpty);
    }

    private void performSave(SaveStepAction action)
    {

        try
        {
            // Scene data is read first, so a JSONException aborts before anything is written to
            // the device.
            JSONObject scene = getSceneData();

            int pattern = chaseSelector.getCurrentPattern();
            Integer maxLoopCount = loopCountTextField.getIntValue();

            String Title = titleTextField.getText();

            // Chase details are written before the step, so if Scenes_SetStep then fails, the new
            // title, rate, blend and loop count are already stored.
            SystemIO.Current.Chase_SetDetails(pattern, Title, rateTextField.getIntValue(), blendSlider.getValue(), maxLoopCount);
            int NewStepCount = SystemIO.Current.Scenes_SetStep(Area.CHASE, new Location(pattern),
                    action.getStep(), action.getInsertMode(), scene);

            // The step count returned by the device keeps the selector's view of the chase in step
            // with what was saved.
            chaseSelector.updateChase(pattern, Title, NewStepCount);

            // Returns the selector to the new-step slot, so the next save defaults to appending.
            chaseSelector.setCurrentStepNew();

            _host.onSceneSaved();
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }

    }

    private void deleteButtonActionPerformed()
    {
        DeleteDialog dlg = new DeleteDialog(Application.getWindow());
        dlg.setVisible(true);
        // The chase list is reloaded after setVisible returns, so that changes from the dialog
        // show up in the selector.
        chaseSelector.refreshPatternListAndSelect();
    }
}
