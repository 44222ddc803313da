/*
 * Base type for effect parameter definitions. Each one reads, writes and sets a default for its
 * value inside a per-fixture JSON object. An optional sub-value name serves parameters that span
 * several keys, and the one-argument getValue and setValue pass null for it.
 */
package meldeto.datamodel.effects;

import org.json.JSONObject;

public abstract class Parameter
{
    private final String title;
    /**
     * Optional shorter title; while null, getLcdTitle returns the title.
     */
    private String lcdTitle;
    private final String helpText;
    
    protected Parameter(String title, String helpText) {
        this.title = title;
        this.helpText = helpText;
    }

    public Object getValue(JSONObject json) {
        return getValue(json, null);
    }
    
    public String getTitle() { return title; }
    public String getLcdTitle() { return (lcdTitle == null) ? getTitle() : lcdTitle; }
    public void setLcdTitle(String value) { this.lcdTitle = value; }
    public String getHelpText() { return helpText; }
    
    public abstract Object getValue(JSONObject json, String subValueName);
    public void setValue(JSONObject json, Object value) {
        setValue(json, null, value);
    }
    public abstract void setValue(JSONObject json, String subValueName, Object value);
    
    public abstract void setDefaultValue(JSONObject json);
    
    @Override
    public String toString() {
        return title;
    }
}
