/*
 * Keeps an ordered list of label names under the LabelList key of an effect's JSON object. Reading
 * returns an empty list when the key is missing or not an array. Writing accepts any Iterable,
 * keeping only its String elements, or a String array; null removes the key.
 */
package meldeto.datamodel.effects;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import meldeto.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelListParameter extends SingleParameter {

    public LabelListParameter() {
        super("Label List", "LabelList", null);
    }

    @Override
    public List<String> getSingleValue(JSONObject json) {
        // The empty default is immutable, so callers must not add to the result when the key is
        // absent.
        List<String> rv = Collections.emptyList();
        if (json.has(jsonName)) {
            try {
                rv = Utilities.toList(json.getJSONArray(jsonName));
            }
            catch (JSONException jex) {
                // A malformed list is treated as empty.
            }
        }
        return rv;
    }

    @Override
    protected void setSingleValue(JSONObject json, Object value) {
        if (value == null) {
            json.remove(jsonName);
        }
        else if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            Iterable<?> it = (Iterable<?>)value;
            // Non-String elements are skipped, e.g. ["A", 3, "B"] stores ["A","B"].
            for (String name : Iterables.filter(it, String.class)) {
                array.put(name);
            }
            json.put(jsonName, array);
        }
        else if (value instanceof String[]) {
            // Converts the array to a list and recurses once into the Iterable branch.
            setSingleValue(json, Lists.newArrayList((String[])value));
        }
        else {
            throw new IllegalArgumentException("Type is not supported for this parameter: " + value.getClass().getName());
        }
    }

    @Override
    public void setDefaultValue(JSONObject json) {
        // There is no default value, so do nothing.
    }
}
