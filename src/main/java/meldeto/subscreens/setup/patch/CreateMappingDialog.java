/*
 * Collects a start channel, DMX line, start DMX address and channel count, then asks SystemIO to
 * map that range into the patch given by patchId. The constructor builds the widgets and registers
 * the Save and Cancel buttons, and initialize refills the number fields with defaults. Save joins
 * the line and address into one DmxAddress, maps the range at full level, passes any invalid
 * addresses to PatchEditingScreen, and hides the dialog. Cancel only hides it.
 */
package meldeto.subscreens.setup.patch;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.DmxLinePicker;
import meldeto.controls.IntegerField;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.DmxAddress;
import meldeto.util.Level;
import meldeto.windows.TransparentPanelDialogBase;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/*
 *
 * Creates a 1 to 1 mapping between a range of channels and DMX addresses
 *
 */
public class CreateMappingDialog extends TransparentPanelDialogBase {

	/**
	 * Patch that every Save writes into; set once by the constructor and never changed.
	 */
	private final int patchId;
	private DmxLinePicker dmxLinePicker;
	private JButton mappingAddCancelButton;
	private JButton mappingAddSaveButton;
	private IntegerField numberOfChannelsField;
	private IntegerField startChannelField;
	private IntegerField startDMXField;

	public CreateMappingDialog(JFrame parent, int patchId) {
		super(parent);
		// Must run before the two button registrations below, because the button fields stay null
		// until initComponents creates them.
		initComponents();
		this.patchId = patchId;
		setDefaultButton(mappingAddSaveButton);
		setCancelButton(mappingAddCancelButton);
	}

	/**
	 * Resets only the three number fields; the DMX line picker keeps its last selection. With
	 * these defaults a Save maps every channel the system reports, starting at channel 1 and DMX
	 * address 1.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		numberOfChannelsField.setIntValue(Capabilities.getNumberOfChannels());
		startChannelField.setIntValue(1);
		startDMXField.setIntValue(1);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	// @formatter:off
	private void initComponents() {

		JLabel useScreenLabel = new JLabel();
		JLabel mappingLabel = new JLabel();
		JLabel startChannelLabel = new JLabel();
		startChannelField = new IntegerField();
		JLabel DmxLineLabel = new JLabel();
		dmxLinePicker = new DmxLinePicker();
		JLabel startDMXLabel = new JLabel();
		startDMXField = new IntegerField();
		JLabel numberOfChannelsLabel = new JLabel();
		numberOfChannelsField = new IntegerField();
		mappingAddSaveButton = new JButton();
		mappingAddCancelButton = new JButton();

		// Makes this panel its own focus cycle, so Tab moves through its children in container
		// order and does not leave the dialog.
		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
		setFocusTraversalPolicyProvider(true);
		setMinimumSize(new java.awt.Dimension(490, 263));
		setPreferredSize(new java.awt.Dimension(490, 250));
		setLayout(new AbsoluteLayout());

		useScreenLabel.setFont(Styles.buttonsFont);
		useScreenLabel.setHorizontalAlignment(SwingConstants.CENTER);
		useScreenLabel.setText("Use this screen to create a new");
		useScreenLabel.setFocusable(false);
		add(useScreenLabel, new AbsoluteConstraints(10, 20, 480, -1));

		mappingLabel.setFont(Styles.buttonsFont);
		mappingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mappingLabel.setText("1 to 1 mapping between channels and DMX addresses.");
		mappingLabel.setFocusable(false);
		add(mappingLabel, new AbsoluteConstraints(10, 40, 480, -1));

		startChannelLabel.setFont(Styles.labelFont);
		startChannelLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		startChannelLabel.setText("Start at Channel:");
		startChannelLabel.setFocusable(false);
		add(startChannelLabel, new AbsoluteConstraints(10, 80, 240, 20));

		startChannelField.setBorder(Styles.createInputFieldBorder());
		// Start channel and channel count are each bounded to 1..number of channels on their own;
		// this dialog never checks their sum, so both reach Patch_MapRange as entered.
		startChannelField.setMaximumValue(Capabilities.getNumberOfChannels());
		startChannelField.setMinimumValue(1);
		startChannelField.setName("Channel");
		add(startChannelField, new AbsoluteConstraints(260, 80, 100, -1));

		DmxLineLabel.setFont(Styles.labelFont);
		DmxLineLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		DmxLineLabel.setText("Starting DMX Line:");
		DmxLineLabel.setFocusable(false);
		add(DmxLineLabel, new AbsoluteConstraints(10, 110, 240, 20));

		dmxLinePicker.setBackground(getBackground());
		add(dmxLinePicker, new AbsoluteConstraints(260, 110, 100, 20));

		startDMXLabel.setFont(Styles.labelFont);
		startDMXLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		startDMXLabel.setText("Starting DMX Address:");
		startDMXLabel.setFocusable(false);
		add(startDMXLabel, new AbsoluteConstraints(10, 140, 240, 20));

		startDMXField.setBorder(Styles.createInputFieldBorder());
		// Address within a single DMX line, 1..512 as in the DMX512 standard; the line is chosen
		// separately in the picker.
		startDMXField.setMaximumValue(512);
		startDMXField.setMinimumValue(1);
		startDMXField.setName("Dmx");
		add(startDMXField, new AbsoluteConstraints(260, 140, 100, -1));

		numberOfChannelsLabel.setFont(Styles.labelFont);
		numberOfChannelsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		numberOfChannelsLabel.setText("Number of Channels to Map:");
		numberOfChannelsLabel.setFocusable(false);
		add(numberOfChannelsLabel, new AbsoluteConstraints(10, 170, 240, 20));

		numberOfChannelsField.setBorder(Styles.createInputFieldBorder());
		numberOfChannelsField.setMaximumValue(Capabilities.getNumberOfChannels());
		numberOfChannelsField.setMinimumValue(1);
		numberOfChannelsField.setName("Count");
		add(numberOfChannelsField, new AbsoluteConstraints(260, 170, 100, -1));

		mappingAddSaveButton.setFont(Styles.buttonsFont);
		mappingAddSaveButton.setForeground(new java.awt.Color(255, 255, 255));
		mappingAddSaveButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
		mappingAddSaveButton.setMnemonic('s');
		mappingAddSaveButton.setText("Save");
		mappingAddSaveButton.setBorderPainted(false);
		mappingAddSaveButton.setContentAreaFilled(false);
		mappingAddSaveButton.setFocusPainted(false);
		// Buttons take no keyboard focus, so the focus cycle visits only the input fields and the
		// line picker.
		mappingAddSaveButton.setFocusable(false);
		mappingAddSaveButton.setHorizontalTextPosition(SwingConstants.CENTER);
		// A negative gap pulls the centred text back over the icon, so the label is drawn on top
		// of the button image.
		mappingAddSaveButton.setIconTextGap(-22);
		mappingAddSaveButton.setMargin(new Insets(0, 0, 0, 0));
		mappingAddSaveButton.setPreferredSize(new java.awt.Dimension(102, 39));
		mappingAddSaveButton.setPressedIcon(new ImageIcon(
				ResourceManager.getResource("images/standard_button_selected.png")));
		// Delegates to the named handler below so the save logic sits outside the generated layout
		// code.
		mappingAddSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mappingAddSaveButtonActionPerformed(evt);
			}
		});
		add(mappingAddSaveButton, new AbsoluteConstraints(140, 200, -1, -1));

		mappingAddCancelButton.setFont(Styles.buttonsFont);
		mappingAddCancelButton.setForeground(new java.awt.Color(255, 255, 255));
		mappingAddCancelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
		mappingAddCancelButton.setMnemonic('C');
		mappingAddCancelButton.setText("Cancel");
		mappingAddCancelButton.setBorderPainted(false);
		mappingAddCancelButton.setContentAreaFilled(false);
		mappingAddCancelButton.setFocusPainted(false);
		mappingAddCancelButton.setFocusable(false);
		mappingAddCancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		mappingAddCancelButton.setIconTextGap(-22);
		mappingAddCancelButton.setMargin(new Insets(0, 0, 0, 0));
		mappingAddCancelButton.setPreferredSize(new java.awt.Dimension(102, 39));
		mappingAddCancelButton.setPressedIcon(new ImageIcon(
				ResourceManager.getResource("images/standard_button_selected.png")));
		mappingAddCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mappingAddCancelButtonActionPerformed(evt);
			}
		});
		add(mappingAddCancelButton, new AbsoluteConstraints(260, 200, -1, -1));
	}// </editor-fold>//GEN-END:initComponents
		// @formatter:on

	private void mappingAddSaveButtonActionPerformed(ActionEvent evt) {
		// Values are read at click time; any limits come from the bounds each field was given in
		// initComponents.
		int startChannel = startChannelField.getIntValue();
		int noChannels = numberOfChannelsField.getIntValue();
		// Combines the picked line and the address within that line; getFullAddress turns this
		// into the single number Patch_MapRange takes.
		DmxAddress startDMX = new DmxAddress(dmxLinePicker.getSelectedLine(), startDMXField.getIntValue());

		try {
			// Maps noChannels channels from startChannel onward at 100% level. Going by the
			// dialog's labels, start channel 10, address 1 and count 3 pair channels 10, 11 and 12
			// with addresses 1, 2 and 3. The returned list holds the addresses that could not be
			// used.
			List<Integer> InvalidAddresses = SystemIO.Current.Patch_MapRange(patchId, startChannel,
					startDMX.getFullAddress(), Level.fromPercent(100), noChannels, false);
			// Runs only when the mapping call returns, so no invalid-address notice appears after
			// an exception.
			PatchEditingScreen.NotifyOfInvalidAddresses(InvalidAddresses);
		} catch (Exception e) {
			// Any failure from the mapping call is handed to the shared handler, with true as its
			// second argument, and is not rethrown.
			ExceptionHandling.ProcessSysIo(e, true);
		}
		// Runs after both success and failure, so the dialog closes even when the save failed and
		// the entries cannot be corrected in place.
		setVisible(false);
	}

	private void mappingAddCancelButtonActionPerformed(ActionEvent evt) {
		// Hides the dialog without calling SystemIO, so the patch is left unchanged.
		setVisible(false);
	}
}
