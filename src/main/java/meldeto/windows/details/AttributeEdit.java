/*
 * Shows one scene attribute as a name label above a numeric value field, and passes edits from
 * that field to the owning AttributeList. Values pushed in through setValue are written while a
 * flag mutes the field's change listener, so a refresh from the model is not sent back as a user
 * change. User edits, relative adjustments and the default and clear commands from the on-screen
 * keyboard go to the parent's Change, Adjust and Clear methods. Override state is shown through
 * the field's text colour and border.
 */
package meldeto.windows.details;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import meldeto.controls.CustomNumericField;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.Attribute;
import meldeto.osk.OskActionCommand;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;

import net.miginfocom.swing.MigLayout;

class AttributeEdit extends JComponent {

	private final Attribute _Attribute;
	private final AttributeList _Parent;
	private AttributeValueField value;
	/**
	 * True only while setValue writes into the field; the property listener checks it so
	 * model-driven updates are not reported back as user changes.
	 */
	private boolean _IgnorePropertyChange = false;
	private static final Border s_OverrideBorder = new LineBorder(Styles.details_Override_Color, 2);
	private static final Border s_NormalBorder = new CompoundBorder(new EmptyBorder(1, 1, 1, 1), Styles.createInputFieldBorder());
	
	public AttributeEdit(Attribute Attribute, AttributeList Parent) {
		_Attribute = Attribute;
		_Parent = Parent;
		
		initComponents();
		
		// We don't want this area to be a focus candidate as this is (possibly) graphical
		// work area and when looping the focus engine we could descend into the area working from a application key
		// leave this to the mouse that way we can create a bigger work area without bouncing into it due to application keys
		setFocusable(false);
		
		// Always give some extra room
		Dimension Size = getPreferredSize();
		// Makes the editor at least 3 pixels wider than a quick-edit panel, which the overlay
		// centres over it. For example, a preferred width of 120 and a quick-edit width of 200
		// give 203.
		Size.width = Math.max(Size.width, AttributeQuickEdit.getDefaultSize().width + 3);
		setPreferredSize(Size);
	}
	
	public int getAttributeKey() {
		return _Attribute.getKey();
	}
	
	public AttributeValueField getValueField() {
		return value;
	}
	
	public void setSuppressLabelNameDisplay(boolean suppressLabelNameDisplay) {
		value.setSuppressLabelNameDisplay(suppressLabelNameDisplay);
	}
	
	public void setValue(Integer Value, String SourceLabelName, boolean IsOverride) {
		// Leaves the value alone while the user is typing so pending input is not overwritten;
		// colour and border below are updated either way.
		if (!value.isEditing()) {
			try {
				_IgnorePropertyChange = true;

				// An inherited value that has a source label is wrapped in a PreEditDisplay
				// carrying that label name. Overrides, and values with no label, are set as the
				// bare Integer, which may be null.
				value.setValue(
					!IsOverride && SourceLabelName != null
						? new CustomNumericField.PreEditDisplay(SourceLabelName, Value)
						: Value);
			} finally {
				// Reset in finally so an exception from setValue cannot leave every later user
				// edit ignored.
				_IgnorePropertyChange = false;
			}
		}

		value.setForeground(IsOverride ? Styles.details_Override_Color : Color.BLACK);
		value.setBorder(IsOverride ? s_OverrideBorder : s_NormalBorder);
	}
	
	private void initComponents() {
		setLayout(new MigLayout("fill, insets 5 7 5 7", "[grow, center]", ""));
		
		// ---- Name ----
		JLabel Name = new JLabel(_Attribute.getName());
		StyleManager.Apply(Name);
		add(Name, "wrap");
		
		// ---- Value ----
		value = new AttributeValueField(_Attribute.getName());
		value.setBorder(s_NormalBorder);
		value.setMinimumValue(_Attribute.getMinValue());
		value.setMaximumValue(_Attribute.getMaxValue());
		// The adjusted value comes from the parent, which applies the step across the selection;
		// the field's currentValue argument is not used.
		value.setRelativeValueAdjustHandler(new IntegerField.RelativeValueAdjustHandler() {
			@Override
			public Object getAdjustedValue(IntegerField source, int relativeValue, Object currentValue) { return _Parent.AdjustAttributeValue(_Attribute, relativeValue); }
		});
		value.addPropertyChangeListener(
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// Only "text" and "value" changes count as edits. The edit value is cast
						// to Integer, so the field must hold an Integer or null.
						if (!_IgnorePropertyChange && (evt.getPropertyName().equals("text") || evt.getPropertyName().equals("value"))) {
							AttributeValueField source = (AttributeValueField) evt.getSource();
							_Parent.ChangeAttributeValue(_Attribute, (Integer)source.getEditValue());
						}
					}
				});

		value.addOskActionCommandListener(new TextField.OskActionCommandListener() {
			@Override
			public void onOskActionCommand(TextField Sender, OskActionCommand command) {
				ValueField_onOskActionCommand((AttributeValueField)Sender, command);
			}
		});
		
		add(value, "height 20!, width 95!, wrap");
	}
	
	/**
	 * DefaultAction writes the attribute's default into the field. ClearAction reverts the field
	 * and then removes the override from the model. Any other command is ignored here.
	 */
	private void ValueField_onOskActionCommand(AttributeValueField value, OskActionCommand command) {
		switch (command) {
		case DefaultAction:
			value.setIntValue(_Attribute.getDefaultValue());
			break;
		case ClearAction:
			value.revert();
			_Parent.ClearAttributeValue(_Attribute);
			break;
		}
	}

}
