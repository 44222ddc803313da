/*
 * Describes a time setting stored as a decimal under one JSON key, with a minimum and a default
 * held as FixedDecimal for callers. Reading turns a Double into a FixedDecimal and returns any
 * other stored object unchanged. Writing accepts Float, Double, FixedDecimal or null.
 */
package meldeto.datamodel.effects;

import meldeto.util.FixedDecimal;

import org.json.JSONObject;

public class TimingParameter extends SingleParameter {
    private final FixedDecimal defaultValue;
    private final FixedDecimal minimumValue;
    
    public TimingParameter(String title, String jsonName) {
        // Without explicit bounds, both the minimum and the default are zero.
        this(title, jsonName, FixedDecimal.ZERO, FixedDecimal.ZERO);
    }
    
    public TimingParameter(String title, String jsonName, FixedDecimal minValue, FixedDecimal defaultValue) {
        super(title, jsonName, null);
        this.defaultValue = defaultValue;
        this.minimumValue = minValue;
    }
    
    public FixedDecimal getDefaultValue() { return defaultValue; }
    public FixedDecimal getMinimumValue() { return minimumValue; }

    @Override
    protected Object getSingleValue(JSONObject json) {
        Object rv = json.opt(jsonName);
        // Parsed JSON decimals arrive as Double, while a FixedDecimal put by setSingleValue comes
        // back as it is.
        if (rv instanceof Double) {
            rv = new FixedDecimal(((Double)rv).doubleValue());
        }
        return rv;
    }

    @Override
    protected void setSingleValue(JSONObject json, Object value) {
        // Integer values are rejected, so callers must pass 2.0 rather than 2.
        if (value == null || value instanceof Float || value instanceof FixedDecimal || value instanceof Double) {
            json.put(jsonName, value);
        }
        else {
            throw new IllegalArgumentException("Type is not supported for this parameter: " + value.getClass().getName());
        }
    }

    @Override
    public void setDefaultValue(JSONObject json) {
        setValue(json, defaultValue);
    }
}
