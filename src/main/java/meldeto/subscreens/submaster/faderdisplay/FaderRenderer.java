/*
 * Draws one fader cell. It first draws a stretched background image. For areas that support pages,
 * it then draws a page icon with the page number and a lock overlay. Last come the level
 * percentage, the step counter and the numbered title along the bottom. One Rectangle is shrunk at
 * each stage: paintBackground returns the area left after the insets and the page icon, and
 * paintInfo takes width off its right side for the level and step text before drawing the title in
 * what is left. Images and layout constants load once in the static block, and the level column
 * width is measured once and cached.
 */
package meldeto.subscreens.submaster.faderdisplay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import meldeto.application.Capabilities;
import meldeto.application.ResourceManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.uielements.CompositeBackgroundImage;
import meldeto.uielements.DrawString;
import meldeto.util.Utilities;

class FaderRenderer {

    /**
     * Passed as both dimensions to CompositeBackgroundImage.
     */
    private static final int CORNER_SIZE = 12;
    private static final Rectangle s_pageTextBounds;
    private static final Icon s_page_icon_normal;
    private static final Icon s_page_icon_hold;
    private static final Icon s_page_icon_lock_overlay;
    private static final CompositeBackgroundImage s_background;
    private static final Point s_pageIconLocation = new Point(8, 6);
    private static final Insets s_backgroundInsets;
    /**
     * -1 means not yet measured; paintInfo sets it on first use from the widest text, "100%".
     */
    private static int s_LevelTextWidth = -1;


    static {
        s_page_icon_normal = new ImageIcon(ResourceManager.getResource("images/page_icon_normal.png"));
        s_page_icon_lock_overlay = new ImageIcon(ResourceManager.getResource("images/page_icon_lock_overlay.png"));
        s_page_icon_hold = new ImageIcon(ResourceManager.getResource("images/page_icon_hold.png"));
        s_background = new CompositeBackgroundImage(ResourceManager.getResource("images/submaster_fader.png"), new Dimension(CORNER_SIZE, CORNER_SIZE));
        // The page number box sits at (14, 16), offset from the icon location, and is 17 by 13
        // pixels.
        s_pageTextBounds = new Rectangle(s_pageIconLocation.x + 6, s_pageIconLocation.y + 10, 17, 13);
        s_backgroundInsets = new Insets(14, 8, 12, 8);
    }


    /**
     * Renders the fader item on the screen.
     *
     * @param g    graphics context to draw to.
     * @param Data Data to render
     * @param size Size of the fader item
     * @param area The fader area.
     */
    public static void paint(Graphics2D g, FaderItem Data, Dimension size, Area area) {
        g.setColor(Styles.labelblack);
        Rectangle innerArea = paintBackground(g, Data, size, area);
        paintInfo(g, Data, innerArea);
    }

    private static Rectangle paintBackground(Graphics2D g, FaderItem Data, Dimension size, Area area) {
        // The background always covers the whole cell, whatever the area.
        s_background.draw(g, 0, 0, size.width, size.height);
        Rectangle innerArea = new Rectangle(new Point(0, 0), size);
        Utilities.shrinkRectangle(innerArea, s_backgroundInsets);
        if (Capabilities.getSupportsPages(area)) {
            Icon pageIcon = getPageIcon(Data);
            pageIcon.paintIcon(null, g, s_pageIconLocation.x, s_pageIconLocation.y);
            // The new left edge is 2 pixels right of the icon; a 30-pixel icon gives 8 + 30 + 2 =
            // 40.
            int newX = s_pageIconLocation.x + pageIcon.getIconWidth() + 2;
            // Keeps the right edge in place while moving the left edge: with inset x 8 and newX
            // 40, the width drops by 32.
            innerArea.width += innerArea.x - newX;
            innerArea.x = newX;
            // Page 0 shows the icon without a number.
            if (Data.getPage() > 0) {
                g.setFont(Styles.submasterPageFont);
                String PageText = Integer.toString(Data.getPage());
                DrawString.draw(g, PageText, s_pageTextBounds, DrawString.TextAlign.Center);
            }
            if (Data.isPageLock()) {
                // Drawn after the icon and the page number so the overlay sits on top of both.
                s_page_icon_lock_overlay.paintIcon(null, g, s_pageIconLocation.x, s_pageIconLocation.y);
            }
        }
        return innerArea;
    }

    private static Icon getPageIcon(FaderItem Data) {
        return Data.isPageHold() ? s_page_icon_hold : s_page_icon_normal;
    }

    private static void paintInfo(Graphics2D g, FaderItem Data, Rectangle innerArea) {
        // A level of 0% draws no level text and reserves no space for it.
        if (Data.getLevel().getPercent() > 0) {
            g.setFont(Styles.submasterLevelFont);
            if (s_LevelTextWidth <= 0) {
                // The width of "100%" plus 2 pixels of spacing, measured in the level font.
                s_LevelTextWidth = DrawString.CalculateSize(g, "100%").width + 2;
            }
            String level = Integer.toString(Data.getLevel().getPercent()) + "%";
            DrawString.draw(g, level, innerArea, DrawString.TextAlign.Right, DrawString.VerticalAlign.Bottom);
            // Reserves the widest possible width rather than this text's width, so the step and
            // title positions don't shift as the level changes.
            innerArea.width -= s_LevelTextWidth;
        }
        // A fader with one step or none shows no counter.
        if (Data.getStepCount() > 1) {
            g.setFont(Styles.submasterStepFont);
            String steps = String.format("%d/%d", Data.getCurrentStep(), Data.getStepCount());
            Rectangle stepBounds = new Rectangle();
            DrawString.draw(g, steps, innerArea, DrawString.TextAlign.Right, DrawString.VerticalAlign.Bottom, stepBounds);
            // The step text reserves its own measured width plus a 4-pixel gap before the title.
            innerArea.width -= stepBounds.width + 4;
        }

        g.setFont(Styles.submasterTitleFont);
        // The number is zero-padded to two digits, so fader 7 titled "Blue" shows "07: Blue"; with
        // no title only "07" is drawn.
        String Display = String.format("%02d", Data.getNumber());
        if ((Data.getTitle() != null) && (Data.getTitle().length() > 0))
            Display = Display + ": " + Data.getTitle();
        // The clip's width stops the title at the reserved level and step text, and its extra 10
        // pixels of height let the title draw up to 10 pixels below the inner area.
        g.setClip(innerArea.x, innerArea.y, innerArea.width, innerArea.height + 10);
        DrawString.draw(g, Display, innerArea, DrawString.TextAlign.Left, DrawString.VerticalAlign.Bottom);
        // Removes the clip so later painting with this Graphics2D is not limited to the title
        // area.
        g.setClip(null);
    }
}
