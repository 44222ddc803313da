package meldeto.uielements;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicLabelUI;

import meldeto.util.StringSplit;

/**
 * Label UI that draws the text on several lines, split at each '\n'. Blank lines are kept. The
 * lines form one block that is placed against the icon and aligned like a single-line text, and
 * each line is aligned inside the block by the label's horizontal alignment. The preferred size
 * covers the whole block. There is no word wrap.
 */
public class MultiLineLabelUI extends BasicLabelUI {

    @Override
    protected String layoutCL(JLabel label, FontMetrics fm, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {
        // HTML text is rendered by the view BasicLabelUI installs.
        if (label.getClientProperty(BasicHTML.propertyKey) != null) {
            return super.layoutCL(label, fm, text, icon, viewR, iconR, textR);
        }

        List<String> lines = text != null ? StringSplit.byLines(text) : null;
        textR.width = 0;
        textR.height = 0;
        if (lines != null && !lines.isEmpty()) {
            textR.width = blockWidth(fm, lines);
            textR.height = lines.size() * fm.getHeight();
        }
        if (icon != null) {
            iconR.width = icon.getIconWidth();
            iconR.height = icon.getIconHeight();
        } else {
            iconR.width = 0;
            iconR.height = 0;
        }
        iconR.x = 0;
        iconR.y = 0;

        boolean hasText = textR.width > 0 || textR.height > 0;
        int gap = (icon != null && hasText) ? label.getIconTextGap() : 0;

        // Place the text block relative to the icon, as SwingUtilities.layoutCompoundLabel does
        // for a single line.
        int horizontalTextPosition = toLeftRight(label, label.getHorizontalTextPosition());
        int verticalTextPosition = label.getVerticalTextPosition();
        if (verticalTextPosition == SwingConstants.TOP) {
            textR.y = horizontalTextPosition != SwingConstants.CENTER ? 0 : -(textR.height + gap);
        } else if (verticalTextPosition == SwingConstants.CENTER) {
            textR.y = iconR.height / 2 - textR.height / 2;
        } else {
            textR.y = horizontalTextPosition != SwingConstants.CENTER ? iconR.height - textR.height : iconR.height + gap;
        }
        if (horizontalTextPosition == SwingConstants.LEFT) {
            textR.x = -(textR.width + gap);
        } else if (horizontalTextPosition == SwingConstants.CENTER) {
            textR.x = iconR.width / 2 - textR.width / 2;
        } else {
            textR.x = iconR.width + gap;
        }

        // Align the icon and text together inside the view.
        Rectangle labelR = iconR.union(textR);
        int dx;
        int dy;
        int verticalAlignment = label.getVerticalAlignment();
        if (verticalAlignment == SwingConstants.TOP) {
            dy = viewR.y - labelR.y;
        } else if (verticalAlignment == SwingConstants.CENTER) {
            dy = (viewR.y + viewR.height / 2) - (labelR.y + labelR.height / 2);
        } else {
            dy = (viewR.y + viewR.height) - (labelR.y + labelR.height);
        }
        int horizontalAlignment = toLeftRight(label, label.getHorizontalAlignment());
        if (horizontalAlignment == SwingConstants.LEFT) {
            dx = viewR.x - labelR.x;
        } else if (horizontalAlignment == SwingConstants.RIGHT) {
            dx = (viewR.x + viewR.width) - (labelR.x + labelR.width);
        } else {
            dx = (viewR.x + viewR.width / 2) - (labelR.x + labelR.width / 2);
        }
        textR.x += dx;
        textR.y += dy;
        iconR.x += dx;
        iconR.y += dy;
        return text;
    }

    @Override
    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
        g.setColor(l.getForeground());
        paintLines(l, g, s, textX, textY);
    }

    @Override
    protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {
        Color background = l.getBackground();
        g.setColor(background != null ? background.darker() : l.getForeground());
        paintLines(l, g, s, textX, textY);
    }

    /**
     * textX and textY are the left of the text block and the baseline of its first line.
     */
    private void paintLines(JLabel l, Graphics g, String s, int textX, int textY) {
        FontMetrics fm = l.getFontMetrics(l.getFont());
        List<String> lines = StringSplit.byLines(s);
        int width = blockWidth(fm, lines);
        int alignment = toLeftRight(l, l.getHorizontalAlignment());
        int y = textY;
        for (String line : lines) {
            int x = textX;
            if (alignment == SwingConstants.CENTER) {
                x += (width - fm.stringWidth(line)) / 2;
            } else if (alignment == SwingConstants.RIGHT) {
                x += width - fm.stringWidth(line);
            }
            BasicGraphicsUtils.drawString(l, (Graphics2D) g, line, x, y);
            y += fm.getHeight();
        }
    }

    private static int blockWidth(FontMetrics fm, List<String> lines) {
        int rv = 0;
        for (String line : lines) {
            rv = Math.max(rv, fm.stringWidth(line));
        }
        return rv;
    }

    /**
     * Resolves LEADING and TRAILING to LEFT or RIGHT for the label's orientation.
     */
    private static int toLeftRight(JLabel label, int position) {
        boolean leftToRight = label.getComponentOrientation().isLeftToRight();
        if (position == SwingConstants.LEADING) {
            return leftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT;
        } else if (position == SwingConstants.TRAILING) {
            return leftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT;
        }
        return position;
    }
}
