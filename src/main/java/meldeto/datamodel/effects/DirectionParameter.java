/*
 * Stores one of two Directions constants under a single key of an effect's parameter JSON object.
 * The nested enum writes itself as a quoted lowercase string. It parses either that string or the
 * Java constant name. getSingleValue and setSingleValue both convert strings through valueOfJson,
 * and setDefaultValue writes CW.
 */
package meldeto.datamodel.effects;

import org.json.JSONObject;
import org.json.JSONString;

public class DirectionParameter extends SingleParameter {
    public static enum Directions implements JSONString {
        CW("cw"),
        CCW("ccw");
        
        private final String jsonName;
        
        private Directions(String jsonName) {
            this.jsonName = jsonName;
        }

        @Override
        public String toJSONString() {
            // Wraps the lowercase name in quotes so org.json writes it as a JSON string literal,
            // e.g. CCW becomes "ccw"; without the quotes the output would not be valid JSON.
            return "\"" + jsonName + "\"";
        }
        
        /**
         * Interprets a JSON Direction value into a Directions value.
         * This allows us to deal with the JSON-serialized names of these values, which
         * are not necessarily the same as the Java enum values.
         */
        public static Directions valueOfJson(String jsonValue) {
            Directions rv = null;
            // JSON names are matched case-insensitively first, so "cw", "CW" and "Cw" all yield
            // CW.
            for (Directions value : Directions.values()) {
                if (value.jsonName.equalsIgnoreCase(jsonValue)) {
                    rv = value;
                    break;
                }
            }
            // Falls back to the constant name, which is case-sensitive; an unknown value such as
            // "left" makes valueOf throw IllegalArgumentException, and null makes it throw
            // NullPointerException.
            if (rv == null)
                rv = Directions.valueOf(jsonValue);
            return rv;
        }
    }
    
    public DirectionParameter() {
        this("Direction", "Direction");
    }
    
    public DirectionParameter(String title, String jsonName) {
        super(title, jsonName, null);
    }

    @Override
    protected Directions getSingleValue(JSONObject json) {
        // The stored value is a String when it came from parsed JSON, or a Directions constant
        // when setSingleValue put it into the same object; a missing key or any other type yields
        // null.
        Object value = json.opt(jsonName);
        Directions rv = null;
        if (value instanceof String) {
            rv = Directions.valueOfJson((String)value);
        }
        else if (value instanceof Directions) {
            rv = (Directions)value;
        }
        return rv;
    }

    @Override
    protected void setSingleValue(JSONObject json, Object value) {
        // Strings are normalized first, so both input forms end up stored as the enum constant.
        if (value instanceof String) {
            value = Directions.valueOfJson((String)value);
        }
        if (value instanceof Directions) {
            json.put(jsonName, value);
        }
        else {
            throw new IllegalArgumentException("Type is not supported for this parameter: " + value.getClass().getName());
        }
    }

    @Override
    public void setDefaultValue(JSONObject json) {
        setSingleValue(json, Directions.CW);
    }
}
