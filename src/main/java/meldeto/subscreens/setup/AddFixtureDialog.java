/*
 * Collects the settings for new fixtures of one given type and creates one or more copies of it
 * through the system layer. The constructor stores the type and start address and builds the
 * controls; initialize then fills a prototype with a unique name, the start address and, for LTP
 * types, a suggested board channel, and hides the HTP-only patch controls for LTP types. Save
 * validates, then creates the requested number of copies, advancing the board channel or patch
 * start for each one. Callers read isCancelled and getNewFixtureIDs after the dialog hides.
 */
package meldeto.subscreens.setup;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.IntegerField;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.DmxAddress;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFixtureDialog extends TransparentPanelDialogBase {
	private final JSONObject _FixtureType;
	private final DmxAddress _StartAddress;
	private boolean _IsCancelled;
	/**
	 * Filled during save with the IDs the system returns, in creation order; it keeps the IDs of
	 * copies made before a failure.
	 */
	private List<Integer> newFixtureIDs;

	/**
	 * Returns the live list rather than a copy, so it reflects every fixture created so far.
	 */
	public Iterable<Integer> getNewFixtureIDs() {
		return newFixtureIDs;
	}

	public boolean isCancelled() {
		return _IsCancelled;
	}

	public AddFixtureDialog(JFrame parent, JSONObject FixtureType, DmxAddress StartAddress) {
		super(parent);
		_IsCancelled = false;
		newFixtureIDs = Lists.newArrayList();
		_FixtureType = FixtureType;
		_StartAddress = StartAddress;
		initComponents();
	}

	@Override
	protected void initialize() {
		super.initialize();

		try {
			// Copies only the IsLtp and ChannelCount keys from the type into a new object, which
			// becomes the data shown in the edit fields.
			JSONObject FixtureProtoType = new JSONObject(_FixtureType, new String[] { "IsLtp",
																					 "ChannelCount" });
			fixtureTypeName.setText(_FixtureType.optString("DisplayName"));

			try {
				String BaseName = _FixtureType.optString("ShortName");
				if (BaseName == null || BaseName.isEmpty()) {
					BaseName = _FixtureType.optString("DisplayName");
				}
				// Asks for a unique name based on the short name, or on the display name if that
				// is empty, e.g. "Spot" becomes "Spot #1" before the uniqueness check.
				BaseName += " #1";
				FixtureProtoType.put("Name", SystemIO.Current.Fixture_FindUniqueName(BaseName));
			}
			catch (Exception ex) {
				ExceptionHandling.ProcessSysIo(ex, true);
			}
			FixtureProtoType.put("StartAddress", _StartAddress.getFullAddress());

			boolean IsLtp = _FixtureType.optBoolean("IsLtp");

			//
			// attempt to find the next empty board channel if this is an ltp fixture
			//
			if (IsLtp && Application.getAutoSuggestLtpBoardChannels()) {
				// Ltp channels default to the next unassigned board channel
				try {
					final int BoardChannel = SystemIO.Current.Fixture_FindAvailableBoardChannel();
					// A result of 0 leaves BoardChannel unset, so the field starts empty instead
					// of showing 0.
					if (BoardChannel != 0) {
						FixtureProtoType.put("BoardChannel", BoardChannel);
					}
				}
				catch (Exception ex) {
					ExceptionHandling.ProcessSysIo(ex, false);
				}
			}

			editFields.setData(FixtureProtoType);


			//
			// show/hide the components that relate only to HTP dimmers.
			//
			for (Component c : _HtpOnly) {
				// With hidemode 3 in the layout, hidden components take no space, so LTP dialogs
				// collapse the patch row.
				c.setVisible(!IsLtp);
			}
			if (IsLtp) {
				//
				// resize the window since the HTP-related controls are hidden.
				//
				setPreferredSize(new Dimension(getMinimumSize().width, 320));
			}
			else {
				setPreferredSize(getMinimumSize());
			}
		}
		catch (JSONException je) {
			// JSON errors while building the prototype are rethrown unchecked rather than leaving
			// the form half filled.
			throw new RuntimeException(je);
		}

	}

	private void initComponents() {

		//============ Setup the form's layout =================
		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
		setFocusTraversalPolicyProvider(true);
		setMinimumSize(new Dimension(450, 240));
		// Two equal columns: labels right-aligned on the left, inputs on the left edge of the
		// right column; push rows spread the content vertically.
		setLayout(new MigLayout("insets 5 15 10 15, gap 0 0, hidemode 3",
								"[50%]5![50%]", 						// columns
								"[]push[][][]push[]0!"));		// rows


		// ========== The Dialog Title/Description ==========
		JLabel DialogTitle = new JLabel("Add Fixture:");
		StyleManager.Apply(DialogTitle);
		DialogTitle.setFont(Styles.dialogTitleFont);
		add(DialogTitle, "split 2, spanx 2");
		fixtureTypeName = new JLabel("");
		StyleManager.Apply(fixtureTypeName);
		fixtureTypeName.setFont(Styles.valueFont);
		add(fixtureTypeName, "gapleft 10!, wrap");


		// ==============  The general EditFields  ====================
		editFields  = new FixtureEditFields(true, false);
		add(editFields, "spanx 2, align center, width 90%, wrap");


		_HtpOnly = new ArrayList<>();

		// ================ The Patch Start ======================
		final JLabel AutoPatchLbl = new JLabel("Auto Patch Start Channel:", SwingConstants.RIGHT);
		StyleManager.Apply(AutoPatchLbl);
		add(AutoPatchLbl, "align right, gaptop 5!");
		_HtpOnly.add(AutoPatchLbl);

		autoPatchStartChannel = new IntegerField("Patch Start");
		autoPatchStartChannel.setMinimumValue(1);
		autoPatchStartChannel.setMaximumValue(Capabilities.getNumberOfChannels());
		autoPatchStartChannel.setAllowNull(true);
		// Starts empty, which means no automatic patch; a value enables 1-to-1 patching from that
		// channel.
		autoPatchStartChannel.setIntValue(null);
		StyleManager.Apply(autoPatchStartChannel);
		add(autoPatchStartChannel, "width 40!, height 20!, split 2");
		_HtpOnly.add(autoPatchStartChannel);

		final JLabel ChannelLbl = new JLabel(" (1-1 patch)");
		StyleManager.Apply(ChannelLbl);
		add(ChannelLbl, "wrap");
		_HtpOnly.add(ChannelLbl);



		// ==================  Copies  =========================
		final JLabel Copieslbl = new JLabel("Copies:", SwingConstants.RIGHT);
		StyleManager.Apply(Copieslbl);
		add(Copieslbl, "align right, gaptop 5!");

		copies = new IntegerField("Copies");
		copies.setMinimumValue(1);
		copies.setMaximumValue(100);
		copies.setAllowNull(false);
		copies.setIntValue(1);
		StyleManager.Apply(copies);
		add(copies, "width 40!, height 20!, wrap");


		// =======  Save and Cancel Buttons =================
        final JButton Save = new JButton("Save");
		StyleManager.Apply(Save);
		Save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save_actionPerformed(e);
			}
		});
        add(Save, "sizegroup buttons, height 40!, align right");
        setDefaultButton(Save);

        final JButton Cancel = new JButton("Cancel");
		StyleManager.Apply(Cancel);
		Cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel_actionPerformed(e);
			}
		});
        add(Cancel, "sizegroup buttons, height 40!, wrap");
        setCancelButton(Cancel);
	}

	private void save_actionPerformed(ActionEvent e) {
		if (!editFields.validateInput()) {
			return;
		}

		// If the address check fails, the dialog stays open so the user can correct it.
		if (editFields.validateDmxAddress(null, _FixtureType.optInt("ChannelCount"))) {

			int NumberAdded = 0;
			try {
				JSONObject prototype = new JSONObject();
				editFields.getData(prototype);

				// Every copy is saved with this same start address; only the board channel or
				// patch start changes between copies.
				final DmxAddress StartAddress = new DmxAddress(prototype.getInt("StartAddress"));

				Integer AutoPatchStart = autoPatchStartChannel.getIntValue();
				Integer BoardChannel = prototype.optIntegerObject("BoardChannel", null);

				// The copy count is re-read from the field on each pass of the loop.
				while (NumberAdded < copies.getIntValue()) {
					final int FixtureID;

					if (_FixtureType.getBoolean("IsLtp")) {
						FixtureID = SystemIO.Current.Fixture_SaveFixtureLtp(_FixtureType.getString("TypeName"),
																			prototype.optString("Name"),
																			StartAddress,
                                                                            prototype.optBoolean("InvertPan"),
                                                                            prototype.optBoolean("InvertTilt"),
																			BoardChannel);

						// E.g. board channel 5 with three copies gives 5, 6 and 7; when no channel
						// was given, all copies get none.
						if (BoardChannel != null) {
							// successively add a new fixture assuming that its board channel should
							// be the old one plus one.
							++BoardChannel;
						}
					}
					else {
						FixtureID = SystemIO.Current.Fixture_SaveFixtureHtp(prototype.optString("Name"),
																			StartAddress,
																			prototype.getInt("ChannelCount"),
																			AutoPatchStart);
						// E.g. patch start 1 with a 4-channel fixture and three copies patches at
						// 1, 5 and 9.
						if (AutoPatchStart != null) {
							// successively add a new fixture assuming that its start address in the
							// rack should be the old one plus the fixture's channel count.
							AutoPatchStart += prototype.getInt("ChannelCount");
						}
					}

					newFixtureIDs.add(FixtureID);
					++NumberAdded;
				}

			}
			catch (Exception ex) {
				ExceptionHandling.ProcessSysIo(ex, true);
				// An exception stops the loop at the copy that failed; the extra message appears
				// only if some copies were already created, and the dialog still closes.
				if (NumberAdded > 0) {
					Application.ShowMessageBox("Create Fixtures Failed",
												"Due to errors, we were only able to create " +
												NumberAdded + " of the " + copies.getIntValue() +
												" copies you requested.",
												JOptionPane.ERROR_MESSAGE);
				}
			}

			setVisible(false);
		}

	}

	/**
	 * The only path that sets the cancelled flag; a save that fails part way is not reported as
	 * cancelled.
	 */
	private void cancel_actionPerformed(ActionEvent e) {
		_IsCancelled = true;
		setVisible(false);
	}

	private JLabel fixtureTypeName;
	private FixtureEditFields editFields;
	private IntegerField copies;
	private IntegerField autoPatchStartChannel;
	/**
	 * Components shown only for HTP fixture types; initialize toggles their visibility from the
	 * type's IsLtp flag.
	 */
	private ArrayList<Component> _HtpOnly;
}
