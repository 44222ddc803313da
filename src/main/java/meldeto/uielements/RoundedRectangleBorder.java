/*
 * Draws a rounded rectangle outline with a configurable stroke width, colour and corner size, and
 * when the transparent flag is set it also fills a band just inside that outline. Insets are twice
 * the line width on every side: one line width holds the outline and the other holds the band.
 * paintBorder fills the band first and then strokes the outline over it, putting back the previous
 * stroke afterwards. isBorderOpaque returns the negation of the transparent flag.
 */
package meldeto.uielements;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.border.AbstractBorder;

public class RoundedRectangleBorder extends AbstractBorder {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private int _LineWidth = 5;
    private Dimension _CornerSize = new Dimension(15, 15);
    /**
     * Passed unchanged to setColor before the outline is drawn.
     */
    protected Color _LineColor = null;
    /**
     * When null, the band is filled with the component's background instead.
     */
    protected Color _InnerColor = null;
    protected boolean _Transparent = true;

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    public boolean isTransparent() {
        return _Transparent;
    }

    public void setTransparent(boolean transparent) {
        _Transparent = transparent;
    }

    public Dimension getCornerSize() {
        return _CornerSize;
    }

    public void setCornerSize(Dimension value) {
        // Used doubled as the arc width and height, so each value acts as a corner radius.
        _CornerSize = value;
    }

    public int getLineWidth() {
        return _LineWidth;
    }

    public void setLineWidth(int value) {
        _LineWidth = value;
    }

    public Color getLineColor() {
        return _LineColor;
    }

    public void setLineColor(Color color) {
        _LineColor = color;
    }
    
    public Color getInnerColor() {
        return _InnerColor;
    }

    public void setInnerColor(Color color) {
        _InnerColor = color;
    }
    
    @Override
    public boolean isBorderOpaque() {
        return !_Transparent;
    }

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Example: line width 5 gives insets of 10 on every side.
        int Inset = _LineWidth * 2;
        insets.set(Inset, Inset, Inset, Inset);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Painting needs a Graphics2D, because the stroke is replaced.
        Graphics2D g2 = (Graphics2D) g;

        // Fill the inset band inside the line
        if (_Transparent) {
            // Example: line width 5 gives insets of 10, which become a 5-pixel band; the fill area
            // starts 5 in from each edge and is 10 narrower and 10 shorter.
            Insets I = getBorderInsets(c);
            // The strips start inside the line, so only the band beyond it is left of each inset.
            I.set(I.top - _LineWidth, I.left - _LineWidth, I.bottom - _LineWidth, I.right - _LineWidth);
            Rectangle fillBoundary = new Rectangle(x + _LineWidth, y + _LineWidth,
                                                   width - (_LineWidth * 2), height - (_LineWidth * 2));

            g2.setColor(_InnerColor != null ? _InnerColor : c.getBackground());
            // Only four strips of band width are filled, leaving the centre unpainted for the
            // component's own content. Left and right are taken off the width first, so the top
            // and bottom strips span only the gap between them.
            g2.fillRect(fillBoundary.x, fillBoundary.y, I.left, fillBoundary.height); // left edge
            fillBoundary.x = fillBoundary.x + I.left;
            fillBoundary.width -= I.left;
            g2.fillRect(fillBoundary.x + fillBoundary.width - I.right, fillBoundary.y, I.right, fillBoundary.height); // right edge
            fillBoundary.width -= I.right;
            g2.fillRect(fillBoundary.x, fillBoundary.y, fillBoundary.width, I.top); // top edge
            g2.fillRect(fillBoundary.x, fillBoundary.y + fillBoundary.height - I.bottom,
                        fillBoundary.width, I.bottom); // bottom edge
        }

        Stroke OldStroke = null;
        try {
            // Widths of 1 or less keep whatever stroke the Graphics already has.
            if (_LineWidth > 1) {
                OldStroke = g2.getStroke();
                g2.setStroke(new BasicStroke(_LineWidth));
                // BasicStroke is centred on the path, so shifting by half the width and shrinking
                // by the full width keeps the thick line inside the given bounds; 5/2 truncates to
                // 2.
                x += _LineWidth / 2;
                y += _LineWidth / 2;
                width -= _LineWidth;
                height -= _LineWidth;
            }

            g2.setColor(_LineColor);
            g2.drawRoundRect(x, y, width, height, _CornerSize.width * 2, _CornerSize.height * 2);
        } finally {
            // Only the stroke is put back; the colour stays set to the line colour.
            if (OldStroke != null) g2.setStroke(OldStroke);
        }
    }

}
