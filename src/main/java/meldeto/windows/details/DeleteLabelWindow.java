/*
 * Shows a modal dialog that deletes one label of a given property group, either for the whole
 * active fixture type or only for the selected fixtures. The constructor finds the single selected
 * label name and looks it up among the active fixture type's cached labels. Which delete buttons
 * appear depends on where that label has values. Each button calls performDelete, which asks the
 * controller's Labels service to delete the label and then closes the dialog. Callers go through
 * showDialog because the constructor is private.
 */
package meldeto.windows.details;

import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneConstants;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Iterables2;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class DeleteLabelWindow extends TransparentPanelDialogBase
{
	public static void showDialog(PropertyGroup LabelType, DataController Controller)
	{
		final DeleteLabelWindow dlg = new DeleteLabelWindow(LabelType, Controller);
		dlg.showModal(Application.getWindow());
	}
	
	
	private final PropertyGroup _LabelType;
	private final TheModel _Model;
	private final FixtureTypeState _FixtureType;
	private final DataController _Controller;
	private final Label _TargetLabel;

	/* *****************************
	 * initialization
	 ******************************/

	private DeleteLabelWindow(PropertyGroup LabelType, DataController Controller)
	{
		super(null);

		_LabelType = LabelType;
		_Model = TheModel.getInstance();
		// The fixture type is read once here and then used for the lookup, the button text and the
		// delete.
		_FixtureType = _Model.getActiveFixtureType(true);
		_Controller = Controller;
		
		// Just use the selected label name.
		final SortedSet<String> SelectedLabels = _Controller.Labels().GetLabelsForSelected(LabelType);
		
		final String CurrentName;
		// Exactly one non-reserved label must be selected; the size check comes first so first()
		// is never called on an empty set. A selection with {"A","B"} throws here.
		if (SelectedLabels.size() != 1 || SceneConstants.isReservedName(SelectedLabels.first())) {
			throw new RuntimeException("Can't delete labels, bad selection state.");
		}
		CurrentName = SelectedLabels.first();
		
		// Takes the first cached label whose name matches, or null when none does.
		_TargetLabel = Iterables2.firstOrDefault(
				_Model.getLabelCache().getLabels(_FixtureType.TypeName, LabelType),
				Label.FindByName(CurrentName));
		if (_TargetLabel == null) {
			throw new RuntimeException("Can't find label to delete");
		}
			
		initComponents();
	}
	
	
	private void initComponents() {
		setLayout(new MigLayout("fill, insets 10 10, gap 0 0", "", ""));

		// Title
		JLabel title = new JLabel("Delete Label: " + _TargetLabel.getName());
		{
			StyleManager.Apply(title);
			title.setBackground(getBackground());
			title.setOpaque(true);
			add(title, "wrap");
		}
		
		// Warning
		{
			// The newline only has an effect with the multi-line UI set below, since a plain
			// JLabel draws its text on one line.
			JLabel warning = new JLabel(
					"Warning: Deleting a label will remove it\n" +
					"from any recorded scenes.");
			StyleManager.Apply(warning);
			warning.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
			warning.setUI(new MultiLineLabelUI());
			add(warning, "gap 0 0 20 20, wrap");
		}
		
		// Delete Buttons
		final String buttonStyle = "sizegroup button, height 0.4in!, wrap, alignx center";
		
		// The type-wide button appears only when the label has values for the fixture type.
		if (_TargetLabel.hasValuesForFixtureType()) {
			final JButton saveforFixtureType = new JButton("Delete for All: " + _FixtureType.DisplayName);
			StyleManager.Apply(saveforFixtureType, ButtonClass.Normal);
			add(saveforFixtureType, buttonStyle);
			saveforFixtureType.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { performDelete(true); }
			});
		}
		
		// The per-fixture button appears only if some selected fixture has values, and names the
		// fixture when exactly one is selected. If neither condition holds, only Cancel is shown.
		if (_TargetLabel.hasValuesForAny(_Model.getActiveSelectedFixtureIDs())) {
			final JButton deleteForEach = new JButton("Delete for each selected fixture");
			if (_Model.getActiveSelectedFixtures().size() == 1) {
				final String Name = _Model.getActiveSelectedFixtures().first().Name;
				deleteForEach.setText(String.format("Delete for \"%s\" only", Name));
			}
			StyleManager.Apply(deleteForEach, ButtonClass.Normal);
			add(deleteForEach, buttonStyle);
			deleteForEach.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) { performDelete(false); }
			});
		}

		// Cancel
		final JButton cancel = new JButton("Cancel");
		StyleManager.Apply(cancel, ButtonClass.Normal);
		cancel.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { DeleteLabelWindow.this.setVisible(false); }
		});
		add(cancel, buttonStyle + ", gaptop 10");

		super.setCancelButton(cancel);
	}

	private void performDelete(boolean forFixtureType)
	{
		Set<Integer> fixtureIDs;
		// For the type-wide case, the set passed on holds a single null element instead of the
		// selected fixtures' IDs.
		if (forFixtureType) {
			fixtureIDs = Sets.newHashSet();
			fixtureIDs.add(null);
		}
		else {
			fixtureIDs = _Model.getActiveSelectedFixtureIDs();
		}
		_Controller.Labels().DeleteLabel(_FixtureType, _LabelType, _TargetLabel.getName(), fixtureIDs);
		// The dialog closes only after DeleteLabel returns; if it throws, the dialog stays open.
		setVisible(false);
	}
}
