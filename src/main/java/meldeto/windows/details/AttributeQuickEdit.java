/*
 * Panel with one column of keyboard-style buttons (Max, Default, Min, Clear, N/C) beside a tall
 * relative-value slider, acting on whichever AttributeEdit is its target. A button sends the
 * matching OskActionCommand to the target's value field, and the slider adjusts that field by a
 * relative amount. Both then return focus to the field. Input is ignored while there is no target.
 */
package meldeto.windows.details;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import meldeto.controls.RelativeValueSlider;
import meldeto.osk.KeyButton;
import meldeto.osk.OskActionCommand;

import net.miginfocom.swing.MigLayout;

class AttributeQuickEdit extends JPanel {
	
	/**
	 * Computed once from a throwaway instance and shared by all callers; getDefaultSize returns a
	 * copy, so callers may change it.
	 */
	private static Dimension s_defaultSize = null;
	
	public static Dimension getDefaultSize() {
		if (s_defaultSize == null) {
			AttributeQuickEdit temp = new AttributeQuickEdit();
			s_defaultSize = temp.getPreferredSize();
		}
		return new Dimension(s_defaultSize);
	}

	public AttributeQuickEdit() {
		initComponents();
	}

	private void initComponents() {
		setOpaque(true);
		setFocusable(false);
		setLayout(new MigLayout("align 50%, insets 0 0", "[][]", ""));
		
		ActionListener dispatchOskActionCommand = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (target != null) {
					// valueOf works only while each enum constant's toString returns its name,
					// because the action command is set from toString below.
					OskActionCommand Command = OskActionCommand.valueOf(e.getActionCommand());
					target.getValueField().onOskActionCommand(Command);
					target.getValueField().requestFocusInWindow();
				}
			}
		};
		
		// Pairs of button label and command, listed top to bottom.
		Object[] NameAndActions = {
				"Max", OskActionCommand.MaxAction,
				"Default", OskActionCommand.DefaultAction,
				"Min", OskActionCommand.MinAction,
				"Clear", OskActionCommand.ClearAction,
				"N/C", OskActionCommand.NoChangeAction
		};
		
		// The split count is 10 / 2 = 5, so flowy stacks all five buttons in the first column
		// cell, each at least 49 wide and 40 high.
		String ActionStyle = "sizegroup action, flowy, width 49::, height 40, split " + (NameAndActions.length / 2);
		for (int Index = 0; Index < NameAndActions.length; Index += 2) {
			String Text = (String)NameAndActions[Index];
			String ActionText = NameAndActions[Index + 1].toString();
			
			KeyButton Temp = new KeyButton("<html><center>" + Text + "</center></html>");
			Temp.setFontSmall();
			Temp.setActionCommand(ActionText);
			Temp.addActionListener(dispatchOskActionCommand);
			add(Temp, ActionStyle);
		}
		
		RelativeValueSlider ValueSlider = new RelativeValueSlider(RelativeValueSlider.Sizes.Tall_Thin);
		ValueSlider.defineRanges(RelativeValueSlider.StockRanges.Max15);
		ValueSlider.addAdjustValueListener(
			new RelativeValueSlider.AdjustValueListerner() {
				@Override
				public void AdjustValue(RelativeValueSlider source, int RelativeAmount) {
					if (target != null) {
						target.getValueField().adjustValue(RelativeAmount);
						target.getValueField().requestFocusInWindow();
					}
				}
			});
		add(ValueSlider, "aligny top");
	}
	
	public void setTarget(AttributeEdit value) { this.target = value; }
	
	private AttributeEdit target;

}
