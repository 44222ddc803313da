/*
 * Describes an integer setting stored under one JSON key. It keeps a minimum, a maximum and an
 * optional default for callers to read. Values are read back as Integer or null and written only
 * as Integer or null. The bounds are not checked by these methods.
 */
package meldeto.datamodel.effects;

import org.json.JSONObject;

public class IntegerParameter extends SingleParameter {
    private final int minValue;
    private final int maxValue;
    /**
     * A null default means setDefaultValue clears the value instead of writing a number.
     */
    private final Integer defaultValue;
    /**
     * Only reported through getAllowNull; setSingleValue accepts null whatever this flag says.
     */
    private final boolean allowNull;
    
    public IntegerParameter(String title, String jsonName, int minValue, int maxValue, Integer defaultValue) {
        this(title, jsonName, minValue, maxValue, defaultValue, false);
    }
    
    public IntegerParameter(String title, String jsonName, int minValue, int maxValue, Integer defaultValue, boolean allowNull) {
        this(title, jsonName, minValue, maxValue, defaultValue, allowNull, null);
    }
    
    public IntegerParameter(String title, String jsonName, int minValue, int maxValue, Integer defaultValue, boolean allowNull, String helpText) {
        super(title, jsonName, helpText);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        this.allowNull = allowNull;
    }
    
    public Integer getDefaultValue() { return defaultValue; }
    public int getMaxValue() { return maxValue; }
    public int getMinValue() { return minValue; }
    public boolean getAllowNull() { return allowNull; }

    @Override
    protected Object getSingleValue(JSONObject json) {
        // Returns null when the key is absent.
        return json.optIntegerObject(jsonName, null);
    }

    @Override
    protected void setSingleValue(JSONObject json, Object value) {
        // Other number types are rejected even when in range, e.g. a Long 5 throws.
        if (value == null || value instanceof Integer) {
            json.put(jsonName, value);
        }
        else {
            throw new IllegalArgumentException("Type is not supported for this parameter: " + value.getClass().getName());
        }
    }

    @Override
    public void setDefaultValue(JSONObject json) {
        // Goes through setValue, so the null-subValueName rule of SingleParameter still applies.
        setValue(json, getDefaultValue());
    }
}
