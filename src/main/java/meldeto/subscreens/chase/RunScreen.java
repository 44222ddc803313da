/*
 * Shows a read-only status panel for the active chase (pattern, rate in BPM, current step and
 * loop) and a button that opens the chase selector. The panel is built by createTopControls, and
 * updateChaseStatus rewrites its four text fields from each chase status JSON message. Updates
 * flow in only while the screen has focus: screenGotFocus registers the shared _RTUpdateListener
 * with RealTimeUpdates, and screenLostFocus removes that same instance. Each listener callback
 * forwards its JSON straight to updateChaseStatus.
 */
package meldeto.subscreens.chase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.TextField;
import meldeto.realtime.RealTimeUpdates;
import meldeto.realtime.UpdateListener;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreenWithFixtures;
import meldeto.util.Formatting;

import org.json.JSONObject;

/**
 * Subscreen for displaying chase information obtained from realtime updates.
 */
public class RunScreen extends SubScreenWithFixtures
{

    /**
     * Default constructor
     */
    public RunScreen()
    {
	super(true, false);
    }

    @Override
    protected JPanel createTopControls()
    {
	//{{form controls fields
	JLabel label3 = new JLabel();
	// updateChaseStatus writes to these fields, so it relies on this method having already created
	// them.
	patternTextField = new TextField();
	JLabel label5 = new JLabel();
	rateTextField = new TextField();
	JLabel label9 = new JLabel();
	loopTextField = new TextField();
	JLabel label7 = new JLabel();
	stepTextField = new TextField();
	activeChaseButton = new JButton();
	JLabel label1 = new JLabel();
	// JFormDesigner - End of form controls fields
	//}}

	//{{form controls constructors
	setBackground(Styles.screenBackground_Normal);

	// AbsoluteLayout places each component at fixed (x, y, width, height) constraints, so moving
	// or resizing a control means editing its constraint numbers.
	JPanel TopBarPanel = new JPanel(new org.netbeans.lib.awtextra.
		AbsoluteLayout());

	//{{form controls initialization
	// JFormDesigner - Form controls initialization
	// label3
	label3.setFont(Styles.labelFont);
	label3.setHorizontalAlignment(SwingConstants.RIGHT);
	label3.setText("Currrent Pattern:");
	label3.setFocusable(false);
	TopBarPanel.add(label3,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 50, 120,
		20));

	// patternTextField
	patternTextField.setBackground(new Color(204, 204, 204));
	patternTextField.setBorder(Styles.createInputFieldBorder());
	// The status fields are display-only: not editable and not focusable, so keyboard focus never
	// lands on them.
	patternTextField.setEditable(false);
	patternTextField.setHorizontalAlignment(SwingConstants.RIGHT);
	patternTextField.setFocusable(false);
	patternTextField.setRequestFocusEnabled(false);
	TopBarPanel.add(patternTextField,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 50,
		150, 20));

	// label5
	label5.setFont(Styles.labelFont);
	label5.setHorizontalAlignment(SwingConstants.RIGHT);
	label5.setText("Currrent Rate:");
	label5.setFocusable(false);
	TopBarPanel.add(label5,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 80, 120,
		20));

	// rateTextField
	rateTextField.setBackground(new Color(204, 204, 204));
	rateTextField.setBorder(Styles.createInputFieldBorder());
	rateTextField.setEditable(false);
	rateTextField.setHorizontalAlignment(SwingConstants.RIGHT);
	rateTextField.setFocusable(false);
	// The rate field copies the pattern field's font so the status values share one text style.
	rateTextField.setFont(patternTextField.getFont());
	rateTextField.setPreferredSize(new Dimension(50, 20));
	rateTextField.setRequestFocusEnabled(false);
	TopBarPanel.add(rateTextField,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 100,
		20));

	// label9
	label9.setFont(Styles.labelFont);
	label9.setHorizontalAlignment(SwingConstants.RIGHT);
	label9.setText("Loop #:");
	label9.setFocusable(false);
	TopBarPanel.add(label9,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 80, 120,
		20));

	// loopTextField
	loopTextField.setBackground(new Color(204, 204, 204));
	loopTextField.setBorder(Styles.createInputFieldBorder());
	loopTextField.setEditable(false);
	loopTextField.setHorizontalAlignment(SwingConstants.RIGHT);
	loopTextField.setFocusable(false);
	loopTextField.setRequestFocusEnabled(false);
	TopBarPanel.add(loopTextField,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 80, 100,
		20));

	// label7
	label7.setFont(Styles.labelFont);
	label7.setHorizontalAlignment(SwingConstants.RIGHT);
	label7.setText("Current Step:");
	label7.setFocusable(false);
	TopBarPanel.add(label7,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 50, 120,
		20));

	// stepTextField
	stepTextField.setBackground(new Color(204, 204, 204));
	stepTextField.setBorder(Styles.createInputFieldBorder());
	stepTextField.setEditable(false);
	stepTextField.setHorizontalAlignment(SwingConstants.RIGHT);
	stepTextField.setFocusable(false);
	stepTextField.setRequestFocusEnabled(false);
	TopBarPanel.add(stepTextField,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 50, 100,
		20));

	// activeChaseButton
	activeChaseButton.setFont(Styles.buttonsFont);
	activeChaseButton.setForeground(new Color(255, 255, 255));
	// The button's look comes from this image: the border and content area are not painted, and
	// the text is centered over the icon.
	activeChaseButton.setIcon(new ImageIcon(ResourceManager.
		getResource("images/wider_button.png")));
	activeChaseButton.setMnemonic('C');
	activeChaseButton.setText("Set Chase");
	activeChaseButton.setBorderPainted(false);
	activeChaseButton.setContentAreaFilled(false);
	activeChaseButton.setFocusPainted(false);
	activeChaseButton.setHorizontalTextPosition(SwingConstants.CENTER);
	activeChaseButton.setIconTextGap(-22);
	activeChaseButton.setMargin(new Insets(0, 0, 0, 0));
	activeChaseButton.setPreferredSize(new Dimension(102, 39));
	// A second image is swapped in while the button is held down, giving press feedback without a
	// painted border.
	activeChaseButton.setPressedIcon(new ImageIcon(ResourceManager.
		getResource("images/wider_button_selected.png")));
	activeChaseButton.addActionListener(new ActionListener()
	{

	    public void actionPerformed(ActionEvent evt)
	    {
		activeChaseButtonActionPerformed(evt);
	    }
	});

	TopBarPanel.add(activeChaseButton,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 130, 140,
		40));

	// label1
	label1.setFont(Styles.labelFont);
	label1.setHorizontalAlignment(SwingConstants.LEFT);
	label1.setText("BPM");
	label1.setFocusable(false);
	TopBarPanel.add(label1,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 80, 50,
		20));
	// JFormDesigner - End of form controls initialization
	//}}
	return TopBarPanel;
    }

    //{{form controls methods
    private void activeChaseButtonActionPerformed(ActionEvent evt)
    {
	// The button keeps no state of its own; opening the selector is left to the base class.
	super.launchChaseSelector(false, null);
    }

    //}}

    /**
     * Overrides {@link SubScreen.screenGotFocus()}
     *
     * Registers to listen for realtime updates for chase status <br />
     * {@inheritDoc}
     */
    @Override
    public void screenGotFocus(BottomMenu aMenuBar)
    {
	// The base class handles focus first, then this screen starts receiving chase status.
	super.screenGotFocus(aMenuBar);

	// Register for updates
	RealTimeUpdates.addChaseStatusListener(_RTUpdateListener);
    }

    /**
     * Overrides {@link SubScreen.screenLostFocus()} Unregisters to listen for realtime updates for chase status  <br />
     * {@inheritDoc}
     */
    @Override
    public void screenLostFocus()
    {
	super.screenLostFocus();
	// Removal must pass the same listener object that was added, which is why it is kept in a
	// field.
	RealTimeUpdates.removeChaseStatusListener(_RTUpdateListener);
    }

    /**
     * A single instance shared by the add and remove calls; each update is forwarded unchanged to
     * updateChaseStatus.
     */
    private UpdateListener _RTUpdateListener = new UpdateListener()
    {

	@Override
	public void update(JSONObject aData)
	{
	    updateChaseStatus(aData);
	}
    };

    /**
     * Update handler for chase status updates
     *
     * Modifies data in the text fields for the status of the current chase.
     *
     * @param aData Incoming chase status data
     */
    public void updateChaseStatus(JSONObject aData)
    {
	// Update chase info
	if (aData.optInt("Pattern") == 0)
	{
	    // No Active Chase
	    patternTextField.setText("None");
	    // Pattern 0 shows "None" and clears the rate. A missing or non-numeric Pattern is treated
	    // the same way, because optInt falls back to 0.
	    rateTextField.setText(null);
	}
	else
	{
	    patternTextField.setText(Formatting.ChaseDescription(aData.
		    optInt("Pattern"), aData.optString("Title")));
	    // Moves the caret back to the start so a description wider than the field shows its
	    // beginning.
	    patternTextField.setCaretPosition(0);
	    // A missing ChaseRateBPM is shown as "0", since optInt defaults to 0.
	    rateTextField.setText(Integer.toString(aData.optInt("ChaseRateBPM")));
	}

	// Update chase running status
	String StepText;
	String LoopText;
	// A missing IsRunning counts as stopped, which blanks both the step and loop fields.
	if (aData.optBoolean("IsRunning", false))
	{
	    // For example, CurrentStep 3 and StepCount 8 display as "3 / 8".
	    StepText = String.format("%d / %d", aData.optInt("CurrentStep"), aData.optInt("StepCount"));
	    LoopText = Integer.toString(aData.optInt("LoopCount"));
	    // Both checks are needed: a JSON null would make optInt return 0 and show "2 / 0". With
	    // LoopCount 2 and MaxLoopCount 10 the field shows "2 / 10"; with no maximum it shows just
	    // "2".
	    if (aData.has("MaxLoopCount") && !aData.isNull("MaxLoopCount"))
	    {
		LoopText += " / " + Integer.toString(aData.optInt(
			"MaxLoopCount"));
	    }
	}
	else
	{
	    // Pattern and rate are set above regardless of running state, so a chase that is selected
	    // but stopped still shows them, with step and loop left blank.
	    StepText = "";
	    LoopText = "";
	}

	// Update fields
	stepTextField.setText(StepText);
	loopTextField.setText(LoopText);
    }

    //{{form controls variable declarations
    // JFormDesigner - Variables declaration - do not modify
    private JButton activeChaseButton;

    /**
     * The loop, pattern and step fields are protected so subclasses can reach them, while the rate
     * field and button stay private.
     */
    protected TextField loopTextField;
    protected TextField patternTextField;

    private TextField rateTextField;
    protected TextField stepTextField;
    // JFormDesigner - End of variables declaration
    //}}
}
