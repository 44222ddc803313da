/*
 * Shows a modal dialog that names and saves the active fixture type's current attribute values as
 * a label of one property group. The values are saved either once for the whole fixture type or
 * for each fixture the user picks. showDialog builds the window, shows it and returns the name
 * saved, or null if no save succeeded. The constructor gathers existing label names and a proposed
 * name, then initComponents wires the name field, warning and buttons. The inner provider holds
 * the per-fixture selection that the grid displays and edits and that the per-fixture save reads.
 */
package meldeto.windows.details;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.controls.TextField;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.Labels;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneConstants;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.uielements.ChannelSelect;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.IntegerRange;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class SaveLabelWindow extends TransparentPanelDialogBase
{
	/**
	 * Set only after a save call returns without exception, so it stays null on cancel or on a
	 * refused save.
	 */
	private String _SavedLabelName;
	
	private final PropertyGroup _LabelType;
	private final TheModel _Model;
	private final FixtureTypeState _FixtureType;
	/**
	 * Tree set with a case-insensitive comparator, so "Color 01" and "color 01" count as the same
	 * name both when proposing a name and when showing the overwrite warning.
	 */
	private final Set<String> _CurrentLabelNames;
	private final DataController _Controller;
	
	public static String showDialog(PropertyGroup LabelType, DataController Controller)
	{
		SaveLabelWindow dlg = new SaveLabelWindow(LabelType, Controller);
		
		dlg.showModal(Application.getWindow());
		// Holds a name only if performSave completed before the dialog was closed; otherwise this
		// returns null.
		return dlg._SavedLabelName;
	}
	
	private SaveLabelWindow(final PropertyGroup LabelType, DataController Controller)
	{
		super(null);
		
		_LabelType = LabelType;
		_Model = TheModel.getInstance();
		_FixtureType = _Model.getActiveFixtureType(true);
		_Controller = Controller;
		
		_CurrentLabelNames = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
		// Only labels of this type that have data for at least one currently selected fixture are
		// collected, so names used only by unselected fixtures neither block a proposal nor raise
		// the warning.
		final Iterable<Label> filtered = Iterables.filter(_Model.getLabelCache().getLabels(_FixtureType.TypeName, LabelType), 
				new LabelCache.LabelHasDataForAny(_Model.getActiveSelectedFixtureIDs()));
		for (Label L : filtered) {
			_CurrentLabelNames.add(L.getName());
		}
		
		//	get a reasonable proposed name
		int Count = 1;
		String ProposedName;
		// Tries the label type's string form with a two-digit counter; if " 01" and " 02" names
		// already exist, the loop tests both and stops on " 03". Past 99 the counter simply widens
		// to three digits.
		do {
			ProposedName = String.format("%s %02d", LabelType, Count);
			Count++;
		} while (_CurrentLabelNames.contains(ProposedName));
		
		//	if only one is selected, and it's not a reserved name, offer it
		SortedSet<String> SelectedLabels =_Controller.Labels().GetLabelsForSelected(LabelType);
		String CurrentName = null;
		// A single existing label is offered as a shortcut only when it is not reserved, because
		// labelName_textChanged would disable saving for a reserved name.
		if ((SelectedLabels.size() == 1) && (!SceneConstants.isReservedName(SelectedLabels.first()))) 
			CurrentName = SelectedLabels.first();
		
		initComponents(ProposedName, CurrentName);
	}
	
	private void initComponents(String ProposedName, String CurrentName)
	{
		setLayout(new MigLayout("insets 10 10, gap 0 0", "", ""));
		
		JLabel title = new JLabel("Save As Label:");
		StyleManager.Apply(title);
		title.setBackground(getBackground());
		title.setOpaque(true);
		add(title, "wrap");

		labelName = new TextField();
		labelName.setText(ProposedName);
		// Selecting the whole proposal lets the user's first keystroke replace it.
		labelName.select(0, ProposedName.length());
		labelName.setBorder(Styles.createInputFieldBorder());
		labelName.setFont(Styles.labelFont);
		add(labelName, "width 180, alignx center, wrap");
		// Attached after setText, so the proposed name is never validated and the save buttons
		// start enabled.
		labelName.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { labelName_textChanged(labelName.getText()); }
			@Override public void removeUpdate(DocumentEvent e) { labelName_textChanged(labelName.getText()); }
			@Override public void changedUpdate(DocumentEvent e) { labelName_textChanged(labelName.getText()); }
		});
		
		if (CurrentName != null) {
			JButton currentNameBtn = new JButton(CurrentName);
			StyleManager.Apply(currentNameBtn, ButtonClass.Normal);
			add(currentNameBtn, "width 120, height 0.4in!, alignx center, wrap");
			// The name travels in the action command; copying it into the field fires the document
			// listener, which revalidates it.
			currentNameBtn.setActionCommand(CurrentName);
			currentNameBtn.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { currentName_actionPerformed(e); } });
		}

		warning = new JLabel("Warning: That label name already\nexists and will be replaced.");
		StyleManager.Apply(warning);
		warning.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
		warning.setUI(new MultiLineLabelUI());
		// Stays hidden until labelName_textChanged finds the typed name among the existing ones.
		warning.setVisible(false);
		add(warning, "gapbottom 20, wrap");
		
		// Every save button goes in this list so name validation enables or disables them
		// together; Cancel is kept out so it always works.
		_SaveButtons = Lists.newArrayList();

		String buttonStyle = "sizegroup button, height 0.4in!, wrap, alignx center";
		
		// For Position labels no fixture-type-wide button is built, leaving only the per-fixture
		// save.
		if (_LabelType != PropertyGroup.Position)
		{
			// Save for all: <fixture type name>
			JButton saveforFixtureType = new JButton("Save for All: " + _FixtureType.DisplayName);
			StyleManager.Apply(saveforFixtureType, ButtonClass.Normal);
			add(saveforFixtureType, buttonStyle);
			_SaveButtons.add(saveforFixtureType);
			saveforFixtureType.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { performSave(true); } });
		}
		
		JButton saveforEach = new JButton();
		StyleManager.Apply(saveforEach, ButtonClass.Normal);
		_SaveButtons.add(saveforEach);
		saveforEach.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				// The grid lets the user deselect every candidate, so an empty selection is
				// refused here before any save is attempted.
				if (fixtureStateProvider.getSelected().isEmpty()) {
					Application.ShowMessageBox("Select Fixtures",  "Please select some fixtures to save as a label.",  0);
				} else {
					performSave(false); 
				}
			}
		});

		// Save for each: <grid> if more than 1 fixture
		//                Save for: <fixture identifier>
		SortedSet<FixtureState> saveCandidates = Sets.newTreeSet();
		// Candidates are fixtures of the active type that are selected or already override this
		// label type; the tree set orders them by FixtureState's natural ordering.
		for (final FixtureState fs : _FixtureType.Fixtures) {
			if (_Controller.Attributes().hasAttributeOverrides(fs, _LabelType) || fs.isSelected()) {
				saveCandidates.add(fs);
			}
		}
		
		// All candidates start selected. With exactly one, that selection is used without showing
		// a grid; with none, the grid is empty and the per-fixture save shows the select-fixtures
		// message.
		fixtureStateProvider.setSelected(saveCandidates);
		if (saveCandidates.size() == 1)
		{
			final String Name = saveCandidates.first().Name;
			
			saveforEach.setText(String.format("Save for \"%s\" only", Name));
			add(saveforEach, buttonStyle);
		}
		else
		{
			JPanel saveForEachPanel = new JPanel(new MigLayout(""));
			saveForEachPanel.setBackground(getBackground());
			saveForEachPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Styles.groupBorder, 2), "Save for each", 1, 2, Styles.labelFont));
			saveForEachPanel.add(StyleManager.createHelpText("The following fixtures have data,\nselect the ones you want to save for:", false) , "alignx center, wrap");

			// The provider serves as both the grid's state source and its click controller, so
			// clicks change the same set that performSave passes on.
			LtpFixtureGrid fixtureGrid = new LtpFixtureGrid(saveCandidates, fixtureStateProvider, ChannelSelect.ChannelType.SmallerNoLevel);
			fixtureGrid.setFixtureStateProvider(fixtureStateProvider);
			saveForEachPanel.add(fixtureGrid, "grow, push, wrap");
			
			saveforEach.setText("Save for each selected fixture");
			saveForEachPanel.add(saveforEach, buttonStyle);

			add(saveForEachPanel, "push, wrap");
		}
		
		
		// Cancel
		JButton cancel = new JButton("Cancel");
		StyleManager.Apply(cancel, ButtonClass.Normal);
		cancel.addActionListener(new ActionListener() {	@Override public void actionPerformed(ActionEvent e) { setVisible(false); }	});
		add(cancel, buttonStyle + ", gaptop 10");
		super.setCancelButton(cancel);


	}
	
	/**
	 * A name is valid when it is non-empty and not reserved. The warning is updated only for valid
	 * names, so typing a reserved name disables saving but leaves the warning as it was.
	 */
	private void labelName_textChanged(String newText) {
		boolean isValid = false;
		if (newText != null && newText.length() > 0 && !SceneConstants.isReservedName(newText)) {
			isValid = true;
			warning.setVisible(_CurrentLabelNames.contains(newText)); 
		}
		for (AbstractButton button : _SaveButtons) {
			button.setEnabled(isValid);
		}
	}
	
	/**
	 * true saves one label for the whole fixture type; false saves per fixture in the provider's
	 * selection. On either exception the dialog stays open and _SavedLabelName is unchanged, so
	 * the user can change the name or selection and retry.
	 */
	private void performSave(boolean forFixtureType)
	{
		try
		{
			String name = labelName.getText();
			
			if (forFixtureType)
				_Controller.Labels().SaveCurrentAsFixtureTypeLabel(_LabelType, name);
			else
				_Controller.Labels().SaveCurrentAsInstanceLabel(_LabelType, name, fixtureStateProvider.selected);
			_SavedLabelName = name;
			
			setVisible(false);
		}
		catch (Labels.BlankAttributeValuesException BAV)
		{
			Application.ShowMessageBox("Can't Save Empty Label",
					"One or more of your currently selected fixtures have no\n" +
					"attribute values set, so the labels could not be saved.",
					0);
		}
		catch (Labels.MixedAttributeValuesException MAV)
		{
			Application.ShowMessageBox("Can't Save Mixed Values",
					"Your currently selected fixtures have mixed values,\n" +
					"so they can't be saved as label for all fixtures of this type.\n\n" +
					"You can save the label for each fixture, or change the\n" +
					"attribute values to be the same.",
					0);
		}
	}
	
	private void currentName_actionPerformed(ActionEvent ev) {
		labelName.setText(ev.getActionCommand());
	}
	
	/**
	 * Keeps the per-fixture selection for the grid and the save-for-each button and notifies
	 * registered listeners after each click.
	 */
	private class FixtureStateProvider implements LtpFixtureGrid.Controller, LtpFixtureGrid.FixtureStateProvider {
		
		private final Set<FixtureState> selected;
		private final List<ModelChangeListener> listeners;
		
		private FixtureStateProvider() {
			selected = Sets.newHashSet();
			listeners = Lists.newArrayList();
		}
		
		public Set<FixtureState> getSelected() {
			return selected;
		}
		public void setSelected(Iterable<FixtureState> selection) {
			selected.clear();
			Iterables.addAll(selected, selection);
		}
		
		@Override
		public void addModelChangeListener(ModelChangeListener listener) {
			listeners.add(listener);
		}
		@Override
		public byte getDirtyState(FixtureState Fixture) {
			// Reports the same dirty state for every fixture, whatever the argument.
			return 2;
		}
		@Override
		public ChannelSelect.ChannelState getFixtureState(FixtureState Fixture) {
			// Fixtures outside the set show as unselected and not in scene.
			return selected.contains(Fixture) ? ChannelSelect.ChannelState.Selected : ChannelSelect.ChannelState.Unselected_NotInScene;
		}
		@Override
		public void removeModelChangeListener(ModelChangeListener listener) {
			listeners.remove(listener);
		}

		private void fireChanged() {
			final ModelEventObject evt = new ModelEventObject(this);
			for (final ModelChangeListener listener : listeners) {
				listener.modelChanged(evt);
			}
		}
		
		@Override
		public void CellClicked(LtpFixtureGrid Source, int GridModelIndex, Integer RangeReleasedModelIndex) {

			// select the whole range; if it was already fully selected, deselect it instead
			boolean AllWereSelected = true;
			// First pass adds every unselected fixture in the range. Example: cells 3 to 5 with
			// only 4 selected adds 3 and 5, clears AllWereSelected, and leaves the whole range
			// selected.
			for (int ModelIndex : new IntegerRange(GridModelIndex, RangeReleasedModelIndex))
			{
				FixtureState Fixture = Source.getFixtureFromModelIndex(ModelIndex);
				if (!selected.contains(Fixture)) 
				{
					selected.add(Fixture);
					AllWereSelected = false;
				}
			}
			
			// Reached only when the first pass added nothing; then the second pass deselects the
			// range, so clicking 3 to 5 again after the example above clears all three.
			if (AllWereSelected)
			{
				for (int ModelIndex : new IntegerRange(GridModelIndex, RangeReleasedModelIndex))
				{
					selected.remove(Source.getFixtureFromModelIndex(ModelIndex));
				}
			}
			
			// Listeners are notified once per click, after both passes, so they see the final
			// selection.
			fireChanged(); 
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so the provider exists when the
	 * constructor calls initComponents, which uses it.
	 */
	private final FixtureStateProvider fixtureStateProvider = new FixtureStateProvider();
	
	/**
	 * Assigned in initComponents; labelName_textChanged iterates it on each edit.
	 */
	private List<AbstractButton> _SaveButtons;
	private JLabel warning;
	private TextField labelName;
}
