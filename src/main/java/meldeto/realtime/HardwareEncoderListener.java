package meldeto.realtime;

import java.util.EventObject;

/**
 * Receives encoder scrolls and encoder-button events. ButtonDispatcher reports every
 * encoder-button event as Click.
 */
public interface HardwareEncoderListener
{
	public void hardwareEncoderChanged (HardwareEncoderEvent event);
	
	class HardwareEncoderEvent extends EventObject {

		public static enum EventType {
			/** A scroll event */
			Scroll,
			/** The center button was pressed */
			Click
		}

		/**
		 * Creates a Scroll event. changeAmount is the encoder value change.
		 */
		public HardwareEncoderEvent (int instanceID, int changeAmount) {
			this(instanceID, EventType.Scroll, changeAmount);
		}

		/**
		 * Non-scroll events get a change amount of 0.
		 */
		public HardwareEncoderEvent (int instanceID, EventType type) {
			this(instanceID, type, 0);
		}

		private HardwareEncoderEvent (int instanceID, EventType type, int changeAmount) {
			// Every event shares one placeholder source object.
			super(s_Source);
			this.instanceID = instanceID;
			this.type = type;
			this.changeAmount = changeAmount;
		}
		
		private static final Object s_Source = new Object();
		private final int instanceID;
		private final EventType type;
		private final int changeAmount;

		/** Instance which generated the event */
		public int getInstanceID () { return instanceID; }
		/** Amount of change in encoder value */
		public int getChangeAmount () { return changeAmount; }
		/** Type of event */
		public EventType getType () { return type; }
		/** True if this is a scroll type event; returns false if this is a click type event */
		public boolean isScroll () { return  type == EventType.Scroll; }
		/** True if this is a click type event; returns false if this is a scroll type event */
		public boolean isClick () { return type == EventType.Click; }
	}
}
