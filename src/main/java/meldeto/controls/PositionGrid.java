/*
 * Draws a square pan/tilt grid with ticked center axes, marks stored pan/tilt points as small
 * crosses, and turns mouse clicks and drags back into pan/tilt values for registered listeners.
 * Both directions map 0..255 onto the area inside the border insets, with tilt growing upward.
 * reshape keeps the component square and even-sized and caches the inner width and height that
 * painting and the mouse-to-value conversion both use. setBorder re-runs reshape, so that cache
 * follows any change in insets.
 */
package meldeto.controls;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import meldeto.styles.Styles;

/**
 * A square panel that draws a pan/tilt grid with ticked center axes and marks the
 * displayed pan/tilt points on it.
 */
public class PositionGrid extends JComponent {

    // Fields
    private Set<PanTilt> displayPoints = Sets.newHashSet();
    /**
     * Cached by reshape as the size minus the insets; zero until the first reshape.
     */
    private int innerWidth;
    private int innerHeight;
    /**
     * Created on the first addPositionChangeListener call; null means no listener was ever added.
     */
    private List<PositionChangeListener> eventListeners;

    /**
     * Creates a new instance of <code>PositionGrid</code>.
     */
    public PositionGrid() {
        super();

        // Set the border based on our style now
        setBorder(new CompoundBorder(
            new LineBorder(Styles.positionGridLines),
            new EmptyBorder(4,4,4,4)));
        setBackground(Styles.positionGridBackground);
        setOpaque(true);
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(510, 510));
        // Without this mask the two process...Event overrides would get no mouse events unless a
        // mouse listener were registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void clearPoints() {
        displayPoints.clear();
        repaint();
    }

    /**
     * The set drops a point equal in both pan and tilt to one already stored; values are not
     * clamped here, only when scaled during painting.
     */
    public void addPoint(int Pan, int Tilt) {
        displayPoints.add(new PanTilt(Pan, Tilt));
        repaint();
    }

    /**
     * @see JComponent#setBorder(Border)
     */
    @Override
    public void setBorder(Border border) {
        super.setBorder(border);
        // Re-applies the current bounds so innerWidth and innerHeight are recomputed from the new
        // insets.
        reshape(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Fires an event for position changes when appropriate
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_CLICKED) {
            firePositionChanged(e.getPoint());
        }
        super.processMouseEvent(e);
    }

    /**
     * Fires an event for position changes when appropriate
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            firePositionChanged(e.getPoint());
        }
        super.processMouseMotionEvent(e);
    }

    /**
     * Calculates and keeps the size of component always square
     */
    @Override
    public void reshape(int x, int y, int w, int h) {
        // Force horizontal and vertical size to be even so center line is always in center
        w = h = Math.min(w, h);
        // An odd side loses one pixel, so 301x400 becomes 300x300 and getWidth()/2 falls exactly
        // on the center line.
        if (w % 2 != 0) {
            w = --h;
        }

        super.reshape(x, y, w, h);

        // Calculate inner values once, so we don't need to do them on every paint
        final Insets insets = getInsets();
        // Computed after super.reshape, so it uses the bounds actually applied.
        innerWidth = getWidth() - insets.left - insets.right;
        innerHeight = getHeight() - insets.top - insets.bottom;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Sizes
        final int MAJOR_TICK_SIZE = 12;
        final int MINOR_TICK_SIZE = 8;
        final int TARGET_SIZE = 12;

        // Indexes
        int x,y,x2,y2;

        // Draw the background
        g.setColor(getBackground());
        g.fillRect(0,0,getWidth(),getHeight());

        // Draw the X axis
        g.setColor(Styles.positionGridLines);
        // Axes and ticks span the whole component, border included, while points use only the
        // inset area.
        x = 0; y = y2 = getHeight()/2;
        x2 = getWidth();
        g.drawLine(x, y, x2, y2);

        // Draw the X ticks
        drawTickOnHorizontal(g,x,y,getWidth(),MINOR_TICK_SIZE,12.5f);
        drawTickOnHorizontal(g,x,y,getWidth(),MAJOR_TICK_SIZE,25f);
        drawTickOnHorizontal(g,x,y,getWidth(),MINOR_TICK_SIZE,37.5f);
        drawTickOnHorizontal(g,x,y,getWidth(),MINOR_TICK_SIZE,62.5f);
        drawTickOnHorizontal(g,x,y,getWidth(),MAJOR_TICK_SIZE,75f);
        drawTickOnHorizontal(g,x,y,getWidth(),MINOR_TICK_SIZE,87.5f);       

        // Draw the Y axis
        x = x2 = getWidth()/2; y = 0; y2 = getHeight();
        g.drawLine(x, y, x2, y2);

        // Draw the Y ticks
        drawTickOnVertical(g,x,y,getHeight(),MINOR_TICK_SIZE,12.5f);
        drawTickOnVertical(g,x,y,getHeight(),MAJOR_TICK_SIZE,25f);
        drawTickOnVertical(g,x,y,getHeight(),MINOR_TICK_SIZE,37.5f);
        drawTickOnVertical(g,x,y,getHeight(),MINOR_TICK_SIZE,62.5f);
        drawTickOnVertical(g,x,y,getHeight(),MAJOR_TICK_SIZE,75f);
        drawTickOnVertical(g,x,y,getHeight(),MINOR_TICK_SIZE,87.5f);

         // Draw the points
        g.setColor(Styles.positionGridTarget);
        final int HalfSize = TARGET_SIZE / 2;
        final Insets insets = getInsets();
        for (PanTilt pt : displayPoints) {
            // With a 1-pixel line border plus 4-pixel padding the insets are 5, so a 510 width
            // gives innerWidth 500; pan 128 scales to 128*500/255 = 250 (truncated), so x = 255.
            x = insets.left + scaleValue(pt.getPan(), 255, innerWidth);
            // Tilt is subtracted from the bottom, so tilt 255 draws at the top inset and tilt 0 at
            // the bottom.
            y = insets.top + innerHeight - scaleValue(pt.getTilt(), 255, innerHeight);
            // These four lines draw a cross two pixels thick (rows y and y-1, columns x and x-1),
            // each arm running from x-6 to x+5.
            g.drawLine(x-HalfSize,y,x+HalfSize-1,y);
            g.drawLine(x,y-HalfSize,x,y+HalfSize-1);
            g.drawLine(x-HalfSize,y-1,x+HalfSize-1,y-1);
            g.drawLine(x-1,y-HalfSize,x-1,y+HalfSize-1);
        }

        super.paintComponent(g);
    }

    /**
     * The tick is centered on the horizontal line and spans TickHeight pixels; its x is the
     * percentage of lineWidth, rounded.
     */
    private static void drawTickOnHorizontal(
            Graphics g,
            int lineX, int lineY, int lineWidth,
            int TickHeight, float TickLocationPercent) {
        int x,y,y2;
        y = lineY-TickHeight/2;
        y2 = lineY+TickHeight/2;
        x = Math.round(lineX+lineWidth/100f*TickLocationPercent);
        g.drawLine(x, y, x, y2);
    }

    private static void drawTickOnVertical(
            Graphics g,
            int lineX, int lineY, int lineHeight,
            int TickWidth, float TickLocationPercent) {
        int x,y,x2;
        x = lineX-TickWidth/2;
        x2 = lineX+TickWidth/2;
        y = Math.round(lineY+lineHeight/100f*TickLocationPercent);
        g.drawLine(x,y,x2,y);
    }

    /**
     * Clamps Value to 0..FromRangeMax and scales it linearly, truncating toward zero. A zero
     * FromRangeMax never divides, because any positive Value takes the second branch and returns
     * ToRangeMax.
     */
    private static int scaleValue(int Value, int FromRangeMax, int ToRangeMax) {
        int rv;
        if (Value <= 0) {
            rv = 0;
        } else if (Value >= FromRangeMax) {
            rv = ToRangeMax;
        } else {
            rv = (Value * ToRangeMax / FromRangeMax);
        }
        return rv;
    }

// Event Args
    public static class PositionChangeArgs extends AWTEvent {
        // Fields
        private final int pan;
        private final int tilt;

        public PositionChangeArgs(Object Source, int pan, int tilt) {
            // The event id is always 0; the receiver uses only pan and tilt.
            super(Source, 0);
            this.pan = pan;
            this.tilt = tilt;
        }
        
        public int getPan() {
            return pan;
        }

        public int getTilt() {
            return tilt;
        }
    }

// Interface
    public interface PositionChangeListener extends EventListener {
        void positionChanged(PositionChangeArgs args);
    }

// Custom Event Handling
    public void addPositionChangeListener(PositionChangeListener listener) {
        if (eventListeners == null) {
            eventListeners = Lists.newArrayList();
        }
        eventListeners.add(listener);
    }

    public void removePositionChangeListener(PositionChangeListener listener) {
        if (eventListeners != null) {
            // List.remove takes out only the first equal entry, so a listener added twice is still
            // called once afterwards.
            eventListeners.remove(listener);
        }
    }

    private void firePositionChanged(Point MouseLocation) {
        // Skips the scaling when nobody is listening.
        if ((eventListeners != null) && (!eventListeners.isEmpty())) {
            final Insets insets = getInsets();
            // Inverse of the painting map: with innerWidth 500 and a left inset of 5, a click at
            // x=255 gives 250*255/500 = 127. Clicks on the border clamp to 0 or 255.
            int Pan = scaleValue(MouseLocation.x - insets.left, innerWidth, 255);
            // Flipped so the top edge reports 255, matching the upward tilt used when painting.
            int Tilt = 255 - scaleValue(MouseLocation.y - insets.top, innerHeight, 255);
            PositionChangeArgs evt = new PositionChangeArgs(this, Pan, Tilt);
            for (meldeto.controls.PositionGrid.PositionChangeListener listener : eventListeners) {
                listener.positionChanged(evt);
            }
        }
    }

// Helper Classes
    private static class PanTilt {
        /**
         * Immutable key for displayPoints; equals and hashCode both use pan and tilt, so equal
         * points collapse in the set.
         */
        private final int Pan;
        private final int Tilt;

        public PanTilt(int Pan, int Tilt) {
            this.Pan = Pan;
            this.Tilt = Tilt;
        }

        public int getPan() {
            return Pan;
        }

        public int getTilt() {
            return Tilt;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PanTilt other = (PanTilt) obj;
            if (this.Pan != other.Pan) {
                return false;
            }
            if (this.Tilt != other.Tilt) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // For pan 10 and tilt 20: 83*5+10 = 425, then 83*425+20 = 35295.
            int hash = 5;
            hash = 83 * hash + this.Pan;
            hash = 83 * hash + this.Tilt;
            return hash;
        }

    }
}
