/*
 * Lets the user edit and save the show's default timing values for the stack and for the
 * submaster/quick look areas, plus a default chase rate and chase blend. initComponents places
 * every control at fixed pixel positions and routes edits to one dirty flag. initializeOnce then
 * binds the timing fields to two TimingBinder instances; six color, beam and position fields are
 * bound into both. Each activation reloads the defaults as JSON from SystemIO into the binders and
 * controls. The save button, or a confirmed prompt on leaving the screen with unsaved edits,
 * writes them back in the same JSON shape.
 */
package meldeto.subscreens.setup;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.BottomMenu;
import meldeto.controls.CustomNumericField;
import meldeto.datacontroller.TimingBinder;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.osk.Offset;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;

import org.json.JSONObject;

public class DefaultsScreen extends SubScreen {

    /**
     * Holds the stack timing. initializeOnce binds the wait, up fade, down fade and follow fields
     * to it, plus the six shared color/beam/position fields.
     */
    private TimingBinder stackTimingBinder = new TimingBinder();
    /**
     * Holds the submaster/quick look timing. It is bound to the sub up and down fade fields and to
     * the same six shared fields as the stack binder.
     */
    private TimingBinder submasterTimingBinder = new TimingBinder();
    
    /**
     * The color, beam and position wait/fade fields below are each bound into both binders, so one
     * on-screen control serves both timings.
     */
    private meldeto.controls.SceneTimingField beamFade;
    private meldeto.controls.SceneTimingField beamWait;
    /**
     * Saved under "ChaseBlend". With the JSlider default 0..100 range and snapping to ticks every
     * 10, it only settles on multiples of 10.
     */
    protected javax.swing.JSlider blendSlider;
    private meldeto.controls.SceneTimingField colorFade;
    private meldeto.controls.SceneTimingField colorWait;
    private meldeto.controls.SceneTimingField followTimeTextField;
    private meldeto.controls.SceneTimingField positionFade;
    private meldeto.controls.SceneTimingField positionWait;
    /**
     * Saved under "ChaseRateBPM". Its allowed range comes from Capabilities and is set in
     * initComponents.
     */
    protected meldeto.controls.IntegerField rateTextField;
    protected javax.swing.JButton saveButton;
    /**
     * Shown only after Show_SetDefaults returns without throwing, as confirmation of a successful
     * save.
     */
    private meldeto.controls.FlashMessage saveMessage;
    private meldeto.controls.SceneTimingField stackDownFadeTextField;
    private meldeto.controls.SceneTimingField stackUpFadeTextField;
    private meldeto.controls.SceneTimingField subDownFadeTextField;
    private meldeto.controls.SceneTimingField subUpFadeTextField;
    private meldeto.controls.SceneTimingField waitTimeTextField;
    
    /**
     * Only builds the controls here. Binding them to the timing binders waits for initializeOnce,
     * and loading values waits for screenActivated.
     */
    public DefaultsScreen() {
        super(false, false);
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Labels stay local because nothing reads them after layout; only controls whose values
        // are read or written later are fields.
        JLabel defaultsLabel = new JLabel();
        JLabel stackUpFadeLabel = new JLabel();
        stackUpFadeTextField = new meldeto.controls.SceneTimingField();
        JLabel stackDownFadeLabel = new JLabel();
        stackDownFadeTextField = new meldeto.controls.SceneTimingField();
        JLabel followTimeLabel = new JLabel();
        followTimeTextField = new meldeto.controls.SceneTimingField();
        JLabel waitTimeLabel1 = new JLabel();
        waitTimeTextField = new meldeto.controls.SceneTimingField();
        JLabel subUpFadeLabel = new JLabel();
        subUpFadeTextField = new meldeto.controls.SceneTimingField();
        JLabel subDownFadeLabel = new JLabel();
        subDownFadeTextField = new meldeto.controls.SceneTimingField();
        JLabel rateLabel = new JLabel();
        rateTextField = new meldeto.controls.IntegerField();
        JLabel blendLabel = new JLabel();
        blendSlider = new javax.swing.JSlider();
        saveButton = new javax.swing.JButton();
        JLabel BPMLabel = new JLabel();
        saveMessage = new meldeto.controls.FlashMessage();
        JLabel colorWaitLbl = new JLabel();
        colorWait = new meldeto.controls.SceneTimingField();
        JLabel colorFadeLbl = new JLabel();
        colorFade = new meldeto.controls.SceneTimingField();
        JLabel beamWaitLbl = new JLabel();
        beamWait = new meldeto.controls.SceneTimingField();
        JLabel beamFadeLbl = new JLabel();
        beamFade = new meldeto.controls.SceneTimingField();
        JLabel positionWaitLbl = new JLabel();
        positionWait = new meldeto.controls.SceneTimingField();
        JLabel positionFadeLbl = new JLabel();
        positionFade = new meldeto.controls.SceneTimingField();

        setFocusable(false);
        setMinimumSize(new java.awt.Dimension(980, 520));
        // AbsoluteConstraints take x, y, width and height in pixels, where -1 means use the
        // preferred size. Every control's position below is therefore hard-coded, and moving one
        // row means editing its label and field constraints together.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        defaultsLabel.setFont(Styles.tabLabelsFont);
        defaultsLabel.setText("Defaults:");
        defaultsLabel.setFocusable(false);
        add(defaultsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 40, -1, -1));

        stackUpFadeLabel.setFont(Styles.labelFont);
        stackUpFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stackUpFadeLabel.setText("Stack Up Fade:");
        stackUpFadeLabel.setFocusable(false);
        // Left-column rows are 40 px apart starting at y=80. Labels are right-aligned and end at
        // x=300, so their text sits just left of the fields at x=310.
        add(stackUpFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 80, 240, 20));

        stackUpFadeTextField.setBorder(Styles.createInputFieldBorder());
        stackUpFadeTextField.setName("Stack Up");
        // The up fade field is given the down fade field as its push target; the submaster pair
        // below is linked the same way.
        stackUpFadeTextField.setPushToField(stackDownFadeTextField);
        stackUpFadeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(stackUpFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 80, 80, -1));

        stackDownFadeLabel.setFont(Styles.labelFont);
        stackDownFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stackDownFadeLabel.setText(" Stack Down Fade:");
        stackDownFadeLabel.setFocusable(false);
        add(stackDownFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 120, 240, 20));

        stackDownFadeTextField.setBorder(Styles.createInputFieldBorder());
        stackDownFadeTextField.setName("Stack Down");
        stackDownFadeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(stackDownFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 120, 80, -1));

        followTimeLabel.setFont(Styles.labelFont);
        followTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        followTimeLabel.setText("Stack Follow Time:");
        followTimeLabel.setFocusable(false);
        add(followTimeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 160, 240, 20));

        followTimeTextField.setBorder(Styles.createInputFieldBorder());
        followTimeTextField.setName("St. Follow");
        // Only the follow field is configured with setZeroIsInfinite(true); none of the other
        // timing fields get this setting.
        followTimeTextField.setZeroIsInfinite(true);
        followTimeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(followTimeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 160, 80, -1));

        waitTimeLabel1.setFont(Styles.labelFont);
        waitTimeLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        waitTimeLabel1.setText(" Stack Wait Time:");
        waitTimeLabel1.setFocusable(false);
        add(waitTimeLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 200, 240, 20));

        waitTimeTextField.setBorder(Styles.createInputFieldBorder());
        waitTimeTextField.setName("Stack Wait");
        waitTimeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(waitTimeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 200, 80, -1));

        subUpFadeLabel.setFont(Styles.labelFont);
        subUpFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The text is built from the titles Capabilities returns for the submaster and quick look
        // areas, joined by a slash. The label therefore starts further left (x=10) and is wider
        // (290) than the others, while still ending at x=300.
        subUpFadeLabel.setText(Capabilities.getAreaTitle(Area.SUBMASTERS, false) +"/" + Capabilities.getAreaTitle(Area.QUICKLOOK, false) + " Up Fade:");
        subUpFadeLabel.setFocusable(false);
        add(subUpFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 240, 290, 20));

        subUpFadeTextField.setBorder(Styles.createInputFieldBorder());
        subUpFadeTextField.setName("Up Fade");
        subUpFadeTextField.setPushToField(subDownFadeTextField);
        subUpFadeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(subUpFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 240, 80, -1));

        subDownFadeLabel.setFont(Styles.labelFont);
        subDownFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        subDownFadeLabel.setText(Capabilities.getAreaTitle(Area.SUBMASTERS, false) + "/" + Capabilities.getAreaTitle(Area.QUICKLOOK, false)  + " Down Fade:");
        subDownFadeLabel.setFocusable(false);
        add(subDownFadeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 280, 290, 20));

        subDownFadeTextField.setBorder(Styles.createInputFieldBorder());
        subDownFadeTextField.setName("Down Fade");
        subDownFadeTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(subDownFadeTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 280, 80, -1));

        rateLabel.setFont(Styles.labelFont);
        rateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rateLabel.setText("Chase Rate:");
        rateLabel.setFocusable(false);
        add(rateLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 320, 240, 20));

        rateTextField.setBorder(Styles.createInputFieldBorder());
        // Limits come from Capabilities rather than constants. The field is only 50 px wide,
        // leaving room for the "BPM" label placed at x=370 on the same row.
        rateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        rateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        rateTextField.setName("Rate BPM");
        rateTextField.setOskButtonOffset((new Offset()).FromRight(50));
        rateTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(rateTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 320, 50, -1));

        blendLabel.setFont(Styles.labelFont);
        blendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        blendLabel.setText("Chase Blend:");
        blendLabel.setFocusable(false);
        add(blendLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 360, 240, 20));

        // Takes the panel's own background so the slider blends in, and it is not focusable, so
        // keyboard focus stays on the numeric fields.
        blendSlider.setBackground(getBackground());
        blendSlider.setFont(Styles.labelFont);
        blendSlider.setForeground(new java.awt.Color(0, 0, 0));
        // Major and minor spacing are both 10 and snapToTicks is on, so a release between ticks
        // lands on the nearest multiple of 10; for example, a drag ending near 47 settles on 50.
        blendSlider.setMajorTickSpacing(10);
        blendSlider.setMinorTickSpacing(10);
        blendSlider.setPaintLabels(true);
        blendSlider.setPaintTicks(true);
        blendSlider.setPaintTrack(false);
        blendSlider.setSnapToTicks(true);
        blendSlider.setFocusable(false);
        blendSlider.setPreferredSize(new java.awt.Dimension(180, 25));
        blendSlider.setUI(new meldeto.uielements.ImprovedClickSliderUI(blendSlider));
        blendSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                blendSliderStateChanged(evt);
            }
        });
        add(blendSlider, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 360, 240, 40));

        saveButton.setFont(Styles.buttonsFont);
        saveButton.setForeground(new java.awt.Color(255, 255, 255));
        // The button face is an image with the text centered over it. The negative icon-text gap
        // pulls the caption back onto the icon, and the pressed icon swaps the image while the
        // button is held.
        saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png"))); // NOI18N
        saveButton.setMnemonic('S');
        saveButton.setText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setContentAreaFilled(false);
        saveButton.setFocusPainted(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        saveButton.setIconTextGap(-22);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
        saveButton.setPressedIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png"))); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        // The save message sits to the left of the button (x 30..290) with the same 39 px height,
        // so the confirmation text lines up with the button.
        add(saveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 430, -1, -1));

        BPMLabel.setFont(Styles.labelFont);
        BPMLabel.setHorizontalAlignment(SwingConstants.LEFT);
        BPMLabel.setText("BPM");
        BPMLabel.setFocusable(false);
        add(BPMLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 320, 50, 20));

        saveMessage.setHorizontalAlignment(SwingConstants.RIGHT);
        saveMessage.setText("Defaults Saved.");
        saveMessage.setFocusable(false);
        add(saveMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 430, 260, 39));

        colorWaitLbl.setFont(Styles.labelFont);
        colorWaitLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        colorWaitLbl.setText("Color Wait:");
        colorWaitLbl.setFocusable(false);
        // The right column holds the shared color/beam/position fields: labels 140 px wide ending
        // at x=640, fields at x=650, using the same 40 px row spacing as the left column.
        add(colorWaitLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 80, 140, 20));

        colorWait.setBorder(Styles.createInputFieldBorder());
        colorWait.setName("Color Wait");
        colorWait.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(colorWait, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 80, 80, -1));

        colorFadeLbl.setFont(Styles.labelFont);
        colorFadeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        colorFadeLbl.setText("Color Fade:");
        colorFadeLbl.setFocusable(false);
        add(colorFadeLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 120, 140, 20));

        colorFade.setBorder(Styles.createInputFieldBorder());
        colorFade.setName("Color Fade");
        colorFade.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(colorFade, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 120, 80, -1));

        beamWaitLbl.setFont(Styles.labelFont);
        beamWaitLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        beamWaitLbl.setText("Beam Wait:");
        beamWaitLbl.setFocusable(false);
        add(beamWaitLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 160, 140, 20));

        beamWait.setBorder(Styles.createInputFieldBorder());
        beamWait.setName("Beam Wait");
        beamWait.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(beamWait, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 160, 80, -1));

        beamFadeLbl.setFont(Styles.labelFont);
        beamFadeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        beamFadeLbl.setText("Beam Fade:");
        beamFadeLbl.setFocusable(false);
        add(beamFadeLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 200, 140, 20));

        beamFade.setBorder(Styles.createInputFieldBorder());
        beamFade.setName("Beam Fade");
        beamFade.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(beamFade, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 200, 80, -1));

        positionWaitLbl.setFont(Styles.labelFont);
        positionWaitLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        positionWaitLbl.setText("Position Wait:");
        positionWaitLbl.setFocusable(false);
        add(positionWaitLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 240, 140, 20));

        positionWait.setBorder(Styles.createInputFieldBorder());
        positionWait.setName("Pos. Wait");
        positionWait.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(positionWait, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 240, 80, -1));

        positionFadeLbl.setFont(Styles.labelFont);
        positionFadeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        positionFadeLbl.setText("Position Fade:");
        positionFadeLbl.setFocusable(false);
        add(positionFadeLbl, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 280, 140, 20));

        positionFade.setBorder(Styles.createInputFieldBorder());
        positionFade.setName("Pos. Fade");
        positionFade.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                genericTextFieldPropertyChange(evt);
            }
        });
        add(positionFade, new org.netbeans.lib.awtextra.AbsoluteConstraints(650, 280, 80, -1));
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Both this button and a confirmed prompt in screenDeactivated go through saveDefaults, so
     * saving behaves the same either way.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        saveDefaults();
}//GEN-LAST:event_saveButtonActionPerformed

    /**
     * Every numeric field reports all its property changes here. Only the "Text" property,
     * compared case-insensitively, counts as an edit, so other property changes do not mark the
     * screen dirty.
     */
    private void genericTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_genericTextFieldPropertyChange
        if(  evt.getPropertyName().equalsIgnoreCase("Text") ) {
            dataChanged();
        }
    }//GEN-LAST:event_genericTextFieldPropertyChange

    /**
     * Any value change marks the screen dirty, including one caused by setValue in loadDefaults.
     * That is why loadDefaults clears the flag only after it has set every control.
     */
    private void blendSliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_blendSliderStateChanged
        dataChanged();
    }//GEN-LAST:event_blendSliderStateChanged
    
    /**
     * Binding must happen before the first screenActivated call, because loadDefaults only reaches
     * the controls through these binders. Stack-only and submaster-only fields are bound first.
     * The loop then binds the six shared fields into both binders.
     */
    @Override
    public void initializeOnce(BottomMenu menu) {
        super.initializeOnce(menu);
        
        stackTimingBinder.bindTimingField(TimingType.WAIT          , waitTimeTextField    );
        stackTimingBinder.bindTimingField(TimingType.INTENSITY_UP_FADE, stackUpFadeTextField  );
        stackTimingBinder.bindTimingField(TimingType.INTENSITY_DOWN_FADE, stackDownFadeTextField);
        stackTimingBinder.bindTimingField(TimingType.FOLLOW      , followTimeTextField);
        
        submasterTimingBinder.bindTimingField(TimingType.INTENSITY_UP_FADE, subUpFadeTextField  );
        submasterTimingBinder.bindTimingField(TimingType.INTENSITY_DOWN_FADE, subDownFadeTextField);

        for(final TimingBinder binder : new TimingBinder[]{stackTimingBinder, submasterTimingBinder} ) {
            binder.bindTimingField(TimingType.COLOR_WAIT    , colorWait    );
            binder.bindTimingField(TimingType.COLOR_FADE    , colorFade    );
            binder.bindTimingField(TimingType.BEAM_WAIT        , beamWait        );
            binder.bindTimingField(TimingType.BEAM_FADE        , beamFade        );
            binder.bindTimingField(TimingType.POSITION_WAIT , positionWait );
            binder.bindTimingField(TimingType.POSITION_FADE , positionFade );

        }
        // Registers the save button as this screen's default button.
        setDefaultButton(saveButton);
    }    
    
    /**
     * The defaults are re-read from SystemIO on every activation, so controls always start from
     * the stored values. Focus then goes to the follow time field.
     */
    @Override
    public void screenActivated() {
        super.screenActivated();
        loadDefaults();
        followTimeTextField.requestFocusInWindow();
    }

    /**
     * Pending typed input is committed first so that a value still being edited has already set
     * the dirty flag before the check. The prompt appears only when the flag is set, and declining
     * simply leaves without saving. The base class is told about deactivation only after the
     * prompt is handled.
     */
    @Override
    public void screenDeactivated() {
        CustomNumericField.commitCurrentFocusOwner();
        if (hasUnsavedChanges) {
            if (Application.ConfirmOperation("Unsaved changes", "You have made changes to the defaults and haven't saved them.\n\nWould you like to save them now?", true) ) {
                saveDefaults();
            }
        }
        super.screenDeactivated();
    }
    
    /**
     * Set by any text or slider edit. It is cleared only at the end of a successful loadDefaults
     * or saveDefaults, so a failed save leaves it set and leaving the screen will prompt again.
     */
    private boolean hasUnsavedChanges = false;
    private void dataChanged() {
        hasUnsavedChanges = true;
    }

    /**
     * "SubmasterTiming" and "StackTiming" are required: getJSONObject throws when either is
     * missing, and the error goes to ExceptionHandling with the flag untouched. Because submaster
     * is applied first, a missing "StackTiming" leaves the submaster timing already updated. Rate
     * and blend are optional; for example, an object with only "ChaseBlend":30 leaves the rate at
     * 120.
     */
    private void loadDefaults() {
        try {
            final JSONObject defaults = SystemIO.Current.Show_GetDefaults();

            submasterTimingBinder.setCurrentTiming(new Timing(defaults.getJSONObject("SubmasterTiming")));
            stackTimingBinder.setCurrentTiming(new Timing(defaults.getJSONObject("StackTiming")));
            rateTextField.setIntValue(defaults.optInt("ChaseRateBPM", 120));
            blendSlider.setValue(defaults.optInt("ChaseBlend", 0));
            hasUnsavedChanges = false;
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
    }
    /**
     * Writes the same four keys that loadDefaults reads, so a save followed by a load round-trips
     * the values. Each timing is serialized with its own Area. The confirmation message and the
     * cleared flag happen only after Show_SetDefaults succeeds. Any exception, including one from
     * committing the focused field, skips both.
     */
    private void saveDefaults() {
        try {
            // This must run first so that a value still being typed in the focused field is stored
            // before the binders and controls are read.
            CustomNumericField.commitCurrentFocusOwner();
            final JSONObject defaults = new JSONObject();
            JSONObject SubmasterTiming  = new JSONObject();
            submasterTimingBinder.getCurrentTiming().ToJson(SubmasterTiming, Area.SUBMASTERS);
            defaults.put("SubmasterTiming" , SubmasterTiming );

            JSONObject StackTiming  = new JSONObject();
            stackTimingBinder.getCurrentTiming().ToJson(StackTiming, Area.STACK);
            defaults.put("StackTiming" , StackTiming );

            defaults.put("ChaseRateBPM", rateTextField.getIntValue());
            defaults.put("ChaseBlend", blendSlider.getValue());

            SystemIO.Current.Show_SetDefaults(defaults);
            saveMessage.display();
            hasUnsavedChanges = false;
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
}
