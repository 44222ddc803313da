/*
 * Float entry field that keeps its value between a minimum and a maximum (0 and 100 unless
 * changed), using the base class's digit-by-digit entry. Values set from code are converted to
 * Float and clamped in setFloatValue. Typed text is parsed and clamped by FloatFormatter, whose
 * digit limit comes from the maximum. Arrow keys and the wheel step either through a sorted set of
 * stopping values or by whole units within the range.
 */
package meldeto.controls;

import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.text.ParseException;
import java.util.TreeSet;

import meldeto.util.FixedDecimal;

public class FloatField extends CustomNumericField
{
    private float Minimum = 0;    
    public float getMinimumValue() { return Minimum; }    
    /**
     * Changing a bound does not re-clamp the current value; the new bound applies on the next set,
     * parse or step.
     */
    public void setMinimumValue(final float Minimum) {
        float oldMinimum = this.Minimum;
        this.Minimum = Minimum;
        firePropertyChange(PROP_MINIMUM, oldMinimum, Minimum);
    }    
    public static final String PROP_MINIMUM = "MinimumValue";
    
    
    private float Maximum = 100;    
    public float getMaximumValue() { return Maximum; }    
    public void setMaximumValue(final float Maximum) {
        float oldMaximum = this.Maximum;
        this.Maximum = Maximum;
        firePropertyChange(PROP_MAXIMUM, oldMaximum, Maximum);
    }    
    public static final String PROP_MAXIMUM = "MaximumValue";
    
    
    @Override
    public void setValue(Object value) { 
        // FixedDecimal, Float and Integer values are converted and clamped; anything else,
        // including null and PreEditDisplay, is stored as given.
        if (value instanceof FixedDecimal) {
            setFloatValue(((FixedDecimal) value).floatValue());
        } else if (value instanceof Float) {
            setFloatValue((Float) value);
        } else if (value instanceof Integer) {
            setFloatValue(((Integer) value).floatValue());
        } else {
            super.setValue(value);
        }
    }
    
    
    public Float getFloatValue() {
        // commitOrRevert runs first, so pending edit text is settled before the value is read.
        commitOrRevert();
        Object v = getValue();
        if (v != null && v instanceof Float) {
            return (Float) v;
        } else {
            // A value that is not a Float, such as null, yields null when nulls are allowed and
            // the minimum otherwise.
            return _AllowNull ? null : new Float(Minimum);
        } 
    }
        
    public void setFloatValue(Float value) {
        if (value != null) {
            // Clamped to the minimum first, then the maximum: with the default bounds, 150 becomes
            // 100 and -3 becomes 0. Null is stored unclamped.
            value = new Float(Math.max(value, Minimum));
            value = new Float(Math.min(value, Maximum));
        }
        super.setValue(value);
    }
    
    
    public FloatField() {
        this(null);
    }
    
    
    public FloatField(String name) {
        super(name);

        FloatFormatter f = new FloatFormatter();
        // One formatter serves display and editing; with no null formatter, the factory uses it
        // for null values too.
        setFormatters(f, f, f, null);
        
        setPreferredSize(new Dimension(50, 20));
    }

    
    public void setValueSteppingStops(Iterable<Float> stops) {
        // The stops are copied into a sorted set, so order and duplicates in the input do not
        // matter.
        _steppingStops = Sets.newTreeSet(stops);
    }
    private TreeSet<Float> _steppingStops;
    
    @Override
    protected Object getSteppedValue(int StepAmount, Object currentValue) {
        Float rv;
        if (currentValue != null && currentValue instanceof Float) {
            if (_steppingStops != null) {
                Float temp;
                rv = (Float) currentValue;
                // Moves one stop per unit of StepAmount, stopping at the last stop in that
                // direction. With stops 0, 25, 50, 100, a value of 30 steps up to 50 or down to
                // 25, and two steps up from 60 end at 100. Stops are not clamped to the range.
                while (StepAmount != 0) {
                    if (StepAmount > 0) {
                        temp = _steppingStops.higher(rv);
                        StepAmount--;
                    } else {
                        temp = _steppingStops.lower(rv);
                        StepAmount++;
                    }
                    if (temp != null) { 
                        rv = temp; 
                    } else {
                        return rv;
                    }
                }
            } else {
                // Without stops, the value is truncated to a whole number before the step, so 12.7
                // steps up to 13 and down to 11; the result is then clamped to the range.
                rv = (float) (((Float) currentValue).intValue() + StepAmount);
                if (rv > this.getMaximumValue()) {
                    rv = this.getMaximumValue();
                } else if (rv < this.getMinimumValue()) {
                    rv = this.getMinimumValue();
                }
            }
        } else {
            // With no Float to start from, stepping up lands on the minimum and stepping down on
            // the maximum.
            rv = StepAmount > 0 ? this.getMinimumValue() : this.getMaximumValue();
        }
        return rv;
    }
    
    
    private class FloatFormatter extends CustomNumericField.CustomFormatter
    {
        private FloatFormatter() {

            super(CustomNumericField.DecimalAllowed.CONDITIONAL);
        }

        @Override
        protected int getMaximumNumberOfIntegralDigits() { return Double.toString(java.lang.Math.floor(getMaximumValue())).length() - 2; }
        
        
        @Override
        public Object stringToValue(String text) throws ParseException { 
            
            Float rv;
            
            // Empty text means no entry: null if allowed, else the minimum.
            if (text == null || text.length() == 0) {
                rv = FloatField.this._AllowNull ? null : new Float(Minimum);
                
            } else {
                // Float.parseFloat ignores surrounding whitespace, so the pending-dot text "12. "
                // parses as 12; the result is then clamped to the maximum and the minimum.
                rv = Float.parseFloat(text);

                rv = Math.min(Maximum, rv);
                rv = Math.max(Minimum, rv);
            }
            return rv;
        }
        
        
        @Override
        protected String formatRawDigits(String Raw, CustomNumericField.DecimalState Decimals) {
            switch (Decimals) {
                case DIGIT:
                    Raw = Raw.substring(0, Raw.length() - 1) + "." + Raw.substring(Raw.length() - 1);
                    break;
                case DOT:
                    Raw = Raw + ". ";  // The trailing space lets getDecimalState see a pending dot.
                    break;
            }
            
            // Unlike the base version, a leading dot gets a zero back, so "5" with DIGIT becomes
            // "0.5", and a dot typed into empty text shows "0. ".
            while (Raw.length() > 1 && Raw.charAt(0) == '0') { Raw = Raw.substring(1); }
            if (Raw.length() > 1 && Raw.charAt(0) == '.') { Raw = "0" + Raw; }
            return Raw;
        }
        

        @Override
        protected String valueToStringImplementation(Object value) throws ParseException { 
            // Float.toString gives 12 as "12.0". Once stepping puts that into the edit text,
            // typing 5 continues it to "120.5" with the default maximum. Non-Float values give
            // null text.
            if (value instanceof Float) {
                return ((Float) value).toString();
            } else {
                return null;
            }

        }
    }
    
}
