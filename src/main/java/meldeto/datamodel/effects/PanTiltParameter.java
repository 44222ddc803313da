/*
 * Describes a position made of two integers, pan and tilt, stored under two separate JSON keys.
 * Callers choose one half with the subValueName PAN or TILT in any case, and getJsonName maps that
 * name to the key. The pan and tilt getters and setters pass these names for the caller. One
 * default value, 128 unless given, is written to both keys.
 */
package meldeto.datamodel.effects;

import org.json.JSONObject;

public class PanTiltParameter extends Parameter
{
    public static final String PAN = "PAN";
    public static final String TILT = "TILT";
    
    private final String jsonPanName;
    private final String jsonTiltName;
    private final int defaultValue;
    
    public PanTiltParameter(String title, String jsonPanName, String jsonTiltName) {
        this(title, jsonPanName, jsonTiltName, 128);
    }
    
    public PanTiltParameter(String title, String jsonPanName, String jsonTiltName, int defaultValue) {
        // Passes no help text, and there is no single JSON key as in SingleParameter.
        super(title, null);
        this.jsonPanName = jsonPanName;
        this.jsonTiltName = jsonTiltName;
        this.defaultValue = defaultValue;
    }

    @Override
    public Integer getValue(JSONObject json, String subValueName) {
        // An absent key yields null.
        return json.optIntegerObject(getJsonName(subValueName), null);
    }

    @Override
    public void setValue(JSONObject json, String subValueName, Object value) {
        // Same type rule as IntegerParameter: only Integer or null.
        if (value == null || value instanceof Integer) {
            json.put(getJsonName(subValueName), value);
        }
        else {
            throw new IllegalArgumentException("Type is not supported for this parameter: " + value.getClass().getName());
        }
    }
    
    private String getJsonName(String subValueName) {
        // The inherited one-argument getValue and setValue pass null here, so those calls always
        // throw for this parameter.
        if (subValueName == null) {
            throw new UnsupportedOperationException("This parameter has multiple values, so you must provide the subValueName.");
        }
        String rv;
        // "pan" and "Pan" also match; anything else, such as "x", throws.
        if (PAN.equalsIgnoreCase(subValueName)) {
            rv = jsonPanName;
        }
        else if (TILT.equalsIgnoreCase(subValueName)) {
            rv = jsonTiltName;
        }
        else {
            throw new UnsupportedOperationException("Unknown subValueName: " + subValueName);
        }
        return rv;
    }

    @Override
    public void setDefaultValue(JSONObject json) {
        // Both axes get the same number, e.g. the Ballyhoo Min point writes 64 to both PanMinimum
        // and TiltMinimum.
        setPanValue(json, defaultValue);
        setTiltValue(json, defaultValue);
    }

    public Integer getPanValue(JSONObject json)
    {
        return getValue(json, PAN);
    }
    
    public void setPanValue(JSONObject json, Integer value)
    {
        setValue(json, PAN, value);
    }
    
    public Integer getTiltValue(JSONObject json)
    {
        return getValue(json, TILT);
    }
    
    public void setTiltValue(JSONObject json, Integer value)
    {
        setValue(json, TILT, value);
    }
}
