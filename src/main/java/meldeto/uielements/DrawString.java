/*
 * Text drawing helpers that place one string or several lines inside a rectangle with horizontal
 * and vertical alignment, measuring with the Graphics2D's current font. The single-line form can
 * report where it drew through outDrawnBounds. The multi-line form measures all lines and then
 * steps the baseline by an equal share of their total height.
 */
package meldeto.uielements;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class DrawString
{
    public enum TextAlign {
        Left,
        Center,
        Right
    }
    
    public enum VerticalAlign {
        Top,
        Middle,
        Bottom
    }
    
    /**
     * Bottom alignment puts the baseline on the rectangle's bottom edge.
     */
    public static void draw(Graphics2D g, String text, Rectangle bounds, TextAlign Align) {
        draw(g, text, bounds, Align, VerticalAlign.Bottom);
    }
    
    public static void draw(Graphics2D g, String text, Rectangle bounds, TextAlign Align, VerticalAlign VAlign) {
        draw(g, text, bounds, Align, VAlign, null);
    }
    
    public static void draw(Graphics2D g, String text, Rectangle bounds, TextAlign Align, VerticalAlign VAlign, Rectangle outDrawnBounds) {
        Dimension stringSize = CalculateSize(g, text);
        int x = bounds.x;
        switch (Align) {
            case Right: {
                // The compound assignment truncates the double result into x. Text wider than the
                // box gets a negative offset and starts left of bounds.x.
                x += (bounds.width - stringSize.getWidth());
                break;
            }
            case Center: {
                double RemainingWidth = bounds.getWidth() - stringSize.getWidth();
                // Centering shifts only when space remains, so text that is too wide starts at the
                // left edge. For example, width 100 and text 30 wide give x += 35.
                if (RemainingWidth > 0) x += (int)RemainingWidth / 2.0;
                break;
            }
        }
        
        int y;
        switch (VAlign) {
            case Top: {
                // The baseline goes one full string height below the top. That height includes the
                // descent, so the glyphs sit slightly below the top edge.
                y = bounds.y + (int)stringSize.getHeight();
                break;
            }
            case Middle: {
                FontMetrics fm = g.getFontMetrics();
                // Centers the ascent-plus-descent box on the middle, moves down to the baseline
                // and raises it by one pixel. For example, y 0, height 20, ascent 12 and descent 4
                // give 0 + 10 - 8 + 12 - 1 = 13.
                y = (bounds.y + (bounds.height / 2) - (fm.getAscent() + fm.getDescent()) / 2) + fm.getAscent() - 1;
                break;
            }
            default: {
                y = bounds.y + bounds.height;
                break;
            }
        }
        
        g.drawString(text, x, y);
        if (outDrawnBounds != null) {
            // The reported location is the baseline point passed to drawString, not the text's
            // top-left corner.
            outDrawnBounds.setLocation(x, y);
            outDrawnBounds.setSize(stringSize);
        }
    }
    
    public static void draw(Graphics2D g, String[] lines, Rectangle bounds, TextAlign Align, VerticalAlign VAlign) {
        Dimension stringSize = CalculateSize(g, lines);
        // Integer division spreads the total height evenly over the lines, and an empty array
        // makes it throw ArithmeticException.
        int LineHeight = (int)stringSize.getHeight() / lines.length;
        int y;
        switch (VAlign) {
            case Top: {
                y = bounds.y + LineHeight;
                break;
            }
            case Middle: {
                y = (bounds.y + (bounds.height / 2) - ((int)stringSize.getHeight() / 2));
                FontMetrics fm = g.getFontMetrics();
                y += fm.getAscent() - 1;
                break;
            }
            default: {
                // The block is placed so the last line's baseline lands on the bottom edge.
                y = bounds.y + (bounds.height - (int)stringSize.getHeight()) + LineHeight;
                break;
            }
        }
        
        for (String line : lines) {
            int x = bounds.x;
            switch (Align) {
                case Right: {
                    Dimension lineSize = CalculateSize(g, line);
                    x += (bounds.width - lineSize.getWidth());
                    break;
                }
                case Center: {
                    Dimension lineSize = CalculateSize(g, line);
                    double RemainingWidth = bounds.getWidth() - lineSize.getWidth();
                    if (RemainingWidth > 0) x += (int)RemainingWidth / 2.0;
                    break;
                }
            }
            g.drawString(line, x, y);
            // Each line is aligned on its own width, but all lines share the same step.
            y += LineHeight;
        }
    }
    
    public static Dimension CalculateSize(Graphics2D g, String text) {
        FontRenderContext frc = g.getFontRenderContext();
        Rectangle2D stringSize = g.getFont().getStringBounds(text, frc);
        return new Dimension((int)stringSize.getWidth(), (int)stringSize.getHeight());
    }
    
    public static Dimension CalculateSize(Graphics2D g, String[] text) {
        FontRenderContext frc = g.getFontRenderContext();
        Font font = g.getFont();
        Dimension rv = new Dimension();
        for (String Line : text) {
            if (Line.isEmpty()) {
                // An empty line adds the line height of "x" so blank lines still take vertical
                // space.
                rv.height += font.getLineMetrics("x", frc).getHeight();
            } else {
                Rectangle2D stringSize = font.getStringBounds(Line, frc);
                // The compound assignment truncates each line's height to int as it is added, so
                // the total can fall slightly below the exact sum.
                rv.height += stringSize.getHeight();
                rv.width = (int)Math.max(rv.width, stringSize.getWidth());
            }
        }
        return rv;
    }
}
