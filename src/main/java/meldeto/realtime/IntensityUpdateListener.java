/*
 * Callback for receiving IntensityData updates.
 */
package meldeto.realtime;

import java.util.EventListener;

import meldeto.datamodel.scene.IntensityData;

public interface IntensityUpdateListener extends EventListener {

	void intensityUpdate (IntensityData update);
}
