/*
 * Base for parameters stored under one JSON key. It rejects any non-null subValueName and forwards
 * to getSingleValue and setSingleValue, which subclasses implement for their own value type.
 */
package meldeto.datamodel.effects;

import org.json.JSONObject;

public abstract class SingleParameter extends Parameter
{
    /**
     * The one key this parameter reads and writes in the fixture's object.
     */
    protected final String jsonName;
    
    public SingleParameter(String title, String jsonName, String helpText) {
        super(title, helpText);
        this.jsonName = jsonName;
    }

    @Override
    public Object getValue(JSONObject json, String subValueName) {
        // Callers must use the one-argument getValue or pass null explicitly.
        if (subValueName != null) {
            throw new UnsupportedOperationException("This parameter only has a single value, so subValueName must be null.");
        }
        return getSingleValue(json);
    }

    @Override
    public void setValue(JSONObject json, String subValueName, Object value) {
        if (subValueName != null) {
            throw new UnsupportedOperationException("This parameter only has a single value, so subValueName must be null.");
        }
        setSingleValue(json, value);
    }
    
    protected abstract Object getSingleValue(JSONObject json);
    protected abstract void setSingleValue(JSONObject json, Object value);
}
