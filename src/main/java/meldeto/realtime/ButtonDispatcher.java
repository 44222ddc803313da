package meldeto.realtime;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import meldeto.application.ExceptionHandling;
import meldeto.util.ListenerList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for managing buttons on the hardware IO device, and dispatching them out
 * to the various listeners.
 */
public class ButtonDispatcher {

	/**
	 * Longest press-to-release gap, in ms, for which a release also produces a CLICK. The check is
	 * <=, so exactly 1000 ms still counts.
	 */
	private static final long BUTTON_CLICK_TIME_MS = 1000L;

	/** Timing values for button behaviors */
	private static final int BUTTON_REPEAT_DELAY_MS = 1100, BUTTON_REPEAT_RATE_MS = 150, BUTTON_HOLD_PERIOD_MS = 1200;

	final private Logger _log;

	final private List<HardwareEncoderListener> _encoderEventListeners;

	/** Values tracking the shift states of buttons. */
	private ShiftStateFlags _currentShiftState = new ShiftStateFlags();
	/**
	 * Last PRESS seen and when it happened. Every dispatched button event clears it, so only a
	 * release that directly follows its own press, with no other button event between them, can
	 * produce a CLICK.
	 */
	private ButtonInstance _lastButtonPress;
	private long _lastButtonPressTime;

	/**
	 * The encoder listener list is kept as given, so the caller's later changes to it take effect
	 * at dispatch.
	 */
	ButtonDispatcher (Logger Log, List<HardwareEncoderListener> encoderEventListeners) {
		_log = Log;
		_encoderEventListeners = encoderEventListeners;
	}

	/**
	 * Mechanism by which other views and controls receive input from the mapped buttons
	 * on the Console. Listeners are called in list order until one of them consumes the
	 * event. Newly added listeners go to the top of the list.
	 */
	private final List<HardwareButtonProcessor> _hardwareButtonListeners = new ListenerList<HardwareButtonProcessor>();

	/** Timer used for repeating buttons */
	private Timer _reapeatTimer;
	/** Button currently being repeated */
	private ButtonInstance _reapeatingButton;

	/** Timer used by "hold" buttons */
	private Timer _holdTimer;
	/** Button currently being held */
	private ButtonInstance _holdingButton;

	/**
	 * Removing first keeps the listener from appearing twice. Re-adding moves it to index 0, so
	 * the most recently added listener is asked first.
	 */
	void addHardwareButtonListener (HardwareButtonProcessor listener) {
		// Make sure listener is on the list, just toward the top instead
		// of going to the bottom which would prevent it from processes
		// certain events.
		removeHardwareButtonListener(listener);
		_hardwareButtonListeners.add(0, listener);
	}

	void removeHardwareButtonListener (HardwareButtonProcessor listener) {
		_hardwareButtonListeners.remove(listener);
	}

	/** Handle events from the IO device. */
	boolean processInputEvent (String eventType, JSONObject event) throws JSONException {
		// Button all have types. Check which (if any) this is.
		HardwareButtonEvent.EventType Type;
		if (eventType.equals("BUTTON_CLICK")) Type = HardwareButtonEvent.EventType.CLICK;
		else if (eventType.equals("BUTTON_PRESSED")) Type = HardwareButtonEvent.EventType.PRESS;
		else if (eventType.equals("BUTTON_RELEASED")) Type = HardwareButtonEvent.EventType.RELEASE;
		else Type = null;

		// Unknown event types return false so the caller can route them elsewhere. A recognized
		// button event returns true even when its ID cannot be resolved.
		boolean handled = false;
		if (Type != null) {
			try {
				// Get button
				final HardwareButton Button = HardwareButton.valueOf(HardwareButton.class, event.getString("ID"));

				if (_log.isLoggable(Level.FINER))
					_log.finer(String.format("Dispatching IO event. Button: %s", Button.toString()));

				// Flags may affect instance
				Integer instanceID = null;
				// Only MultipleInstance buttons read InstanceID. Others get a null instance, so
				// equality compares the button alone.
				if (Button.hasFlag(ButtonFlags.MultipleInstance))
					instanceID = event.getInt("InstanceID");
				final ButtonInstance instance = new ButtonInstance(Button, instanceID);

				// We may need to dispatch click event automatically. This only happens if:
				//		* Button does not repeat
				//		* This is a release of the last pressed button
				//		* Button was pressed not too long ago
				if ((Type == HardwareButtonEvent.EventType.RELEASE)
					&& !Button.hasFlag(ButtonFlags.Repeats)
					&& instance.equals(_lastButtonPress))
				{
					// Check time
					final long Now = System.currentTimeMillis();
					// The CLICK is sent before the RELEASE, so listeners see CLICK then RELEASE.
					// Example: press at 5000 and release at 5800 gives a gap of 800, which is <=
					// 1000, so a CLICK is sent. Repeating buttons are excluded because their press
					// already sent a CLICK.
					final long dif = Now - _lastButtonPressTime;
					if (dif <= BUTTON_CLICK_TIME_MS)
						// Dispatch
						dispatchButtonEvent(new HardwareButtonEvent(instance, HardwareButtonEvent.EventType.CLICK, _currentShiftState, event));
				}

				// Dispatch event
				dispatchButtonEvent(new HardwareButtonEvent(instance, Type, _currentShiftState, event));

				// Forget the last press unless this is a new one
				_lastButtonPress = null;

				// Process button
				final boolean isShiftState = Button.hasFlag(ButtonFlags.ShiftState);
				// Shift state changes only after dispatch. A shift button's own PRESS is
				// dispatched without itself set, and its RELEASE with itself still set. Repeats is
				// tested before HeldDown, so a button with both flags only repeats.
				if (Type == HardwareButtonEvent.EventType.PRESS) {

					_lastButtonPress = instance;
					_lastButtonPressTime = System.currentTimeMillis();

					// Determine which shift state we are in
					if (isShiftState) _currentShiftState.buttonPressed(Button);

					// Remember repeating and timing buttons
					if (Button.hasFlag(ButtonFlags.Repeats))
						repeatingButtonPressed(instance);
					else if (Button.hasFlag(ButtonFlags.HeldDown))
						holdButtonPressed(instance);

				} else if (Type == HardwareButtonEvent.EventType.RELEASE) {

					// Determine which shift state we are in
					if (isShiftState) _currentShiftState.buttonReleased(Button);

					// Remember repeating and timing buttons
					if (Button.hasFlag(ButtonFlags.Repeats))
						repeatingButtonReleased(instance);
					else if (Button.hasFlag(ButtonFlags.HeldDown))
						holdButtonReleased(instance);
				}

			} catch (IllegalArgumentException iae) {
				// An ID that names no HardwareButton makes valueOf throw IllegalArgumentException.
				// It is reported, and the event still counts as handled.
				ExceptionHandling.ProcessSysIo(iae, false);
			}

			// We've handled this event
			handled = true;
		}
		return handled;
	}

	/**
	 * Sends one CLICK at once, then another after 1100 ms, then one every 150 ms until release.
	 * Example: held 1.5 s gives clicks at 0, 1100, 1250 and 1400 ms.
	 */
	private void repeatingButtonPressed (ButtonInstance instance) {

		// Simulate an initial click
		dispatchButtonEvent(new HardwareButtonEvent(instance, HardwareButtonEvent.EventType.CLICK, _currentShiftState, null));

		// Timer not created?
		if (_reapeatTimer == null) {

			// The timer is created once and shared, so only one button repeats at a time. A new
			// repeating press replaces the target.
			_reapeatTimer = new Timer(BUTTON_REPEAT_RATE_MS, new ActionListener() {
				@Override
				public void actionPerformed (ActionEvent e) {
					// Dispatch event
					if (_reapeatingButton != null)
						dispatchButtonEvent(new HardwareButtonEvent(_reapeatingButton, HardwareButtonEvent.EventType.CLICK, _currentShiftState, null));
				}
			});
			_reapeatTimer.setInitialDelay(BUTTON_REPEAT_DELAY_MS);
			_reapeatTimer.setRepeats(true);
		}

		// Remember button
		_reapeatingButton = instance;
		// restart brings back the full initial delay for each new press.
		_reapeatTimer.restart();
	}

	/**
	 * Releasing any button other than the one now repeating leaves the timer running.
	 */
	private void repeatingButtonReleased (ButtonInstance instance) {
		// Did we get the button not pressed?
		if (instance.equals(_reapeatingButton)) {
			_reapeatingButton = null;
			if (_reapeatTimer != null) _reapeatTimer.stop();
		}
	}

	/**
	 * A HeldDown button gets a single HOLD 1200 ms after the press, unless it is released first. A
	 * new press restarts the countdown and replaces the held button.
	 */
	private void holdButtonPressed (ButtonInstance instance) {

		// Timer not created?
		if (_holdTimer == null) {
			_holdTimer = new Timer(BUTTON_HOLD_PERIOD_MS, new ActionListener() {
				@Override
				public void actionPerformed (ActionEvent e) {
					// Dispatch event
					if (_holdingButton != null)
						dispatchButtonEvent(new HardwareButtonEvent(_holdingButton, HardwareButtonEvent.EventType.HOLD, _currentShiftState, null));
				}
			});
			// Fires once, so each press yields at most one HOLD.
			_holdTimer.setRepeats(false);
		}

		// Remember button
		_holdingButton = instance;
		_holdTimer.restart();
	}

	/**
	 * Releasing any button other than the one now held leaves the HOLD pending.
	 */
	private void holdButtonReleased (ButtonInstance instance) {
		// Did we get the button not pressed?
		if (instance.equals(_holdingButton)) {
			_holdingButton = null;
			if (_holdTimer != null) _holdTimer.stop();
		}
	}

	/** Simulate mouse button click (does not pass through IO layer!). */
	public void simulateButtonClick (HardwareButton Button) {
		// Skips click, repeat and hold timing. The event carries a null instance ID and null raw
		// event, but uses the current shift state.
		dispatchButtonEvent(new HardwareButtonEvent(new ButtonInstance(Button, null), HardwareButtonEvent.EventType.CLICK, this._currentShiftState, null));
	}

	/** Dispatch the button events to the various listeners */
	private boolean dispatchButtonEvent (HardwareButtonEvent evt) {

		// Encoder button is always interesting
		if (evt.getButton() == HardwareButton.ENCODER_BUTTON) {
			// Is someone listening?
			if (!_encoderEventListeners.isEmpty()) {
				// Iterate listeners
				final HardwareEncoderListener.HardwareEncoderEvent encoderEvt = new HardwareEncoderListener.HardwareEncoderEvent(evt.getInstanceID().intValue(), HardwareEncoderListener.HardwareEncoderEvent.EventType.Click);
				for (final HardwareEncoderListener listener : _encoderEventListeners)
					listener.hardwareEncoderChanged(encoderEvt);
				evt.consume();
			}
		} else {
			// Also dispatch other button clicks
			// If there is a button component for this, try dispatching to it first
			final KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			final Component Focus = KFM.getFocusOwner();
			// The focus owner is asked first. If it is also in the listener list and does not
			// consume, it is called again below.
			if ((Focus != null) && (Focus instanceof HardwareButtonProcessor))
				((HardwareButtonProcessor) Focus).hardwareButtonClicked(evt);

			// If not handled, pass on to all listeners
			if (!evt.isConsumed())
				for (final HardwareButtonProcessor listener : _hardwareButtonListeners) {
					// Stops at the first listener that consumes.
					listener.hardwareButtonClicked(evt);
					if (evt.isConsumed()) break;
				}

			// If not handled, Dispatch to keyboard dispatcher.
			// Enter button is special. Only send it if not using a shift state
			if (!evt.isConsumed() && (Focus != null) && evt.isClick()) {
				// And if the enter key is the button, only send that if it is unshifted
				if ((evt.getButton() == HardwareButton.ENTER) && !evt.isUnshifted()) {
					if (_log.isLoggable(Level.FINE))
						_log.fine("Enter button not consumed through normal dispatch. Not using dispatchKeyEvent because of shift state.");
				} else {
					if (_log.isLoggable(Level.FINE))
						_log.log(Level.FINE, "IO Event not consumed through hardwareButtonClicked. Using dispatchKeyEvent for CharCode: {0} KeyCode: {1}",
							new Object[] {evt.getButton().getCharCode(), Integer.toHexString(evt.getButton().getKeyCode())});
					if (dispatchKeyEvent(KFM, Focus, evt.getButton()))
						evt.consume();
				}
			}
		}

		// Log?
		if (!evt.isConsumed() && _log.isLoggable(Level.FINE))
			_log.fine(String.format("DispatchIOEvent not consumed. Button: %s Type: %s", evt.getButton(), evt.getEventType()));

		return evt.isConsumed();
	}

	/** Process keyboard events */
	private static boolean dispatchKeyEvent (KeyboardFocusManager KFM, Component Focus, HardwareButton Button) {

		// Mimics one real keystroke: PRESSED, TYPED, RELEASED, in that order. A key code of 0
		// skips PRESSED and RELEASED, and CHAR_UNDEFINED skips TYPED. KEY_5 sends all three, LEFT
		// sends PRESSED and RELEASED, and KEY_DOT sends only TYPED. The result is true if any of
		// them was consumed.
		boolean isConsumed = false;

		// Key event for events with KeyCode
		if (Button.getKeyCode() != KeyEvent.VK_UNDEFINED) {
			final KeyEvent ke = new KeyEvent(Focus, KeyEvent.KEY_PRESSED, 0, 0, Button.getKeyCode(), Button.getCharCode());
			KFM.dispatchKeyEvent(ke);
			isConsumed = isConsumed || ke.isConsumed();
		}

		// Key event for events with char
		if (Button.getCharCode() != KeyEvent.CHAR_UNDEFINED) {
			final KeyEvent ke = new KeyEvent(Focus, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, Button.getCharCode());
			KFM.dispatchKeyEvent(ke);
			isConsumed = isConsumed || ke.isConsumed();
		}

		// Key event for events with KeyCode
		if (Button.getKeyCode() != KeyEvent.VK_UNDEFINED) {
			final KeyEvent ke = new KeyEvent(Focus, KeyEvent.KEY_RELEASED, 0, 0, Button.getKeyCode(), Button.getCharCode());
			KFM.dispatchKeyEvent(ke);
			isConsumed = isConsumed || ke.isConsumed();
		}

		return isConsumed;
	}

	/**
	 * Only stops the timers. The tracked buttons stay set, and a later release still clears them.
	 */
	void suspendingUpdates () {
		// Keep timing buttons from getting out of control
		if (_reapeatTimer != null) _reapeatTimer.stop();
		if (_holdTimer != null) _holdTimer.stop();
	}

	/** Synthesize function keys F1-F12 from softmenu buttons. */
	public void dispatchSoftMenuAsFunctionKey (Component source, int menuInstance) {
		// menuInstance 1 gives key 112 (F1) and 12 gives 123 (F12). Only PRESSED and RELEASED are
		// sent, with no TYPED.
		if(menuInstance <= 12) {
			final int key = KeyEvent.VK_F1 + (menuInstance-1);
			final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// Dispatch a keypress
			KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
			kfm.dispatchEvent(ke);
			// Dispatch a button release
			ke = new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
			kfm.dispatchEvent(ke);
		}
	}
	
	/**
	 * Identifies one physical control as a button plus an optional instance ID. equals and
	 * hashCode use the same two fields.
	 */
	static class ButtonInstance {

		public ButtonInstance (HardwareButton Button, Integer Instance) {
			this.Button = Button;
			this.Instance = Instance;
		}
		public final HardwareButton Button;
		public final Integer Instance;

		@Override
		public boolean equals (Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			return equals((ButtonInstance) obj);
		}

		public boolean equals (ButtonInstance other) {
			if (other == null) {
				return false;
			}
			if (this.Button != other.Button) {
				return false;
			}
			// Instance is compared by value. The reference check covers both being null, and null
			// against non-null is unequal.
			if (this.Instance != other.Instance && (this.Instance == null || !this.Instance.equals(other.Instance))) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode () {
			int hash = 7;
			hash = 23 * hash + (this.Button != null ? this.Button.hashCode() : 0);
			hash = 23 * hash + (this.Instance != null ? this.Instance.hashCode() : 0);
			return hash;
		}
	}
}
