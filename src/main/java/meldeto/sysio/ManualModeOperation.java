/*
 * Lists manual mode operations, each with a JSON name that is the constant name unless one is
 * given. NOT_APPLICABLE therefore writes "N/A".
 */
package meldeto.sysio;

import org.json.JSONString;

public enum ManualModeOperation
    implements JSONString {

    WIDE,
    CROSSFADE,
    NOT_APPLICABLE("N/A");

    private ManualModeOperation()
    {
        this(null);
    }

    private ManualModeOperation(String jsonName)
    {
        this.jsonName = jsonName;
    }

    public String getJsonName()
    {
        return jsonName != null ? jsonName : name();
    }

    @Override
    public String toJSONString()
    {
        return '"' + getJsonName() + '"';
    }
    
    /**
     * Compares against the JSON names ignoring case, e.g. "n/a" or "wide". It then falls back to
     * valueOf on the exact constant name.
     */
    public static ManualModeOperation valueOfJson(String jsonValue) {
        ManualModeOperation rv = null;
        for (ManualModeOperation value : values()) {
            if (value.getJsonName().equalsIgnoreCase(jsonValue)) {
                rv = value;
                break;
            }
        }
        if (rv == null) {
            rv = valueOf(jsonValue);
        }
        return rv;
    }

    private final String jsonName;
}
