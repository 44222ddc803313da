/*
 * Draws a range as a rounded bubble within one row of cells, with the range's start address in the
 * first cell and an optional label starting in the second cell. Colors come from a ColorGroup.
 * Replacing them through setColors notifies the range's change listeners, so a grid holding the
 * range repaints.
 */
package meldeto.controls.dmxgrid;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

import meldeto.styles.ColorGroup;
import meldeto.uielements.DrawString;
import meldeto.util.DmxAddress;

public class BubbleRange extends Range {
    /**
     * Bubble geometry in pixels, relative to the range's own origin: the bubble starts at x 4 and
     * y 8, is 24 high and has corner arcs of 20.
     */
    private static final int Bubble_Height = 24;
    private static final int Bubble_ArcSize = 20;
    private static final int Bubble_X_Offset = 4;
    private static final int Bubble_Top_Offset = 8;
    private static final int Bubble_Border_Size = 3;

    private ColorGroup colors;

    public void setColors(ColorGroup colors) {
        this.colors = colors;
        fireChange();
    }

    private String Text;

    public String getText() {
        return this.Text;
    }

    public void setText(String Text) {
        this.Text = Text;
    }

    /**
     * Caller-owned payload carried with the range; nothing in this class reads it.
     */
    private Object extraData;

    public Object getExtraData() {
        return this.extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public BubbleRange(DmxAddress dmxAddress, int channelCount, int uniqueID,
            String Text, ColorGroup colors) {
        super(dmxAddress, channelCount, uniqueID);
        this.colors = colors;
        this.Text = Text;
    }

    @Override
    public void Draw(Graphics2D G, Color parentBackgroundColor, int TotalWidth,
            Dimension cellSize) {
        int StartY = Bubble_Top_Offset;
        // Width is TotalWidth minus 8, so a three-channel range of 38-pixel cells (TotalWidth 114)
        // gets a bubble 106 wide starting at x 4.
        Rectangle Bounds = new Rectangle(Bubble_X_Offset, StartY, TotalWidth - Bubble_Top_Offset,
                Bubble_Height);

        // Blank out behind the text
        Rectangle TextBounds = null;
        // The label starts one cell in, leaving the first cell for the start address. The blanked
        // area is rounded up to whole cells: 50 pixels of text over 38-pixel cells gives
        // ceil(1.32) = 2 cells, or 76 pixels, painted in the parent background so the grid's
        // digits under the label are hidden. This runs before the bubble is filled, so the bubble
        // paints over the part of it that it covers.
        if ((Text != null) && !Text.isEmpty()) {
            TextBounds = new Rectangle(Bounds);
            TextBounds.x += cellSize.width;
            TextBounds.width -= cellSize.width;
            Dimension TextSize = DrawString.CalculateSize(G, Text);
            int BlackOutCells = (int) Math.ceil((double) TextSize.width / cellSize.width);
            int BlackOutWidth = BlackOutCells * cellSize.width;
            G.setColor(parentBackgroundColor);
            G.fillRect(TextBounds.x, TextBounds.y, BlackOutWidth, TextBounds.height);
        }

        // Draw the bubble
        G.setColor(colors.getBackColor());
        G.fillRoundRect(Bounds.x, Bounds.y, Bounds.width, Bounds.height, Bubble_ArcSize,
                Bubble_ArcSize);
        if (colors.getBorderColor() != null) {
            G.setColor(colors.getBorderColor());
            Stroke OldStroke = null;
            // The 3-pixel stroke is set only for the border, and the previous stroke is put back
            // in finally, so later drawing on the same Graphics keeps its old line width.
            try {
                OldStroke = G.getStroke();
                G.setStroke(new BasicStroke(Bubble_Border_Size));
                G.drawRoundRect(Bounds.x, Bounds.y, Bounds.width, Bounds.height, Bubble_ArcSize,
                        Bubble_ArcSize);
            } finally {
                if (OldStroke != null) {
                    G.setStroke(OldStroke);
                }
            }
        }

        // Draw the start address of the range
        G.setColor(colors.getForeColor());
        // The address goes in the first cell, at the top of the row, on top of the bubble.
        DrawString.draw(G, Integer.toString(getLineStartAddress()),
                new Rectangle(new Point(0, 0), cellSize), DrawString.TextAlign.Center,
                DrawString.VerticalAlign.Middle);

        if (TextBounds != null) {
            TextBounds.y = 0;
            TextBounds.height = cellSize.height;
            // The label is clipped to the bubble's right edge, so long text never spills past the
            // range into neighbouring cells; the clip stays set on G after return.
            G.setClip(0, 0, TotalWidth - Bubble_Top_Offset, cellSize.height);
            DrawString.draw(G, Text, TextBounds,
                    DrawString.TextAlign.Left,
                    DrawString.VerticalAlign.Middle);
        }
    }
}
