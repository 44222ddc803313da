/*
 * Receives polled status objects; RealTimeUpdates calls it on the Swing event thread.
 */
package meldeto.realtime;

import java.util.EventListener;

import org.json.JSONObject;

public interface UpdateListener extends EventListener {

    public void update(JSONObject Data);
}
