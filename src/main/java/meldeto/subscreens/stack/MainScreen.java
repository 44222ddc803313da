/*
 * Drives the stack main screen: it builds the top control area and keeps it in step with live
 * stack status. That area shows on/off, manual/auto and hold state, fade progress from the out
 * step to the in step, wait/follow countdowns, an Upcoming summary, and an Override box that sends
 * a chosen next step and fade times through SystemIO. While the screen has focus, a listener
 * registered with RealTimeUpdates passes each status JSON to updateStackStatus. That method
 * derives a StackState, refreshes the widgets and, in preview mode, loads the active step's scene
 * and timing for editing. Step details come from SystemIO and are cached in _cachedSteps; the cue
 * list dialog evicts entries it deleted or modified.
 */
package meldeto.subscreens.stack;

import com.google.common.collect.Sets;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.FlashMessage;
import meldeto.controls.FloatField;
import meldeto.controls.HorizontalProgressBar;
import meldeto.controls.ProgressMeter;
import meldeto.controls.SceneTimingField;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.osk.Offset;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.RealTimeUpdates;
import meldeto.realtime.UpdateListener;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.SystemIO;
import meldeto.util.Formatting;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class MainScreen extends ScreenBase {
    /**
     * Static, so one setting is shared by every instance. getPreviewClass reads it each time it is
     * called.
     */
    private static boolean s_useMainScreenPreview = true;
    /**
     * Created once in the constructor so that the same instance can be added on focus gain and
     * removed on focus loss.
     */
    private UpdateListener _RTUpdateListener;
    
    /** Sets whether the main screen is used as the stack preview when connected to hardware. */
    public static void setUseMainScreenPreview(boolean useMainScreenPreview) {
        s_useMainScreenPreview = useMainScreenPreview;
    }
    
    static boolean getUseMainScreenPreview() {
        return s_useMainScreenPreview;
    }
    
    /** AsPreview or PreviewScreen */
    public static Class getPreviewClass() {
        // Both conditions must hold to get AsPreview. If the flag is true but no hardware is
        // connected, or hardware is connected but the flag is false, PreviewScreen is returned.
        if (s_useMainScreenPreview && Application.isConnectedToHardware()) {
            return AsPreview.class;
        }
        return PreviewScreen.class;
    }

    
    /** The main screen in preview mode. */
    public static class AsPreview extends MainScreen {
        public AsPreview() {
            super(true);
        }
    }
    
    /** The main screen not in preview mode. */
    public static class AsNonPreview extends MainScreen {
        public AsNonPreview() {
            super(false);
        }
    }
    
    /**
     * OFF when IsOn is false. NOT_STARTED when the stack is on but InStep and OutStep are both 0.
     * RUNNING otherwise.
     */
    private static enum StackState {OFF, NOT_STARTED, RUNNING};
    /**
     * Only compared against each newly derived state, so updateOnOff runs on transitions rather
     * than on every status message.
     */
    private StackState _State = StackState.OFF;
    /**
     * Mirrors the last IsManual value. It starts true to match the initial colours, with Manual
     * black and Auto grey. updateFadeStatus and updateWaitFollow read it.
     */
    private boolean isManual = true;
    /**
     * Keyed by step number. getStep adds only non-empty steps. The cue list handler removes
     * deleted or modified steps so that they are fetched again.
     */
    private TreeMap<Double, StepData> _cachedSteps = new TreeMap<Double, StepData>();
    /**
     * Reset to 0 at the start of every status update and set again only by updateUpcoming, so it
     * stays 0 while the stack is off. The cue list dialog uses it to preselect a step.
     */
    private double _nextStep = 0;

    /**
     * Creates the stack main screen.
     */
    protected MainScreen(boolean isPreview) {
        super(isPreview);
        // applyButton is assigned only in createTopControls, so this relies on the top controls
        // having been built by this point.
        setDefaultButton(applyButton);
        // Forwards every stack status JSON pushed by RealTimeUpdates to updateStackStatus.
        _RTUpdateListener = new UpdateListener() {
            public void update(JSONObject Data) {
                updateStackStatus(Data);
            }
        };
        
    }
    
    /**
     * The preview panel is placed at this x. TopButtonY is shared with the cue list button, so
     * both sit 4 px above the top edge of the returned panel.
     */
    public static final int PreviewModeButtonX = 300;
    public static final int PreviewModeButtonWidth = 180;
    public static final int TopButtonY = -4;
    
    
    /**
     * Builds all widgets that the update methods later write to. Every field used in
     * updateStackStatus and its helpers is assigned here, except previewTimingButton,
     * previewSaveButton and previewSavedMessage, which are assigned only when _isPreview is true.
     */
    @Override
    protected JPanel createTopControls() {
        /* Create component instances */
        offOnLabel = new JLabel();
        manualLabel = new JLabel();
        autoLabel = new JLabel();
        outStepTitle = new JLabel();
        fadeStatusDownPercent = new JLabel();
        fadeStatusDownLabel = new JLabel();
        inStepTitle = new JLabel();
        fadeStatusUpPercent = new JLabel();
        fadeStatusUpLabel = new JLabel();
        inProgressMeter = new ProgressMeter();
        outProgressMeter = new ProgressMeter();
        holdLabel = new JLabel();
        stackArrow = new JLabel();
        followCardPanel = new JPanel();
        stausWaitLabel = new JLabel();
        stausWaitValue = new JLabel();
        waitProgressBar = new HorizontalProgressBar();
        statusFollowLabel = new JLabel();
        stausFollowValue = new JLabel();
        followProgressBar = new HorizontalProgressBar();

        /* Properties */
        setFocusCycleRoot(true);
        ////////////////////////////////////////////////////////////////////////////////////////////
        // Run Stack Status Panel
        ////////////////////////////////////////////////////////////////////////////////////////////
        final JPanel rv = new JPanel(new AbsoluteLayout());
        // Holds three absolutely placed areas: the status display at x 0 (600 px wide), the
        // Upcoming box at x 610 and the Override box at x 750. The whole panel is then placed at x
        // 5 in rv.
        final JPanel runStackStatusPanel = new JPanel();
        runStackStatusPanel.setFocusable(false);
        runStackStatusPanel.setOpaque(false);
        runStackStatusPanel.setLayout(new AbsoluteLayout());

        // panel
        final JPanel runStackDisplayPanel = new JPanel();
        runStackDisplayPanel.setFocusable(false);
        runStackDisplayPanel.setOpaque(false);
        runStackDisplayPanel.setLayout(new AbsoluteLayout());

        // stack label
        final JLabel stackLabel = new JLabel("Stack ");
        StyleManager.Apply(stackLabel);
        stackLabel.setFont(Styles.tabLabelsFont);
        // A width or height of -1 in AbsoluteConstraints means the component's preferred size is
        // used for that dimension.
        runStackDisplayPanel.add(stackLabel, new AbsoluteConstraints(0, 0, 70, -1));

        // On/Off label
        offOnLabel.setFont(Styles.tabLabelsFont);
        offOnLabel.setText("On:");
        offOnLabel.setFocusable(false);
        runStackDisplayPanel.add(offOnLabel, new AbsoluteConstraints(60, 0, 40, -1));

        // manual label
        manualLabel.setFont(Styles.tabLabelsFont);
        manualLabel.setForeground(Styles.labelblack);
        manualLabel.setText("Manual");
        manualLabel.setFocusable(false);
        runStackDisplayPanel.add(manualLabel, new AbsoluteConstraints(110, 0, 80, -1));

        // slash label
        slashLabel = new JLabel("/");
        StyleManager.Apply(slashLabel);
        slashLabel.setFont(Styles.tabLabelsFont);
        runStackDisplayPanel.add(slashLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 0, 10, -1));

        // auto label
        autoLabel.setFont(Styles.tabLabelsFont);
        autoLabel.setForeground(Styles.labelgrey);
        autoLabel.setText("Auto");
        autoLabel.setFocusable(false);
        runStackDisplayPanel.add(autoLabel, new AbsoluteConstraints(200, 0, 60, -1));

        // out step title label
        outStepTitle.setFont(Styles.labelFont);
        outStepTitle.setHorizontalAlignment(SwingConstants.CENTER);
        outStepTitle.setFocusable(false);
        // The out side is on the left: meter at x 10, title at x 70. The in side is on the right:
        // title at x 420, meter at x 540. The arrow image spans between them at x 180 with width
        // 240.
        runStackDisplayPanel.add(outStepTitle, new AbsoluteConstraints(70, 70, 110, -1));

        // fade status down percent label
        fadeStatusDownPercent.setFont(Styles.labelFont);
        fadeStatusDownPercent.setForeground(new java.awt.Color(102, 102, 102));
        fadeStatusDownPercent.setHorizontalAlignment(SwingConstants.CENTER);
        fadeStatusDownPercent.setFocusable(false);
        runStackDisplayPanel.add(fadeStatusDownPercent, new AbsoluteConstraints(100, 90, 50, -1));

        // fade status down label
        fadeStatusDownLabel.setFont(Styles.labelFont);
        fadeStatusDownLabel.setForeground(new java.awt.Color(102, 102, 102));
        fadeStatusDownLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fadeStatusDownLabel.setFocusable(false);
        runStackDisplayPanel.add(fadeStatusDownLabel, new AbsoluteConstraints(70, 110, 110, -1));

        // in step title
        inStepTitle.setFont(Styles.labelFont);
        inStepTitle.setHorizontalAlignment(SwingConstants.CENTER);
        inStepTitle.setFocusable(false);
        runStackDisplayPanel.add(inStepTitle, new AbsoluteConstraints(420, 70, 110, -1));

        // fade status up percent label
        fadeStatusUpPercent.setFont(Styles.labelFont);
        fadeStatusUpPercent.setForeground(new java.awt.Color(102, 102, 102));
        fadeStatusUpPercent.setHorizontalAlignment(SwingConstants.CENTER);
        fadeStatusUpPercent.setFocusable(false);
        runStackDisplayPanel.add(fadeStatusUpPercent, new AbsoluteConstraints(450, 90, 50, -1));

        // fade status up label
        fadeStatusUpLabel.setFont(Styles.labelFont);
        fadeStatusUpLabel.setForeground(new java.awt.Color(102, 102, 102));
        fadeStatusUpLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fadeStatusUpLabel.setFocusable(false);
        runStackDisplayPanel.add(fadeStatusUpLabel, new AbsoluteConstraints(420, 110, 110, -1));

        // in progress
        inProgressMeter.setBackground(getBackground());
        inProgressMeter.setFocusable(false);
        runStackDisplayPanel.add(inProgressMeter, new AbsoluteConstraints(540, 60, 50, 130));

        // out progress    
        outProgressMeter.setBackground(getBackground());
        outProgressMeter.setFocusable(false);
        runStackDisplayPanel.add(outProgressMeter, new AbsoluteConstraints(10, 60, 50, 130));

        // hold label
        holdLabel.setFont(Styles.tabLabelsFont);
        // Shown or hidden only by updateHoldStatus while running, and hidden by updateOnOff when
        // the stack goes off.
        holdLabel.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
        holdLabel.setText("Hold");
        holdLabel.setFocusable(false);
        runStackDisplayPanel.add(holdLabel, new AbsoluteConstraints(270, 85, -1, -1));

        //stack arrow
        stackArrow.setIcon(new ImageIcon(ResourceManager.getResource("images/stack_arrow.png")));
        stackArrow.setFocusable(false);
        runStackDisplayPanel.add(stackArrow, new AbsoluteConstraints(180, 65, 240, -1));

        // follow card panel
        followCardPanel.setFocusable(false);
        followCardPanel.setOpaque(false);
        // CardLayout with four named cards ("follow", "pressGo", "noNext", "blank").
        // updateWaitFollow switches between them by these exact names.
        followCardPanel.setLayout(new CardLayout());

        // follow panel
        final JPanel followPanel = new JPanel();
        followPanel.setBackground(getBackground());
        followPanel.setFocusable(false);
        followPanel.setOpaque(false);
        followPanel.setLayout(new AbsoluteLayout());

        stausWaitLabel.setFont(Styles.labelFont);
        stausWaitLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stausWaitLabel.setText("Wait:");
        stausWaitLabel.setFocusable(false);
        followPanel.add(stausWaitLabel, new AbsoluteConstraints(50, 10, 70, -1));

        stausWaitValue.setFont(Styles.labelFont);
        stausWaitValue.setHorizontalAlignment(SwingConstants.LEFT);
        stausWaitValue.setFocusable(false);
        followPanel.add(stausWaitValue, new AbsoluteConstraints(130, 10, 70, -1));

        waitProgressBar.setFocusable(false);
        // Preferred width with a fixed height of 7 px, directly under the wait text row. The
        // follow bar below uses the same layout.
        followPanel.add(waitProgressBar, new AbsoluteConstraints(50, 30, -1, 7));

        statusFollowLabel.setFont(Styles.labelFont);
        statusFollowLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        statusFollowLabel.setText("Follow:");
        statusFollowLabel.setFocusable(false);
        followPanel.add(statusFollowLabel, new AbsoluteConstraints(50, 50, 70, -1));

        stausFollowValue.setFont(Styles.labelFont);
        stausFollowValue.setHorizontalAlignment(SwingConstants.LEFT);
        stausFollowValue.setFocusable(false);
        followPanel.add(stausFollowValue, new AbsoluteConstraints(130, 50, 70, -1));

        followProgressBar.setFocusable(false);
        followPanel.add(followProgressBar, new AbsoluteConstraints(50, 70, -1, 7));

        followCardPanel.add(followPanel, "follow");

        // press go panel
        JPanel pressGoPanel = new JPanel(new AbsoluteLayout());
        pressGoPanel.setBackground(getBackground());
        pressGoPanel.setFocusable(false);
        final JLabel noFollowLabel = new JLabel("Press Go button to advance");
        noFollowLabel.setFont(Styles.tabLabelsFont);
        noFollowLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noFollowLabel.setFocusable(false);
        pressGoPanel.add(noFollowLabel, new AbsoluteConstraints(0, 50, 290, -1));

        followCardPanel.add(pressGoPanel, "pressGo");

        // no next panel
        JPanel noNextPanel = new JPanel(new AbsoluteLayout());
        noNextPanel.setBackground(getBackground());
        noNextPanel.setFocusable(false);
        // An empty card, shown when the stack is in auto mode, nothing is fading or counting down,
        // and the status reports no next step.
        followCardPanel.add(noNextPanel, "noNext");

        final JPanel blankPanel = new JPanel();
        blankPanel.setBackground(getBackground());
        blankPanel.setFocusable(false);
        followCardPanel.add(blankPanel, "blank");

        // Placed under the arrow between the two step titles, so the wait/follow text appears in
        // the middle of the fade display.
        runStackDisplayPanel.add(followCardPanel, new AbsoluteConstraints(160, 110, 290, 90));

        runStackStatusPanel.add(runStackDisplayPanel, new AbsoluteConstraints(0, 0, 600, 200));

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Upcoming Info
        ////////////////////////////////////////////////////////////////////////////////////////////
        
        final int GroupBoxStartY = 44;
        // Shared by both group boxes. Each caption label sits 10 px above the box top with a
        // height of 20 so that it straddles the border line. It is opaque with the screen
        // background, so it masks the line and looks like a titled group box.
        final int GroupBoxHeight = 146;
        
        // Group box label
        final JLabel upcomingLabel = new JLabel("Upcoming");
        StyleManager.Apply(upcomingLabel);
        upcomingLabel.setBackground(getBackground());
        upcomingLabel.setOpaque(true);
        upcomingLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        runStackStatusPanel.add(upcomingLabel, new AbsoluteConstraints(620, GroupBoxStartY - 10, -1, 20));
        
        // Upcoming group box
        final JPanel upcomingOuterWrapperPanel = new JPanel(); 
        upcomingOuterWrapperPanel.setBorder(BorderFactory.createLineBorder(Styles.groupBorder, 2));
        upcomingOuterWrapperPanel.setFocusable(false);
        upcomingOuterWrapperPanel.setOpaque(true);
        upcomingOuterWrapperPanel.setBackground(getBackground());

        // The 10 px top inset leaves room under the overlapping caption label.
        upcomingOuterWrapperPanel.setLayout(new MigLayout("fill, insets 10 0 0 0"));
        final int HorizontalPadding = 10;

        // Panel to layout content using Miglayout table-like grid
        upcomingContents = new JPanel(new MigLayout(
                "fill, insets 0, gap 3! 3!",
                HorizontalPadding + "[align right]5[25%]" + (HorizontalPadding),
                "2[]" + (HorizontalPadding) + ":push" + "[][][][]5!"));
        // With HorizontalPadding 10, the column string becomes "10[align right]5[25%]10": padding,
        // a right-aligned label column, a 5 px gap, a value column at 25%, then padding. The row
        // string becomes "2[]10:push[][][][]5!": a 2 px top gap, the title row, a gap of at least
        // 10 that absorbs spare height, four value rows, and a fixed 5 px bottom.
        upcomingContents.setFocusable(false);
        upcomingContents.setOpaque(true);
        upcomingContents.setBackground(getBackground());
        upcomingOuterWrapperPanel.add(upcomingContents, "grow");

        // Step title, spanning full width - appears above step values
        upcomingStepTitle = new JLabel("");
        StyleManager.Apply(upcomingStepTitle);
        upcomingStepTitle.setHorizontalAlignment(SwingConstants.CENTER);
        // span title across both columns, limiting width to the padded panel width
        upcomingContents.add(upcomingStepTitle, "span 2, wrap, growx, width ::100%-" + (HorizontalPadding * 2));
        
        final JLabel upcomingUpLabel = new JLabel("Up:");
        StyleManager.Apply(upcomingUpLabel);
        upcomingContents.add(upcomingUpLabel, "");
        upcomingUpValue = new JLabel();
        StyleManager.Apply(upcomingUpValue);
        upcomingContents.add(upcomingUpValue, "wrap");

        final JLabel upcomingDownLabel = new JLabel("Down:");
        StyleManager.Apply(upcomingDownLabel);
        upcomingContents.add(upcomingDownLabel, "");
        upcomingDownValue = new JLabel();
        StyleManager.Apply(upcomingDownValue);
        upcomingContents.add(upcomingDownValue, "wrap");

        final JLabel upcomingFollowLabel = new JLabel("Follow:");
        StyleManager.Apply(upcomingFollowLabel);
        upcomingContents.add(upcomingFollowLabel, "");
        upcomingFollowValue = new JLabel();
        StyleManager.Apply(upcomingFollowValue);
        upcomingContents.add(upcomingFollowValue, "wrap");

        final JLabel upcomingWaitLabel = new JLabel("Wait:");
        StyleManager.Apply(upcomingWaitLabel);
        upcomingContents.add(upcomingWaitLabel, "");
        upcomingWaitValue = new JLabel();
        StyleManager.Apply(upcomingWaitValue);
        upcomingContents.add(upcomingWaitValue, "wrap");
        
        // 130 px wide and GroupBoxHeight tall, starting just right of the 600 px status display.
        runStackStatusPanel.add(upcomingOuterWrapperPanel, new AbsoluteConstraints(610, GroupBoxStartY, 130, GroupBoxHeight));


        ////////////////////////////////////////////////////////////////////////////////////////////
        // Override Panel
        ////////////////////////////////////////////////////////////////////////////////////////////
        nextStepField = new FloatField("Next Step");
        upFadeTimingField = new SceneTimingField("Up Fade");
        downFadeTimingField = new SceneTimingField("Down Fade");
        applyButton = new JButton();

        // override label
        final JLabel overrideLabel = new JLabel("Override");
        StyleManager.Apply(overrideLabel);
        overrideLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        overrideLabel.setOpaque(true);
        overrideLabel.setBackground(getBackground());
        runStackStatusPanel.add(overrideLabel, new AbsoluteConstraints(770, GroupBoxStartY - 10, -1, 20));

        // override group box
        final JPanel runStackOverridePanel = new JPanel(new MigLayout("fill",
                "[align right]5[]", "20![]push[]push[]0[]push"));
        // Rows are a fixed 20 px top, then rows separated by push gaps. The Down Fade row and the
        // Apply row have a 0 gap, so the button sits directly under the last field.
        runStackOverridePanel.setBorder(BorderFactory.createLineBorder(Styles.groupBorder, 2));
        runStackOverridePanel.setFocusable(false);
        runStackOverridePanel.setOpaque(false);

        // next step label and field
        JLabel nextStepLabel = new JLabel("Next Step:");
        StyleManager.Apply(nextStepLabel);
        runStackOverridePanel.add(nextStepLabel, "");

        nextStepField.setBorder(Styles.createInputFieldBorder());
        // The upper bound comes from Capabilities. Null is allowed so the field can be left empty,
        // in which case applyButtonActionPerformed sends nothing.
        nextStepField.setMaximumValue(Capabilities.getMaxStackStep());
        nextStepField.setAllowNull(true);
        nextStepField.setOskButtonOffset(new Offset().FromRight(13));
        // Every "value" change prefills both fade fields with that step's stored fades through
        // pushOverrideFadeTimes.
        nextStepField.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                nextStepFieldPropertyChange(evt);
            }
        });
        
        runStackOverridePanel.add(nextStepField, "width 100, sizegroup input, wrap");


        //up fade label and field
        final JLabel upFadeLabel = new JLabel("Up Fade:");
        StyleManager.Apply(upFadeLabel);
        runStackOverridePanel.add(upFadeLabel, "");

        upFadeTimingField.setBorder(Styles.createInputFieldBorder());
        upFadeTimingField.setOskButtonOffset(new Offset().FromRight(13));
        upFadeTimingField.setPushToField(downFadeTimingField);
        // Both fade fields start at 0 until a next step value prefills them.
        upFadeTimingField.setValue(0f);
        runStackOverridePanel.add(upFadeTimingField, "width 100, sizegroup input, wrap");


        // down fade label and field
        final JLabel downFadeLabel = new JLabel("Down Fade:");
        StyleManager.Apply(downFadeLabel);
        runStackOverridePanel.add(downFadeLabel, "");

        downFadeTimingField.setBorder(Styles.createInputFieldBorder());
        downFadeTimingField.setOskButtonOffset(new Offset().FromRight(13));
        downFadeTimingField.setValue(0f);
        runStackOverridePanel.add(downFadeTimingField, "width 100, sizegroup input, wrap");


        // apply button
        applyButton.setFont(Styles.buttonsFont);
        applyButton.setForeground(new java.awt.Color(255, 255, 255));
        applyButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        applyButton.setMnemonic('A');
        applyButton.setText("Apply");
        applyButton.setBorderPainted(false);
        applyButton.setContentAreaFilled(false);
        applyButton.setFocusPainted(false);
        applyButton.setFocusable(false);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Border and content-area painting are off, so the button image is the visible button and
        // the label text is drawn centred over it.
        applyButton.setIconTextGap(-22);
        applyButton.setMargin(new Insets(0, 0, 0, 0));
        applyButton.setPreferredSize(new Dimension(102, 39));
        applyButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        applyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });
        // "skip" leaves the label column empty, so Apply lines up under the input fields.
        runStackOverridePanel.add(applyButton, "skip, alignx center, grow 0 0");

        runStackStatusPanel.add(runStackOverridePanel, new AbsoluteConstraints(750, GroupBoxStartY, 220, GroupBoxHeight));
        rv.add(runStackStatusPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(5, 0, 980, 200));

        // cue list button
        cueListButton = new JButton("Cue List");
        cueListButton.setFont(Styles.buttonsFont);
        cueListButton.setForeground(new java.awt.Color(255, 255, 255));
        cueListButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        cueListButton.setMnemonic('C');
        cueListButton.setBorderPainted(false);
        cueListButton.setContentAreaFilled(false);
        cueListButton.setFocusPainted(false);
        cueListButton.setFocusable(false);
        cueListButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cueListButton.setIconTextGap(-22);
        cueListButton.setMargin(new Insets(0, 0, 0, 0));
        cueListButton.setPreferredSize(new Dimension(102, 39));
        cueListButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));

        cueListButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cueListButtonActionPerformed(evt);
            }
        });

        rv.add(cueListButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, TopButtonY, -1, -1));

        // The preview-only controls are created only here. The timing and save buttons start
        // hidden; onActiveStepChanged shows them once the active step has content.
        if (_isPreview) {
            // Preview-only buttons
            final JPanel previewPanel = new JPanel(new MigLayout("height 0.4in!, insets 0", "[]8", ""));
            previewPanel.setOpaque(false);
            
            final JButton previewModeButton = new JButton("Change Preview");
            StyleManager.Apply(previewModeButton);
            previewModeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ChangePreview.Show(previewModeButton);
                }
            });
            previewPanel.add(previewModeButton, "width 180!, height 100%");
            
            previewTimingButton = createTimingButton(Area.STACK);
            previewTimingButton.setVisible(false);
            previewPanel.add(previewTimingButton, "height 100%");

            previewSaveButton = new JButton("Save");
            previewSaveButton.setVisible(false);
            StyleManager.Apply(previewSaveButton);
            previewSaveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Passes the step number held in _activeStep at the moment of the click, which
                    // is the step that onActiveStepChanged last loaded into the editor.
                    saveStep(_activeStep);
                }
            });
            previewPanel.add(previewSaveButton, "height 100%");
            
            previewSavedMessage = new FlashMessage();
            previewPanel.add(previewSavedMessage);

            // Positioned at PreviewModeButtonX on the same top row as the cue list button.
            rv.add(previewPanel, new AbsoluteConstraints(PreviewModeButtonX, TopButtonY, -1, -1));

        }
        return rv;
    }
    
    /**
     * previewSavedMessage is assigned only when the screen was built as a preview.
     */
    @Override
    protected void onStepSaved(double stepNumber, Iterable<Double> completeStepList) {
        previewSavedMessage.display("Saved");
    }
    
    /**
     * Does nothing unless a next step is entered. The two fade values are read from the timing
     * fields as they stand, whether they were prefilled from the step or typed in. Any exception
     * from the override call goes to ExceptionHandling.ProcessSysIo.
     */
    private void applyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (nextStepField.getFloatValue() != null) {
            try {
                SystemIO.Current.Stack_Override(nextStepField.getFloatValue(), upFadeTimingField.getFloatValue(), downFadeTimingField.getFloatValue());
            } catch (Exception ex) {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
    }

    private void nextStepFieldPropertyChange(java.beans.PropertyChangeEvent evt) {
        // Only the "value" property matters. Other property changes fired by the field are
        // ignored.
        if (evt.getPropertyName().equals("value")) {
            pushOverrideFadeTimes();
        }
    }

    /**
     * After setVisible returns, every step the dialog reports as deleted or modified is dropped
     * from the cache, so the next getStep refetches it. The override field's step stops are then
     * rebuilt from the current step list.
     */
    private void cueListButtonActionPerformed(java.awt.event.ActionEvent evt) {
        final CueListDialog dlg = new CueListDialog(Application.getWindow());
        dlg.setSelectedStep(_nextStep);
        dlg.setVisible(true);
        for (Double step : dlg.getDeletedSteps()) {
            _cachedSteps.remove(step);
        }
        for (Double step : dlg.getModifiedSteps()) {
            _cachedSteps.remove(step);
        }
        refreshStepNumbers();
    }

    /**
     * If the field is empty, or getStep returns null (step 0, an empty step or a failed fetch),
     * the fade fields keep their previous values. The Float is widened to double for the lookup:
     * 1.1f becomes 1.100000023841858, a different key from the double 1.1 that status updates use,
     * so that step can be cached under two keys.
     */
    private void pushOverrideFadeTimes() {
        final Float nextStep = nextStepField.getFloatValue();
        if (nextStep != null) {
            final StepData step = getStep(nextStep);
            if (step != null) {
                upFadeTimingField.setFloatValue(step.UpFade);
                downFadeTimingField.setFloatValue(step.DownFade);
            }
        }
    }

    @Override
    public void initializeOnce(BottomMenu Menu) {
        super.initializeOnce(Menu);
        // Loads the step stops after the base initialisation.
        refreshStepNumbers();
    }

    /**
     * Builds a sorted set of stops that always contains 0, plus every step from Stack_GetStepList;
     * duplicates collapse. For example, a list of 1, 2.5 and 1 gives stops {0, 1, 2.5}. If the
     * fetch throws, the existing stops stay as they were.
     */
    private void refreshStepNumbers() {
        try {
            final Set<Float> stepsForOverride = Sets.newTreeSet(); 
            stepsForOverride.add(0f);
            for (Double s : SystemIO.Current.Stack_GetStepList()) {
                stepsForOverride.add(new Float(s));
            }
            nextStepField.setValueSteppingStops(stepsForOverride);
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    @Override
    public void screenActivated() {
        super.screenActivated();
        // Resets the widgets to the Off look but does not change _State. updateStackStatus calls
        // updateOnOff again only when a derived state differs from _State.
        updateOnOff(StackState.OFF);
    }

    @Override
    public void screenGotFocus(BottomMenu Menu) {
        super.screenGotFocus(Menu);
        // The listener is registered only while the screen has focus and is removed on focus loss,
        // so status messages arriving while another screen is focused are not applied here.
        RealTimeUpdates.addStackStatusListener(_RTUpdateListener);
    }

    @Override
    public void screenLostFocus() {
        super.screenLostFocus();
        RealTimeUpdates.removeStackStatusListener(_RTUpdateListener);
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // The CUE button moves focus to the next step field and clears it if it is already being
        // edited. The event is consumed so that the base class does not also act on it. Every
        // other button goes to the base handler.
        if (evt.getButton() == HardwareButton.CUE) {
            nextStepField.requestFocusInWindow();
            if (nextStepField.isEditing()) {
                nextStepField.setText(null);
            }
            evt.consume();
        } else {
            super.hardwareButtonClicked(evt);
        }
    }

    /**
     * Starts at -1 so the first status message always counts as a change: even with newActiveStep
     * 0, the difference is 1, which exceeds 0.09.
     */
    private double _activeStep = -1d;
    /**
     * Handles one status message. It resets _nextStep, derives the state and calls updateOnOff on
     * a transition. Only while RUNNING does it refresh manual/auto, hold, wait/follow and fade
     * widgets. The Upcoming box is refreshed whenever the stack is on. Finally it reacts to a
     * change of the active in step.
     */
    public void updateStackStatus(JSONObject Data) {
        
        _nextStep = 0;
        // Stays 0 unless the state is RUNNING, so leaving RUNNING moves the active step to 0 and,
        // in preview, clears the edited scene.
        double newActiveStep = 0;
        
        StackState NewState;
        if (!Data.optBoolean("IsOn", false)) {
            NewState = StackState.OFF;
        } else if (Data.optDouble("InStep", 0) == 0 && Data.optDouble("OutStep", 0) == 0) {
            NewState = StackState.NOT_STARTED;
        } else {
            NewState = StackState.RUNNING;
        }

        if (NewState != _State) {
            _State = NewState;
            updateOnOff(_State);
        }

        if (_State == StackState.RUNNING) {
            newActiveStep = Data.optDouble("InStep", 0);
            // Must run before the lines below, because it updates isManual, which the auto-only
            // checks, updateWaitFollow and updateFadeStatus all read.
            updateManualAutoStatus(Data.optBoolean("IsManual", true));
            updateHoldStatus(Data.optBoolean("IsHold", false));

            boolean isWaiting = false;
            boolean isFading = false;
            if (!isManual) {
                // In manual mode both flags stay false. Here "waiting" only needs remaining wait
                // time, whereas updateWaitFollow also requires the step's configured wait time to
                // be positive.
                isWaiting = Data.optDouble("CurrentWaitTime", 0) > 0;
                isFading = Data.optDouble("CurrentDownFade", 0) > 0 || Data.optDouble("CurrentUpFade", 0) > 0;
            }
            updateWaitFollow(Data, isFading);
            updateFadeStatus(Data, isWaiting);
        }
        
        if (_State != StackState.OFF) {
            updateUpcoming(Data);
        }
        
        // Differences of 0.09 or less count as the same step. A move from 2.0 to 2.1 (difference
        // 0.1) triggers onActiveStepChanged.
        if (Math.abs(_activeStep - newActiveStep) > 0.09) {
            _activeStep = newActiveStep;
            onActiveStepChanged();
        }
    }
    
    /**
     * Acts only in preview mode. A step is fetched only when _activeStep is positive. A missing
     * step, or a reply that merely has an IsEmpty key, hides the save and timing buttons, exits
     * editing and loads an empty scene.
     */
    private void onActiveStepChanged() {
        if (_isPreview) {
            try {
                final JSONObject Step = (_activeStep > 0) ? SystemIO.Current.Stack_GetStep(_activeStep) : null;
                if (Step == null || Step.has("IsEmpty")) {
                    previewSaveButton.setVisible(false);
                    previewTimingButton.setVisible(false);
                    
                    // Reset scene if there is no active step or it is empty
                    SystemIO.Current.Edit_Exit();
                    _Controller.getSceneManager().setCurrentScene(new SceneData(), true, false);
                }
                else {
                    // Scene and timing are both built from the same step JSON. Passing
                    // EditTarget.FromStack(_activeStep) to the base setTarget makes later edits
                    // refer to this step.
                    final SceneData Data = new SceneData(Step);
                    final Timing timing = new Timing(Step);
                    
                    previewSaveButton.setText("Save " + Formatting.StackStep(_activeStep));
                    previewSaveButton.setVisible(true);
                    previewTimingButton.setVisible(true);
                    setCurrentTiming(timing);
                    super.setTarget(EditTarget.FromStack(_activeStep), Data);
                }
            } catch (Exception ex) {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
    }

    /**
     * Copies only the listed keys from the existing step. org.json's name-list constructor skips
     * any that are absent. It then lets the current timing and the scene data write their own
     * fields, so any other key in the existing step is not carried over.
     */
    @Override
    protected JSONObject createJSON(double stepNumber) throws Exception {
        // Build step data, keeping the existing step's fields not edited here
        final String[] fieldsToPreserve = {
            "Step", "Title", "LinkedChase", "LinkedChaseRateBPM", "NextStep"
        };
        
        final JSONObject existing = SystemIO.Current.Stack_GetStep(stepNumber);
        
        final JSONObject rv = new JSONObject(existing, fieldsToPreserve);
        getCurrentTiming().ToJson(rv, Area.STACK);
        getSceneDataAndOutputIntensity().ToJson(rv);
        
        return rv;
    }

    /**
     * OFF shows "Off" and hides the mode labels, Upcoming contents, titles, arrow, fade status,
     * follow area and hold icon. NOT_STARTED shows "On:", the mode labels and Upcoming, but hides
     * the running-only widgets. The follow area and hold icon are only hidden here, never shown;
     * the RUNNING updates show them again.
     */
    private void updateOnOff(StackState State) {
        final boolean isOn = State != StackState.OFF;
        final boolean isRunning = State == StackState.RUNNING;
        if (isOn) {
            offOnLabel.setText("On:");
        } else {
            offOnLabel.setText("Off");
        }
        manualLabel.setVisible(isOn);
        slashLabel.setVisible(isOn);
        autoLabel.setVisible(isOn);

        upcomingContents.setVisible(isOn);
        outStepTitle.setVisible(isRunning);
        inStepTitle.setVisible(isRunning);
        stackArrow.setVisible(isRunning);
        setFadeStatusVisible(isRunning);

        if (!isOn) {
            followCardPanel.setVisible(false);
            holdLabel.setVisible(false);
        }
        if (!isRunning) {
            // Meters are zeroed whenever the stack is not running, so a stopped stack never shows
            // stale fade progress.
            outProgressMeter.setValue(0);
            inProgressMeter.setValue(0);
        }
    }

    private void updateManualAutoStatus(boolean isManual) {
        // The parameter shadows the field, so this.isManual is the stored value. The labels are
        // recoloured only when the mode actually changes.
        if (isManual != this.isManual) {
            this.isManual = isManual;

            if (isManual) {
                manualLabel.setForeground(Styles.labelblack);
                autoLabel.setForeground(Styles.labelgrey);
            } else {
                manualLabel.setForeground(Styles.labelgrey);
                autoLabel.setForeground(Styles.labelblack);
            }
        }
    }

    private void updateHoldStatus(boolean isHold) {
        holdLabel.setVisible(isHold);
    }

    /**
     * Titles come from cached step data and read "None" for step 0 or an unknown step. The
     * percentages drive the meters directly: UpFadePercent 40 sets the in meter to 40 and its
     * label to "40%". In auto mode each label reads "Complete" when its remaining fade is 0 and
     * the stack is not waiting; otherwise it reads "Down: " or "Up: " with the formatted time.
     */
    private void updateFadeStatus(JSONObject status, boolean isWaiting) {
        outStepTitle.setText(getStepTitle(status.optDouble("OutStep", 0)));
        inStepTitle.setText(getStepTitle(status.optDouble("InStep", 0)));

        final int inPercentage = status.optInt("UpFadePercent", 0);
        final int outPercentage = status.optInt("DownFadePercent", 0);
        inProgressMeter.setValue(inPercentage);
        outProgressMeter.setValue(outPercentage);

        fadeStatusDownPercent.setText(String.valueOf(outPercentage) + "%");
        fadeStatusUpPercent.setText(String.valueOf(inPercentage) + "%");

        fadeStatusDownLabel.setVisible(!isManual);
        fadeStatusUpLabel.setVisible(!isManual);

        if (!isManual) {
            final double downTime = status.optDouble("CurrentDownFade", 0);
            String down = "Complete";
            if (downTime != 0 || isWaiting) {
                down = "Down: " + Formatting.Timing((float) downTime, false, true);
            }
            fadeStatusDownLabel.setText(down);

            final double upTime = status.optDouble("CurrentUpFade", 0);
            String up = "Complete";
            if (upTime != 0 || isWaiting) {
                up = "Up: " + Formatting.Timing((float) upTime, false, true);
            }
            fadeStatusUpLabel.setText(up);
        }
    }

    /**
     * Manual mode hides the whole follow area. In auto mode it shows the follow card when waiting
     * or following, and otherwise picks blank (fading), noNext (NextStep 0) or pressGo.
     */
    private void updateWaitFollow(JSONObject status, boolean isFading) {
        if (isManual) {
            followCardPanel.setVisible(false);
        } else {
            followCardPanel.setVisible(true);

            final double waitLeft = status.optDouble("CurrentWaitTime", 0);
            double waitTime = 0;
            double followTime = 0;
            
            final StepData inStep = getStep(status.optDouble("InStep", 0));
            if (inStep != null) {
                waitTime = inStep.WaitTime;
                followTime = inStep.FollowTime;
            }
            
            // Requiring waitTime > 0 keeps the division below from using zero. The same holds for
            // followTime, which hasFollowTime requires to be nonzero.
            final boolean isWaiting = waitLeft > 0 && waitTime > 0;

            final double followLeft = status.optDouble("CurrentFollowTime", 0);
            final boolean hasFollowTime = followTime != 0 && inStep != null && followLeft != 0;

            // Grey out the fade status while waiting
            setFadeIsWaiting(isWaiting);
            
            final CardLayout cardLayout = (CardLayout) followCardPanel.getLayout();
            // Determine panel to show in the follow area
            if (!isWaiting && !hasFollowTime) {
                if (isFading) {
                    cardLayout.show(followCardPanel, "blank");
                } else if (status.optDouble("NextStep", 0) == 0) {
                    cardLayout.show(followCardPanel, "noNext");
                } else {
                    cardLayout.show(followCardPanel, "pressGo");
                }
            } else {
                cardLayout.show(followCardPanel, "follow");

                setWaitVisible(isWaiting);
                if (isWaiting) {
                    // Progress is the elapsed share of the step's time. With WaitTime 10 and
                    // CurrentWaitTime 4, it is (10 − 4) / 10 × 100 = 60.
                    final int waitProgress = (int) Math.round(((waitTime - waitLeft) / waitTime) * 100d);
                    waitProgressBar.setValue(waitProgress);
                    stausWaitValue.setText(Formatting.Timing((float) waitLeft, false, true));
                }

                setFollowVisible(hasFollowTime);
                if (hasFollowTime) {
                    final int followProgress = (int) Math.round(((followTime - followLeft) / followTime) * 100d);
                    followProgressBar.setValue(followProgress);
                    stausFollowValue.setText(Formatting.Timing((float) followLeft, true, true));
                }
            }
        }
    }

    /**
     * Sets _nextStep from the status. Fade times sent in the status (NextUpFadeTime and
     * NextDownFadeTime) take priority over the step's stored fades, and only when the key is
     * present. For example, NextUpFadeTime 3 shows 3 even if the step stores 5. Follow and wait
     * times always come from the stored step. With no step data, the title reads "None" and the
     * values are blank.
     */
    private void updateUpcoming(JSONObject Data) {
        // From step status
        _nextStep = Data.optDouble("NextStep", 0);
        Double UpFade = null;
        Double DownFade = null;
        if (Data.has("NextUpFadeTime")) {
            UpFade = Data.optDouble("NextUpFadeTime", 0);
        }
        if (Data.has("NextDownFadeTime")) {
            DownFade = Data.optDouble("NextDownFadeTime", 0);
        }
        
        // From next step data
        final StepData nextStepData = getStep(_nextStep);

        // Content
        upcomingStepTitle.setText(formatStepTitle(nextStepData));
        if (nextStepData != null) {
            upcomingUpValue.setText(Formatting.Timing((UpFade != null) ? UpFade.floatValue() : nextStepData.UpFade, false, false));
            upcomingDownValue.setText(Formatting.Timing((DownFade != null) ? DownFade.floatValue() : nextStepData.DownFade, false, false));
            upcomingFollowValue.setText(Formatting.Timing(nextStepData.FollowTime, true, false));
            upcomingWaitValue.setText(Formatting.Timing(nextStepData.WaitTime, false, false));
        } else {
            upcomingUpValue.setText("");
            upcomingDownValue.setText("");
            upcomingFollowValue.setText("");
            upcomingWaitValue.setText("");
        }
    }

    /**
     * Greys all four fade status labels while a wait is counting down and restores black
     * otherwise.
     */
    private void setFadeIsWaiting(boolean IsWaiting) {
        final java.awt.Color color = (!IsWaiting) ? Styles.labelblack : Styles.labelgrey;
        fadeStatusUpPercent.setForeground(color);
        fadeStatusUpLabel.setForeground(color);
        fadeStatusDownPercent.setForeground(color);
        fadeStatusDownLabel.setForeground(color);
    }

    private void setFadeStatusVisible(boolean visible) {
        fadeStatusUpPercent.setVisible(visible);
        fadeStatusUpLabel.setVisible(visible);
        fadeStatusDownPercent.setVisible(visible);
        fadeStatusDownLabel.setVisible(visible);
    }

    private void setWaitVisible(boolean visible) {
        stausWaitLabel.setVisible(visible);
        stausWaitValue.setVisible(visible);
        waitProgressBar.setVisible(visible);
    }

    private void setFollowVisible(boolean visible) {
        statusFollowLabel.setVisible(visible);
        stausFollowValue.setVisible(visible);
        followProgressBar.setVisible(visible);
    }

    /**
     * The cache is checked first for any key. An uncached step number of 0 or less returns null
     * without a call. A reply marked IsEmpty returns null and is not cached, so such steps are
     * queried again on every call. Any exception, including a missing field in StepData, yields
     * null and goes to ProcessSysIo.
     */
    private StepData getStep(double stepNumber) {
        StepData rv = null;
        if (_cachedSteps.containsKey(stepNumber)) {
            rv = _cachedSteps.get(stepNumber);
        } else if (stepNumber > 0) {
            try {
                final JSONObject jData = SystemIO.Current.Stack_GetStep(stepNumber);
                if (!jData.optBoolean("IsEmpty")) {
                    rv = new StepData(jData);
                    _cachedSteps.put(stepNumber, rv);
                }
            } catch (Exception ex) {
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
        return rv;
    }

    private String getStepTitle(double stepNumber) {
        return formatStepTitle(getStep(stepNumber));
    }

    /**
     * A step with no title gives the formatted step number followed by a single space, since
     * optString returns an empty string for a missing key.
     */
    private String formatStepTitle(StepData data) {
        String rv = "None";
        if (data != null) {
            rv = Formatting.StackStep(data.Step) + " " + data.Title;
        }
        return rv;
    }

    /**
     * Holds the step fields that this screen displays. Step and the four times are required, and
     * getDouble throws JSONException if one is missing; Title is optional.
     */
    private static class StepData {

        public double Step;
        public String Title;
        public float UpFade;
        public float DownFade;
        public float FollowTime;
        public float WaitTime;

        public StepData(JSONObject data) throws JSONException {
            Step = data.getDouble("Step");
            Title = data.optString("Title");
            UpFade = (float) data.getDouble("UpFade");
            DownFade = (float) data.getDouble("DownFade");
            FollowTime = (float) data.getDouble("FollowTime");
            WaitTime = (float) data.getDouble("WaitTime");
        }
    }

// Variables definition
    protected JLabel autoLabel;
    protected JLabel fadeStatusDownLabel;
    protected JLabel fadeStatusDownPercent;
    protected JLabel fadeStatusUpLabel;
    protected JLabel fadeStatusUpPercent;
    protected JLabel holdLabel;
    protected JLabel inStepTitle;
    protected JLabel manualLabel;
    protected JLabel offOnLabel;
    protected JLabel outStepTitle;
    protected ProgressMeter inProgressMeter;
    protected ProgressMeter outProgressMeter;
    protected JLabel slashLabel;
    protected FloatField nextStepField;
    protected SceneTimingField upFadeTimingField;
    protected SceneTimingField downFadeTimingField;
    protected JButton applyButton;
    protected JButton cueListButton;
    protected JLabel upcomingStepTitle;
    /**
     * Hidden by updateOnOff while the stack is off, which hides the Upcoming values but not the
     * box or its caption.
     */
    protected JPanel upcomingContents;
    protected JLabel upcomingUpValue;
    protected JLabel upcomingDownValue;
    protected JLabel upcomingFollowValue;
    protected JLabel upcomingWaitValue;
    protected JLabel stackArrow;
    /**
     * Uses the CardLayout set up in createTopControls. updateWaitFollow casts its layout to
     * CardLayout.
     */
    protected JPanel followCardPanel;
    protected JLabel stausWaitLabel;
    protected JLabel stausWaitValue;
    protected HorizontalProgressBar waitProgressBar;
    protected JLabel statusFollowLabel;
    protected JLabel stausFollowValue;
    protected HorizontalProgressBar followProgressBar;
    /**
     * Null unless the screen was built in preview mode.
     */
    protected JButton previewSaveButton;
    protected JButton previewTimingButton;
    private FlashMessage previewSavedMessage;
    // End of variables definition
}
