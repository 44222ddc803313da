/*
 * Builds a panel of timing fields: intensity up fade, wait and down fade; fade and wait for each
 * of the Color, Beam and Position groups; and a follow time. Each field is bound to the given
 * TimingManager and kept in a map by timing type. setArea uses that map to enable or disable
 * fields by type. The Apply Default Timing button reads show defaults and loads them into the
 * manager. A flag picks a vertical or a more compact horizontal arrangement of the groups.
 */
package meldeto.windows.record;

import com.google.common.collect.Maps;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.SceneTimingField;
import meldeto.datacontroller.TimingManager;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.osk.OnScreenKeyboard;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

class TimingControls extends JPanel
{
	/**
	 * Every CreateTimingAndLabel call adds its field here; setArea expects FOLLOW, WAIT and both
	 * intensity fades to be present.
	 */
	private final Map<TimingType, SceneTimingField> _TimingFields = Maps.newEnumMap(TimingType.class);
	private final TimingManager _Timing;
	private final boolean _useVerticalLayout;

	public TimingControls(TimingManager timing, boolean useVerticalLayout)
	{
		_Timing = timing;
		_useVerticalLayout = useVerticalLayout;
		initComponents();
	}

	private void initComponents()
	{
		setLayout(new MigLayout("fill, insets 10 10, gap 0 0", "[]", "[]10[]"));
		initializeIntensityFields();
		// In horizontal mode Color starts a new row split into three cells across two columns,
		// Beam and Position follow on that row, and Position wraps; in vertical mode each group
		// takes its own row.
		initializeTimingFields(PropertyGroup.Color, _useVerticalLayout ? "wrap" : "newline, split 3, spanx 2");
		initializeTimingFields(PropertyGroup.Beam, _useVerticalLayout ? "wrap" : "gapleft 15");
		initializeTimingFields(PropertyGroup.Position, _useVerticalLayout ? "wrap" : "wrap, gapleft 15");

		// Add the follow time selector.
		JPanel temp = new JPanel(new MigLayout("insets 0 12 0", "", ""));
		temp.setFocusable(false);

		// Follow time sits in its own borderless panel, with the label fixed at 90 pixels and
		// right-aligned.
		CreateTimingAndLabel("Follow Time:", TimingType.FOLLOW, temp, "width 90!, alignx right", null);
		add(temp, "wrap");

		// Add the default timing application button.
		JButton applyDefaults = new JButton("Apply Default Timing");
		StyleManager.Apply(applyDefaults);
		applyDefaults.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				applyDefaultsActionPerformed();
			}
		});
		// Cell 1 0 puts the button in the second column of the first row, beside the intensity
		// group added first.
		add(applyDefaults, "height 0.4in, cell 1 0, gapleft 20, aligny 50%");
	}

	private JPanel AddGroupPanel(String Label, String outerPanelStyle)
	{
		// Create the outer panel containing the title.
		JPanel outerWrapperPanel = new JPanel();
		outerWrapperPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Styles.groupBorder, 2), "  " + Label + "  ",
				TitledBorder.CENTER, TitledBorder.TOP, Styles.labelFont.deriveFont(18f)));
		outerWrapperPanel.setFocusable(false);
		outerWrapperPanel.setOpaque(true);
		outerWrapperPanel.setBackground(this.getBackground());
		outerWrapperPanel.setLayout(new MigLayout("fill, insets 0 0 0 0"));

		// Add the inner panel containing the field labels and controls.
		// Calculate the column spacing for the on-screen keyboard.
		int OSKSpace = 17 + OnScreenKeyboard.getButtonWidth(); // 17 pixels plus button width.

		// The gap after each field column leaves room for the keyboard button; a button width of
		// 40 gives "[align right][]57[align right][]57".
		JPanel contents = new JPanel(
				new MigLayout("fill, insets 5 5",
				_useVerticalLayout ? "[90!, align right][]50[align right][]30" : "[align right][]" + OSKSpace + "[align right][]" + OSKSpace,
				""));
		contents.setFocusable(false);
		contents.setOpaque(true);
		contents.setBackground(this.getBackground());

		outerWrapperPanel.add(contents, "grow");

		// The titled outer panel goes on this panel, and callers add their labels and fields to
		// the returned inner panel.
		add(outerWrapperPanel, outerPanelStyle);

		return contents;
	}

	/**
	 * Base constraint for every field; extra styles are appended after a comma.
	 */
	private final String inputBoxLayout = "width 60";

	private void initializeTimingFields(PropertyGroup Group, String outerPanelStyle)
	{
		JPanel contents = AddGroupPanel(Group.toString(), outerPanelStyle);

		CreateTimingAndLabel("Fade:", TimingType.getPropertyFADE(Group), contents);
		CreateTimingAndLabel("Wait:", TimingType.getPropertyWAIT(Group), contents);
	}

	private void initializeIntensityFields()
	{
		JPanel contents = AddGroupPanel("Intensity", "aligny top");

		// Add the intensity fields.
		SceneTimingField Up = CreateTimingAndLabel("Up Fade:", TimingType.INTENSITY_UP_FADE, contents);
		CreateTimingAndLabel("Wait:", TimingType.WAIT, contents);
		// The "newline" label constraint puts Down Fade on a second row below Up Fade and Wait.
		SceneTimingField Down = CreateTimingAndLabel("Down Fade:", TimingType.INTENSITY_DOWN_FADE, contents, "newline", null);
		Up.setPushToField(Down);
	}

	private SceneTimingField CreateTimingAndLabel(String Text, TimingType Type, Container parent)
	{
		return CreateTimingAndLabel(Text, Type, parent, null, null);
	}

	private SceneTimingField CreateTimingAndLabel(String Text, TimingType Type, Container parent, String LabelStyles, String ExtraFieldStyles)
	{
		// The field's name is the label text without a trailing colon, so "Up Fade:" gives "Up
		// Fade".
		final SceneTimingField field = new SceneTimingField(Text.endsWith(":") ? Text.substring(0, Text.length() - 1) : Text);
		JLabel Label = new JLabel(Text);
		StyleManager.Apply(Label);
		Label.setHorizontalAlignment(SwingConstants.RIGHT);
		parent.add(Label, LabelStyles);

		// Clicking a label moves focus into its field.
		Label.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				field.requestFocusInWindow();
			}
		});

		// Only the follow field treats zero as infinite.
		field.setZeroIsInfinite(Type == TimingType.FOLLOW);
		_Timing.bindTimingField(Type, field);
		_TimingFields.put(Type, field);
		StyleManager.Apply(field);
		parent.add(field, inputBoxLayout + (ExtraFieldStyles != null ? ", " + ExtraFieldStyles : ""));
		return field;
	}

	private Area _area;

	public void setArea(Area area)
	{
		_area = area;
		// Follow needs a non-chase area with steps; wait and both intensity fades are off for
		// chases; the group fields are never changed here.
		_TimingFields.get(TimingType.FOLLOW).setEnabled(area != Area.CHASE && Capabilities.getSupportsSteps(area));
		_TimingFields.get(TimingType.WAIT).setEnabled(area != Area.CHASE);
		_TimingFields.get(TimingType.INTENSITY_UP_FADE).setEnabled(area != Area.CHASE);
		_TimingFields.get(TimingType.INTENSITY_DOWN_FADE).setEnabled(area != Area.CHASE);
	}

	private void applyDefaultsActionPerformed()
	{
		try
		{
			// Get the default timing values from the show info.
			JSONObject timingValues;
			JSONObject defaults = SystemIO.Current.Show_GetDefaults();
			// Stacks use StackTiming; every other area, including a null area before setArea, uses
			// SubmasterTiming.
			if (_area == Area.STACK)
			{
				timingValues = defaults.getJSONObject("StackTiming");
			}
			else
			{
				timingValues = defaults.getJSONObject("SubmasterTiming");
			}

			// Load the default timing values.
			_Timing.setCurrentTiming(new Timing(timingValues));
		}
		catch (Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}
}
