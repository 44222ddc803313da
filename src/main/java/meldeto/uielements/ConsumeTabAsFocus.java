/*
 * A key listener that makes Tab always move focus. The Tab press is consumed, and the typed tab
 * character moves focus forward, or backward with Shift, before being consumed so the component
 * never inserts it.
 */
package meldeto.uielements;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ConsumeTabAsFocus implements KeyListener
{
    @Override public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_TAB) evt.consume();
    }
    
    @Override public void keyReleased(KeyEvent e) { }
    
    @Override public void keyTyped(KeyEvent evt) {
        if (evt.getKeyChar() == '\t') {
            if (evt.isShiftDown())
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            else
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            evt.consume();
        }
    }
}
