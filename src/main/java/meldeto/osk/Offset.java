package meldeto.osk;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Provides information for where a button should be placed relative to the
 * sides of its target. Supports various methods of instantiation to build up
 * the offset information
 */
public class Offset {

    /** Tracks what the X Offset refers to, if any */
    private boolean _xOriginLeft = true;
    /** Tracks what the Y Offset refers to, if any */
    private boolean _yOriginTop = true;
    /** The X offset to be applied, or null for center */
    private Integer _xOffset = 0;
    /** The Y offset to be applied, or null for center */
    private Integer _yOffset = 0;

    public Offset() {
    }

    /**
     * Each setter returns this, so calls can be chained. A later x or y call replaces an earlier
     * one.
     */
    public Offset FromLeft(int x) {
        _xOriginLeft = true;
        _xOffset = x;
        return this;
    }

    public Offset FromRight(int x) {
        _xOriginLeft = false;
        _xOffset = x;
        return this;
    }

    public Offset CenterHorizontally() {
        _xOffset = null;
        return this;
    }

    public Offset FromTop(int y) {
        _yOriginTop = true;
        _yOffset = y;
        return this;
    }

    public Offset FromBottom(int y) {
        _yOriginTop = false;
        _yOffset = y;
        return this;
    }

    public Offset CenterVertically() {
        _yOffset = null;
        return this;
    }

    /**
     * Given the dimension, location and desired offset and button size,
     * calculates a location in which the button should be placed to abide
     * by this offset information.
     */
    Point Resolve(Point targetLocation, Dimension targetSize, Dimension buttonSize) {
        // Works on a copy, so targetLocation is not changed. Adding the double results to int
        // fields truncates.
        Point rv = new Point(targetLocation);
        
        // For example, a target 100 wide and a button 20 wide gives x + 40.
        if (_xOffset == null) { 
            //center horizontally
            rv.x += (targetSize.getWidth() - buttonSize.getWidth()) / 2;
        } else if (_xOriginLeft) {
            //offset from left
            if (_xOffset >= 0) {
                rv.x += _xOffset;
            } else {
                //special case:  need to move left by width
                rv.x -= (buttonSize.getWidth() + -_xOffset);
            }
        } else { // x offset off right side
            // positive offset: place beyond the right edge
            if (_xOffset > 0) {
                // A positive offset from the right puts the button past the right edge. Zero or
                // negative keeps it inside: with width 100, button 20 and -3, the result is x +
                // 77.
                rv.x += (targetSize.getWidth() + _xOffset);
            } else {
                rv.x += (targetSize.getWidth() - buttonSize.getWidth() - -_xOffset);
            }
        }
        if (_yOffset == null) {
            //Center vertically
            rv.y += (targetSize.getHeight() - buttonSize.getHeight()) / 2;
        } else if (_yOffset == 0) {
            //drop button right on top
        } else {
            if (_yOriginTop) {
                //offset from top
                if (_yOffset > 0) {
                    rv.y += _yOffset;
                } else {
                    //special case:  need to move up by height
                    rv.y -= (buttonSize.getHeight() + -_yOffset);
                }
            } else {
                if (_yOffset > 0) {
                    //single y offset:  put the button at the very bottom of the target, plus the Y offset
                    rv.y += (targetSize.getHeight() + _yOffset);
                } else {
                    // FromBottom with a negative offset throws RuntimeException.
                    throw new RuntimeException("Not implemented");
                }
            }
        }

        return rv;
    }

}
