/*
 * Base for a block of consecutive channels on one DMX line, placed by its relative start address
 * and drawn by subclasses. Ordering puts ranges by start, so a sorted set keeps them in line
 * order. Each range also holds change listeners that subclasses notify through fireChange.
 */
package meldeto.controls.dmxgrid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import meldeto.util.DmxAddress;

public abstract class Range implements Comparable<Range> {
    private final DmxAddress dmxAddress;
    private final int channelCount;
    private final int uniqueID;

    public int getChannelCount() {
        return channelCount;
    }

    public int getLineStartAddress() {
        return dmxAddress.getRelativeAddress();
    }

    /**
     * Inclusive end: start 10 with 3 channels ends at 12. A channel count of 0 gives an end before
     * the start, so ContainsAddress matches nothing.
     */
    public int getLineEndAddress() {
        return getLineStartAddress() + channelCount - 1;
    }

    public char getLine() {
        return dmxAddress.getLine();
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public DmxAddress getDmxAddress() {
        return dmxAddress;
    }

    public Range(DmxAddress dmxAddress, int channelCount, int uniqueID) {
        this.dmxAddress = dmxAddress;
        this.channelCount = channelCount;
        this.uniqueID = uniqueID;
    }

    public boolean ContainsAddress(int RelativeAddress) {
        return (getLineStartAddress() <= RelativeAddress)
                && (RelativeAddress <= getLineEndAddress());
    }

    /**
     * DmxGrid calls this with Graphics whose origin is the range's first cell. TotalWidth is the
     * range's full pixel width (channels × cell width), and parentBackgroundColor is the grid
     * background used for blanking.
     */
    public abstract void Draw(Graphics2D graphics, Color parentBackgroundColor, int TotalWidth,
            Dimension cellSize);

    /**
     * Orders by start address, then channel count, then unique ID; ranges equal on all three
     * compare as 0 and count as one in a TreeSet.
     */
    @Override
    public int compareTo(Range o) {
        int rv = Integer.valueOf(getLineStartAddress()).compareTo(o.getLineStartAddress());
        if (rv == 0) {
            rv = Integer.valueOf(getChannelCount()).compareTo(o.getChannelCount());
            if (rv == 0) {
                rv = Integer.valueOf(getUniqueID()).compareTo(o.getUniqueID());
            }
        }

        return rv;
    }


    /*
     * Handle change events
     */
    protected EventListenerList _changeListeners
            = new EventListenerList();

    public void addChangeListener(ChangeListener listener) {
        _changeListeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        _changeListeners.remove(ChangeListener.class, listener);
    }

    /**
     * Notifies every registered ChangeListener in turn on the calling thread, with this range as
     * the source.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);

        for (ChangeListener listener
                : _changeListeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(evt);
        }
    }
}
