/*
 * Wraps a scene's JSON object, holding a title and a nested "Parameters" object, with typed
 * getters and setters. Setters write straight into the wrapped object and then call
 * firePropertyChange, which marks the instance changed before handing the event to DataModelBase.
 * The loop, chase and reverse defaults are kept as a comma-separated "Flags" string inside
 * Parameters. That string is parsed into a case-insensitive sorted set on each read and rewritten
 * only when a flag actually changes. ToJson returns the same live object, so later edits show
 * through it.
 */
package meldeto.subscreens.submaster;

import com.google.common.collect.Sets;

import java.util.Set;

import meldeto.application.Application;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.datamodel.DataModelBase;

import org.json.JSONObject;

public class SceneProperties extends DataModelBase {

    /**
     * The single backing object for every property, never replaced after construction.
     */
    private final JSONObject _data;
    /**
     * Set by every firePropertyChange call and cleared only through setHasChanges.
     */
    private boolean _hasChanges;

    public SceneProperties() {
        this(new JSONObject());
    }

    public SceneProperties(JSONObject data) {
        _data = data;
    }

    public boolean hasChanges() {
        return _hasChanges;
    }

    public void setHasChanges(boolean hasChanges) {
        _hasChanges = hasChanges;
    }

    public String getTitle() {
        return _data.optString("Title");
    }

    public void setTitle(String newValue) {
        String original = getTitle();
        _data.put("Title", newValue);
        firePropertyChange("Title", original, newValue);
    }

    /**
     * Creates and stores an empty Parameters object on first access, so even a getter can add a
     * key to _data; setters modify the returned object in place.
     */
    public JSONObject getParameters() {
        JSONObject rv = _data.optJSONObject("Parameters");
        if (rv == null) {
            rv = new JSONObject();
            _data.put("Parameters", rv);
        }
        return rv;
    }

    /**
     * Every setter ends here, so any notified change also marks the scene as changed.
     */
    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        _hasChanges = true;
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    public JSONObject ToJson() {
        return _data;
    }

    // Flags

    private enum Flags {
        LOOP,   // Loop a scene as the default.
        CHASE,  // Chase a scene as the default.
        REVERSE // Play a scene in reverse as the default (does not imply chase).
    }    

    public boolean getLoops() {
        return isFlagSet(Flags.LOOP);
    }

    public void setLoops(boolean value) {
        setFlagState("Loops", Flags.LOOP, value);
    }

    /**
     * Null when no MaxLoopCount has been stored.
     */
    public Integer getMaxLoopCount() {
        return getParameters().optIntegerObject("MaxLoopCount", null);
    }

    public void setMaxLoopCount(Integer value) {
        Integer original = getMaxLoopCount();
        getParameters().put("MaxLoopCount", value);
        firePropertyChange("MaxLoopCount", original, value);
    }

    public enum ChaseMode {
        None,
        Forwards,        
        Reverse
    }    

    /**
     * Reverse takes precedence: if both flags are present, for example Flags "CHASE,REVERSE", the
     * result is Reverse, not Forwards.
     */
    public ChaseMode getChaseMode() {
        boolean isChase = isFlagSet(Flags.CHASE);
        boolean isReverse = isFlagSet(Flags.REVERSE);
        ChaseMode rv = ChaseMode.None;
        if (isReverse) {
            rv = ChaseMode.Reverse;
        } else if (isChase) {
            rv = ChaseMode.Forwards;
        }
        return rv;
    }

    /**
     * Flags are written through the overload without a property name, so only the single ChaseMode
     * event below is fired, never one per flag; a null value throws NullPointerException at the
     * switch.
     */
    public void setChaseMode(ChaseMode value) {
        ChaseMode initial = getChaseMode();
        if (initial != value) {
            switch (value) {
                case None:
                    setFlagState(Flags.CHASE, false);
                    setFlagState(Flags.REVERSE, false);
                    break;
                case Forwards:
                    setFlagState(Flags.CHASE, true);
                    setFlagState(Flags.REVERSE, false);
                    break;
                case Reverse:
                    setFlagState(Flags.CHASE, false);
                    setFlagState(Flags.REVERSE, true);
                    break;
                default:
                    throw new UnexpectedEnumerationException(value);
            }
        }
        firePropertyChange("ChaseMode", initial, value);
    }

    /**
     * When no rate is stored, the application default is written into Parameters, so a read can
     * change the JSON without firing an event or setting _hasChanges.
     */
    public int getChaseRateBpm() {
        Integer rv = getParameters().optIntegerObject("AutoChaseRateBPM", null);
        if (rv == null) {
            rv = Application.getDefaultChaseRateBpm();
            getParameters().put("AutoChaseRateBPM", rv);
        }
        return rv;
    }

    public void setChaseRateBpm(int newValue) {
        // Reading through the getter first stores the default if needed, so original is never
        // null.
        Integer original = getChaseRateBpm();
        getParameters().put("AutoChaseRateBPM", newValue);
        firePropertyChange("AutoChaseRateBPM", original, newValue);
    }
        

    private boolean isFlagSet(Flags flag) {
        return getFlags().contains(flag.toString());
    }

    /**
     * Writes the flag without firing any property event.
     */
    private void setFlagState(Flags flag, boolean setFlag) {
        setFlagState(null, flag, setFlag);
    }

    private void setFlagState(String propertyName, Flags flag, boolean setFlag) {
        Set<String> flags = getFlags();
        String flagValue = flag.toString();
        // Set.add and Set.remove report whether the set changed, so an unchanged flag leaves the
        // JSON untouched and fires nothing; the old value is !setFlag because a change means the
        // previous state was the opposite.
        boolean changed = setFlag ? flags.add(flagValue) : flags.remove(flagValue);
        if (changed) {
            putFlags(flags);
            if (propertyName != null) {
                firePropertyChange(propertyName, !setFlag, setFlag);
            }
        }
    }

    private Set<String> getFlags() {
        // Case-insensitive ordering makes "loop" and "LOOP" one entry that matches the enum name
        // either way, and iteration is sorted, so putFlags writes flags alphabetically.
        Set<String> rv = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        String raw = getParameters().optString("Flags", "");
        // Example: " LOOP, ,chase" yields {chase, LOOP}; an empty string splits into one empty
        // part, which is skipped.
        for (String part : raw.split(",")) {
            part = part.trim();
            if (part.length() != 0) {
                rv.add(part);
            }
        }
        return rv;
    }

    private void putFlags(Set<String> flags) {
        // An empty set removes the key instead of storing an empty string.
        if (flags.isEmpty()) {
            getParameters().remove("Flags");
        } else {
            StringBuilder raw = new StringBuilder();
            for (String part : flags) {
                if (raw.length() > 0) {
                    raw.append(",");
                }
                raw.append(part);
            }
            getParameters().put("Flags", raw.toString());
        }
    }

}
