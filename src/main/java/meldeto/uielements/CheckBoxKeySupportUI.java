/*
 * A Metal check box UI that also responds to the Up and Down arrow keys. Pressing either key
 * triggers the button's "pressed" action and releasing it triggers "released".
 */
package meldeto.uielements;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class CheckBoxKeySupportUI extends MetalCheckBoxUI {
    @Override
    protected void installKeyboardActions(AbstractButton b)
    {
        // The default bindings are installed first, so these entries add to them rather than
        // replace them.
        super.installKeyboardActions(b);
        b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false) , "pressed");
        b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true) , "released");
        b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false) , "pressed");
        b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true) , "released");
    }
}
