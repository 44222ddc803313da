/*
 * Geometry helpers for screen coordinates, where y grows downward. They give point distances, the
 * whole-degree angle from one point to another, and the reverse step of projecting an angle from a
 * start point or a rectangle's center. Angles run counterclockwise as seen on screen, with 0
 * pointing right and 90 pointing up.
 */
package meldeto.util;

import java.awt.Point;
import java.awt.Rectangle;

public class Calculations {

    public static float distanceBetween(Point A, Point B) {
        return distanceBetween(A.x, A.y, B.x, B.y);
    }
    
    public static float distanceBetween(int aX, int aY, int bX, int bY) {
        int XDiff = aX - bX;
        int YDiff = aY - bY;
        return (float)Math.sqrt((XDiff * XDiff) + (YDiff * YDiff));
    }

    public static int angularDirectionToCenter(Point fromPoint, Rectangle Bounds) {
        // Integer division, so a width of 5 puts the center 2 pixels in from the left edge.
        Point Center = new Point(Bounds.x + (Bounds.width / 2), Bounds.y + (Bounds.height / 2));
        return angularDirection(fromPoint, Center);
    }

    public static int angularDirectionFromCenter(Rectangle Bounds, Point toPoint) {
        Point Center = new Point(Bounds.x + (Bounds.width / 2), Bounds.y + (Bounds.height / 2));
        return angularDirection(Center, toPoint);
    }

    public static int angularDirection(Point fromPoint, Point toPoint) {
        return angularDirection(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y);
    }
    
    public static int angularDirection(int FromX, int FromY, int ToX, int ToY) {
        // The cast truncates toward zero before the sign flip below, so 44.9 degrees becomes 44.
        int Degrees = (int)Math.toDegrees(
                Math.atan2(
                (ToY - FromY),
                (ToX - FromX)));
        // atan2 gives -180..180, positive meaning downward on screen; this maps it to 0..359
        // counterclockwise. Example: (0,0) to (10,-10) gives -45, returned as 45; (0,0) to (10,10)
        // gives 45, returned as 315.
        if (Degrees < 0) {
            Degrees = Math.abs(Degrees);
        } else if (Degrees > 0) {
            Degrees = 360 - Degrees;
        }
        return Degrees;
    }

    public static Point vectorToPoint(int Angle, Rectangle Bounds) {
        int widthRadius = Bounds.width / 2;
        int heightRadius = Bounds.height / 2;
        int centerX = Bounds.x + widthRadius;
        int centerY = Bounds.y + heightRadius;
        return vectorToPoint(centerX, centerY, Angle, widthRadius, heightRadius);
    }

    public static Point vectorToPoint(int startX, int startY, int angle, int xDistance, int yDistance) {
        angle = 360 - angle; // inverted because Y/Vertical coordinates are reversed
        double Radians = Math.toRadians(angle);
        // Example: angle 90, center (50,25) and distances 50 and 25 become 270, so x stays 50 and
        // y becomes 0, the top edge.
        return new Point(
                startX + (int)(xDistance * Math.cos(Radians)),
                startY + (int)(yDistance * Math.sin(Radians)));
    }
}
