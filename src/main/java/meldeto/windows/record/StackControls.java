/*
 * Record-panel controls for stack cues. Each change to the cue field looks the step up through
 * SystemIO. An existing step fills the title, link, chase, rate and timing fields and shows an
 * in-use warning; a free cue gets the application's default stack timing. The same refresh asks
 * for insert choices, which decide which of the four save actions are enabled, which cue numbers
 * they carry, and which one becomes the host's default button. Saving merges the base scene data
 * with these fields, sends it to Stack_SetStep, caches the returned step list in the
 * StepListManager and moves the cue field to an empty step at the end.
 */
package meldeto.windows.record;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.ComboBox;
import meldeto.controls.FloatField;
import meldeto.controls.IntegerField;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.controls.SceneTimingField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.stack.CueTextField;
import meldeto.subscreens.stack.EditScreenBase;
import meldeto.subscreens.stack.StepListManager;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Formatting;
import meldeto.util.ListItem;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

class StackControls extends RecordControls
{
    private IntegerField chaseRateTextField;
    private JLabel cueInUseLabel;
    private CueTextField cueTextField;
    private SceneTimingField downFadeTextField;
    private SceneTimingField followTimeTextField;
    private FloatField linkTextField;
    private ComboBox linkedChaseBox;
    private TextField titleTextField;
    private SceneTimingField upFadeTextField;
    private SceneTimingField waitTimeTextField;
    
    /**
     * Records whether the title, link, chase and rate inputs were already blanked for an empty
     * cue, so later refreshes on empty cues leave the user's typing alone; it is reset to false
     * whenever an existing step is loaded or a save succeeds.
     */
    private boolean inputsCleared;
    
    private JPanel saveContent;
    private SaveCueAction saveNew;
    private SaveCueAction insertBefore;
    private SaveCueAction replaceExisting;
    private SaveCueAction insertAfter;

    private JLabel noStepMessage;
            
    /**
     * Holds the stack's step list, filled from the list Stack_SetStep returns and cleared in
     * uninitialize; it supplies the empty step at the end that the cue field jumps to.
     */
    private final StepListManager _stepManager = new StepListManager();

    /**
     * Save action bound to one target cue number. setCue calls updateText so the linked button's
     * text can follow the new cue, and getSaveLocationText supplies that cue formatted as a stack
     * step.
     */
    private class SaveCueAction extends SaveAction
    {
        private double _cue;
        
        public void setCue(double cue)
        {
            _cue = cue;
            updateText();
        }
        
        public double getCue(){return _cue;}
        

        public SaveCueAction(JButton linkedButton)
        {
            super(linkedButton);
        }
        
        @Override
        String getSaveLocationText(){return Formatting.StackStep(_cue);}

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            // Every instance passes itself, so the cue that gets saved is the one this action
            // holds, which for the insert actions differs from the typed cue.
            performSave(this);
        }
        
    }
    
    public StackControls(RecordControlHost host)
    {
        super(host);
        createControls();
    }
    
    @Override
    public Area getArea(){return Area.STACK;}
    
    private void createControls()
    {
        setLayout(new AbsoluteLayout());
        add(createFieldLabel("Cue:"), new AbsoluteConstraints(20, 50, 60, -1));

        cueTextField = new CueTextField("Cue");
        // Any change of cue value re-queries the step and the insert choices, which keeps the
        // fields and the save buttons in step with the typed cue.
        cueTextField.addValueChangedListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                refreshDisplay();
            }
        });

        add(cueTextField, new AbsoluteConstraints(90, 50, 70, -1));


        add(createFieldLabel("Up Fade:"), new AbsoluteConstraints(220, 50, 110, 20));
        upFadeTextField = new SceneTimingField("Up Fade");
        // The down fade field is built before the up fade field is configured because
        // setPushToField needs the instance.
        downFadeTextField = new SceneTimingField("Down Fade");
        upFadeTextField.setBorder(Styles.createInputFieldBorder());
        upFadeTextField.setPushToField(downFadeTextField);
        bindTimingField(TimingType.INTENSITY_UP_FADE, upFadeTextField);
        add(upFadeTextField, new AbsoluteConstraints(340, 50, 100, -1));

        add(createFieldLabel("Down Fade:"), new AbsoluteConstraints(220, 90, 110, 20));
        downFadeTextField.setBorder(Styles.createInputFieldBorder());
        bindTimingField(TimingType.INTENSITY_DOWN_FADE, downFadeTextField);
        add(downFadeTextField, new AbsoluteConstraints(340, 90, 100, -1));

        add(createFieldLabel("Follow Time:"), new AbsoluteConstraints(220, 130, 110, 20));
        followTimeTextField = new SceneTimingField("Follow");
        followTimeTextField.setBorder(Styles.createInputFieldBorder());
        followTimeTextField.setZeroIsInfinite(true);
        bindTimingField(TimingType.FOLLOW, followTimeTextField);

        add(followTimeTextField, new AbsoluteConstraints(340, 130, 100, -1));

        add(createFieldLabel("Wait Time:"), new AbsoluteConstraints(220, 170, 110, 20));
        waitTimeTextField = new SceneTimingField("Wait");
        waitTimeTextField.setBorder(Styles.createInputFieldBorder());
         bindTimingField(TimingType.WAIT, waitTimeTextField);

        add(waitTimeTextField, new AbsoluteConstraints(340, 170, 100, -1));

        add(createFieldLabel("Linked Chase:"), new AbsoluteConstraints(465, 50, 120, 20));
        linkedChaseBox = new ComboBox ("Link Chase");
        linkedChaseBox.setBorder(null);
        linkedChaseBox.setMaximumRowCount(25);
        linkedChaseBox.setFont(Styles.labelFont);
        linkedChaseBox.setKeySelectionManager(new NumericKeySelectionManager<>());
        linkedChaseBox.setOskMode(KeyboardMode.Numeric);
        add(linkedChaseBox, new AbsoluteConstraints(600, 50, 100, -1));
        
        add(createFieldLabel("Chase Rate:"), new AbsoluteConstraints(465, 90, 120, 20));
        chaseRateTextField = new IntegerField("Rate BPM");
        chaseRateTextField.setBorder(Styles.createInputFieldBorder());
        // Null is allowed so a step without a linked chase rate can show a blank field, as
        // refreshDisplay does when LinkedChaseRateBPM is null.
        chaseRateTextField.setAllowNull(true);
        chaseRateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        chaseRateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());

        add(chaseRateTextField, new AbsoluteConstraints(600, 90, 100, -1));

        add(createFieldLabel("Link:"), new AbsoluteConstraints(705, 50, 70, -1));
        linkTextField = new FloatField ("Link Step");
        linkTextField.setBorder(Styles.createInputFieldBorder());
        linkTextField.setAllowNull(true);
        linkTextField.setMaximumValue(Capabilities.getMaxStackStep());
        add(linkTextField, new AbsoluteConstraints(790, 50, 70, -1));

        add(createFieldLabel("Title:"), new AbsoluteConstraints(705, 90, 70, -1));
        titleTextField = new TextField ();
        titleTextField.setBorder(Styles.createInputFieldBorder());
        titleTextField.setFont(Styles.labelFont);
        titleTextField.setOskButtonOffset(new Offset().FromRight(-1).FromTop(-5));
        add(titleTextField, new AbsoluteConstraints(790, 90, 180, 20));        
        
        cueInUseLabel = new JLabel();
        cueInUseLabel.setUI(new MultiLineLabelUI());
        cueInUseLabel.setFont(Styles.labelFont);
        cueInUseLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cueInUseLabel.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
        cueInUseLabel.setText("That cue # is\nalready in use.");
        cueInUseLabel.setVerticalAlignment(SwingConstants.TOP);
        cueInUseLabel.setFocusable(false);
        // Starts hidden; refreshDisplay shows it only when the typed cue already holds a step.
        cueInUseLabel.setVisible(false);
        cueInUseLabel.setVerticalTextPosition(SwingConstants.TOP);
        add(cueInUseLabel, new AbsoluteConstraints(40, 90, 150, 40));
        
        // With hidemode 3, hidden buttons and the hidden message take no space, so only the
        // currently relevant controls appear in the row.
        saveContent = new JPanel(new MigLayout("insets 0 0, hidemode 3"));
        
        
        JButton temp = new JButton("Insert Before as %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        insertBefore = new SaveCueAction(temp);
        temp.setAction(insertBefore);
        // Every action starts disabled; refreshSaveContent decides which ones to enable once a cue
        // is known.
        insertBefore.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");
        
        temp = new JButton("Replace %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        replaceExisting = new SaveCueAction(temp);
        temp.setAction(replaceExisting);
        replaceExisting.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");


        temp = new JButton("Insert After as %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        insertAfter = new SaveCueAction(temp);
        temp.setAction(insertAfter);
        insertAfter.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        temp = new JButton("Save as %s");
        StyleManager.Apply(temp, ButtonClass.Normal);
        saveNew = new SaveCueAction(temp);
        temp.setAction(saveNew);
        saveNew.setEnabled(false);
        saveContent.add(temp, "height 0.4in!, grow 0 0");

        
        noStepMessage = new JLabel("Please enter a cue number.");
        StyleManager.Apply(noStepMessage);
        saveContent.add(noStepMessage,"height 0.4in!");
        
    }
    
    @Override
    public void reinitialize()
    {
        DefaultComboBoxModel chases;
        try
        {
            chases = ChaseSelector.createPatternListModel(true, true, false);
        }
        catch (Exception ex)
        {
            ExceptionHandling.Log(ex);
            // A failed chase list load falls back to an empty model, so the panel still opens with
            // only the blank entry.
            chases = new DefaultComboBoxModel<>();
        }
        
        // The blank entry at index 0 stands for no linked chase, and it is the entry selected when
        // the inputs are cleared.
        chases.insertElementAt(new ListItem<>(0, ""), 0);
        linkedChaseBox.setModel(chases);
        
        // A cue of 0.0 means none has been entered, so the field is preset to the empty step at
        // the end; otherwise the current cue's data is reloaded.
        if (cueTextField.getCurrentStepAsDouble() == 0.0)
        {
            moveToAvailableStep();
        }
        else
        {
            refreshDisplay();
        }

    }

    @Override
    public void uninitialize()
    {
        // Drops the cached step list before the base class tears down.
        _stepManager.clearCache();
        super.uninitialize();
    }

    @Override
    public Component getSaveContent()
    {
        return saveContent;
    }
    
    protected void refreshDisplay()
    {
        boolean isEmpty = true;
        double stepNumber = cueTextField.getCurrentStepAsDouble();
        // Only positive cue numbers are looked up. For 0 or less, isEmpty stays true, so the
        // inputs get cleared and the save area shows the enter-a-cue message.
        if (stepNumber > 0)
        {
            try
            {
                JSONObject step = SystemIO.Current.Stack_GetStep(stepNumber);
                Timing timing;
                // A reply that carries an IsEmpty key marks a free cue. The non-timing fields are
                // not filled from it, and the timing falls back to the application default.
                if (!step.has("IsEmpty"))
                {
                    isEmpty = false;
                    inputsCleared = false;
                    titleTextField.setText(step.optString("Title", ""));
                    if (!step.isNull("NextStep"))
                    {
                        linkTextField.setFloatValue((float) step.getDouble("NextStep"));
                    }
                    else
                    {
                        linkTextField.setValue(null);
                    }
                    // A missing LinkedChase gives -1, which leaves the box with no selection.
                    linkedChaseBox.setSelectedIndex(step.optInt("LinkedChase", -1));
                    if (!step.isNull("LinkedChaseRateBPM"))
                    {
                        chaseRateTextField.setIntValue(step.getInt("LinkedChaseRateBPM"));
                    }
                    else
                    {
                        chaseRateTextField.setValue(null);
                    }
                    timing = new Timing(step);
                }
                else
                {                    
                    timing = new Timing(Application.getDefaultStackTiming());
                }
                
                // Timing is applied in both branches, so the fade, follow and wait fields always
                // match either the stored step or the defaults.
                setCurrentTiming(timing);
            }
            catch (Exception ex)
            {
                // Errors are handed to ProcessSysIo, and the refresh continues with whatever
                // isEmpty value had been reached.
                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
        // Clearing happens once per run of empty cues. For example, typing 5 (empty) clears the
        // fields. If a title is then typed and the cue changed to 6 (also empty), the title is
        // kept because inputsCleared is still true.
        if (isEmpty && !inputsCleared)
        {
            titleTextField.setText("");
            linkedChaseBox.setSelectedIndex(0);
            chaseRateTextField.setValue(null);
            linkTextField.setValue(null);
            inputsCleared = true;
        }

        refreshSaveContent(stepNumber);
        
        // The warning is visible exactly when an existing step was loaded in this refresh.
        cueInUseLabel.setVisible(!isEmpty);
    }    
    
    protected void moveToAvailableStep()
    {
        cueTextField.setCurrentStep(_stepManager.getEmptyStepAtEnd().doubleValue());
    }

    private void refreshSaveContent(double stepNumber)
    {
        if (stepNumber > 0)
        {
            noStepMessage.setVisible(false);
            try
            {
                JSONObject choices = SystemIO.Current.Stack_GetInsertChoices(stepNumber);
                // A free cue enables only Save as, carrying the typed cue. A taken cue enables
                // Replace with the typed cue, plus Insert Before and Insert After when the reply's
                // Preceding or Following value is above 0. For example, cue 5 taken with Preceding
                // 4.5 and Following 5.5 gives Insert Before as 4.5, Replace 5 and Insert After as
                // 5.5.
                if (choices.optBoolean("IsAvailable", false))
                {
                    saveNew.setCue(stepNumber);
                    saveNew.setEnabled(true);
                    insertAfter.setEnabled(false);
                    insertBefore.setEnabled(false);
                    replaceExisting.setEnabled(false);
                }
                else
                {
                    saveNew.setEnabled(false);
                    double value = choices.optDouble("Preceding", 0.0);
                    // A missing or zero neighbour disables its button, though the button still
                    // receives that 0 as its cue.
                    insertBefore.setEnabled(value > 0.0);
                    insertBefore.setCue(value);
                    value = choices.optDouble("Following", 0.0);
                    insertAfter.setEnabled(value > 0.0);
                    insertAfter.setCue(value);
                    replaceExisting.setCue(stepNumber);
                    replaceExisting.setEnabled(true);
                }
                // The default button is recomputed after the enabled states change, because it
                // depends on them.
                refreshDefaultButton();
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
        else
        {
            // With no cue entered, every save action is disabled and the prompt shows instead.
            saveNew.setEnabled(false);
            insertAfter.setEnabled(false);
            insertBefore.setEnabled(false);
            replaceExisting.setEnabled(false);
            noStepMessage.setVisible(true);
            refreshDefaultButton();
        }       
    }

    @Override
    protected void refreshDefaultButton()
    {
        // Save as takes priority, then Replace. The insert actions never become the default, and
        // when neither of the first two is enabled the host has no default button.
        if (saveNew.isEnabled())
        {
            _host.setDefaultButton(saveNew.getLinkedButton());
        }
        else if (replaceExisting.isEnabled())
        {
            _host.setDefaultButton(replaceExisting.getLinkedButton());
        }
        else
        {
            _host.setDefaultButton(null);
        }
    }

    private void performSave(SaveCueAction action)
    {
        try
        {
            // Base scene data comes first; populateJSON adds the action's cue together with the
            // title, chase, rate and link inputs.
            JSONObject json = getSceneData();
            EditScreenBase.populateJSON(json, action.getCue(), titleTextField, linkedChaseBox, chaseRateTextField, linkTextField);
            // The reply is the stack's full step list. Storing it before moveToAvailableStep lets
            // the cue field land past the step just saved.
            Iterable<Double> fullStepList = SystemIO.Current.Stack_SetStep(json);
            _stepManager.setStepList(fullStepList);
            // Resetting inputsCleared makes the next empty cue blank the fields that still hold
            // the saved step's values.
            inputsCleared = false;
            moveToAvailableStep();
            _host.onSceneSaved();
        }
        catch (Exception ex)
        {
            // On failure the error is logged and reported, and the step cache, the cue field and
            // the host are left untouched.
            ExceptionHandling.LogAndReport(ex);
        }
    }
}
