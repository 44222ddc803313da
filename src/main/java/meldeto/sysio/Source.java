/*
 * Describes a named source with an optional level, read from JSON. toString shows the name, adding
 * the level as a percentage when present.
 */
package meldeto.sysio;

import meldeto.util.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class Source {
    private final String name;
    private final Level level;

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }
    
    Source(JSONObject data) throws JSONException {
        // getString makes the Source field required; a missing field throws JSONException.
        name = data.getString("Source");
        // Level is optional and stays null when absent, which toString checks before formatting.
        if(data.has("Level"))
            level = Level.fromValue(data.getInt("Level"));
        else
            level = null;
    }
    
    @Override
    public String toString() {
        String rv = name;
        if(level != null) {
            rv += " @ " + level.toPercentString();
        }
        return rv;
    }
    
}
