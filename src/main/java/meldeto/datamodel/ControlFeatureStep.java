/*
 * Holds one control feature step as three integers (an attribute key, a value and a delay in
 * milliseconds), read from and written to a JSONObject under the keys AttrKey, Value and
 * DelayTimeMS; attrKey has no setter, so after construction it changes only by building a new step
 * from JSON.
 */
package meldeto.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control feature step.
 */
public class ControlFeatureStep  {
    
    private int attrKey;
    private int value;
    private int delayTimeMS;
    
    public ControlFeatureStep() {
    }
    
    /**
     * getInt throws JSONException when a key is absent or not numeric, so no partly filled step is
     * returned.
     */
    public ControlFeatureStep(JSONObject json) throws JSONException {
        this.attrKey = json.getInt("AttrKey");
        this.value = json.getInt("Value");
        this.delayTimeMS = json.getInt("DelayTimeMS");
    }

    /**
     * @return the attrKey
     */
    public int getAttrKey() {
        return attrKey;
    }

    /**
     * @return the delayTimeMS
     */
    public int getDelayTimeMS() {
        return delayTimeMS;
    }

    /**
     * @param delayTimeMS the delayTimeMS to set
     */
    public void setDelayTimeMS(int delayTimeMS) {
        this.delayTimeMS = delayTimeMS;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Writes into the caller's object, so passing it back to the JSON constructor restores the
     * same three fields.
     */
    public void ToJson(JSONObject out) throws JSONException {
        out.put("AttrKey", attrKey);
        out.put("Value", value);
        out.put("DelayTimeMS", delayTimeMS);
    }
}
