package meldeto.realtime;

import java.awt.event.KeyEvent;
import java.util.EnumSet;

/** Identifies each hardware button, be it actual hardware, or a simulated hardware button in the GUI. */
public enum HardwareButton
{
	// ------ Modes

	/** "Run" mode -- used during a show normally */
	RUN,
	RECORD,
	/** "Setup" mode -- used to establish information about how other modes will operate */
	SETUP,

	// --------- Sub modes

	PREVIEW,

	// --------- Playback Areas

	STAGE,
	STACK,
	SUBMASTER,
	CHASE,
	SUPERFADER,
	
	// ------- Playback controls

	PATTERN,
	RATE,
	CUE,

	// ---------- Controls

	PAGE,
	GROUP,
	MANUAL_MODE,
	RELEASE,
	/**
	 * Carries an InstanceID, and all its events go to encoder listeners instead of button
	 * processors.
	 */
	ENCODER_BUTTON(ButtonFlags.MultipleInstance),

	// ---------- Key pad

	KEY_0('0', KeyEvent.VK_0),
	KEY_1('1', KeyEvent.VK_1),
	KEY_2('2', KeyEvent.VK_2),
	KEY_3('3', KeyEvent.VK_3),
	KEY_4('4', KeyEvent.VK_4),
	KEY_5('5', KeyEvent.VK_5),
	KEY_6('6', KeyEvent.VK_6),
	KEY_7('7', KeyEvent.VK_7),
	KEY_8('8', KeyEvent.VK_8),
	KEY_9('9', KeyEvent.VK_9),
	/**
	 * Character only, so the keyboard fallback sends just KEY_TYPED.
	 */
	KEY_DOT('.'),

	/**
	 * No character or key code, so these never reach the keyboard fallback. Holding them only sets
	 * shift state.
	 */
	KEY_SHAMROCK(ButtonFlags.ShiftState),
	CLEAR(ButtonFlags.ShiftState),
	/**
	 * Character only. Falls back to a KEY_TYPED newline, and only when no shift button is held.
	 */
	ENTER('\n'),

	/**
	 * Key code only, so no KEY_TYPED is sent. Repeats while held.
	 */
	LEFT(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_LEFT, ButtonFlags.Repeats),
	RIGHT(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_RIGHT, ButtonFlags.Repeats),
	UP(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_UP, ButtonFlags.Repeats),
	DOWN(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_DOWN, ButtonFlags.Repeats),

	// ------ Function Channel Attributes

	CHANNEL('C'),
	DIMMER('D'),
	THRU('T'),
	AND('A'),
	LEVEL('L'),
	EXCEPT('E'),

	// -------- Soft Menues
	SOFTMENU_COLOR,
	SOFTMENU_BEAM,
	SOFTMENU_POSITION,
	/**
	 * Sends HOLD after a long press, and carries an InstanceID for each soft key.
	 */
	SOFTMENU(ButtonFlags.HeldDown, ButtonFlags.MultipleInstance)
	;

	/** Button with neither a character nor a key code */
	HardwareButton () {
		// VK_UNDEFINED means no key code, and CHAR_UNDEFINED means no character.
		this(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_UNDEFINED);
	}
	HardwareButton (ButtonFlags ... flags) {
		this(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_UNDEFINED, flags);
	}
	HardwareButton (char CharCode) {
		this(CharCode, KeyEvent.VK_UNDEFINED);
	}
	HardwareButton (char CharCode, int KeyCode) {
		this(CharCode, KeyCode, new ButtonFlags[0]);
	}
	HardwareButton (char CharCode, int KeyCode, ButtonFlags ... flags) {
		this._CharCode = CharCode;
		this._KeyCode = KeyCode;
		// Flags go into an EnumSet, so a flag passed twice is kept once.
		this._flags = EnumSet.noneOf(ButtonFlags.class);
		for (int index=0; index<flags.length; index++)
			_flags.add(flags[index]);
	}

	public char getCharCode () { return _CharCode; }
	public int getKeyCode () { return _KeyCode; }
	boolean hasFlag (ButtonFlags flag) { return _flags.contains(flag); }
	public boolean isMode () { return s_modes.contains(this); }
	public boolean isSubMode () { return s_subModes.contains(this); }
	public boolean isSoftMenuArea () { return s_softMenuArea.contains(this); }

	private final char _CharCode;
	private final int _KeyCode;
	private final EnumSet<ButtonFlags> _flags;

	private static final EnumSet s_modes = EnumSet.of(
		RUN, SETUP);
	private static final EnumSet s_subModes = EnumSet.of(
		STAGE, STACK, SUBMASTER, CHASE);
	private static final EnumSet s_softMenuArea = EnumSet.of(
		SOFTMENU_COLOR, SOFTMENU_BEAM, SOFTMENU_POSITION);
}
