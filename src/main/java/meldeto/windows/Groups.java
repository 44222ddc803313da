/*
 * Shows a panel for working with saved groups of channels and fixtures. It saves the current
 * selection under a name and number, deletes groups, selects or releases every group that has a
 * typed number (optionally at a typed level), and adds or removes a group's members from the
 * selection when it is clicked in the list. Group contents are read as JSON from
 * SystemIO.Current.Groups_Get, and getGroupMembers merges them into sets that the caller supplies.
 * Selection changes go through the controller's SelectionState. The listeners added in initialize
 * are removed in deactivate, so the two calls must stay paired for each showing. Button enable
 * states are recomputed by updateGroupButtonState on every model, selection or group event.
 */
package meldeto.windows;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ShortcutKeys;
import meldeto.controls.IntegerField;
import meldeto.controls.LevelField;
import meldeto.controls.LevelSlider;
import meldeto.controls.PageChangeListener;
import meldeto.controls.PageManager;
import meldeto.controls.TextField;
import meldeto.controls.grouplist.GroupList;
import meldeto.controls.grouplist.GroupListChangeListener;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.SelectionState;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.fixtureselectview.FixtureSelect;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.osk.Offset;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareFaderProcessor;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.GroupInfo;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChannelSelect;
import meldeto.util.Level;
import meldeto.util.Utilities;
import meldeto.windows.record.RecordWindow;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to three sources: group list toggles, model selection changes, and console hardware
 * buttons and faders.
 */
public class Groups extends TransparentPanelDialogBase implements GroupListChangeListener, SelectionChangeListener, HardwareFaderProcessor {

	private final DataController _Controller;
	/**
	 * Cached once from the controller at construction; every select and release in this panel goes
	 * through it.
	 */
	private final SelectionState selectionStateController;
	/**
	 * Shared by the Record button and the hardware RECORD key, so both paths run the same code.
	 */
	private Action recordAction;

	public Groups(JFrame parent, DataController controller) {
		super(parent);
		_Controller = controller;
		selectionStateController = _Controller.getSelectionState();
		// Builds every component in the constructor; listener registration and sizing wait for
		// initialize.
		initComponents();
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Fills the main window minus the transparent border, e.g. a 1024x768 window with a
		// 10-pixel inset on every side gives a preferred size of 1004x748.
		Dimension dim = Application.getWindow().getSize();
		Insets transparentInset = getTransparencyInset();
		if (transparentInset != null){
			dim.height -= transparentInset.top + transparentInset.bottom;
			dim.width -= transparentInset.left + transparentInset.right;
		}
		this.setPreferredSize(dim);
		// Refreshed before the marking loop so getAllNames reflects the groups saved right now.
		groupList.refreshList();
		TheModel.getInstance().addSelectionChangeListener(this);

		// Mark groups whose members are all part of the current selection
		Set<Integer> channels = Sets.newTreeSet();
		// Both set pairs are reused and cleared for each group. A group with no members is
		// contained in any selection, so it is always marked; e.g. selection channels {1,2,3}
		// marks a group {2,3} but not a group {3,4}.
		Set<Integer> fixtureIDs = Sets.newTreeSet();
		selectionStateController.getSelection(channels, fixtureIDs);
		Set<Integer> groupChannels = Sets.newTreeSet();
		Set<Integer> groupFixtureIDs = Sets.newTreeSet();
		for (String s : groupList.getAllNames()) {
			groupChannels.clear();
			groupFixtureIDs.clear();
			getGroupMembers(s, groupChannels, groupFixtureIDs);
			if (channels.containsAll(groupChannels) && fixtureIDs.containsAll(groupFixtureIDs)) {
				groupList.selectGroup(s);
			}
		}

		// Register thru button styling with MenuHandler
		_Controller.getMenuHandler().registerThruButtonStyling(thruButton);
		// Register level slider
		_Controller.getIntensity().addIntensitySlider(slider, false);
		// Fader events reach hardwareFaderChanged only while the panel is shown; deactivate
		// removes this listener.
		RealTimeUpdates.addFaderEventListener(this);

		// The controller is switched on only after every listener and styling hook is in place.
		_Controller.setActive(true);
	}

	@Override
	protected void deactivate() {
		// Runs in the reverse order of initialize: the controller goes off first and
		// super.deactivate runs last.
		_Controller.setActive(false);
		TheModel.getInstance().removeSelectionChangeListener(this);
		// Unregister thru button styling with MenuHandler
		_Controller.getMenuHandler().unregisterThruButtonStyling(thruButton);
		_Controller.getIntensity().removeIntensitySlider(slider);
		RealTimeUpdates.removeFaderEventListener(this);
		super.deactivate();
	}

        final private void initComponents() {
			// Switches the controller off before the record window is opened and back on once
			// showWindow returns.
			Action record = new AbstractAction("Record") {
				@Override
				public void actionPerformed(ActionEvent e) {
					_Controller.setActive(false);
					RecordWindow.showWindow();
					_Controller.setActive(true);
				}
			};


		recordAction=record;

  		// Three rows: a top bar (title, group-number input, Exit), the saved-groups list, then the
  		// fixture grid with its buttons.
  		setLayout(new MigLayout("fill, insets 5, gap 0 0", "", ""));

		JPanel top = new JPanel(new MigLayout("fill", "[][align center, grow][]"));
		 	 JLabel title = new JLabel("Groups");
		 	  	StyleManager.Apply(title);
		 	 	title.setFont(Styles.tabLabelsFont);
		 	top.add(title, "aligny top");
		 	// hidemode 2 gives the input panel zero size while it is hidden (no groups) but keeps
		 	// its gaps.
		 	top.add(initSelectGroupInputPanel(), "gapbottom 10, hidemode 2");
		 	exitButton = new JButton("Exit");
			StyleManager.Apply(exitButton);
			StyleManager.ApplyShamrock(exitButton);
			exitButton.setMnemonic('X');
			exitButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Exit only hides the panel; cleanup happens in deactivate.
					setVisible(false);
				}
			});
			top.add(exitButton, "alignx right, height 0.4in!, aligny top");
			setCancelButton(exitButton);
			
		add(top, "growx, wrap");
		add(initExistingGroupsArea(), "spanx, gapleft 0, gapright 0, growx");
		add(initFixtureSelectArea(), "newline, spanx");
		
		}

	private JPanel selectGroupInputPanel;

	private JButton saveAsButton;

	private JButton resaveButton;

	private JButton deleteButton;

	private JButton selectGroupButton;

	private JButton releaseGroupButton;

	private JButton releaseButton;
	private JButton exitButton;
	private JButton thruButton;
	private JButton channelButton;

	private JPanel initSelectGroupInputPanel() {

		// Column gaps separate the number, the level with its % label, and the two action buttons.
		selectGroupInputPanel = new JPanel(new MigLayout("", "[][]20[][]10[]20[]5[]", ""));
		selectGroupInputPanel.setBorder(new LineBorder(Styles.inputFieldBorderColor, 2));

		JLabel temp = new JLabel("Group #:");
			StyleManager.Apply(temp);
		selectGroupInputPanel.add(temp, "");
		groupNumber = new IntegerField("Group #");
			// The number field never holds null. Its property changes drive whether Select Group
			// and Release Group are enabled.
			groupNumber.setAllowNull(false);
			groupNumber.setOskButtonOffset(new Offset().CenterHorizontally().FromBottom(4));
			groupNumber.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					groupNumber_PropertyChange(evt);
				}
			});
		selectGroupInputPanel.add(groupNumber, "");
		
		temp = new JLabel("@ Level:");
			StyleManager.Apply(temp);
		selectGroupInputPanel.add(temp, "");
		selectLevel = new LevelField("Level");
			// The intensity encoder feeds this field only while it has focus; the hardware LEVEL
			// key gives it focus.
			selectLevel.setIntensityEncoderAction(LevelField.IntensityEncoderAction.WhenFocused);
			// Null here means no level: selectGroup_Clicked then passes a null Level to select.
			selectLevel.setAllowNull(true);
			selectLevel.setValue((Object) null);
			selectLevel.setOskButtonOffset(new Offset().CenterHorizontally().FromBottom(4));
		selectGroupInputPanel.add(selectLevel, "");
		
		temp = new JLabel("%");
			StyleManager.Apply(temp);
		selectGroupInputPanel.add(temp, "");
		
		selectGroupButton = new JButton("Select Group");
		StyleManager.Apply(selectGroupButton);
			// Stays disabled until groupNumber_PropertyChange finds at least one group with the
			// typed number.
			selectGroupButton.setEnabled(false);
			selectGroupButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectGroup_Clicked();
				}
			});
		selectGroupInputPanel.add(selectGroupButton, "sizegroup sr, height 0.4in!");
			// Enter in the panel triggers Select Group.
			setDefaultButton(selectGroupButton);
			 
		releaseGroupButton = new JButton("Release Group");
			releaseGroupButton.setEnabled(false);
			StyleManager.Apply(releaseGroupButton);
			releaseGroupButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					releaseGroup_Clicked();
				}
			});
		selectGroupInputPanel.add(releaseGroupButton, "sizegroup sr, height 0.4in!");
						
		return selectGroupInputPanel;
	}

	private JLabel noGroupsMessage;
	private IntegerField groupNumber;
	private LevelField selectLevel;

	private JPanel initExistingGroupsArea() {

		JPanel existingGroupsArea = new JPanel(new MigLayout("fill", "[]5[]5[]push[]", ""));

		// Shown only when the list is empty; modelStateChanged toggles it against the list.
		noGroupsMessage = StyleManager.createHelpText("No groups have been defined.\nSelect fixtures below and save them as a group.", false);
			noGroupsMessage.setHorizontalAlignment(JLabel.CENTER);
		existingGroupsArea.add(noGroupsMessage, "spanx, alignx center, hidemode 3, wrap");
		
		groupList = new GroupList();
			// Columns and rows are set before getPreferredSize is read two statements later, which
			// fixes the list's row height.
			groupList.setPreferredColumns(20);
			groupList.setPreferredRows(2);
			groupList.addChangeListener(this);
			groupList.addPageChangeListener(new PageChangeListener() {
				@Override
				public void pageValueChanged(PageValueChangedEventObject evt) {
					Groups.this.groupListPageValueChanged(evt);
				}
				@Override
				public void pageConfigurationChanged(EventObject evt) {
					Groups.this.groupListPageConfigurationChanged(evt);
				}
			});
		// hidemode 3 removes the list from layout entirely while no groups exist.
		existingGroupsArea.add(groupList, "spanx, wrap, hidemode 3, height " + groupList.getPreferredSize().height + "!");
		
		saveAsButton = new JButton("Save As...");
			StyleManager.Apply(saveAsButton);
			saveAsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					saveAsButton_Clicked();
				}
			});
			// The save and delete buttons start disabled; updateGroupButtonState enables them once
			// there is a selection.
			saveAsButton.setEnabled(false);
		existingGroupsArea.add(saveAsButton,"sizegroup save, height 0.4in!");
		
		resaveButton = new JButton("Save");
			StyleManager.Apply(resaveButton);
			resaveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					resaveButton_Clicked();
				}
			});
			resaveButton.setEnabled(false);
		existingGroupsArea.add(resaveButton, "sizegroup save, height 0.4in!");
		
		deleteButton = new JButton("Delete Selected Group(s)");
			StyleManager.Apply(deleteButton);
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					deleteButton_Clicked();
				}
			});
			deleteButton.setEnabled(false);
		existingGroupsArea.add(deleteButton, "height 0.4in!");
		
		groupPreviousButton = new JButton("Previous");
			StyleManager.Apply(groupPreviousButton);
		// split 2 keeps Previous and Next together at the right end of the button row.
		existingGroupsArea.add(groupPreviousButton, "split 2, alignx right, sizegroup pagebtn, height 0.4in!");
		groupNextButton = new JButton("Next");
			StyleManager.Apply(groupNextButton);
		existingGroupsArea.add(groupNextButton, "alignx right, sizegroup pagebtn,height 0.4in!");
		
		PageManager pm = new PageManager();
			pm.setTarget(groupList);
			pm.registerButtons(groupPreviousButton, groupNextButton, false);
		// The page manager only wires the buttons to the list; "external" keeps the layout from
		// placing it.
		existingGroupsArea.add(pm, "external");
		
		return existingGroupsArea;
	}

	/**
	 * Adapter for the fixture grids that forwards listener registration to the TheModel singleton
	 * and reports each fixture in only two states.
	 */
	private static class FixtureGridState implements LtpFixtureGrid.FixtureStateProvider {

		@Override
		public void addModelChangeListener(ModelChangeListener listener) {
			TheModel.getInstance().addModelChangeListener(listener);
		}

		@Override
		public void removeModelChangeListener(ModelChangeListener listener) {
			TheModel.getInstance().removeModelChangeListener(listener);
		}

		@Override
		public byte getDirtyState(FixtureState fixture) {
			return fixture.getDirtyState();
		}

		@Override
		public ChannelSelect.ChannelState getFixtureState(FixtureState fixture) {
			// Selected fixtures show as Selected; every other fixture shows as
			// Unselected_NotInScene, whatever its scene state.
			ChannelSelect.ChannelState rv;
			if (fixture.isSelected())
				rv = ChannelSelect.ChannelState.Selected;
			else
				rv = ChannelSelect.ChannelState.Unselected_NotInScene;
			return rv;
		}
	}

	private FixtureSelect fixtureSelect;
	private LevelSlider slider;

	private JPanel initFixtureSelectArea() {

		fixtureSelect=new FixtureSelect(_Controller, true, ChannelSelect.ChannelType.SmallerNoLevel);
		slider = new LevelSlider(LevelSlider.SliderTypes.Small);
			slider.setFocusable(false);

		fixtureSelect.setBackground(getBackground());
		fixtureSelect.showDetailsButtons(false);

		FixtureGridState gridState = new FixtureGridState();
		// One stateless provider instance is shared by every grid.
		for (LtpFixtureGrid ltpGrid : fixtureSelect.getLtpFixtureGrids())
			ltpGrid.setFixtureStateProvider(gridState);

		JPanel rv = new JPanel(new MigLayout("fill, insets 0"));
		rv.setFocusable(false);
		rv.add(slider, "gapright 4, aligny top, spany 2");
		// MigLayout does not size FixtureSelect's Integer.MAX_VALUE preferred height exactly: it can
		// come out taller than its cell and cover the buttons below. A maximum keeps it to its cell.
		rv.add(fixtureSelect, "grow, gapright 4, gapbottom 4, wrap, hmax 32767");
		
		channelButton = new JButton("Channel");
		channelButton.setMnemonic('C');
		StyleManager.Apply(channelButton);
		StyleManager.ApplyShortcut(channelButton, ShortcutKeys.Channel);
		channelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				_Controller.getMenuHandler().channelButtonActionPerformed(evt);
			}
		});
		// split 4 puts Channel, Thru, Release and Record on one row; sizegroup CTR gives them
		// equal widths.
		rv.add(channelButton, "split 4, sizegroup CTR, height .40in!");
		
		thruButton = new JButton("Thru");
		thruButton.setMnemonic('T');
		StyleManager.Apply(thruButton);
		StyleManager.ApplyShortcut(thruButton, ShortcutKeys.Thru);
		thruButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				_Controller.getMenuHandler().thruButtonActionPerformed(evt);
			}
		});
		rv.add(thruButton, "sizegroup CTR, height .40in!");
		
		releaseButton = new JButton("Release");
			releaseButton.setMnemonic('R');
			StyleManager.Apply(releaseButton);
			StyleManager.ApplyShortcut(releaseButton, ShortcutKeys.Release);
			releaseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					_Controller.getMenuHandler().releaseButtonActionPerformed(evt);
				}
			});
		rv.add(releaseButton, "sizegroup CTR, height .40in!");
		
		JButton record = new JButton("Record");
		StyleManager.Apply(record);
		// setAction routes clicks to the shared record action and takes the button text from the
		// action's name.
		record.setAction(recordAction);
		// The push gap moves Record to the far right of the row.
		rv.add(record, "sizegroup CTR, height .40in!, gapleft push");
		
		return rv;
	}

	private void saveAsButton_Clicked() {
		// The validator keeps the dialog open when the name is empty. An existing name closes it
		// only after the user agrees to replace that group.
		NameInputDialog dlg = new NameInputDialog(getParentWindow(), new NameInputDialog.ValidateData() {
			@Override
			public boolean IsValid(String name, Integer number) {
				boolean rv = false;
				if (name == null || name.isEmpty())
					Application.ShowMessageBox("Name is required", "Please enter a name for the group.", 0);
				else {
					if (!groupList.groupExists(name) || Application.ConfirmOperation("Group Already Exists", 
							"A group with this name already exists.\n\nDo you want to replace the existing group?", true))
						rv = true;
				}
				return rv;
			}
		});
		// The predicate accepts a candidate name only when no group with that name exists yet.
		dlg.setGroupName(Utilities.FindUniqueName("Group %02d", new Predicate<String>() {
			@Override
			public boolean apply(String text) {
				return !groupList.groupExists(text);
			}
		}));
		Integer max = groupList.getMaxGroupNumber();
		// Suggests one past the highest number in use, e.g. 8 when the highest is 7, or 1 when no
		// group has a number.
		dlg.setGroupNumber((max == null) ? 1 : (max + 1));
		dlg.showModal();
		// Nothing is saved when the dialog was closed with Cancel.
		if (!dlg.isCancelled())
			performSave(dlg.getGroupName(), dlg.getGroupNumber());
	}

	private void resaveButton_Clicked() {
		// With an empty selection this yields null and nothing happens; the Save button is enabled
		// only when exactly one group is selected.
		final GroupInfo info = groupList.groupByName(Iterables.getOnlyElement(groupList.getSelection(), null));
		if (info != null) {
			if (Application.ConfirmOperation("Replace group?", "Are you sure you want to replace \"" + info.getName() + "\" with the current selection?", true))
				performSave(info.getName(), info.getNumber());
		}
	}

	private void performSave(String groupName, Integer groupNumber) {
		// Saves a snapshot of the current selection, so it has to be read before the list refresh
		// below.
		Set<Integer> channels = Sets.newTreeSet();
		Set<Integer> fixtureIDs = Sets.newTreeSet();
		selectionStateController.getSelection(channels, fixtureIDs);

		try {
			SystemIO.Current.Groups_Save(groupName, groupNumber, channels, fixtureIDs);
			groupList.refreshList();
			// The saved group is scrolled into view on its page before it is marked as selected.
			groupList.ensureVisible(groupName);
			groupList.selectGroup(groupName);
		} catch (Exception ex) {
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	private JButton groupNextButton;
	private JButton groupPreviousButton;
	private GroupList groupList;

	private void deleteButton_Clicked() {
		if (groupList.hasSelection() && Application.ConfirmOperation("Delete Groups?", 
				"Are you sure you want to delete all of the selected groups?\n\nThis operation cannot be undone.", true)) {
			// Each deletion is tried on its own: a failed one is reported and the loop moves on to
			// the rest.
			for (String Group : groupList.getSelection()) {
				try {
					SystemIO.Current.Groups_Delete(Group);
				} catch (Exception ex) {
					ExceptionHandling.ProcessSysIo(ex, true);
				}
			}
			// The list is refreshed once, after all deletions, whether or not they succeeded.
			groupList.refreshList();
		}
	}

	private void selectGroup_Clicked() {
		// Load group(s) by this number and make the selection
		Set<Integer> channels = Sets.newTreeSet();
		Set<Integer> fixtureIDs =Sets.newTreeSet();
		// Several groups can share a number; the members of all of them are merged into one
		// selection.
		for (GroupInfo group : groupList.groupsByNumber(groupNumber.getIntValue()))
			getGroupMembers(group.getName(), channels, fixtureIDs);
		// The typed percent becomes a Level; an empty level field passes null.
		Level lvl = selectLevel.getIntValue() == null ? null : Level.fromPercent(selectLevel.getIntValue());
		selectionStateController.select(channels, fixtureIDs, lvl);
		setVisible(false);
	}

	private void releaseGroup_Clicked() {
		// Load the group, unselect everything in it
		Set<Integer> channels = Sets.newTreeSet();
		Set<Integer> fixtureIDs = Sets.newTreeSet();
		// Uses the same number lookup as Select Group, so every group with the typed number is
		// released.
		for (GroupInfo group : groupList.groupsByNumber(groupNumber.getIntValue()))
			getGroupMembers(group.getName(), channels, fixtureIDs);
		selectionStateController.release(channels, fixtureIDs);
		// Also clears those groups' marks in the list so the list matches the released selection.
		for(GroupInfo group:groupList.groupsByNumber(groupNumber.getIntValue())){
			groupList.deselectGroup(group);
		}
		// The number is read above before this clears it, so both loops see the same value.
		groupNumber.setIntValue(null); //clear group #
	}

	private void groupNumber_PropertyChange(PropertyChangeEvent evt) {
		// Accepts both committed "Value" changes and raw "Text" changes, so the buttons update
		// while the user types. Other property names are ignored.
		Integer number = null;
		boolean textOrValueChange = false;
		if (evt.getPropertyName().equalsIgnoreCase("Value")) {
			number = (Integer)evt.getNewValue();
			textOrValueChange = true;
		} else if (evt.getPropertyName().equalsIgnoreCase("Text")) {
			String text = (String)evt.getNewValue();
			if (text != null && !text.isEmpty()) {
				try {
					// e.g. text "12" gives 12 and enables the buttons only if a group numbered 12
					// exists; text "1a" leaves number null, which disables them.
					number = Integer.parseInt(text);
				} catch (NumberFormatException nfe) {
					// Disregard this; it'll stay null
				}
			}
			textOrValueChange = true;
		}
		if (textOrValueChange) {
			boolean hasMatch = (number != null && !Iterables.isEmpty(groupList.groupsByNumber(number)));
			selectGroupButton.setEnabled(hasMatch);
			releaseGroupButton.setEnabled(hasMatch);
		}
	}

	private void groupListPageConfigurationChanged(EventObject evt) {
		updateGroupPageButtonState();
	}

	private void groupListPageValueChanged(PageChangeListener.PageValueChangedEventObject evt) {
		updateGroupPageButtonState();
	}

	private void updateGroupPageButtonState() {
		// Previous and Next are highlighted when selected groups sit on pages before or after the
		// visible one.
		groupPreviousButton.setForeground((groupList.hasHiddenSelectionBefore()) ?
				Styles.bottomMenuButtonHighlight : Styles.bottomMenuButtonNormal);
		groupNextButton.setForeground((groupList.hasHiddenSelectionAfter()) ?
				Styles.bottomMenuButtonHighlight : Styles.bottomMenuButtonNormal);
	}

	private void updateGroupButtonState() {
		final TheModel m = TheModel.getInstance();
		// Any selected channel, or any selected fixture in the model, is enough to offer Save As.
		final boolean hasSelectedChannelsOrFixtures =
				m.getChannelData().hasSelection() || Iterables.any(m.getAllFixtures().values(), new Predicate<FixtureState>() {
					@Override
					public boolean apply(FixtureState input) {
						return input.isSelected();
					}
				});
		saveAsButton.setEnabled(hasSelectedChannelsOrFixtures);
		// e.g. one group marked and channel 5 selected enables Save; two groups marked, or nothing
		// selected, disables it.
		resaveButton.setEnabled(hasSelectedChannelsOrFixtures && groupList.hasSelection() && (groupList.getSelection().size() == 1));
		deleteButton.setEnabled(groupList.hasSelection());
	}

	@Override
	public void hardwareButtonClicked(HardwareButtonEvent evt) {
		// Only click events are acted on; handled clicks are consumed, and anything left
		// unconsumed goes to the base class.
		if (evt.isClick()) {
			boolean handled = true;
			switch (evt.getButton()) {
			case CHANNEL:
				channelButton.doClick();
				break;
			case THRU:
				thruButton.doClick();
				break;
			case GROUP: {
				// The first GROUP press focuses the number field; a second press while it has
				// focus closes the panel.
				if (groupNumber.isFocusOwner())
					exitButton.doClick();
				else
					groupNumber.requestFocusInWindow();
				break;
			}
			case RELEASE:
				// When the typed number matches a group, RELEASE releases that group and closes
				// the panel; otherwise it runs the general release.
				if (releaseGroupButton.isEnabled()){
					releaseGroupButton.doClick();
					exitButton.doClick();
				}
				else
					releaseButton.doClick();
				break;
			case LEVEL: {
				// Focus matters here because the level field takes encoder input only while
				// focused.
				selectLevel.requestFocusInWindow();
				break;
			}
			case KEY_SHAMROCK:
				exitButton.doClick();
				break;
			case RECORD:
				// Calls the shared record action directly with a synthetic event instead of
				// clicking a button.
				recordAction.actionPerformed(new ActionEvent(this,1,""));
				break;
			default:
				handled = false;
				break;
			}
			if (handled)
				evt.consume();
		}
		if (!evt.isConsumed())
			super.hardwareButtonClicked(evt);
	}

	@Override
	public void groupSelected(GroupEventObject evt) {
		// Load contents of this group, select them
		Set<Integer> channels = Sets.newTreeSet();
		Set<Integer> fixtureIDs = Sets.newTreeSet();
		getGroupMembers(evt.getGroupName(), channels, fixtureIDs);
		// Adds the group's members to the current selection without changing their level.
		selectionStateController.select(channels, fixtureIDs, null);
		updateGroupButtonState();
	}

	@Override
	public void groupDeselected(GroupEventObject evt) {
		// Load the contents of this group, deselect them
		Set<Integer> channels = Sets.newTreeSet();
		Set<Integer> fixtureIDs = Sets.newTreeSet();
		getGroupMembers(evt.getGroupName(), channels, fixtureIDs);
		// Releases every member of the group, including members that also belong to another group
		// still marked.
		selectionStateController.release(channels, fixtureIDs);
		updateGroupButtonState();
	}
	
	@Override
	public void groupDoubleClicked(GroupEventObject evt) {
		// Marks the group (which loads its members) and then closes the panel.
		groupList.selectGroup(evt.getGroupName());
		exitButton.doClick();
	}

	@Override
	public void modelStateChanged(EventObject evt) {
		// With no groups, hides the list, the delete, save and number controls and shows the help
		// text; with groups it does the reverse.
		boolean hasGroups = (groupList.getCount() > 0);
		deleteButton.setVisible(hasGroups);
		resaveButton.setVisible(hasGroups);
		groupList.setVisible(hasGroups);
		noGroupsMessage.setVisible(!hasGroups);
		selectGroupInputPanel.setVisible(hasGroups);
		updateGroupButtonState();
	}

	/**
	 * Adds members to the supplied sets without clearing them, so callers pass fresh sets or clear
	 * them first. Passing null for either set throws IllegalArgumentException.
	 */
	private void getGroupMembers(String groupName, Set<Integer> outChannels, Set<Integer> outFixtureIDs) {
		if (outChannels == null || outFixtureIDs == null)
			throw new IllegalArgumentException("Null object passed for out parameter");
		try {
			JSONObject data = SystemIO.Current.Groups_Get(groupName);
			// A missing "Channels" or "FixtureIDs" array is skipped, leaving that set unchanged.
			JSONArray channels = data.optJSONArray("Channels");
			JSONArray fixtureIDs = data.optJSONArray("FixtureIDs");
			if (channels != null)
				outChannels.addAll(Utilities.toList(channels));
			if (fixtureIDs != null)
				outFixtureIDs.addAll(Utilities.toList(fixtureIDs));
		} catch (Exception ex) {
			// A failed read is reported and the method returns normally, leaving the sets with
			// whatever was already added.
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	/**
	 * Small modal prompt for a group's name and number. It closes only when the validator accepts
	 * the input or the user cancels.
	 */
	private static class NameInputDialog extends TransparentPanelDialogBase {

		public static interface ValidateData {
			boolean IsValid(String name, Integer number);
		}

		private final ValidateData _Validator;

		public boolean isCancelled() { return _isCancelled; }
		/**
		 * Starts false; the Cancel button's listener sets it true, and an accepted Save sets it
		 * false again.
		 */
		private boolean _isCancelled = false;

		public Integer getGroupNumber() { return newNumber.getIntValue(); }
		public void setGroupNumber(Integer value) { newNumber.setIntValue(value); }

		public String getGroupName() { return newName.getText(); }
		public void setGroupName(String name) { newName.setText(name); }

		private IntegerField newNumber;
		private TextField newName;

		public NameInputDialog(JFrame parent, ValidateData validator) {
			super(parent);
			_Validator = validator;
			initComponents();
		}

		private void initComponents() {
			setLayout(new MigLayout("insets 5", "", "[]10[]5[]10[]"));

			JLabel temp = new JLabel("Save Group");
				StyleManager.Apply(temp);
				temp.setFont(Styles.tabLabelsFont);
			add(temp, "spanx, alignx center, wrap");
			
			temp = new JLabel("Number:");
				StyleManager.Apply(temp);
			add(temp, "alignx right");
			newNumber = new IntegerField("Number");
				newNumber.setAllowNull(true);
				// The number may be left empty and is limited to the range 0 to 999.
				newNumber.setMinimumValue(0);
				newNumber.setMaximumValue(999);
			add(newNumber, "wrap");
			
			temp = new JLabel("Name:");
				StyleManager.Apply(temp);
			add(temp, "alignx right");
			newName = new TextField();
				newName.setColumns(15);
			add(newName, "wrap, gapright 30");

			JButton saveButton = new JButton("Save");
				StyleManager.Apply(saveButton);
				saveButton.setMnemonic('S');
				saveButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						saveButton_Clicked();
					}
				});
			setDefaultButton(saveButton);
			add(saveButton, "spanx, split 2, alignx center, height 0.4in!, sizegroup buttons");

			JButton cancelButton = new JButton("Cancel");
				StyleManager.Apply(cancelButton);
				cancelButton.setMnemonic('C');
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						_isCancelled = true;
						setVisible(false);
					}
				});
			setCancelButton(cancelButton);
			add(cancelButton, "height 0.4in!, sizegroup buttons");
		}

		@Override
		protected void initialize() {
			super.initialize();
		}

		private void saveButton_Clicked() {
			// On rejection the dialog stays open and focus returns to the name field for
			// correction.
			if (_Validator.IsValid(getGroupName(), getGroupNumber())) {
				_isCancelled = false;
				setVisible(false);
			} else
				newName.requestFocusInWindow();
		}

	}

	@Override
	public void selectionOrVisibilityChanged(ModelEventObject evt) {
		updateGroupButtonState();
	}

	@Override
	public void hardwareFaderChanged(HardwareFaderEvent evt) {
		// Any fader level other than Level.ZERO selects the fader's channel; Level.ZERO deselects
		// it.
		selectionStateController.setSelected(evt.getChannel(), (evt.getLevel() != Level.ZERO));
	}
}
