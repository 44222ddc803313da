/*
 * Builds and runs the Swing edit screen for stack cues: a top panel with cue number, fade, follow
 * and wait timing, linked chase, chase rate, link step and title inputs, plus Save, Cue List,
 * Previous/Next, Exit and, in preview only, Copy buttons. A value change in the cue field calls
 * refreshDisplay, which queries SystemIO for that step. It then fills the inputs from the returned
 * JSON, or loads default timing for an empty step, and records whether the step is in use. onSave
 * asks for a different target step when the current one is in use, saves through the base class,
 * and passes the returned step list to the StepListManager that drives Previous/Next and the next
 * free step. The preview flag given to the constructor decides whether activation opens the
 * running or first step, or an empty step at the end. initializeOnce and the other handlers use
 * the controls that createTopControls creates, so that method must run first.
 */
package meldeto.subscreens.stack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.ComboBox;
import meldeto.controls.FlashMessage;
import meldeto.controls.FloatField;
import meldeto.controls.IntegerField;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.controls.SceneTimingField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.FixedDecimal;
import meldeto.util.Formatting;
import meldeto.util.ListItem;
import meldeto.windows.CopyScene;
import meldeto.windows.record.RecordWindow;

import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Adds the stack-specific inputs, buttons and step navigation on top of ScreenBase, which holds
 * the preview flag, the timing bindings, the edit target and the saving of steps.
 */
public class EditScreenBase extends ScreenBase {
    /**
     * The flag is stored by the base class and read here as _isPreview to choose button
     * visibility, the Copy and Change Preview buttons, and the step shown on activation.
     */
    protected EditScreenBase(boolean isPreview) { super(isPreview); }
    
    //**************************************************************************
    // Private data
    //**************************************************************************
    private final StepListManager _stepManager = new StepListManager();
    /**
     * Set only through onStepLoaded after each refreshDisplay. onSave reads it to decide whether
     * the user must be asked for another cue number before saving.
     */
    protected boolean _isStepInUse;
    
    @Override
    protected JPanel createTopControls() {
        JLabel cueLabel = new JLabel();
        cueTextField = new CueTextField("Cue");
        JLabel upFadeLabel = new JLabel();
        upFadeTextField = new SceneTimingField("Up Fade");
        JLabel downFadeLabel = new JLabel();
        downFadeTextField = new SceneTimingField("Down Fade");
        JLabel followTimeLabel = new JLabel();
        followTimeTextField = new SceneTimingField("Follow");
        JLabel waitTimeLabel = new JLabel();
        waitTimeTextField = new SceneTimingField("Wait");
        JLabel linkedChaseLabel = new JLabel();
        linkedChaseBox = new ComboBox("Link Chase");
        JLabel chaseRateLabel = new JLabel();
        chaseRateTextField = new IntegerField("Rate BPM");
        JLabel linkLabel = new JLabel();
        linkTextField = new FloatField("Link Step");
        JLabel titleLabel = new JLabel();
        titleTextField = new TextField();
        cueEmpty = new JLabel();
        cueInUseLabel = new JLabel();
        cueListButton = new JButton();
        buttonFlowPanel = new JPanel();
        saveMessage = new FlashMessage();
        saveButton = new JButton();
        exitPreviewButton = new JButton();
        previousButton = new JButton();
        nextButton = new JButton();

        JPanel rv = new JPanel(new AbsoluteLayout());

        cueLabel.setFont(Styles.labelFont); // NOI18N
        cueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        cueLabel.setText("Cue:");
        cueLabel.setFocusable(false);
        rv.add(cueLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, 60, -1));

        // Any value change reported by the cue field reloads the screen for that step number, so
        // typing a cue number is enough to load it.
        cueTextField.addValueChangedListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                refreshDisplay();
            }
        });
        rv.add(cueTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 50, 70, -1));

        upFadeLabel.setFont(Styles.labelFont); // NOI18N
        upFadeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        upFadeLabel.setText("Up Fade:");
        upFadeLabel.setFocusable(false);
        rv.add(upFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 50, 110, 20));

        upFadeTextField.setBorder(Styles.createInputFieldBorder());
        // The down fade field is already constructed above, so it can be passed here before its
        // own setup runs.
        upFadeTextField.setPushToField(downFadeTextField);
        // Registers the field with the base class under its timing type, so the base class can
        // fill it from a Timing and read it back when saving. The next three timing fields are
        // bound the same way.
        super.bindTimingField(TimingType.INTENSITY_UP_FADE, upFadeTextField);
        rv.add(upFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 50, 100, -1));

        downFadeLabel.setFont(Styles.labelFont); // NOI18N
        downFadeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        downFadeLabel.setText("Down Fade:");
        downFadeLabel.setFocusable(false);
        rv.add(downFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 90, 110, 20));

        downFadeTextField.setBorder(Styles.createInputFieldBorder());
        super.bindTimingField(TimingType.INTENSITY_DOWN_FADE, downFadeTextField);
        rv.add(downFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 90, 100, -1));

        followTimeLabel.setFont(Styles.labelFont); // NOI18N
        followTimeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        followTimeLabel.setText("Follow Time:");
        followTimeLabel.setFocusable(false);
        rv.add(followTimeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 130, 110, 20));

        followTimeTextField.setBorder(Styles.createInputFieldBorder());
        // Of the four timing fields, only the follow field is set to treat zero as infinite.
        followTimeTextField.setZeroIsInfinite(true);
        super.bindTimingField(TimingType.FOLLOW, followTimeTextField);
        rv.add(followTimeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 130, 100, -1));

        waitTimeLabel.setFont(Styles.labelFont); // NOI18N
        waitTimeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        waitTimeLabel.setText("Wait Time:");
        waitTimeLabel.setFocusable(false);
        rv.add(waitTimeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 170, 110, 20));

        waitTimeTextField.setBorder(Styles.createInputFieldBorder());
        super.bindTimingField(TimingType.WAIT, waitTimeTextField);
        rv.add(waitTimeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 170, 100, -1));

        linkedChaseLabel.setFont(Styles.labelFont); // NOI18N
        linkedChaseLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        linkedChaseLabel.setText("Linked Chase:");
        linkedChaseLabel.setFocusable(false);
        rv.add(linkedChaseLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(465, 50, 120, 20));

        linkedChaseBox.setBorder(null);
        // Up to 25 rows show in the drop-down at once. Longer chase lists scroll.
        linkedChaseBox.setMaximumRowCount(25);
        linkedChaseBox.setFont(Styles.labelFont); // NOI18N
        // Numeric key selection and the numeric on-screen keyboard match the list items, whose
        // labels are chase numbers.
        linkedChaseBox.setKeySelectionManager(new NumericKeySelectionManager<>());
        linkedChaseBox.setOskMode(KeyboardMode.Numeric);
        rv.add(linkedChaseBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 50, 100, -1));

        chaseRateLabel.setFont(Styles.labelFont); // NOI18N
        chaseRateLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        chaseRateLabel.setText("Chase Rate:");
        chaseRateLabel.setFocusable(false);
        rv.add(chaseRateLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(465, 90, 120, 20));

        chaseRateTextField.setBorder(Styles.createInputFieldBorder());
        // Null is allowed so a step with no stored rate can show an empty field. refreshDisplay
        // sets null when the step JSON's LinkedChaseRateBPM is null. Entered values are bounded by
        // the capability limits.
        chaseRateTextField.setAllowNull(true);
        chaseRateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        chaseRateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        rv.add(chaseRateTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 90, 100, -1));

        linkLabel.setFont(Styles.labelFont); // NOI18N
        linkLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        linkLabel.setText("Link:");
        linkLabel.setFocusable(false);
        rv.add(linkLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(705, 50, 70, -1));

        linkTextField.setBorder(Styles.createInputFieldBorder());
        linkTextField.setAllowNull(true);
        // Only a maximum is set here, taken from the largest stack step. Null means no link, and
        // populateJSON then omits NextStep.
        linkTextField.setMaximumValue(Capabilities.getMaxStackStep());
        rv.add(linkTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(790, 50, 70, -1));

        titleLabel.setFont(Styles.labelFont); // NOI18N
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        titleLabel.setText("Title:");
        titleLabel.setFocusable(false);
        rv.add(titleLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(705, 90, 70, -1));

        titleTextField.setBorder(Styles.createInputFieldBorder());
        titleTextField.setFont(Styles.labelFont); // NOI18N
        titleTextField.setOskButtonOffset(new Offset().FromRight(-1).FromTop(-5));
        rv.add(titleTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(790, 90, 180, 20));

        // The empty-cue and in-use warnings use the same bounds (40, 90, 150, 40), so they
        // overlap. initializeOnce hides both, and onSave hides the empty warning again.
        cueEmpty.setUI(new MultiLineLabelUI());
        cueEmpty.setFont(Styles.labelFont); // NOI18N
        cueEmpty.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cueEmpty.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        cueEmpty.setText("That cue #\nis empty.");
        cueEmpty.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        cueEmpty.setFocusable(false);
        cueEmpty.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        rv.add(cueEmpty, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 90, 150, 40));

        cueInUseLabel.setUI(new MultiLineLabelUI());
        cueInUseLabel.setFont(Styles.labelFont); // NOI18N
        cueInUseLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cueInUseLabel.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        cueInUseLabel.setText("That cue # is\nalready in use.");
        cueInUseLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        cueInUseLabel.setFocusable(false);
        cueInUseLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        rv.add(cueInUseLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 90, 150, 40));

        // The Cue List, Save, Exit, Previous, Next and Copy buttons share one style: the standard
        // button image replaces the border and content fill, text is centred over the image, and a
        // second image shows while pressed. None take focus, so clicking them leaves keyboard
        // focus where it was.
        cueListButton.setFont(Styles.buttonsFont);
        cueListButton.setForeground(new java.awt.Color(255, 255, 255));
        cueListButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        cueListButton.setMnemonic('C');
        cueListButton.setText("Cue List");
        cueListButton.setBorderPainted(false);
        cueListButton.setContentAreaFilled(false);
        cueListButton.setFocusPainted(false);
        cueListButton.setFocusable(false);
        cueListButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cueListButton.setIconTextGap(-22);
        cueListButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cueListButton.setPreferredSize(new java.awt.Dimension(102, 39));
        cueListButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        cueListButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cueListButtonActionPerformed(evt);
            }
        });
        rv.add(cueListButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 0, -1, -1));

        // Right-aligned flow panel holding the saved message, Save and Exit. When Exit is hidden
        // outside preview, the flow layout closes the gap so Save stays at the right edge.
        buttonFlowPanel.setFocusable(false);
        buttonFlowPanel.setOpaque(false);
        buttonFlowPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveMessage.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        saveMessage.setText("Saved");
        saveMessage.setFocusable(false);
        buttonFlowPanel.add(saveMessage);

        saveMessage.getAccessibleContext().setAccessibleName("Saved Message");

        saveButton.setFont(Styles.buttonsFont);
        saveButton.setForeground(new java.awt.Color(255, 255, 255));
        saveButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        saveButton.setMnemonic('S');
        saveButton.setText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setContentAreaFilled(false);
        saveButton.setFocusPainted(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveButton.setIconTextGap(-22);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
        saveButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(saveButton);

        exitPreviewButton.setFont(Styles.buttonsFont);
        exitPreviewButton.setForeground(new java.awt.Color(255, 255, 255));
        exitPreviewButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        exitPreviewButton.setMnemonic('E');
        exitPreviewButton.setText("Exit");
        exitPreviewButton.setBorderPainted(false);
        exitPreviewButton.setContentAreaFilled(false);
        exitPreviewButton.setFocusPainted(false);
        exitPreviewButton.setFocusable(false);
        exitPreviewButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        exitPreviewButton.setIconTextGap(-22);
        exitPreviewButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        exitPreviewButton.setPreferredSize(new java.awt.Dimension(102, 39));
        exitPreviewButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        exitPreviewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitPreviewButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(exitPreviewButton);

        // The flow panel takes the 500 by 50 area starting at x 488, y 150.
        rv.add(buttonFlowPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(488, 150, 500, 50));

        previousButton.setFont(Styles.buttonsFont);
        previousButton.setForeground(new java.awt.Color(255, 255, 255));
        previousButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        previousButton.setMnemonic('P');
        previousButton.setText("Previous");
        previousButton.setBorderPainted(false);
        previousButton.setContentAreaFilled(false);
        previousButton.setFocusPainted(false);
        previousButton.setFocusable(false);
        previousButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        previousButton.setIconTextGap(-22);
        previousButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        previousButton.setPreferredSize(new java.awt.Dimension(102, 39));
        previousButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        previousButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousButtonActionPerformed(evt);
            }
        });
        rv.add(previousButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, -1, -1));

        nextButton.setFont(Styles.buttonsFont);
        nextButton.setForeground(new java.awt.Color(255, 255, 255));
        nextButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        nextButton.setMnemonic('N');
        nextButton.setText("Next");
        nextButton.setBorderPainted(false);
        nextButton.setContentAreaFilled(false);
        nextButton.setFocusPainted(false);
        nextButton.setFocusable(false);
        nextButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        nextButton.setIconTextGap(-22);
        nextButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        nextButton.setPreferredSize(new java.awt.Dimension(102, 39));
        nextButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });
        rv.add(nextButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 160, -1, -1));

        // The base class supplies the timing button for the stack area, placed under the Cue List
        // button.
        rv.add(createTimingButton(Area.STACK), new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 114, -1, -1));

        // Copy exists only in preview. Change Preview is added only when preview is on and a
        // hardware connection is reported at build time.
        if (_isPreview) {
            final JButton copyButton = new JButton();

            copyButton.setFont(Styles.buttonsFont);
            copyButton.setForeground(new Color(255, 255, 255));
            copyButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
            copyButton.setMnemonic('O');
            copyButton.setText("Copy");
            copyButton.setBorderPainted(false);
            copyButton.setContentAreaFilled(false);
            copyButton.setFocusPainted(false);
            copyButton.setFocusable(false);
            copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
            copyButton.setIconTextGap(-22);
            copyButton.setMargin(new Insets(0, 0, 0, 0));
            copyButton.setPreferredSize(new Dimension(102, 39));
            copyButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
            copyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    copyButtonActionPerformed(evt);
                }
            });
            rv.add(copyButton, new AbsoluteConstraints(770, 0, -1, -1));

            if (Application.isConnectedToHardware()) {
                JButton previewModeButton = new JButton("Change Preview");
                StyleManager.Apply(previewModeButton);
                previewModeButton.addActionListener(new java.awt.event.ActionListener() {
                    // The button is passed to ChangePreview.Show, which receives it as its only
                    // argument.
                    public void actionPerformed(java.awt.event.ActionEvent e) { ChangePreview.Show(previewModeButton); }
                });
                rv.add(previewModeButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, -4, 180, 39));
            }
        }
        return rv;
    }
    
    //**************************************************************************
    // Toolbar buttons
    //**************************************************************************
    
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // A CUE click always moves focus to the cue field. UP and DOWN step through cues only
        // while the cue field has focus and the Previous/Next buttons are visible, which happens
        // only in preview. Anything else goes to the base class.
        if (evt.getButton() == HardwareButton.CUE && evt.isClick()) {
            cueTextField.requestFocusInWindow();
            evt.consume();
        }
        else if (evt.getButton() == HardwareButton.UP && evt.isClick() && cueTextField.isFocusOwner() && previousButton.isVisible()) {
        	// doClick runs the same listener as a mouse click. On a disabled button the Swing
        	// button model ignores the press, so no step change happens, but the event is still
        	// consumed.
        	previousButton.doClick();
            evt.consume();
        }
        else if (evt.getButton() == HardwareButton.DOWN && evt.isClick() && cueTextField.isFocusOwner() && nextButton.isVisible()) {
        	nextButton.doClick();
            evt.consume();
        }
        else
            super.hardwareButtonClicked(evt);
    }

    private void saveButtonActionPerformed(ActionEvent evt) {
        // The Save button and the default button set in initializeOnce both lead here.
        onSave();
    }
    
    private void cueListButtonActionPerformed(ActionEvent evt) {
        CueListDialog dlg =
            new CueListDialog(Application.getWindow());
        // The dialog opens with the current cue selected. onCueListReturn then checks whether that
        // cue was deleted or modified in the dialog.
        dlg.setSelectedStep(cueTextField.getCurrentStepAsDouble());
        dlg.setVisible(true);
        
        // After editing, force a reload of all the step numbers.
        _stepManager.clearCache();
        
        onCueListReturn(dlg);
    }

    /**
     * Leaves preview mode through the application, not through this screen. Its state is not
     * changed here.
     */
    private void exitPreviewButtonActionPerformed(ActionEvent evt) {
        Application.ChangePreview(false);
    }
    
    private void previousButtonActionPerformed(ActionEvent evt) {
        // getPrevious returns null when there is no earlier step. The cue field is then left
        // unchanged. A found step is passed on as a float.
        FixedDecimal previous = _stepManager.getPrevious(cueTextField.getCurrentStep());
        if (previous != null)
            cueTextField.setCurrentStep(previous.floatValue());
    }
    
    private void nextButtonActionPerformed(ActionEvent evt) {
        // Same as Previous, in the other direction: null from getNext means the current step is
        // the last, and nothing changes.
        FixedDecimal next = _stepManager.getNext(cueTextField.getCurrentStep());
        if (next != null)
            cueTextField.setCurrentStep(next.floatValue());
    }
    
    /**
     * Clears the cache first so the enabled state of Previous/Next is computed from a fresh step
     * list, which may now include a newly saved step.
     */
    private void RefreshForStepSaved() {
        _stepManager.clearCache();
        UpdateNextPreviousButtons();
    }

    /**
     * Builds the JSON of the current screen state under the current cue number and hands it to the
     * copy dialog. A true result means steps were written, so the step list is refreshed. A JSON
     * failure is logged and reported, and nothing else changes.
     */
    private void copyButtonActionPerformed(ActionEvent evt) {
        try {
            if (CopyScene.showDialog(createJSON(cueTextField.getCurrentStepAsDouble()), Area.STACK))
                RefreshForStepSaved();
        }
        catch (JSONException ex) { ExceptionHandling.LogAndReport(ex); }
    }

    //**************************************************************************
    // Page events
    //**************************************************************************

    @Override
    public void initializeOnce(BottomMenu Menu) {
        // The base setup runs first. The chase list model is then filled before any refreshDisplay
        // can select an index in it. Exit, Next and Previous are shown only in preview, which also
        // limits UpdateNextPreviousButtons and the UP/DOWN hardware keys to preview.
        super.initializeOnce(Menu);
        exitPreviewButton.setVisible(_isPreview);
        initializeListModels();
        cueEmpty.setVisible(false);
        cueInUseLabel.setVisible(false);
        // Makes Save the default button of the screen.
        setDefaultButton(saveButton);
        nextButton.setVisible(_isPreview);
        previousButton.setVisible(_isPreview);
    }
    
    @Override
    public void screenActivated() {
        // The record-window listener added here is removed in screenDeactivated. Both use the same
        // field instance, so the removal matches the addition.
        super.screenActivated();
        cueTextField.requestFocusInWindow();
        RecordWindow.addSceneSavedListener(_recordWindowSceneSaved);

        if (_isPreview) {
            try {
                // In preview the screen opens on the running step: InStep is used only when IsOn
                // is true. For example, IsOn true with InStep 12.5 selects 12.5. IsOn false, or a
                // missing or zero InStep, gives 0.0, which falls back to the first known step.
                JSONObject Status = SystemIO.Current.Stack_GetStatus();
                double SelectStep = 0.0;
                if (Status.optBoolean("IsOn", false))
                    SelectStep = Status.optDouble("InStep", 0);
                if (SelectStep == 0.0)
                    SelectStep = _stepManager.firstOrDefault().doubleValue();
                cueTextField.setCurrentStep(SelectStep);
            } catch (Exception ex) {
                // A status failure is handed to the SystemIO error handler with false, and the cue
                // field keeps its previous value.
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
        else
            moveToAvailableStep();
    }
    
    @Override
    public void screenDeactivated() {
        // The listener is removed before the base class deactivates, mirroring the order in
        // screenActivated.
        RecordWindow.removeSceneSavedListener(_recordWindowSceneSaved);
        super.screenDeactivated();
    }
    
    //**************************************************************************
    // Methods
    //**************************************************************************
    
    protected void onStepLoaded(boolean empty) {
        // Hook for subclasses, called once at the end of every refreshDisplay. Overrides that skip
        // this assignment leave onSave's prompt decision unchanged.
        _isStepInUse = !empty;
    }
    
    /**
     * Keeps refreshDisplay from wiping the inputs more than once per stretch of empty steps, so
     * values typed for a new step survive later refreshes while the step is still empty. It is
     * reset when a non-empty step loads and after a save.
     */
    private boolean inputsCleared = false;
    
    protected void refreshDisplay() {
        boolean isEmpty = true;
        // A step number of 0 or less is never queried. The step counts as empty and only the
        // clearing below runs.
        double stepNumber = cueTextField.getCurrentStepAsDouble();
        if (stepNumber > 0) {
            try {
                JSONObject Step = SystemIO.Current.Stack_GetStep(stepNumber);
                Timing timing;
                SceneData Data;
                    
                // Any step JSON containing an IsEmpty key, whatever its value, is treated as
                // blank.
                if (!Step.has("IsEmpty")) {
                    isEmpty = false;
                    inputsCleared = false;
                    titleTextField.setText(Step.optString("Title",""));
                    if (!Step.isNull("NextStep"))
                        linkTextField.setFloatValue((float)Step.getDouble("NextStep"));
                    else
                        linkTextField.setValue(null);
                    // A missing LinkedChase gives index -1, which leaves the combo with no
                    // selection. populateJSON then writes no LinkedChase or LinkedChaseRateBPM.
                    // Otherwise the chase number is used directly as the list index, which works
                    // because initializeListModels stores chase i at index i.
                    linkedChaseBox.setSelectedIndex(Step.optInt("LinkedChase", -1));
                    if (!Step.isNull("LinkedChaseRateBPM"))
                        chaseRateTextField.setIntValue(Step.getInt("LinkedChaseRateBPM"));
                    else
                        chaseRateTextField.setValue(null);
                    Data = new SceneData(Step);
                    timing = new Timing(Step);
                }
                else {
                    // This must be new because we're a blank scene.
                    Data = new SceneData();
                    // A blank step gets a fresh SceneData and the application's default stack
                    // timing, not the timing of the step shown before.
                    timing = new Timing(Application.getDefaultStackTiming());
                }
                    
                // The timing and target are applied to the base class for empty and filled steps
                // alike, and only after that are Previous/Next updated for the new step number.
                setCurrentTiming(timing);
                super.setTarget(EditTarget.FromStack(stepNumber), Data);
                UpdateNextPreviousButtons();
            }
            catch (Exception ex) { ExceptionHandling.ProcessSysIo(ex, true); }
        }
        
        // Clear out all the other fields now that we can tell we have a new step.
        if (isEmpty && !inputsCleared) {
            // Resets to index 0, the blank entry with value 0, and not to -1, so a saved new step
            // still writes LinkedChase 0.
            titleTextField.setText ("");
            linkedChaseBox.setSelectedIndex(0);
            chaseRateTextField.setValue(null);
            linkTextField.setValue(null);
            inputsCleared = true;
        }
        
        // Runs on every path, including a step number of 0 or less and a failed query.
        onStepLoaded(isEmpty);
    }

    protected void onSave() {
        // Prompt for which cue # to save as, if necessary.
        Double stepNumber = getSaveAsStep(_isStepInUse);
        
        if (stepNumber != null && stepNumber > 0) {
            // Actually save this step.
            Iterable<Double> fullStepList = saveStep(stepNumber);
        
            // Update UI and notify my list manager of the step number.
            _stepManager.setStepList(fullStepList);
            // Clearing the flag lets the next empty step wipe the inputs just saved. The empty
            // warning is hidden because the cue now holds data.
            inputsCleared = false;
            cueEmpty.setVisible(false);
            if (!_isPreview) {
                // Outside preview, each save moves on to a fresh empty step at the end, ready for
                // the next cue. Focus then moves to the component after the cue field. In preview
                // the saved step stays on screen.
                moveToAvailableStep();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(cueTextField);
            }
            else
                cueTextField.requestFocusInWindow();
        }
    }
    
    /**
     * Does nothing unless Previous is visible, which holds only in preview. Each button is enabled
     * only when the step manager has a step on that side of the current one.
     */
    private void UpdateNextPreviousButtons() {
        if (previousButton.isVisible()) {
            FixedDecimal stepNumber = cueTextField.getCurrentStep();
            previousButton.setEnabled(_stepManager.getPrevious(stepNumber) != null);
            nextButton.setEnabled(_stepManager.getNext(stepNumber) != null);
        }
    }
    
    /**
     * Without a conflict the current cue number is returned as is. When the step is in use the
     * insert-choices dialog decides, and its result may be a different step or null, both of which
     * onSave handles.
     */
    protected Double getSaveAsStep(boolean isStepInUse) {
        Double rv = cueTextField.getCurrentStepAsDouble();
        if (isStepInUse)
            rv = GetInsertChoicesDialog.CheckForAvailableStackStepAndPrompt(rv);
        return rv;
    }
    
    protected void onCueListReturn(CueListDialog dlg) {
        // Deletion is checked first, so a cue both modified and deleted in the dialog moves to a
        // free step instead of re-querying a step that is gone.
        double current = cueTextField.getCurrentStepAsDouble();
        if (dlg.wasStepDeleted(current))
            moveToAvailableStep();
        else if (dlg.wasStepModified(current))
            refreshDisplay(); // Bit of a hack. Does a re-query to SysIO.
    }
        
    @Override
    protected JSONObject createJSON(double StepNumber) throws JSONException {
        // Writes the step fields first, then the timing for the stack area, then the scene data
        // with output intensity, all into one object.
        JSONObject rv = new JSONObject();
        populateJSON(rv, StepNumber, titleTextField, linkedChaseBox, chaseRateTextField, linkTextField);
        getCurrentTiming().ToJson(rv, Area.STACK);
        getSceneDataAndOutputIntensity().ToJson(rv);
        return rv;
    }
    
    /**
     * Static, with the controls passed in, so any screen holding the same four kinds of controls
     * can produce the same step JSON. Step and Title are always written. The chase pair is written
     * only when the combo has a selection, and NextStep only when the link field holds a value.
     */
    public static void populateJSON(JSONObject json, double StepNumber,
            TextField titleTextField, ComboBox linkedChaseBox, IntegerField chaseRateTextField,
            FloatField linkTextField) {
        json.put("Step", StepNumber);
        json.put("Title", titleTextField.getText());

        if (linkedChaseBox.getSelectedItem() != null) {
            // The cast to Object makes put take the Object form, whatever type ListItem returns.
            // The blank entry adds LinkedChase 0 rather than no key.
            json.put("LinkedChase", (Object) ListItem.getSelectedValue(linkedChaseBox));
            json.put("LinkedChaseRateBPM", chaseRateTextField.getIntValue());
        }

        Float nextStep = linkTextField.getFloatValue();
        if (nextStep != null)
            json.put("NextStep", nextStep.floatValue());
    }

    @Override
    protected void onStepSaved(double StepNumber, Iterable<Double> completeStepList) {
        // Only confirms the save. The step-list update for this screen's own saves happens in
        // onSave with the list returned by saveStep.
        saveMessage.display("Cue saved: " + Formatting.StackStep(StepNumber));
    }
    
    protected void moveToAvailableStep() {
        // Goes to the empty step after the last known one and loads it through the cue field. Used
        // at activation outside preview, after saves outside preview, and when the current cue was
        // deleted in the cue list.
        cueTextField.setCurrentStep(_stepManager.getEmptyStepAtEnd().doubleValue());
    }
    
    /**
     * A single instance kept in a field, so the listener removed on deactivation is the same
     * object that was added on activation. A save in the record window refreshes the step list and
     * Previous/Next.
     */
    private final ActionListener _recordWindowSceneSaved = new ActionListener() {
        @Override public void actionPerformed(ActionEvent e) { RefreshForStepSaved(); }
    };
    
    //**************************************************************************
    // GUI Variable Declarations
    //**************************************************************************
    
    protected JPanel buttonFlowPanel;
    protected JButton cueListButton;
    protected JLabel cueEmpty;
    protected JLabel cueInUseLabel;
    protected JButton exitPreviewButton;
    protected JButton saveButton;
    protected FlashMessage saveMessage;
    protected JButton nextButton;
    protected JButton previousButton;
    protected SceneTimingField downFadeTextField;
    protected SceneTimingField followTimeTextField;
    protected SceneTimingField upFadeTextField;
    protected SceneTimingField waitTimeTextField;
    protected ComboBox linkedChaseBox;
    protected FloatField linkTextField;
    protected CueTextField cueTextField;
    protected TextField titleTextField;
    protected IntegerField chaseRateTextField;
    
    /**
     * Index 0 is a blank item with value 0, then one item per chase, so index and value always
     * match. For example, a chase count of 3 gives items 0:"", 1:"1", 2:"2", 3:"3", and
     * refreshDisplay selecting index 2 shows chase 2.
     */
    private void initializeListModels() {
        DefaultComboBoxModel chases = new DefaultComboBoxModel<>();
        chases.addElement(new ListItem<>(0,""));
        for (int i = 1; i <= Capabilities.getCount(Area.CHASE); i++)
            chases.addElement(new ListItem<>(i, Integer.toString(i)));
        linkedChaseBox.setModel(chases);
    }
}
