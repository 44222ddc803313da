package meldeto.osk;

/**
 * Tells the OnScreenKeyboard what type of field is focused
 */
public enum KeyboardMode {

    /**
     * The mode a target reports through OnScreenKeyboardTarget.getOskMode().
     */
    None,
    Text,
    Numeric,
	Attribute

}
