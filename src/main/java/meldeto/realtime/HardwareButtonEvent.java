/*
 * Carries one hardware button action from the dispatcher to listeners: which button and instance,
 * whether it was a press, hold, release or click, the shift state, and the raw device JSON. It is
 * null for synthesized clicks and holds. Listeners call consume to stop further dispatch.
 */
package meldeto.realtime;

import java.util.EventObject;

import org.json.JSONObject;

/** Event notifying that a hardware IO button has been pressed. */
public class HardwareButtonEvent extends EventObject {

	public enum EventType { PRESS, HOLD, RELEASE, CLICK; }

	/**
	 * The flags object is kept by reference, and the dispatcher passes its live shift state. Shift
	 * queries therefore report the state when asked, not when the event was made.
	 */
	HardwareButtonEvent (ButtonDispatcher.ButtonInstance button, EventType type, ShiftStateFlags flags, JSONObject RawEvent) {
		super(s_Source);
		this._Button = button.Button;
		this._instanceID = button.Instance;
		this._Type = type;
		this._flags = flags;
		this._RawEvent = RawEvent;
	}

	/**
	 * Once any handler sets this, the dispatcher stops walking its listener list and skips the
	 * synthetic key-event fallback.
	 */
	private boolean _isConsumed;
	private final HardwareButton _Button;
	private final EventType _Type;
	private static final Object s_Source = new Object();
	private final ShiftStateFlags _flags;
	private final JSONObject _RawEvent;
	/**
	 * Null unless the button has the MultipleInstance flag.
	 */
	private Integer _instanceID;

	public void consume () { _isConsumed = true; }
	public boolean isConsumed () { return _isConsumed; }
	public EventType getEventType () { return this._Type; }
	public boolean isClick () { return this._Type == EventType.CLICK; }
	public boolean isRelease () { return this._Type == EventType.RELEASE; }
	public boolean isPress () { return this._Type == EventType.PRESS; }
	public boolean isHold () { return this._Type == EventType.HOLD; }
	public HardwareButton getButton () { return this._Button; }
	public boolean isClearPressed () { return _flags.isButtonPressed(HardwareButton.CLEAR); }
	public boolean isShamrockPressed () { return _flags.isButtonPressed(HardwareButton.KEY_SHAMROCK); }
	public boolean isUnshifted () { return _flags.isEmpty(); }
	public JSONObject getRawEvent () { return _RawEvent; }
	public Integer getInstanceID () { return _instanceID; }
	void setInstanceID (Integer instanceID) { _instanceID = instanceID; }
	
	public boolean isModeOrSubMode () { return this._Button.isMode() || this._Button.isSubMode(); }
}
