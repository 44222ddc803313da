package meldeto.uielements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred and minimum sizes are the wrapped rows for the container's current
 * width, so a parent layout gives it the height of all rows instead of one.
 */
public class WrapLayout extends FlowLayout {

    /**
     * Width the last size was computed for, or -1 before the first computation.
     */
    private int _sizedForWidth = -1;

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    @Override
    public void layoutContainer(final Container target) {
        super.layoutContainer(target);
        // The parent asked for the size before it set this width, so the reported height may be
        // stale: ask once more for this width.
        if (target.getWidth() > 0 && target.getWidth() != _sizedForWidth) {
            _sizedForWidth = target.getWidth();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    target.revalidate();
                }
            });
        }
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // Before the first layout the container has no width yet; the parent's is the best guess.
            int width = target.getWidth();
            if (width == 0 && target.getParent() != null) {
                width = target.getParent().getWidth();
            }
            _sizedForWidth = width;
            if (width == 0) {
                width = Integer.MAX_VALUE;
            }

            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int maxWidth = width - (insets.left + insets.right + hgap * 2);

            // Rows break exactly where FlowLayout.layoutContainer breaks them.
            int totalWidth = 0;
            int totalHeight = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            int rows = 0;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    if (rowWidth == 0 || rowWidth + d.width <= maxWidth) {
                        if (rowWidth > 0) {
                            rowWidth += hgap;
                        }
                        rowWidth += d.width;
                        rowHeight = Math.max(rowHeight, d.height);
                    } else {
                        totalWidth = Math.max(totalWidth, rowWidth);
                        totalHeight += rowHeight;
                        rows++;
                        rowWidth = d.width;
                        rowHeight = d.height;
                    }
                }
            }
            if (rowWidth > 0) {
                totalWidth = Math.max(totalWidth, rowWidth);
                totalHeight += rowHeight;
                rows++;
            }
            if (rows > 1) {
                totalHeight += vgap * (rows - 1);
            }
            return new Dimension(totalWidth + insets.left + insets.right + hgap * 2,
                    totalHeight + insets.top + insets.bottom + vgap * 2);
        }
    }
}
