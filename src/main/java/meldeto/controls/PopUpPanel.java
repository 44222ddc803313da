/*
 * Floats this panel above a target component by adding it to the nearest enclosing JLayeredPane
 * and centering it over the target. showOver finds the pane, attaches the panel and calls
 * setTarget, which moves the component and hierarchy-bounds listeners to the new target; those
 * callbacks then keep the panel's position and visibility in step with the target. remove detaches
 * the panel and its listeners, and showOver calls it first, so one panel follows one target at a
 * time.
 */
package meldeto.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import meldeto.util.Utilities;

/**
 * A panel designed to be shown as a pop-up over a given component
 * located inside <code>JLayeredPane</code> instances.
 */
public class PopUpPanel extends JPanel implements ComponentListener, HierarchyBoundsListener {
    private Component target;

    public PopUpPanel() {
        setFocusable(false);
        setOpaque(false);
    }

    /**
     * Shows the panel centered over the <code>target</code> control of the
     * current UI.
     *
     * @param target
     */
    public void showOver(Component target) {
        // Make sure we remove any existing popup first
        remove();
        // Climbs from the target's parent to the first ancestor whose own parent is a
        // JLayeredPane; if there is none, the loop ends at null and nothing is shown.
        Component Ancestor = target.getParent();
        while (Ancestor != null) {
            if (Ancestor.getParent() instanceof JLayeredPane) {
                break;
            }
            Ancestor = Ancestor.getParent();
        }

        if (Ancestor != null) {
            JLayeredPane pane = (JLayeredPane) Ancestor.getParent();
            // Joins the ancestor's layer, then moveToFront puts the panel above the other
            // components in that layer.
            pane.add(this, new Integer(pane.getLayer(Ancestor)));
            pane.moveToFront(this);
            setTarget(target);
            // The size must be set before updateLocation, which centers the panel using getWidth
            // and getHeight.
            setSize(getPreferredSize());
            setVisible(target.isShowing());
            updateLocation();
        }
    }

    /**
     * Removes this popup from its parent, if any, and detaches it from its target.
     */
    public void remove() {
        if (getParent() != null) {
            Container Parent = getParent();
            Parent.remove(this);
            Parent.validate();
            Parent.repaint();
        }
        setTarget(null);
    }

    private void updateLocation() {
        if (target != null && target.isShowing()) {
            Point location = target.getLocationOnScreen();
            Dimension targetSize = target.getSize();
            // Centers only along an axis where the target is larger. For example, a target width
            // of 200 and a panel width of 80 give an x offset of 60, while a wider panel stays
            // aligned to the target's left edge.
            if (targetSize.width > getWidth()) {
                location.x = location.x + (targetSize.width - getWidth()) / 2;
            }
            if (targetSize.height > getHeight()) {
                location.y = location.y + (targetSize.height - getHeight()) / 2;
            }
            setLocation(Utilities.convertScreenCoordinatesToParent(location, getParent()));
        }
    }

    private void setTarget(Component target) {
        if (this.target != null) {
            this.target.removeComponentListener(this);
            this.target.removeHierarchyBoundsListener(this);
        }
        this.target = target;
        if (target != null) {
            target.addComponentListener(this);
            target.addHierarchyBoundsListener(this);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // With setOpaque(false), the default painting skips the background, so it is filled here.
        if (getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    public void componentHidden(ComponentEvent e) {
        setVisible(false);
    }

    public void componentMoved(ComponentEvent e) {
        updateLocation();
    }

    public void componentResized(ComponentEvent e) {
        updateLocation();
    }

    public void componentShown(ComponentEvent e) {
        setVisible(true);
        updateLocation();
    }

    public void ancestorMoved(HierarchyEvent e) {
        updateLocation();
    }

    public void ancestorResized(HierarchyEvent e) {
        updateLocation();
    }
}
