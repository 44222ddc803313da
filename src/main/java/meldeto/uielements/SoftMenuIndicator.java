/*
 * Draws a small overlay image with a menu number centred over it. The image is loaded once in the
 * static initializer and is shared by every static method. calculateX and calculateY give the
 * image's offset within an area for a chosen alignment. draw paints the image at absolute
 * coordinates and then writes the number inside the image bounds, shrunk by fixed padding.
 */
package meldeto.uielements;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

import meldeto.application.ResourceManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.styles.Styles;
import meldeto.util.Utilities;

public class SoftMenuIndicator {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private static final ImageIcon s_softKeyMenuOverlay;
    /**
     * Padding between the image edge and the number's text area: 3 at the top, 3 on the left, 4 at
     * the bottom and 3 on the right.
     */
    private static final Insets s_softKeyMenuInsets = new Insets(3, 3, 4, 3);

    static {
        s_softKeyMenuOverlay = new ImageIcon(ResourceManager.getResource("images/softkey_indicator_overlay.png"));
    }

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    public static int calculateX(int totalWidth, DrawString.TextAlign align) {
        switch (align) {
            case Left:
                return 0;
            case Center:
                // Example: a total width of 100 and an icon 20 wide gives 50 - 10 = 40; the result
                // is relative to the area's origin.
                return (totalWidth / 2) - (s_softKeyMenuOverlay.getIconWidth() / 2);
            case Right:
                return totalWidth - s_softKeyMenuOverlay.getIconWidth();
            default:
                // Any alignment value not listed above is rejected here.
                throw new UnexpectedEnumerationException(align);
        }
    }

    public static int calculateY(int totalHeight, DrawString.VerticalAlign valign) {
        switch (valign) {
            case Top:
                return 0;
            case Middle:
                return (totalHeight / 2) - (s_softKeyMenuOverlay.getIconHeight() / 2);
            case Bottom:
                return totalHeight - s_softKeyMenuOverlay.getIconHeight();
            default:
                throw new UnexpectedEnumerationException(valign);
        }
    }

    public static void draw(Graphics2D g, int menuNumber, int x, int y) {
        Rectangle r = new Rectangle(x, y, s_softKeyMenuOverlay.getIconWidth(), s_softKeyMenuOverlay.getIconHeight());
        // No component is passed to paintIcon; the image is painted with its top-left at the given
        // point.
        s_softKeyMenuOverlay.paintIcon(null, g, r.x, r.y);

        // Shrinking the rectangle confines the centred number to the image area minus the padding.
        Utilities.shrinkRectangle(r, s_softKeyMenuInsets);
        g.setColor(Styles.softKeyMenuTextColor);
        g.setFont(Styles.softKeyMenuIndicatorFont);
        DrawString.draw(g, Integer.toString(menuNumber), r, DrawString.TextAlign.Center);
    }

}
