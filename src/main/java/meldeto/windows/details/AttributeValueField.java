/*
 * An integer field limited to 0–255 that also accepts null, shown as "N/C", and the
 * MergedAttributeValues.MIXED marker, shown as "MIX", and can hold a PreEditDisplay whose text
 * replaces the number. While the on-screen keyboard panel shows, setSuppressLabelNameDisplay swaps
 * that display for its underlying integer and puts it back when the panel closes. These swaps go
 * through setValueCore with "value" property-change events muted, so listeners see no change.
 * Keyboard actions and the dot hardware key map to the range bounds, to null or to a clear.
 */
package meldeto.windows.details;

import java.text.ParseException;

import meldeto.controls.CustomNumericField;
import meldeto.controls.IntegerField;
import meldeto.datamodel.MergedAttributeValues;
import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.osk.OskActionCommand;
import meldeto.osk.OskPosition;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.Styles;

public class AttributeValueField extends IntegerField {
    /**
     * Counts nested suppress requests: each true adds one and each false removes one, so the
     * display returns only when every request has been released.
     */
    private int _suppressLabelNameDisplayCount;
    /**
     * The display swapped out during suppression, kept so it can be restored; setValue and
     * entering edit mode discard it.
     */
    private CustomNumericField.PreEditDisplay _savedLabelNameDisplay;
    /**
     * Set only inside setValueCore's try/finally and read by firePropertyChange.
     */
    private boolean _suppressValueChange;
    
    public AttributeValueField() {
        this(null);
    }
    
    public AttributeValueField(String Name) {
        super(Name);
        setMinimumValue(0);
        setMaximumValue(255);
        setAllowNull(true);
        // The one Formatter instance fills three formatter slots, so "N/C" and "MIX" parse and
        // print the same way in each.
        Formatter f = new Formatter();
        setFormatters(f, f, f, null);
        setOskButtonOffset(new Offset().CenterHorizontally().FromBottom(5));
    }

    @Override
    protected void setEditing(boolean Editing)
    {
        super.setEditing(Editing);
        if (isEditing())
        {
            // Dropping the saved display means leaving suppression later cannot put it back over
            // what the user is editing; the plain text font is restored.
            _savedLabelNameDisplay = null;
            updateStyling(false);
        }
    }

    public void setSuppressLabelNameDisplay(boolean suppressLabelNameDisplay) {
        if (suppressLabelNameDisplay)
            _suppressLabelNameDisplayCount++;
        else
            _suppressLabelNameDisplayCount--;

        if (_suppressLabelNameDisplayCount > 0)
        {
            // Example: showing the panel while the field holds a PreEditDisplay over 40 stores the
            // display and sets the plain 40 without firing a value event.
            if (getValue() instanceof CustomNumericField.PreEditDisplay)
            {
                _savedLabelNameDisplay = (CustomNumericField.PreEditDisplay)getValue();
                setValueCore((Integer)_savedLabelNameDisplay.getUnderlyingValue(), true);
            }
        }
        else
        {
            // With no suppress requests left, the saved display goes back silently, because the
            // underlying number it carries has not changed.
            if (_savedLabelNameDisplay != null) {
                setValueCore(_savedLabelNameDisplay, true);
                _savedLabelNameDisplay = null;
            }
        }
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Only "value" events are muted; every other property passes through.
        if (!"value".equals(propertyName) || !_suppressValueChange)
            super.firePropertyChange(propertyName, oldValue, newValue);
    }

    private void setValueCore(Object value, boolean suppressPropertyChange)
    {
        try
        {
            // The finally block resets the flag even if super.setValue throws, so later value
            // events are not lost.
            if (suppressPropertyChange) _suppressValueChange = true;
            super.setValue(value);
        }
        finally {
            if (suppressPropertyChange) _suppressValueChange = false;
        }
        // The font follows the value just set: the label-name font for a PreEditDisplay, the text
        // font for anything else.
        updateStyling(value instanceof CustomNumericField.PreEditDisplay);
    }
    
    @Override
    public void setValue(Object value)
    {
        // An outside value replaces whatever was saved. While suppressed, a new display is stored
        // and only its integer is shown, but this path still fires a value event.
        _savedLabelNameDisplay = null;
        if (_suppressLabelNameDisplayCount > 0 && value instanceof CustomNumericField.PreEditDisplay)
        {
            _savedLabelNameDisplay = (CustomNumericField.PreEditDisplay)value;
            value = _savedLabelNameDisplay.getUnderlyingValue();
        }

        setValueCore(value, false);
    }

    protected void updateStyling(boolean isShowingLabelName)
    {
        if (isShowingLabelName)
            setFont(Styles.attributeLabelNameFont);
        else
            setFont(Styles.textBoxFont);
    }

    @Override
    public KeyboardMode getOskMode()
    {
        return KeyboardMode.Attribute;
    }

    @Override
    public void onOskActionCommand(OskActionCommand command)
    {
        switch (command)
        {
            // Min and Max take the bounds set in the constructor (0 and 255 unless changed later);
            // NoChange sets null, which prints as "N/C".
            case MinAction:
                setIntValue(getMinimumValue());
                break;
            case MaxAction:
                setIntValue(getMaximumValue());
                break;
            case NoChangeAction:
                setIntValue(null);
                break;
            default:
                super.onOskActionCommand(command);
        }
    }

    public void encoderButtonClicked()
    {
        // The encoder button acts like the keyboard's DefaultAction, which falls through to the
        // superclass handling.
        onOskActionCommand(OskActionCommand.DefaultAction);
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        // A dot-key click on a field that shows a display or a number sets it to "N/C"; on a field
        // that is already null it issues ClearAction instead. The event is consumed so nothing
        // else handles the key.
        if (evt.getButton() == HardwareButton.KEY_DOT && evt.isClick()) {
            if (getValue() instanceof CustomNumericField.PreEditDisplay || getIntValue() != null)
                onOskActionCommand(OskActionCommand.NoChangeAction);
            else
                onOskActionCommand(OskActionCommand.ClearAction);
            evt.consume();
        }
        else
            super.hardwareButtonClicked(evt);
    }

    public void adjustValue(int StepAmount)
    {
        // Steps from the edit value and stores through setValue, so any saved display is dropped.
        Object Value = getEditValue();
        Value = getSteppedValue(StepAmount, Value);
        setValue(Value);
    }

    @Override
    protected Object getSteppedValue(int StepAmount, Object currentValue)
    {
        // A mixed value steps as if it were null, not from the number the marker holds.
        if (currentValue instanceof Integer && ((Integer)currentValue) == MergedAttributeValues.MIXED)
        {
            currentValue = null;
        }
        return super.getSteppedValue(StepAmount, currentValue);
    }


    /*
     * Formatter
    **********************************************************************************/
    
    protected class Formatter extends IntegerField.IntegerFormatter {
        
        protected Formatter() {
            super();
        }
        
        @Override
        public Object stringToValue(String text) throws ParseException {
            Object rv;
            
            // "N/C" parses to null and "MIX" to the mixed marker; any other text goes to the
            // integer parser and may throw ParseException.
            if (text.equals("N/C"))
                rv = null;
            else if (text.equals("MIX"))
                rv = MergedAttributeValues.MIXED;
            else
                rv = super.stringToValue(text);
            
            return rv;
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            String rv;
            
            // Null prints as "N/C" and a PreEditDisplay prints its own text; every other value is
            // cast to Integer, and the mixed marker prints as "MIX".
            if (value == null)
                rv = "N/C";
            else if (value instanceof CustomNumericField.PreEditDisplay)
                rv = ((CustomNumericField.PreEditDisplay)value).getText();
            else {
                int intValue = (Integer)value;
                if (intValue == MergedAttributeValues.MIXED)
                    rv = "MIX";
                else
                    rv = super.valueToString(value);
            }
            return rv;
        }
    }

    @Override
    public void customizeOskPanelPosition(OskPosition position) {
        // Places the keyboard panel centred horizontally, 4 units above this field's parent
        // container.
        position.setRelativeToCompontent(getParent());
        position.setHorizontalLocation(OskPosition.Horizontal.Center);
        position.setHorizontalOffset(0);
        position.setVerticalLocation(OskPosition.Vertical.Above);
        position.setVerticalOffset(4);
    }

    @Override
    public void onOskPanelShowing(boolean isShowing) {
        // The suppress count changes before the superclass handling runs, so on opening the field
        // already holds the plain integer.
        setSuppressLabelNameDisplay(isShowing);
        super.onOskPanelShowing(isShowing);
    }
}
