package meldeto.subscreens.run;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.osk.Offset;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.util.Formatting;
import meldeto.util.ListItem;
import meldeto.windows.TransparentPanelDialogBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog for modifying the active chase and its rate
 */
public class ActiveChaseSelector extends TransparentPanelDialogBase
{

    /**
     * This is a one-time seed for the rate field. It is consumed and cleared on the first
     * selection of a non-zero chase; later selections read the rate from the hardware.
     */
    private Integer _InitialBpm;

    /**
     * Launch static method
     *
     * Creates an instance of dialog, configures it according the arguments, and displays it to the user
     * @param aBpm Should the rate be launched directly (true) or the chase selector (false)
     * @param InitialBpmValue Initial value of the rate, or null to use the chase's current rate
     */
    public static void launch(boolean aBpm, Integer InitialBpmValue)
    {
	ActiveChaseSelector dlg = new ActiveChaseSelector(Application.
		getWindow());
	// Mode and seed are set before setVisible so they are already in place when the dialog
	// initializes.
	dlg.setRateMode(aBpm);
	dlg._InitialBpm = InitialBpmValue;
	dlg.setVisible(true);
    }

    /**
     * Constructor.
     *
     * Use launch static method for creating the dialog.
     * @see #launch(boolean, Integer)
     */
    public ActiveChaseSelector(JFrame parent)
    {
	super(parent);
	initComponents();

	// Close is both the default and the cancel button, so Enter and Escape close the dialog. This
	// holds until updateApplyButtonState makes Apply the default.
	setDefaultButton(closeButton);
	setCancelButton(closeButton);
    }

    // Set the rate mode
    private boolean isRateMode;

    /**
     * Set the rate mode
     * @param RateMode Whether the dialog should activate the Rate text box
     */
    public void setRateMode(boolean RateMode)
    {
	isRateMode = RateMode;
    }

    /**
     * Overrides {@link TransparentPanelDialogBase.initialize()}
     *
     * Initializes and populates chase list box
     */
    @Override
    protected void initialize()
    {
	super.initialize();

	// Get active chase
	int CurrentChase = 1;
	try
	{
	    JSONObject objTemp = SystemIO.Current.Chase_GetActiveStatus();
	    // getInt throws when Pattern is missing or not a number. That case is handled like an I/O
	    // failure and falls back to chase 1.
	    CurrentChase = objTemp.getInt("Pattern");
	}
	catch (Exception Ex)
	{
	    ExceptionHandling.ProcessSysIo(Ex, true);
	}

	// The list model must exist before setCurrentChase, which selects within it.
	initializeChaseListModel();
	setCurrentChase(CurrentChase);

	// Force focus to desired component
	SwingUtilities.invokeLater(new Runnable()
	{

	    @Override
	    public void run()
	    {
		// This is deferred to the event queue so the focus request runs after the current
		// initialization work has finished.
		if (isRateMode)
		{
		    rateTextField.requestFocusInWindow();
		}
		else
		{
		    currentChaseBox.requestFocusInWindow();
		}
	    }
	});
    }

    /**
     * Form design time initializer
     */
    private void initComponents()
    {
	//{{form controls fields
	JLabel Title = new JLabel();
	JLabel currentLabel = new JLabel();
	currentChaseBox = new ComboBox();
	JLabel rateLabel = new JLabel();
	rateTextField = new IntegerField();
	closeButton = new JButton();
	JLabel Bpm = new JLabel();
	applyButton = new JButton();
	// JFormDesigner - End of form controls fields
	//}}

	//{{form controls constructors
	// JFormDesigner - Form controls constructors
	this.setMinimumSize(new Dimension(410, 183));

	this.setPreferredSize(new Dimension(410, 183));
	this.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

	//{{form controls initialization
	// JFormDesigner - Form controls initialization
	// Title
	Title.setFont(Styles.dialogTitleFont);
	Title.setText("Set Active Chase");
	Title.setFocusable(false);
	this.add(Title,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 350,
		35));

	// currentLabel
	currentLabel.setFont(Styles.labelFont);
	currentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	currentLabel.setText("Current Chase:");
	currentLabel.setFocusable(false);
	this.add(currentLabel,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 110,
		26));

	// currentChaseBox
	currentChaseBox.setBorder(null);
	currentChaseBox.setMaximumRowCount(16);
	currentChaseBox.setFont(Styles.textBoxFont);
	currentChaseBox.setKeySelectionManager(new NumericKeySelectionManager<>());
	currentChaseBox.setName("Chase");
	currentChaseBox.addActionListener(new ActionListener()
	{

	    public void actionPerformed(ActionEvent evt)
	    {
		currentChaseBoxActionPerformed(evt);
	    }
	});

	this.add(currentChaseBox,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, 200,
		30));

	// rateLabel
	rateLabel.setFont(Styles.labelFont);
	rateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	rateLabel.setText("Chase Rate:");
	rateLabel.setFocusable(false);
	this.add(rateLabel,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, 110,
		20));

	// rateTextField
	rateTextField.setBorder(Styles.createInputFieldBorder());
	// Rate entry is limited to the range the hardware capabilities report.
	rateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
	rateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
	rateTextField.setName("Rate BPM");
	rateTextField.setOskButtonOffset(new Offset().FromBottom(6));
	rateTextField.addPropertyChangeListener(new PropertyChangeListener()
	{

	    public void propertyChange(PropertyChangeEvent evt)
	    {
		rateTextFieldPropertyChange(evt);
	    }
	});

	this.add(rateTextField,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 100, 100,
		20));

	// closeButton
	closeButton.setFont(Styles.buttonsFont);
	closeButton.setForeground(new Color(255, 255, 255));
	closeButton.setMnemonic('C');
	closeButton.setText("Close");
	closeButton.setBorderPainted(false);
	closeButton.setFocusPainted(false);
	closeButton.setFocusable(false);
	closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
	closeButton.setIconTextGap(-22);
	closeButton.setMargin(new Insets(0, 0, 0, 0));
	closeButton.setPreferredSize(new Dimension(102, 39));
	StyleManager.Apply(closeButton);
	closeButton.addActionListener(new ActionListener()
	{

	    public void actionPerformed(ActionEvent evt)
	    {
		closeButtonActionPerformed(evt);
	    }
	});

	this.add(closeButton,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 140, 106,
		43));

	// Bpm
	Bpm.setFont(Styles.labelFont);
	Bpm.setHorizontalAlignment(SwingConstants.LEFT);
	Bpm.setText("BPM");
	Bpm.setFocusable(false);
	this.add(Bpm,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 100, 50,
		20));

	// applyButton
	applyButton.setFont(Styles.buttonsFont);
	applyButton.setMnemonic('A');
	applyButton.setText("Apply");
	applyButton.setBorderPainted(false);
	applyButton.setFocusPainted(false);
	applyButton.setFocusable(false);
	applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
	applyButton.setIconTextGap(-22);
	applyButton.setMargin(new Insets(0, 0, 0, 0));
	applyButton.setPreferredSize(new Dimension(102, 39));
	StyleManager.Apply(applyButton);
	// Apply stays hidden except while the rate field holds an uncommitted edit.
	applyButton.setVisible(false);
	applyButton.addActionListener(new ActionListener()
	{

	    public void actionPerformed(ActionEvent evt)
	    {
		applyButtonActionPerformed(evt);
	    }
	});

	this.add(applyButton,
		new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 90, 100,
		43));
	// JFormDesigner - End of form controls initialization
	//}}
    }
    //}}

    //{{form controls methods
    private void closeButtonActionPerformed(ActionEvent evt)
    {
	setVisible(false);
    }

    /**
     * Each selection is sent to the hardware immediately, with no Apply needed. Choosing "0 None"
     * disables the rate field.
     */
    private void currentChaseBoxActionPerformed(ActionEvent evt)
    {
	// Send just the chase to the hardware
	pushActiveChase();

	// If chase is 0, disable rate
	if (getCurrentChase() <= 0)
	{
	    rateTextField.setEnabled(false);
	    // A disabled field takes the dialog background; an enabled one matches the combo box.
	    rateTextField.setBackground(getBackground());
	}
	// If chase is non zero, enable rate
	else
	{
	    rateTextField.setEnabled(true);
	    rateTextField.setBackground(currentChaseBox.getBackground());

	    // Set the initial rate that we were seeded with if we just entered this mode
	    if (_InitialBpm != null)
	    {
		rateTextField.setIntValue(_InitialBpm);
		_InitialBpm = null; //use just once
	    }
	    else
	    {
		// Get the rate from the hardware for the chase that we changed to
		rateTextField.setIntValue(getRate(getCurrentChase()));
	    }
	}
    }

    /**
     * This is set only while hardwareButtonClicked commits a pending edit, so that the edited
     * value is not pushed to the hardware.
     */
    private boolean _ignoreRateTextFieldChange = false;

    /**
     * A "value" change means a committed rate and is pushed to the hardware. A "text" change only
     * affects Apply visibility.
     */
    private void rateTextFieldPropertyChange(PropertyChangeEvent evt)
    {
	// Are we ignoring changes?
	if (!_ignoreRateTextFieldChange)
	{
	    // Has the desired value change?
	    if (evt.getPropertyName().equals("value"))
	    {
		// Update the hardware
		pushRate(rateTextField.getIntValue());

		// Update apply button -- invoke later to make sure we don't interfere with
		// other pending events in the event async
		SwingUtilities.invokeLater(new Runnable()
		{

		    public void run()
		    {
			updateApplyButtonState();
		    }
		});
	    }
	    // Has the state of the text change?
	    else if (evt.getPropertyName().equals("text"))
	    {
		// Update apply button
		updateApplyButtonState();
	    }
	}
    }

    /**
     * A commit fires a "value" change, and rateTextFieldPropertyChange then pushes the rate.
     */
    private void applyButtonActionPerformed(ActionEvent evt)
    {
	// Commit changes, internally the property change even will change the hardware.
	rateTextField.commitOrRevert();

	// Update button
	updateApplyButtonState();
    }

    /**
     * Apply becomes the default button while editing, so Enter commits the rate. Otherwise Enter
     * closes the dialog.
     */
    private void updateApplyButtonState()
    {
	// Does the state need changing?
	if (applyButton.isVisible() != rateTextField.isEditing())
	{
	    // Yes, update to reflect state of rate text field
	    applyButton.setVisible(rateTextField.isEditing());

	    // Change default button based on apply button visibility
	    setDefaultButton(applyButton.isVisible() ? applyButton : closeButton);
	}
    }
    //}}

// <editor-fold defaultstate="collapsed" desc="Hardware Communications">
    private void pushActiveChase()
    {
	try
	{
	    // Chase 0 is sent as well, which selects no active chase.
	    SystemIO.Current.Chase_SetActive(getCurrentChase());
	}
	catch (Exception ex)
	{
	    ExceptionHandling.ProcessSysIo(ex, true);
	}
    }

    private void pushRate(int Rate)
    {
	try
	{
	    // Get the chase pattern
	    int ChasePattern = getCurrentChase();

	    // Only set the rate if a valid chase is selected
	    if (ChasePattern > 0)
	    {
		SystemIO.Current.Chase_SetRate(ChasePattern, Rate);
	    }
	}
	catch (Exception ex)
	{
	    ExceptionHandling.ProcessSysIo(ex, true);
	}
    }

    private void initializeChaseListModel()
    {
	// "0 None" is always the first entry. If reading details fails, it may be the only one.
	DefaultComboBoxModel<ListItem<Integer>> model = new DefaultComboBoxModel<>();
	model.addElement(new ListItem<>(0, "0 None"));
	try
	{
	    JSONArray details = SystemIO.Current.Chase_GetDetails();
	    for (int i = 0; i < details.length(); i++)
	    {
		// A malformed entry throws and ends the loop. Entries added before it stay in the list.
		JSONObject JsonChase = details.getJSONObject(i);
		int pattern = JsonChase.getInt("Pattern");
		String text = Formatting.ChaseDescription(pattern,
			JsonChase.getString("Title"));
		model.addElement(new ListItem<>(pattern, text));
	    }
	}
	catch (Exception ex)
	{
	    ExceptionHandling.ProcessSysIo(ex, true);
	}
	currentChaseBox.setModel(model);
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
	// Handle Pattern button press
	if (evt.getButton() == HardwareButton.PATTERN)
	{
	    // Set focus to current chase box and consume
	    currentChaseBox.requestFocusInWindow();
	    evt.consume();
	}
	// Handle rate button press
	else if (evt.getButton() == HardwareButton.RATE)
	{
	    // Set focus to rate text field and consume
	    rateTextField.requestFocusInWindow();
	    // A rate button carrying BPM replaces any pending edit. The edit is committed with pushes
	    // suppressed, then the new value is set, which fires a "value" change and pushes the
	    // button's BPM.
	    if (evt.getRawEvent() != null && evt.getRawEvent().has("BPM"))
	    {
		//commit any active edits if the rate was selected with a rate param push
		if (rateTextField.isEditing())
		{
		    try
		    {
			_ignoreRateTextFieldChange = true;
			rateTextField.commitOrRevert();
		    }
		    finally
		    {
			// The flag is cleared even if commitOrRevert throws, so later edits still reach the
			// hardware.
			_ignoreRateTextFieldChange = false;
		    }
		}
		//now set the new rate value
		int Bpm = evt.getRawEvent().optInt("BPM");
		rateTextField.setIntValue(Bpm);

		//update and push changes
		updateApplyButtonState();
	    }
	    // The rate button is consumed whether or not it carried a BPM.
	    evt.consume();
	}
	// Handle all other button presses
	else
	{
	    // Let the base class handle it
	    super.hardwareButtonClicked(evt);
	}
    }

    private int getRate(int Chase)
    {
	// Default Value for Rate
	int rate = 1;

	// Get Rate for Chase
	try
	{
	    JSONObject details = SystemIO.Current.Chase_GetDetails(Chase);
	    if (details != null && details.has("ChaseRateBPM"))
	    {
		rate = details.getInt("ChaseRateBPM");
	    }
	}
	catch (Exception ex)
	{
	    ExceptionHandling.ProcessSysIo(ex, true);
	}

	// Return rate
	return rate;

    }

    protected int getCurrentChase()
    {
	return ListItem.<Integer>getSelectedValue(currentChaseBox);
    }

    protected void setCurrentChase(int Chase)
    {
	ListItem.setSelectedValue(currentChaseBox, Chase);
    }

    //{{form controls variable declarations
    // JFormDesigner - Variables declaration - do not modify
    private JButton applyButton;

    private JButton closeButton;
    protected ComboBox currentChaseBox;

    protected IntegerField rateTextField;
// JFormDesigner - End of variables declaration
    //}}
// </editor-fold>

}
