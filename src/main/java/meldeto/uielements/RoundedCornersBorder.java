/*
 * Paints rounded corners onto a Swing component by covering each chosen corner square with the
 * parent's background and then filling a quarter circle in the component's own background over it.
 * The chosen corners and the corner size both feed updateInsets, which reserves half the corner
 * size on each side that touches a chosen corner. paintBorder reads the two colours and hands off
 * to the static PaintCorners, which calls DrawCorner once per chosen corner. The static helpers
 * can also be called directly with any Graphics and bounds.
 */
package meldeto.uielements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.EnumSet;

import javax.swing.border.AbstractBorder;

public class RoundedCornersBorder extends AbstractBorder {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private EnumSet<Corners> _Corners;
    /**
     * Width and height of the square painted at each corner; the arc drawn into it has this as its
     * radius.
     */
    private Dimension _CornerSize = new Dimension(10, 10);
    /**
     * updateInsets changes this object in place, and getBorderInsets(Component) hands out this
     * same instance.
     */
    private Insets _Insets = new Insets(0, 0, 0, 0);

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    public void setCorners(EnumSet<Corners> value) {
        // updateInsets reads this set, so it must be non-null.
        _Corners = value;
        updateInsets();
    }

    public EnumSet<Corners> getCorners() {
        return _Corners;
    }

    public Dimension getCornerSize() {
        return _CornerSize;
    }

    public void setCornerSize(Dimension value) {
        // updateInsets needs the corner set, which every constructor assigns first; changing the
        // returned Dimension directly does not recompute the insets.
        _CornerSize = value;
        updateInsets();
    }

    public void setBorderInsets(Insets i) {
        // The argument is copied, but any later setCorners or setCornerSize call overwrites these
        // values.
        _Insets = (Insets) i.clone();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return _Insets;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(_Insets.top, _Insets.left, _Insets.bottom, _Insets.right);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public RoundedCornersBorder() {
        this(Corners.ALL);
    }

    public RoundedCornersBorder(EnumSet<Corners> WhichCorners) {
        setCorners(WhichCorners);
    }

    public RoundedCornersBorder(Corners First, Corners... Rest) {
        setCorners(EnumSet.of(First, Rest));
    }

    private void updateInsets() {
        // Example: size 10x10 with only NORTH_WEST gives top=5, left=5, bottom=0, right=0; odd
        // sizes truncate, so 11 gives 5.
        _Insets.top = _Corners.contains(Corners.NORTH_EAST) || _Corners.contains(Corners.NORTH_WEST) ? _CornerSize.height / 2 : 0;
        _Insets.bottom = _Corners.contains(Corners.SOUTH_EAST) || _Corners.contains(Corners.SOUTH_WEST) ? _CornerSize.height / 2 : 0;
        _Insets.left = _Corners.contains(Corners.NORTH_WEST) || _Corners.contains(Corners.SOUTH_WEST) ? _CornerSize.width / 2 : 0;
        _Insets.right = _Corners.contains(Corners.NORTH_EAST) || _Corners.contains(Corners.SOUTH_EAST) ? _CornerSize.width / 2 : 0;
    }

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color insideColor = c.getBackground();
        // The component must have a parent when painted, because the parent's background is the
        // colour outside the curve.
        Color outsideColor = c.getParent().getBackground();
        PaintCorners(g, new Rectangle(x, y, width, height), _CornerSize, _Corners, insideColor, outsideColor);
    }

    public static void PaintCorners(Graphics g, Rectangle Bounds, Dimension CornerSize, EnumSet<Corners> WhichCorners, Color InsideColor, Color OutsideColor) {
        for (Corners c : WhichCorners) {
            DrawCorner(g, Bounds, c, CornerSize, InsideColor, OutsideColor);
        }
    }

    public static void DrawCorner(Graphics g, Rectangle ContainerBounds, Corners Quadrant, Dimension CornerSize, Color InsideColor, Color OutsideColor) {
        // East corners shift right and south corners shift down; the arc box is twice the corner
        // size so that its centre is the inner corner of the square. Example: bounds x=0,
        // width=100, corner width 10 for NORTH_EAST gives square x=90 and arc box 80..100, centred
        // at 90.
        EnumSet AdjustX = EnumSet.of(Corners.SOUTH_EAST, Corners.NORTH_EAST);
        EnumSet AdjustY = EnumSet.of(Corners.SOUTH_EAST, Corners.SOUTH_WEST);

        int x = ContainerBounds.x;
        int y = ContainerBounds.y;
        int ArcX = x;
        int ArcY = y;

        if (AdjustX.contains(Quadrant)) {
            x = ContainerBounds.x + ContainerBounds.width - CornerSize.width;
            ArcX = x - CornerSize.width;
        }
        if (AdjustY.contains(Quadrant)) {
            y = ContainerBounds.y + ContainerBounds.height - CornerSize.height;
            ArcY = y - CornerSize.height;
        }

        // The outside colour is filled first so that the arc painted over it leaves only the area
        // beyond the curve in the parent's colour.
        g.setColor(OutsideColor);
        g.fillRect(x, y, CornerSize.width, CornerSize.height);

        g.setColor(InsideColor);
        g.fillArc(ArcX, ArcY, CornerSize.width * 2, CornerSize.height * 2, Quadrant.getStartingArcAngle(), 90);
    }

}
