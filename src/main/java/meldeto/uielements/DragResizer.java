/*
 * Lets the user resize a component by dragging its bottom edge, right edge or bottom-right corner.
 * Mouse movement near those edges picks a resize mode, shows the matching cursor and registers
 * this object as a mouse listener so it sees presses and releases. Moving elsewhere removes that
 * listener and restores the saved cursor. A press records the start point and size, and each drag
 * sets the size to that start size plus the pointer's offset.
 */
package meldeto.uielements;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class DragResizer implements MouseListener, MouseMotionListener
{
    private final Component _target;
    private final int _edgeSize;
    private Point _resizeStartPoint = null;
    private Dimension _resizingStartDimension;
    /**
     * Holds a Cursor type constant. It starts at -1, and mouseMoved resets it to DEFAULT_CURSOR
     * and removes the mouse listener whenever it is anything else.
     */
    private int _resizeType = -1;
    private Cursor _orginalCursor;

    private DragResizer(Component target, int EdgeSize) {
        this._target = target;
        this._edgeSize = EdgeSize;
        // Only the motion listener is added here. The mouse listener is added by mouseMoved once
        // the pointer is in a resize zone.
        target.addMouseMotionListener(this);
    }
    
    /**
     * The component keeps the listener it was given, so the new instance needs no other reference.
     */
    public static void Create(Component target, int EdgeSize) {
        new DragResizer(target, EdgeSize);
    }
    
    /**
     * Resizing needs both an active mode and a recorded press, which mouseReleased clears.
     */
    private boolean isResizing() { return _resizeType != Cursor.DEFAULT_CURSOR && _resizeStartPoint != null; }
    
    private void pushOriginalCursor() {
        if (_orginalCursor != null) {
            _target.setCursor(_orginalCursor);
            _orginalCursor = null;
        }
    }

    @Override public void mouseClicked(MouseEvent e) { }
    @Override public void mouseEntered(MouseEvent e) { }
    @Override public void mouseExited(MouseEvent e) { if (!isResizing()) pushOriginalCursor(); }

    @Override
    public void mousePressed(MouseEvent e) {
        _resizeStartPoint = e.getPoint();
        _resizingStartDimension = _target.getSize();
    }

    @Override public void mouseReleased(MouseEvent e) { _resizeStartPoint = null; }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (isResizing()) {
            // The offset is measured from the press point in component coordinates. Growing right
            // or down does not move the component's origin, so the two points stay comparable. For
            // example, size 200x100, press at (195,98), drag to (215,90) in SE mode gives 220x92.
            Point movement = new Point(e.getPoint().x - _resizeStartPoint.x, e.getPoint().y - _resizeStartPoint.y);
            Dimension newSize = null;
            switch(_resizeType) {
                case Cursor.SE_RESIZE_CURSOR: {
                    newSize = (Dimension)_resizingStartDimension.clone();
                    newSize.width += movement.x;
                    newSize.height += movement.y;
                    break;
                }
                case Cursor.S_RESIZE_CURSOR: {
                    newSize = (Dimension)_resizingStartDimension.clone();
                    newSize.height += movement.y;
                    break;
                }
                case Cursor.E_RESIZE_CURSOR: {
                    newSize = (Dimension)_resizingStartDimension.clone();
                    newSize.width += movement.x;
                    break;
                }
            }
            if (newSize != null) _target.setSize(newSize);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        Dimension size = _target.getSize();
        int resizeMode = Cursor.DEFAULT_CURSOR;
        // The corner zone reaches twice the edge size along each edge. With an edge size of 4 on a
        // 200x100 component: y >= 96 and x >= 192 gives SE, otherwise S. On the right side, x >=
        // 196 with y >= 92 gives SE, otherwise E.
        if (p.y >= size.height - _edgeSize) {
            if (p.x >= size.width - _edgeSize * 2) {
                resizeMode = Cursor.SE_RESIZE_CURSOR;
            } else {
                resizeMode = Cursor.S_RESIZE_CURSOR;
            }
        } else if (p.x >= size.width - _edgeSize) {
            if (p.y >= size.height - _edgeSize * 2) {
                resizeMode = Cursor.SE_RESIZE_CURSOR;
            } else {
                resizeMode = Cursor.E_RESIZE_CURSOR;
            }
        }
        
        // Mouse motion while a button is held arrives as drag events, not here, so a chosen mode
        // stays fixed during a drag.
        if (_resizeType != Cursor.DEFAULT_CURSOR) {
            _resizeType = Cursor.DEFAULT_CURSOR;
            _target.removeMouseListener(this);
        }

        if (resizeMode != Cursor.DEFAULT_CURSOR) {
            if (_orginalCursor == null) {
                _orginalCursor = _target.getCursor();
            }
            _resizeType = resizeMode;
            _target.setCursor(Cursor.getPredefinedCursor(_resizeType));
            // Any earlier registration was removed just above whenever a mode was active, so the
            // listener is registered at most once.
            _target.addMouseListener(this);
        } else {
            pushOriginalCursor();
        }
    }
}
