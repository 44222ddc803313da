package meldeto.uielements;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalButtonUI;

import meldeto.styles.Styles;

/**
 * For icon buttons that paint no focus rectangle: the text is drawn in the focused button colour
 * while the button holds keyboard focus.
 */
public class FocusButtonUI extends MetalButtonUI {

    @Override
    protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
        AbstractButton b = (AbstractButton) c;
        if (b.isFocusOwner() && b.getModel().isEnabled()) {
            FontMetrics fm = c.getFontMetrics(g.getFont());
            g.setColor(Styles.buttonFocusedForeground);
            BasicGraphicsUtils.drawStringUnderlineCharAt(c, (Graphics2D) g, text, b.getDisplayedMnemonicIndex(),
                    textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
        } else {
            super.paintText(g, c, textRect, text);
        }
    }
}
