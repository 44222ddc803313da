/*
 * Keeps the set of buttons currently held: press adds, release removes, isEmpty reports that none
 * are held.
 */
package meldeto.realtime;

import java.util.HashSet;

/**
 * Tracks which hardware buttons are currently held down.
 */
class ShiftStateFlags {

    /**
     * Repeated presses of one button collapse, so a single release clears it.
     */
    HashSet<HardwareButton> _pressed = new HashSet<HardwareButton>();

    public void buttonPressed(HardwareButton button) {
        _pressed.add(button);
    }
    public void buttonReleased(HardwareButton Button) {
        _pressed.remove(Button);
    }

    public boolean isButtonPressed(HardwareButton Button) {
        return _pressed.contains(Button);
    }

    public boolean isEmpty() {
        return _pressed.isEmpty();
    }
}
