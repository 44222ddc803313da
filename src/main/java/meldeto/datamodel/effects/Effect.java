/*
 * Holds one named effect of a given EffectType, with a parameter JSON object for each fixture id.
 * It is built either empty from a type or from a JSON object whose Type, Name and
 * FixtureParameters keys are read back, and toJson writes those same three keys. getParameters and
 * requireParameters return the stored objects themselves. Parameter.setValue calls on those
 * objects therefore change the effect directly.
 */
package meldeto.datamodel.effects;

import com.google.common.collect.Maps;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Effect
{
    private final EffectType type;
    private String name;
    
    /**
     * Maps fixture id to that fixture's parameter object; after loading or toJson, each object
     * also carries its own FixtureID key.
     */
    private Map<Integer, JSONObject> fixtureParameters = Maps.newHashMap();
    
    /**
     * Creates an Effect of the specified type, with a null name and no parameters.
     * 
     */
    public Effect(EffectType type) {
        this.type = type;
    }
    
    /**
     * Creates an Effect from a JSONObject.
     */
    public Effect(JSONObject json) throws JSONException {
        // An unrecognized Type string makes valueOfJson throw before any other field is read.
        this(EffectType.valueOfJson(json.getString("Type")));
        
        // Name is required: getString throws JSONException when it is missing.
        name = json.getString("Name");
        
        // FixtureParameters is optional, and without it the effect has no fixtures; if two items
        // share a FixtureID, the later one replaces the earlier.
        JSONArray array = json.optJSONArray("FixtureParameters");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                int fixtureId = item.getInt("FixtureID");
                fixtureParameters.put(fixtureId, item);
            }
        }
    }
    
    public EffectType getType() { return type; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public boolean isEmpty() { return fixtureParameters.isEmpty(); }
    
    public boolean hasFixtureParameters(int fixtureId) { return getParameters(fixtureId) != null; }
    
    public JSONObject getParameters(int fixtureId) { 
        return fixtureParameters.get(fixtureId);
    }
    
    /**
     * Returns the existing object, or creates, stores and returns an empty one, so callers can
     * write values without checking first.
     */
    public JSONObject requireParameters(int fixtureId) { 
        JSONObject rv = fixtureParameters.get(fixtureId);
        if (rv == null) {
            rv = new JSONObject();
            fixtureParameters.put(fixtureId, rv);
        }
        return rv;
    }
    
    public void removeFixtureParameters(int fixtureId) {
        fixtureParameters.remove(fixtureId);
    }
    
    public void toJson(JSONObject out) {
        out.put("Type", type.getJsonName());
        out.put("Name", name);
        for (Map.Entry<Integer, JSONObject> pair : fixtureParameters.entrySet()) {
            // Writes each map key back into its object so the id survives the round trip through
            // the array; this changes the stored objects.
            pair.getValue().put("FixtureID", pair.getKey());
        }
        // Array order follows HashMap iteration, not insertion or id order.
        out.put("FixtureParameters", new JSONArray(fixtureParameters.values()));
    }
}
