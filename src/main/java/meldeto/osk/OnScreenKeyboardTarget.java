package meldeto.osk;

/**
 * Controls that are to be usable with the On-Screen Keyboard should implement this
 * interface.  The OSK will respond in the following ways:
 * -Report whether the OSK panel is showing
 * -Query the current Mode (from the KeyboardMode enum, which defines generic modes
 *      like Text, Numeric and Attribute).
 * -Offer the opportunity to customize the position of the OSK.
 * 
 * To use the OSK with your own controls, simply implement these methods
 */
public interface OnScreenKeyboardTarget {

    /**
     * The OSK queries this method to see what mode of operation it should select
     * when this field is focused.  Implementations should get a keyboard mode
     * from the KeyboardMode Enum.
     */
    KeyboardMode getOskMode();
    
    /** 
     * The OSK asks each target control for the offset at which its OSK button
     * should be placed relative to the control.
     */
    Offset getOskButtonOffset();
    

    /**
     * The OSK sometimes asks each target to perform an action.
     * This client decides what those actions mean.  For example:
     * <li>Default action:  Default a value
     * <li>Min action:  Set min value
     * 
     * Your control decides which action types it supports.
     */
    void onOskActionCommand(OskActionCommand MajorActionId);

    /**
     * Gives the target the opportunity to adjust where the OSK panel is placed.
     */
	void customizeOskPanelPosition(OskPosition oskPosition);

    /**
     * The OSK notifies clients when it has hidden or shown the OSK panel.
     * If the client field changes size or font size based on whether
     * the keyboard is visible or not, this is the opportunity to make
     * the change.
     */
	void onOskPanelShowing(boolean show);
}
