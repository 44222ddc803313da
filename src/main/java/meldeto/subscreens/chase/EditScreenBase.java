/*
 * Builds the chase editor panel on top of the shared preview screen and keeps it in step with the
 * chase selector. A selection change from the selector goes to refreshChase for a new pattern or
 * to refreshStep for a new step; these load data through SystemIO and set the edit target.
 * refreshStep also records in _isStepInUse whether the step already exists, and onSave reads that
 * flag to choose how the step is stored. The isPreview flag, fixed at construction, switches
 * between preview behaviour (exit, copy, next and previous, replace existing steps) and edit
 * behaviour (delete, a new step by default, an overwrite prompt). initializeOnce dereferences
 * controls that only createTopControls creates, so it needs that method to have run first.
 */
package meldeto.subscreens.chase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import meldeto.controls.BottomMenu;
import meldeto.controls.FlashMessage;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.osk.Offset;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ImprovedClickSliderUI;
import meldeto.windows.CopyScene;
import meldeto.windows.OverwritePromptDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class EditScreenBase extends meldeto.subscreens.PreviewScreen {

	/**
	 * The flag is handed up to the base class; this class reads it back as the inherited
	 * _isPreview.
	 */
	protected EditScreenBase(boolean isPreview) {
		super(isPreview);
	}

	@Override
	protected JPanel createTopControls() {
		
        // Every control is created here and not at its field declaration, so the fields stay null
        // until createTopControls runs; PreviewScreen's constructor uses blendSlider right after
        // super(true) and depends on this having happened by then.
        chaseSelector = new ChaseSelector();
        rateLabel = new JLabel();
        rateTextField = new IntegerField("Rate BPM");
        titleLabel = new JLabel();
        titleTextField = new TextField();
        blendLabel = new JLabel();
        blendSlider = new JSlider();
        chaseStepEmpty = new JLabel();
        chaseStepInUseLabel = new JLabel();
        systemChaseWarning = new JLabel();
        loopCountLabel = new JLabel();
        loopCountTextField = new IntegerField("Loops");
        deleteButton = new JButton();
        buttonFlowPanel = new JPanel();
        saveMessage = new FlashMessage();
        saveButton = new JButton();
        exitPreviewButton = new JButton();
        BPMLabel = new JLabel();
        previousButton = new JButton();
        nextButton = new JButton();

        //----- build fixed panel ------
        JPanel panel = new JPanel(new AbsoluteLayout());
        
        chaseSelector.setBackground(getBackground());
        chaseSelector.setShowChaseTitles(true);
        // The selector reports pattern changes and step changes through this single listener;
        // chaseSelectorSelectionChanged tells them apart by the action command.
        chaseSelector.addSelectionChangedListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chaseSelectorSelectionChanged(e);
            }
        });
        panel.add(chaseSelector, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, 70));

        rateLabel.setFont(Styles.labelFont);
        rateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rateLabel.setText("Rate:");
        rateLabel.setFocusable(false);
        panel.add(rateLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 130, 100, -1));

        rateTextField.setBorder(Styles.createInputFieldBorder());
        // The accepted rate range comes from Capabilities, so the field rejects values the chase
        // rate limits do not allow.
        rateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        rateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        rateTextField.setOskButtonOffset(new Offset().FromRight(50));
        panel.add(rateTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 130, 50, -1));

        BPMLabel.setFont(Styles.labelFont);
        BPMLabel.setHorizontalAlignment(SwingConstants.LEFT);
        BPMLabel.setText("BPM");
        BPMLabel.setFocusable(false);
        panel.add(BPMLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, 50, -1));

        titleLabel.setFont(Styles.labelFont);
        titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        titleLabel.setText("Title:");
        titleLabel.setFocusable(false);
        panel.add(titleLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 50, 80, -1));

        titleTextField.setBorder(Styles.createInputFieldBorder());
        titleTextField.setFont(Styles.labelFont);
        panel.add(titleTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 50, 220, 20));

        blendLabel.setFont(Styles.labelFont);
        blendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        blendLabel.setText("Blend:");
        blendLabel.setFocusable(false);
        panel.add(blendLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 90, 80, -1));

        // The slider reuses the panel background so it blends in; ticks every 10 with snapping
        // mean only multiples of 10 can be chosen.
        blendSlider.setBackground(getBackground());
        blendSlider.setFont(Styles.labelFont);
        blendSlider.setForeground(new java.awt.Color(0, 0, 0));
        blendSlider.setMajorTickSpacing(10);
        blendSlider.setMinorTickSpacing(10);
        blendSlider.setPaintLabels(true);
        blendSlider.setPaintTicks(true);
        blendSlider.setPaintTrack(false);
        blendSlider.setSnapToTicks(true);
        blendSlider.setFocusable(false);
        blendSlider.setPreferredSize(new Dimension(180, 25));
        blendSlider.setUI(new ImprovedClickSliderUI(blendSlider));
        panel.add(blendSlider, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 90, 240, 40));

        // The three alert labels below share the same spot at (230, 170); setUIState shows at most
        // one of them at a time.
        chaseStepEmpty.setFont(Styles.labelFont);
        chaseStepEmpty.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        chaseStepEmpty.setText("That chase step is empty.");
        chaseStepEmpty.setFocusable(false);
        panel.add(chaseStepEmpty, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 170, 280, -1));

        chaseStepInUseLabel.setFont(Styles.labelFont);
        chaseStepInUseLabel.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        chaseStepInUseLabel.setText("That chase step is already in use.");
        chaseStepInUseLabel.setFocusable(false);
        panel.add(chaseStepInUseLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 170, 280, -1));

        systemChaseWarning.setFont(Styles.labelFont);
        systemChaseWarning.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/alert_icon.png"))); // NOI18N
        systemChaseWarning.setText("Steps of a system chase are readonly.");
        systemChaseWarning.setFocusable(false);
        panel.add(systemChaseWarning, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 170, 360, -1));

        loopCountLabel.setFont(Styles.labelFont);
        loopCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        loopCountLabel.setText("Max Loop Count:");
        loopCountLabel.setFocusable(false);
        panel.add(loopCountLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(670, 50, 140, -1));

        loopCountTextField.setBorder(Styles.createInputFieldBorder());
        // An empty loop count is allowed and stands for no maximum: getIntValue then returns null,
        // saveChase passes that null on, and refreshChase writes null back when the chase has no
        // MaxLoopCount. Values that are filled in must lie between 1 and
        // Capabilities.MAX_LOOP_COUNT.
        loopCountTextField.setAllowNull(true);
        loopCountTextField.setMaximumValue(Capabilities.MAX_LOOP_COUNT);
        loopCountTextField.setMinimumValue(1);
        panel.add(loopCountTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(820, 50, 60, -1));

        deleteButton.setFont(Styles.buttonsFont);
        deleteButton.setForeground(new java.awt.Color(255, 255, 255));
        // The border and content area are not painted, so the icon supplies the whole button face,
        // and the pressed icon swaps that face while the button is held.
        deleteButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteButton.setMnemonic('D');
        deleteButton.setText("Delete...");
        deleteButton.setBorderPainted(false);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setFocusPainted(false);
        deleteButton.setFocusable(false);
        deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        deleteButton.setIconTextGap(-22);
        deleteButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteButton.setPreferredSize(new java.awt.Dimension(102, 39));
        deleteButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        // The delete button is added in both modes; initializeOnce shows it only in edit mode.
        panel.add(deleteButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 0, -1, -1));

        buttonFlowPanel.setFocusable(false);
        buttonFlowPanel.setOpaque(false);
        // A right-aligned flow keeps the row packed against the right edge, with the "Saved" flash
        // message to the left of the Save and Exit buttons.
        buttonFlowPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveMessage.setHorizontalAlignment(SwingConstants.RIGHT);
        saveMessage.setText("Saved");
        saveMessage.setFocusable(false);
        buttonFlowPanel.add(saveMessage);

        saveButton.setFont(Styles.buttonsFont);
        saveButton.setForeground(new java.awt.Color(255, 255, 255));
        saveButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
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
        saveButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               saveButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(saveButton);

        exitPreviewButton.setFont(Styles.buttonsFont);
        exitPreviewButton.setForeground(new java.awt.Color(255, 255, 255));
        exitPreviewButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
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
        exitPreviewButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        exitPreviewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitPreviewButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(exitPreviewButton);

        panel.add(buttonFlowPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(478, 150, 510, 50));

        previousButton.setFont(Styles.buttonsFont);
        previousButton.setForeground(new java.awt.Color(255, 255, 255));
        previousButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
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
        previousButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        previousButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousButtonActionPerformed(evt);
            }
        });
        panel.add(previousButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, -1, -1));

        nextButton.setFont(Styles.buttonsFont);
        nextButton.setForeground(new java.awt.Color(255, 255, 255));
        nextButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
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
        nextButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });
        panel.add(nextButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 160, -1, -1));
        
        // The timing button comes from the base class for the chase area; setUIState disables it
        // while a system chase is selected.
        timing = createTimingButton(Area.CHASE);
        panel.add(timing, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 114, -1, -1));
        
        // The copy button exists only in preview mode and is not stored in a field, so no other
        // method changes its state.
        if(_isPreview) {
         	//add the copy to edit button to the preview screen 	
        	JButton copyButton = new JButton();
        	copyButton.setFont(Styles.buttonsFont);
            copyButton.setForeground(new java.awt.Color(255, 255, 255));
            copyButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
            copyButton.setMnemonic('C');
            copyButton.setText("Copy");
            copyButton.setBorderPainted(false);
            copyButton.setContentAreaFilled(false);
            copyButton.setFocusPainted(false);
            copyButton.setFocusable(false);
            copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
            copyButton.setIconTextGap(-22);
            copyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            copyButton.setPreferredSize(new java.awt.Dimension(102, 39));
            copyButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
            copyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    copyButtonActionPerformed(evt);
                }
            });
            panel.add(copyButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(770, 0, -1, -1));
        }
        
        return panel;
	}

	private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		onSave();
	}

	private void exitPreviewButtonActionPerformed(java.awt.event.ActionEvent evt) {
		Application.ChangePreview(false);
	}

	private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The selector list is refreshed after the dialog call, so deleted patterns can drop out
		// of the list and a valid pattern gets selected.
		DeleteDialog dlg = new DeleteDialog(Application.getWindow());
	    dlg.setVisible(true);
	    chaseSelector.refreshPatternListAndSelect();
	}

	private void previousButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The selector does the stepping itself; its STEP selection event then reaches
		// refreshStep, which reloads the scene and updates the enabled state of these buttons.
		chaseSelector.movePreviousStep();
	}

	private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {
		chaseSelector.moveNextStep();
	}
	
	/**
	 * Serialises the scene now open, together with its output intensity, as the copy source;
	 * CopyScene decides where it goes. A true result means the selector should move to the copy,
	 * so its list is refreshed and reselected.
	 */
	private void copyButtonActionPerformed(ActionEvent evt) {
    	try {
    		JSONObject Source = new JSONObject();
    		
    		 //get the current scene that is open and store it as the source
    		getSceneDataAndOutputIntensity().ToJson(Source);    		 
    		
    		if(CopyScene.showDialog(Source, Area.CHASE)) {
    			//copy succeeded and we want to switch to the new location
    			chaseSelector.refreshPatternListAndSelect();
    		}
    	}
    	catch(JSONException ex) {
    		// JSON errors are only logged here, not passed to the SystemIO error handling used
    		// elsewhere in this class.
    		ExceptionHandling.Log(ex);
    	}
    }

	    
	/**
	 * Sets the controls' visibility for the mode: delete appears only in edit mode, while exit,
	 * next and previous appear only in preview. In edit mode the selector starts on a new step, so
	 * saving appends by default.
	 */
	public void initializeOnce(BottomMenu Menu) {
		super.initializeOnce(Menu);
		
		deleteButton.setVisible(!_isPreview);
        exitPreviewButton.setVisible(_isPreview);
        chaseStepEmpty.setVisible(false);
        chaseStepInUseLabel.setVisible(false);
        setDefaultButton(saveButton);
        nextButton.setVisible(_isPreview);
        previousButton.setVisible(_isPreview);
        chaseSelector.setSelectNewStepByDefault(!_isPreview);
   }

	/**
	 * In preview mode the screen opens on the chase that is running, if the status reports one.
	 * Any failure leaves initialPattern null, so the screen still opens, on the fallback pattern.
	 */
	public void screenActivated() {
        super.screenActivated();
        Integer initialPattern = null;
        if(_isPreview) {
	        try {
	            JSONObject Status = SystemIO.Current.Chase_GetActiveStatus();
	            if(Status.has("Pattern")) {
	                initialPattern = Status.getInt("Pattern");
	            }
	        }
	        catch(Exception ex) {
	            ExceptionHandling.ProcessSysIo(ex, false);
	        } 
        }
        
        // The pattern model is refreshed before the fallback so that getFirstUserChase works on
        // the current list.
        chaseSelector.refreshPatternModel();
        
        // A missing pattern or pattern 0 both fall back to the first user chase; for example, a
        // status of {"Pattern":0} opens the first user chase rather than pattern 0.
        if(initialPattern== null || initialPattern== 0) {
            initialPattern = chaseSelector.getFirstUserChase();
        }          
        chaseSelector.setCurrentPattern(initialPattern);
        chaseSelector.requestFocusInWindow();
    }

    /**
     * System chases become read-only, with their timing disabled and the system warning shown.
     * Otherwise preview mode warns about an empty step and edit mode warns about an occupied one.
     * For example, in edit mode with an existing step, stepEmpty is false, so only
     * chaseStepInUseLabel shows.
     */
    private void setUIState(boolean isSystemChase, boolean stepEmpty) {
        _Controller.setReadOnly(isSystemChase);

        systemChaseWarning.setVisible(isSystemChase);

        timing.setEnabled(!isSystemChase);
        
        chaseStepEmpty.setVisible(!isSystemChase && _isPreview && stepEmpty);
        chaseStepInUseLabel.setVisible(!isSystemChase && !_isPreview && !stepEmpty);
    }

    /**
     * Chooses an InsertMode from the chase type and the step state that refreshStep recorded.
     * System chases keep REPLACE, but saveChase stores only their details. A free step appends,
     * preview mode replaces the existing step, and edit mode asks the user. INSERT_LIST from the
     * prompt is reduced to INSERT_STEP, and UI_Cancel skips the save entirely.
     */
    protected void onSave() {
        InsertMode insertMode = InsertMode.REPLACE;

        if(!chaseSelector.isCurrentChaseSystem()) {

        	if(!_isStepInUse) {
        		//We are saving into an empty area.
        		insertMode = InsertMode.APPEND;
        	}
        	else if(_isPreview) {
        		insertMode = InsertMode.REPLACE;
        	}
        	else {
        		String Message = "Step " + Integer.toString(chaseSelector.getCurrentStep()) + " already exists.\nWhat would you like to do?";
        		
        		insertMode = OverwritePromptDialog.ShowDialog(Message);
        		if(insertMode == InsertMode.INSERT_LIST) {
        			//the "make room for all scenes is not valid here, so back up to insert step 
        			insertMode = InsertMode.INSERT_STEP;
        		}        	
        	}
        }

        if(insertMode != InsertMode.UI_Cancel) {
            saveChase(insertMode);
        }
    }

    /** @param insertMode how the step is stored in the chase */
    private void saveChase(InsertMode insertMode) {
        try {
            int pattern = chaseSelector.getCurrentPattern();
            Integer maxLoopCount = loopCountTextField.getIntValue();
            String Title = titleTextField.getText();

            //save the global chase details
            SystemIO.Current.Chase_SetDetails(pattern, 
                    Title, 
                    rateTextField.getIntValue(), 
                    blendSlider.getValue(), 
                    maxLoopCount);

            String message;

            if(!chaseSelector.isCurrentChaseSystem()) {
                int step = chaseSelector.getCurrentStep();

                //Save the current step
                JSONObject scene = new JSONObject();
                getSceneDataAndOutputIntensity().ToJson(scene);
                getCurrentTiming().ToJson(scene, Area.CHASE);
                
                // The call returns the chase's step count after the write; for a new step that
                // count is the step's own number.
                int NewStepCount = SystemIO.Current.Scenes_SetStep(Area.CHASE, new Location(pattern), step, insertMode, scene); 
            
                // A new step is appended at the end, so its number is the new count; for example,
                // appending to a 4-step chase returns 5, and the message reports Step 5.
                if(chaseSelector.isCurrentStepNew()) {
                    step = NewStepCount;
                }

                message = String.format("Chase step saved.\nPattern: %s Step: %s", Integer.toString(pattern), Integer.toString(step));

                chaseSelector.updateChase(pattern, Title, NewStepCount);

                // Preview mode stays on the step just saved, while edit mode moves to a fresh
                // step, ready for the next entry.
                if(_isPreview) {
                    chaseSelector.setCurrentStep(step);
                }
                else {
                    chaseSelector.setCurrentStepNew();
                }
            }
            else {
                // Passing null leaves the selector's step count as it was, since no step was
                // written.
                chaseSelector.updateChase(pattern, Title, null);
                message = String.format("Chase details saved.\nPattern: %s", Integer.toString(pattern));
            }
            
            saveMessage.display(message);
        }
        catch(Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    /**
     * Resets the chase fields to the application defaults; the loop count becomes empty, which
     * means no maximum.
     */
    private void clearInputs() {
        rateTextField.setIntValue(Application.getDefaultChaseRateBpm());
        titleTextField.setText("");
        loopCountTextField.setValue("");
        blendSlider.setValue(Application.getDefaultChaseBlend());
    }

    /**
     * Action commands other than PATTERN and STEP are ignored.
     */
    private void chaseSelectorSelectionChanged(ActionEvent e) {
        if(e.getActionCommand().equals("PATTERN")) {
            refreshChase();
        }
        else if(e.getActionCommand().equals("STEP")) {
            refreshStep();
        }
    }

    /**
     * Get the chase details for the current pattern and set them in the UI
     */
    protected void refreshChase() {
        // A null result means the pattern has no stored details, so the fields fall back to the
        // defaults in clearInputs. Title, ChaseRateBPM and Blend must be present, because
        // getString and getInt throw when they are missing; the exception is then handled below
        // and the fields keep whatever was already set.
        try {
            JSONObject chase = SystemIO.Current.Chase_GetDetails(chaseSelector.getCurrentPattern());
            if(chase == null) {
                clearInputs();
            }
            else {
                titleTextField.setText(chase.getString("Title"));
                rateTextField.setIntValue(chase.getInt("ChaseRateBPM"));
                // MaxLoopCount may be absent or JSON null; both leave the field empty (no
                // maximum).
                if(chase.has("MaxLoopCount") && !chase.isNull("MaxLoopCount")) {
                    loopCountTextField.setIntValue(chase.getInt("MaxLoopCount"));
                }
                else {
                    loopCountTextField.setIntValue(null);
                }
                blendSlider.setValue(chase.getInt("Blend"));
            }
        }
        catch(Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    /** Get the chase step for the current step and set the UI for it. */
    private void refreshStep() {
        // An existing step is loaded with its scene and timing from SystemIO, while a new step
        // starts from an empty SceneData and default Timing. _isStepInUse is set here, and onSave
        // relies on it.
        try {
            SceneData newScene;
            if(!chaseSelector.isCurrentStepNew()) {
                JSONObject json = SystemIO.Current.Scenes_GetStep(Area.CHASE, new Location(chaseSelector.getCurrentPattern()), chaseSelector.getCurrentStep());
                newScene = new SceneData(json);
                setCurrentTiming(new Timing(json));
                _isStepInUse = true;
            }
            else {
                _isStepInUse = false;
                newScene = new SceneData();
                setCurrentTiming(new Timing());
            }
            
            int EditStep;
            // System chases and new steps give the edit target step 0 rather than a real step
            // number.
            if(chaseSelector.isCurrentChaseSystem() || chaseSelector.isCurrentStepNew()) {
            	EditStep = 0;
            }
            else {
            	EditStep = chaseSelector.getCurrentStep();
            }

            super.setTarget(EditTarget.Create(Area.CHASE, new Location(chaseSelector.getCurrentPattern()), EditStep), newScene);
            setUIState(chaseSelector.isCurrentChaseSystem(), !_isStepInUse);

            // The next and previous buttons are visible only in preview mode, so their enabled
            // state is only kept up to date there.
            if(previousButton.isVisible()) {
                previousButton.setEnabled(chaseSelector.hasPreviousStep());
                nextButton.setEnabled(chaseSelector.hasNextStep());
            }
        }
        catch(Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
    
    // Variables declaration - do not modify
    protected javax.swing.JLabel BPMLabel;
    protected javax.swing.JLabel blendLabel;
    protected javax.swing.JSlider blendSlider;
    protected javax.swing.JPanel buttonFlowPanel;
    /**
     * Holds the current pattern and step that every load and save in this class works on.
     */
    protected ChaseSelector chaseSelector;
    protected javax.swing.JLabel chaseStepEmpty;
    protected javax.swing.JLabel chaseStepInUseLabel;
    protected javax.swing.JButton deleteButton;
    protected javax.swing.JButton exitPreviewButton;
    protected javax.swing.JLabel loopCountLabel;
    /**
     * Nullable loop count field; empty means no maximum.
     */
    protected meldeto.controls.IntegerField loopCountTextField;
    private javax.swing.JButton nextButton;
    private javax.swing.JButton previousButton;
    protected javax.swing.JLabel rateLabel;
    protected meldeto.controls.IntegerField rateTextField;
    protected javax.swing.JButton saveButton;
    private meldeto.controls.FlashMessage saveMessage;
    protected javax.swing.JLabel systemChaseWarning;
    protected javax.swing.JLabel titleLabel;
    protected meldeto.controls.TextField titleTextField;
    /**
     * Chase timing button; its state is set from setUIState.
     */
    protected JButton timing;
    // End of variables declaration
	private boolean _isStepInUse;
}
