/*
 * Converts maps to and from a JSON array that alternates keys and values under a given name, e.g.
 * a map of A to 1 becomes ["A",1].
 */
package meldeto.sysio;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMap {
    public static <Key, Value>void ToJson(Map<Key, Value> Map, JSONObject Output, String Name)
    {
        // The old array is removed first because append adds to any existing one. An empty map
        // therefore leaves no entry at all.
        Output.remove(Name);
        try {
            for(Map.Entry<Key, Value> Entry : Map.entrySet()){
                Output.append(Name, Entry.getKey());
                Output.append(Name, Entry.getValue());
            }
        } catch (JSONException ex) {
            // Rethrown unchecked, so callers such as ArtNetConfiguration.toJson need not declare
            // JSONException.
            throw new RuntimeException(ex);
        }
    }
    
    public static <Key, Value>HashMap<Key, Value> Parse(JSONObject Json, String Name) throws JSONException
    {
        HashMap<Key, Value> rv = new HashMap<Key, Value>();
        JsonMap.Parse(Json, Name, rv);
        return rv;
    }
    
    public static <Key, Value>void Parse(
            JSONObject Json,
            String Name,
            Map<Key, Value> Output) throws JSONException
    {
        JSONArray Array = Json.optJSONArray(Name);
        // A missing array counts as empty, so the output map is simply cleared.
        int Count = Array != null ? Array.length() : 0;
        // Checked before clear, so an odd-length array leaves Output untouched.
        if(Count % 2 != 0)
            throw new RuntimeException("Map Array has an odd number of values");
        Output.clear();
        for(int KeyIndex = 0; KeyIndex < Count; KeyIndex += 2 ) {
            // The casts are unchecked: elements keep whatever types the JSON parser produced, and
            // a mismatch only surfaces when the map is read.
            @SuppressWarnings("unchecked")
            Key Key = (Key)Array.get(KeyIndex);

            @SuppressWarnings("unchecked")
            Value Value = (Value)Array.get(KeyIndex + 1);

            Output.put(Key, Value);
        }
    }
}
