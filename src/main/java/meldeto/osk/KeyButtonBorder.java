/*
 * Border for keyboard keys. It draws a two-pixel shadow along the bottom and right edges and can
 * round any chosen set of corners. The corner pixels at the ends of the shadow are tinted with
 * light-shadow and parent-background colors so the shadow fades into the surroundings. For each
 * corner in the set, it calls RoundedCornersBorder.DrawCorner with the key's inside color and the
 * parent's color, then overlays a corner image for the north-east, south-east and south-west
 * corners. The corner set is supplied through KeyButton.setRoundedCorners.
 */
package meldeto.osk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.border.AbstractBorder;

import meldeto.application.ResourceManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.styles.Styles;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;

class KeyButtonBorder extends AbstractBorder {
    
    /**
     * Empty by default, so keys are square until corners are set.
     */
    private EnumSet<Corners> _Corners = EnumSet.noneOf(Corners.class);
    private Dimension _CornerSize = new Dimension(8, 8);
    /**
     * Insets are ordered top, left, bottom, right: 2 pixels at the bottom and right hold the two
     * shadow lines.
     */
    private Insets _Insets = new Insets(0, 0, 2, 2);

    /**
     * Loaded once per class and shared by every key's border.
     */
    private static final ImageIcon s_Corner_NE = new ImageIcon(ResourceManager.getResource("images/oskkey_topright.png"));
    private static final ImageIcon s_Corner_SE = new ImageIcon(ResourceManager.getResource("images/oskkey_bottomright.png"));
    private static final ImageIcon s_Corner_SW = new ImageIcon(ResourceManager.getResource("images/oskkey_bottomleft.png"));

    public void setCorners(EnumSet<Corners> value) {
        _Corners = value;
    }

    public EnumSet<Corners> getCorners() {
        return _Corners;
    }

    public Dimension getCornerSize() {
        return _CornerSize;
    }

    public void setCornerSize(Dimension value) {
        _CornerSize = value;
    }

    public void setBorderInsets(Insets i) {
        // Cloned, so later changes to the caller's Insets don't reach this border.
        _Insets = (Insets) i.clone();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return _Insets;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the caller's object instead of returning the internal one, with Insets.set ordered
        // top, left, bottom, right.
        insets.set(_Insets.top, _Insets.left, _Insets.bottom, _Insets.right);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        // The outside color comes from the parent, so the key must already be inside a container
        // when painted.
        Color OutsideColor = c.getParent().getBackground();

        /* Draw the outline */
        g.setColor(Styles.OskButton_DarkShadow);
        // bottom/right shadow lines
        int BottomY = y + height - 2;
        // Example: x 0, width 40, height 20 gives RightX 38 and BottomY 18 for the inner dark
        // lines. The increments below move the outer lines to column 39 and row 19.
        int RightX = x + width - 2;
        g.drawLine(x + 1, BottomY, RightX, BottomY); // bottom
        g.drawLine(RightX, y + 1, RightX, BottomY); // right
        g.setColor(Styles.OskButton_LightShadow);
        g.drawLine(x, BottomY, x, BottomY); // bottom-left
        g.drawLine(RightX, y, RightX, y); // top-right

        // The outer lines are drawn in the light-shadow color still set above.
        BottomY++;
        RightX++;
        g.drawLine(x + 1, BottomY, RightX, BottomY); // bottom
        g.drawLine(RightX, y + 1, RightX, BottomY); // right
        // The outermost end pixels take the parent color so the shadow corners blend into the
        // background.
        g.setColor(OutsideColor);
        g.drawLine(x, BottomY, x, BottomY); // bottom-left
        g.drawLine(RightX, y, RightX, y); // top-right

        for (Corners OneCorner : getCorners()) {
            // While the button is both armed and pressed, the corner is filled with the same color
            // KeyButtonUI uses for the pressed face.
            Color InsideColor = c.getBackground();
            if (c instanceof AbstractButton) {
                ButtonModel Model = ((AbstractButton) c).getModel();
                if (Model.isArmed() && Model.isPressed())
                    InsideColor = Styles.OskButton_Face_Pressed;
            }
            RoundedCornersBorder.DrawCorner(g, new Rectangle(x, y, width, height), OneCorner, _CornerSize,
                    InsideColor, OutsideColor);
            switch (OneCorner) {
                // North-west gets only the drawn corner, with no image overlay.
                case NORTH_WEST:
                    break;
                case SOUTH_EAST:
                    s_Corner_SE.paintIcon(c, g, x + width - s_Corner_SE.getIconWidth(), 
                            y + height - s_Corner_SE.getIconHeight());
                    break;
                case NORTH_EAST:
                    s_Corner_NE.paintIcon(c, g, x + width - s_Corner_NE.getIconWidth(), y);
                    break;
                case SOUTH_WEST:
                    s_Corner_SW.paintIcon(c, g, x, y + height - s_Corner_SW.getIconHeight());
                    break;
                default:
                    // Any other Corners constant throws.
                    throw new UnexpectedEnumerationException(OneCorner);
            }
        }
    }
}
