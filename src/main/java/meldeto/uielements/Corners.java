/*
 * The four corners of a rectangle, each with a starting arc angle in degrees, taking 0 at three
 * o'clock and counting counterclockwise as Graphics arcs do. ALL holds every corner.
 */
package meldeto.uielements;

import java.util.EnumSet;

public enum Corners
{
    NORTH_WEST(90),
    NORTH_EAST(0),
    SOUTH_EAST(270),
    SOUTH_WEST(180);
    
    public static final EnumSet<Corners> ALL = EnumSet.allOf(Corners.class);
    
    private final int _startingArcAngle;
    
    Corners(int StartingArcAngle) {
        this._startingArcAngle = StartingArcAngle;
    }
    
    public int getStartingArcAngle() { return _startingArcAngle; }
}
