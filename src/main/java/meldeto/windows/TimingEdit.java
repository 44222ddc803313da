/*
 * Builds a modal dialog for editing the current scene timing: one titled group each for Intensity,
 * Color, Beam and Position, a Follow Time row, then Ok and Cancel. Every timing field is created
 * through CreateTimingAndLabel, which binds it to the TimingManager by timing type and records it
 * so deactivate can unbind each one. The constructor snapshots the current timing before any field
 * exists. Ok only hides the dialog, leaving the timing as it stands, while Cancel first hands the
 * snapshot back to the manager.
 */
package meldeto.windows;

import com.google.common.collect.Lists;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.controls.SceneTimingField;
import meldeto.datacontroller.TimingManager;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;

import net.miginfocom.swing.MigLayout;

public class TimingEdit extends TransparentPanelDialogBase
{
	//<editor-fold defaultstate="collapsed" desc="Local Data">
	private final List<SceneTimingField> _TimingFields = Lists.<SceneTimingField>newArrayList();
	private final TimingManager _Timing;
	private final Area _Area;
	/**
	 * Built from the manager's current timing before the fields are bound, and restored by Cancel.
	 */
	private final Timing _RollbackValues;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Constructor">
	public static void showWindow(TimingManager timing, Area area)
	{
		TimingEdit dlg = new TimingEdit(timing, area);
		dlg.showModal(Application.getWindow());
	}

	private TimingEdit(TimingManager timing, Area area)
	{
		// A null parent selects the base constructor with moving disabled, so this dialog cannot
		// be dragged and never uses a remembered position.
		super(null);
		_Timing = timing;
		_Area = area;
		// Taken before initComponents, so the snapshot holds the values from before any field was
		// bound.
		_RollbackValues = new Timing(_Timing.getCurrentTiming());
		initComponents();
	}

	private void initComponents()
	{
		// One column; rows stack in the order the groups are added below, with 10 pixels between
		// the first two rows.
		setLayout(new MigLayout("fill, insets 10 10, gap 0 0", "[]", "[]10[]"));

		initializeIntensityFields();
		initializeTimingFields(PropertyGroup.Color);
		initializeTimingFields(PropertyGroup.Beam);
		initializeTimingFields(PropertyGroup.Position);

		JPanel temp = new JPanel(new MigLayout("insets 0 12 0", "", ""));
		temp.setFocusable(false);
		SceneTimingField Follow = CreateTimingAndLabel("Follow Time:", TimingType.FOLLOW, temp, "width 90!, alignx right", null);
		// Follow time is enabled only outside CHASE and only when the area supports steps.
		Follow.setEnabled(_Area != Area.CHASE && Capabilities.getSupportsSteps(_Area));
		add(temp, "wrap");

		final JButton Ok = new JButton("Ok");
		StyleManager.Apply(Ok, ButtonClass.Normal);
		Ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// "split 2" puts Ok and Cancel in one cell on a new row; the shared sizegroup gives both
		// buttons the same size.
		add(Ok, "newline, split 2, alignx center, height 0.4in, sizegroup Command");
		super.setDefaultButton(Ok);


		final JButton Cancel = new JButton("Cancel");
		StyleManager.Apply(Cancel, ButtonClass.Normal);
		Cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Puts back the snapshot before hiding, so any edits the bound fields made are
				// rolled back.
				_Timing.setCurrentTiming(_RollbackValues);
				setVisible(false);
			}
		});
		add(Cancel, "alignx center, height 0.4in, sizegroup Command, ");
		super.setCancelButton(Cancel);
	}

	/**
	 * Adds a bordered wrapper to the dialog on its own row and returns the inner panel that the
	 * caller fills. Inner column constraints: a fixed 90-pixel right-aligned label column, a field
	 * column, a 50-pixel gap, a second right-aligned label column and field column, then a
	 * 30-pixel trailing gap.
	 */
	private JPanel AddGroupPanel(String Label)
	{
		JPanel outerWrapperPanel = new JPanel();
		// The title is padded with two spaces on each side and drawn centred at 18 points.
		outerWrapperPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Styles.groupBorder, 2),
			"  " + Label + "  ",
			TitledBorder.CENTER,
			TitledBorder.TOP,
			Styles.labelFont.deriveFont(18f)));
		outerWrapperPanel.setFocusable(false);
		outerWrapperPanel.setOpaque(true);
		outerWrapperPanel.setBackground(this.getBackground());
		outerWrapperPanel.setLayout(new MigLayout("fill, insets 0 0 0 0"));

		// Set up the contents panel.  This is what the caller fills
		// with controls and then it's parent is added to the top level.
		JPanel contents = new JPanel(new MigLayout("fill, insets 5 5", "[90!, align right][]50[align right][]30", ""));
		contents.setFocusable(false);
		contents.setOpaque(true);
		contents.setBackground(this.getBackground());
		outerWrapperPanel.add(contents, "grow");

		add(outerWrapperPanel, "wrap");

		return contents;
	}

	private final String inputBoxLayout = "width 60";

	private void initializeTimingFields(PropertyGroup Group)
	{
		// Fade and Wait share one row, because no newline constraint is passed.
		JPanel contents = AddGroupPanel(Group.toString());
		CreateTimingAndLabel("Fade:", TimingType.getPropertyFADE(Group), contents);
		CreateTimingAndLabel("Wait:", TimingType.getPropertyWAIT(Group), contents);

	}

	private void initializeIntensityFields()
	{
		JPanel contents = AddGroupPanel("Intensity");

		SceneTimingField Up = CreateTimingAndLabel("Up Fade:", TimingType.INTENSITY_UP_FADE, contents);
		SceneTimingField Wait = CreateTimingAndLabel("Wait:", TimingType.WAIT, contents);
		// The "newline" label constraint starts Down Fade on a second row, below Up Fade and Wait.
		SceneTimingField Down = CreateTimingAndLabel("Down Fade:", TimingType.INTENSITY_DOWN_FADE, contents, "newline", null);
		// Links the Up Fade field to the Down Fade field through setPushToField.
		Up.setPushToField(Down);
		Wait.setEnabled(_Area != Area.CHASE);
		Up.setEnabled(_Area != Area.CHASE);
		Down.setEnabled(_Area != Area.CHASE);
	}

	private SceneTimingField CreateTimingAndLabel(String Text, TimingType Type, Container parent)
	{
		return CreateTimingAndLabel(Text, Type, parent, null, null);
	}

	private SceneTimingField CreateTimingAndLabel(String Text, final TimingType Type, Container parent, String LabelStyles, String ExtraFieldStyles)
	{
		// The field gets the label text without a trailing colon, for example "Up Fade:" becomes
		// "Up Fade".
		final SceneTimingField field = new SceneTimingField(Text.endsWith(":") ? Text.substring(0, Text.length() - 1) : Text);
		JLabel Label = new JLabel(Text);
		StyleManager.Apply(Label);
		Label.setHorizontalAlignment(JLabel.RIGHT);
		parent.add(Label, LabelStyles);
		Label.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Clicking the label moves keyboard focus to its field.
				field.requestFocusInWindow();
			}
		});

		// only the follow time treats zero as infinite
		field.setZeroIsInfinite(Type == TimingType.FOLLOW);


		_Timing.bindTimingField(Type, field);
		_TimingFields.add(field);
		StyleManager.Apply(field);
		// With no extra styles the constraint is just "width 60"; extra styles are appended after
		// a comma.
		parent.add(field, inputBoxLayout + (ExtraFieldStyles != null ? ", " + ExtraFieldStyles : ""));
		return field;
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		// Clears the global focus owner so that no field has keyboard focus when the dialog opens.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
	}

	@Override
	protected void deactivate()
	{
		for (SceneTimingField f : _TimingFields)
		{
			_Timing.unbindTimingField(f);
		}
	}

	//</editor-fold>
}
