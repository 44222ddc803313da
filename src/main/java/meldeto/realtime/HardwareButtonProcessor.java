package meldeto.realtime;

import java.util.EventListener;

/** Can process IO events from the Controller. */
public interface HardwareButtonProcessor extends EventListener {

	/**
	 * Receives every event type, not only clicks. Call consume() to stop later listeners and the
	 * keyboard fallback.
	 */
	public void hardwareButtonClicked (HardwareButtonEvent event);
}
