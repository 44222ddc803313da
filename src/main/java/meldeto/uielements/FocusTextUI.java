/*
 * A Metal text-field UI that fills its field with Styles.focusColor while the field holds
 * permanent focus. When focus leaves, it restores the earlier background. The UI registers itself
 * as the field's focus listener on install and removes itself on uninstall. savedBackgroundColor
 * carries the original colour from focusGained to focusLost.
 */
package meldeto.uielements;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalTextFieldUI;

import meldeto.styles.Styles;

public class FocusTextUI extends MetalTextFieldUI implements FocusListener {
    
    private Color savedBackgroundColor;

    @Override
    public void focusGained(FocusEvent e) {
        if (!e.isTemporary()) {
            // The colour is saved only when none is held, so a repeated focusGained does not
            // capture the highlight as the original.
            if (savedBackgroundColor == null) {
                savedBackgroundColor = e.getComponent().getBackground();
            }
            // Wrapping the colour in ColorUIResource marks it as a UI default rather than a colour
            // set by the application.
            e.getComponent().setBackground(new ColorUIResource(Styles.focusColor));
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // If the field is disabled when focus leaves, the highlight stays and the saved colour is
        // kept for a later focus loss.
        if (!e.isTemporary() && savedBackgroundColor != null && e.getComponent().isEnabled()) {
            e.getComponent().setBackground(savedBackgroundColor);
            savedBackgroundColor = null;
        }
    }

    @Override
    protected void installListeners() {
        getComponent().addFocusListener(this);
        super.installListeners(); 
    }

    @Override
    protected void uninstallListeners() {
        getComponent().removeFocusListener(this);
        super.uninstallListeners(); 
    }
}
