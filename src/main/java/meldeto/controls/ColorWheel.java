package meldeto.controls;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

import meldeto.util.Calculations;
import meldeto.util.ListenerList;

/**
 * A component which allows the user to select an RGB color by specifying hue,
 * saturation, and brightness.
 *
 */
public class ColorWheel extends JComponent
{
    private static final int RING_WIDTH = 30;
    private static final int SELECTION_INDICATOR_DIAMETER = 8;
    private static final int SELECTION_INDICATOR_RADIUS = SELECTION_INDICATOR_DIAMETER / 2;

    // The current state of the component
    private int currentHueAngle = 0;
    private float currentSaturation = 1.0f;
    private float currentBrightness = 1.0f;

    // Computed properties used for rendering and handling user events
    private int squareSize;
    private Triangle triangle;
    private Ellipse2D innerBounds;
    private Rectangle innerBounds_Rect;
    private float triangleAxisLength;  // Height of the triangle (from a corner to the midpoint of the opposite side), for computing the brightness

    // Caches to speed up rendering
    private Image hueCircle;
    private BufferedImage innerTriangleImage;

    // The user's last click point on the inner triangle
    private Point triangleClickPoint = null;

    // Events
    private List<ColorChangeEventListener> colorChangeListeners;
    private boolean _PressedOuter;

    /**
     * Hue, saturation, and brightness values of a color.
     */
    public static final class HsbValues
    {
        private float hue;  // In the format used by java.awt.Color: [0.0, 1.0]
        private float saturation;
        private float brightness;

        /**
         * A constructor overload which requires an array of identical values 
         * as that returned by Color.RGBtoHSB(), which is entered into the hue, 
         * saturation, and brightness values of the returned object.
         * @param HSB An array of three values in the format used by 
         * java.awt.Color.RGBtoHSB().
         */
        public HsbValues(float[] HSB)
        {
            // Needs at least three elements; any beyond the third are ignored.
            this(HSB[0], HSB[1], HSB[2]);
        }

        /**
         * A constructor overload which infers the hue, saturation, and 
         * brightness values from the values returned by java.awt.Color's 
         * RGBtoHSB() method.
         * @param RGB The Color parameter used to retrieve the hue, saturation, 
         * and brightness values.
         */
        public HsbValues(Color RGB)
        {
            // Alpha is dropped; only red, green and blue feed the conversion.
            this(Color.RGBtoHSB(RGB.getRed(), RGB.getGreen(), RGB.getBlue(), null));
        }

        /**
         * A constructor overload which accepts float values for Hue, 
         * Saturation, and Brightness.
         * @param hue A float value for Hue, in the range of 0.0-1.0.
         * @param saturation A float value for Saturation, in the range of 0.0-
         * 1.0.
         * @param brightness A float value for Brightness, in the range of 0.0-
         * 1.0.
         */
        public HsbValues(float hue, float saturation, float brightness)
        {
            // Saturation and brightness outside 0.0-1.0 throw IllegalArgumentException; hue is not
            // range-checked.
            this.setHue(hue);
            this.setSaturation(saturation);
            this.setBrightness(brightness);
        }

        /**
         * A constructor overload which accepts integer values for Hue, 
         * Saturation, and Brightness.
         * @param hue An integer value for Hue, in the range of 0-360.
         * @param saturation An integer value for Saturation, in the range of 
         * 0-100.
         * @param brightness An integer value for Brightness, in the range of 
         * 0-100.
         */
        public HsbValues(int hue, int saturation, int brightness)
        {
            this.setHue(hue);
            this.setSaturation(saturation);
            this.setBrightness(brightness);
        }

        public float getBrightness()
        {
            return brightness;
        }

        public void setBrightness(float brightness)
        {
            if (brightness < 0.0f || brightness > 1.0f)
            {
                throw new IllegalArgumentException("Out of range, must be 0.0-1.0");
            }
            this.brightness = brightness;
        }

        public int getBrightnessInt()
        {
            // Rounds to the nearest percent, so 0.125 becomes 13.
            return Math.round(brightness * 100);
        }

        /**
         * The brightness value of the Hsb object, in an integer format where
         * 0-100 represents 0-100%.
         * @param brightness The new value for the brightness value.
         */
        public void setBrightness(int brightness)
        {
            if (brightness < 0 || brightness > 100)
            {
                throw new IllegalArgumentException("Out of range, must be 0-100");
            }
            // Whole percent to fraction: 50 becomes 0.5.
            this.brightness = brightness / 100f;
        }

        public float getHue()
        {
            return hue;
        }

        /**
         * Unlike the other setters this accepts any value. getHueInt and Color.getHSBColor use
         * only its fractional part.
         */
        public void setHue(float hue)
        {
            this.hue = hue;
        }

        public static float convertHue(int Hue)
        {
            return Hue / 360f;
        }

        public int getHueInt()
        {
            // Only the fractional part is used, so hue 1.25 gives 90 and -0.25 gives 270. Rounding
            // can return 360, for example for 0.9995; setHue(int) accepts that and stores it as 0.
            return (int) Math.round((hue - Math.floor(hue)) * 360d);
        }

        /**
         * The hue value of the Hsb object, in an integer format where
         * 0-360 represents 0-360 degrees of hue.
         * @param hue The new value for the hue value.
         */
        public void setHue(int hue)
        {
            if (hue < 0 || hue > 360)
            {
                throw new IllegalArgumentException("Out of range, must be 0-360");
            }
            // 360 degrees is the same hue as 0, so it is stored as 0.0, keeping the float hue
            // below 1.0.
            if (hue == 360)
            {
                hue = 0;
            }
            this.hue = convertHue(hue);
        }

        public float getSaturation()
        {
            return saturation;
        }

        /**
         * The saturation value of the Hsb object, in the native float format 
         * where 0.0-1.0 represents 0-100%.
         * @param saturation The new value for the saturation value.
         */
        public void setSaturation(float saturation)
        {
            if (saturation < 0.0f || saturation > 1.0f)
            {
                throw new IllegalArgumentException("Out of range, must be 0.0-1.0");
            }
            this.saturation = saturation;
        }

        public int getSaturationInt()
        {
            return Math.round(saturation * 100);
        }

        public void setSaturation(int saturation)
        {
            if (saturation < 0.0f || saturation > 100)
            {
                throw new IllegalArgumentException("Out of range, must be 0-100");
            }
            this.saturation = saturation / 100f;
        }

        /**
         * Gets the java.awt.Color object that corresponds to the HSB values 
         * in this instance.
         * @return The java.awt.Color object that matches this instance's data.
         */
        public Color toColor()
        {
            return Color.getHSBColor(hue, saturation, brightness);
        }
    }

    /**
     * Creates a new instance of ColorWheel.
     */
    public ColorWheel()
    {
        setMinimumSize(new Dimension(200, 200));
        setPreferredSize(new Dimension(300, 300));
        setOpaque(true);
        setFocusable(false);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Layout resizes and moves the component through reshape, so all geometry is recomputed on
     * every change. Cached images and the click point used the old coordinates and are dropped.
     */
    @Override
    public void reshape(int x, int y, int w, int h)
    {
        super.reshape(x, y, w, h);
        refreshCachedData();
    }

    private void refreshCachedData()
    {
        // Shape
        this.squareSize = Math.min(getWidth(), getHeight());
        this.innerBounds = new Ellipse2D.Float(RING_WIDTH, RING_WIDTH, squareSize - RING_WIDTH * 2, squareSize - RING_WIDTH * 2);
        this.innerBounds_Rect = this.innerBounds.getBounds();

        // Inner triangle
        int Angle = 90;
        Point A = Calculations.vectorToPoint(Angle, this.innerBounds_Rect);
        Point B = Calculations.vectorToPoint(Angle + 120, this.innerBounds_Rect);
        float sideC_Length = Calculations.distanceBetween(A, B);
        float sideB_Length = sideC_Length / 2;
        // For an equilateral triangle of side s this is s·√3/2, the distance from a corner to the
        // opposite side; s = 100 gives about 86.6.
        this.triangleAxisLength = (float) Math.sqrt((sideC_Length * sideC_Length) - (sideB_Length * sideB_Length));
        // Built at the render angle of the current hue, the same angle at which the ring shows
        // that hue, so the triangle turns with the selection.
        this.triangle = new Triangle(hueAngleToRenderAngle(this.currentHueAngle), this.innerBounds_Rect);

        // Overall refresh
        this.hueCircle = null;
        this.innerTriangleImage = null;
        this.triangleClickPoint = null;
    }

    @Override
    public void setBackground(Color bg)
    {
        // The ring image bakes the background into the area outside the wheel, so it must be
        // rebuilt. The triangle image has only transparent pixels around it and stays.
        super.setBackground(bg);
        this.hueCircle = null;
    }

    /**
     * Gets the current color value of the selected color hue, saturation, and 
     * brightness levels.
     * @return The current color value of the selected hue, saturation, and 
     * brightness.
     */
    public Color getSelectedColor()
    {
        return Color.getHSBColor(HsbValues.convertHue(this.currentHueAngle), this.currentSaturation, this.currentBrightness);
    }

    public void setSelectedColor(Color New)
    {
        setSelectedHSB(new HsbValues(New));
        // We have to call repaint here because if the hue is the same, setSelectedHSB() may not call repaint()
        repaint();
    }

    public void setSelectedHSB(HsbValues Values)
    {
        // RGBtoHSB reports hue 0 with saturation 0 for grays, black and white, so such colors
        // leave the wheel's hue where it was. A hue change and a saturation/brightness change each
        // fire their own event.
        if (Values.getHue() > 0.0f || Values.getSaturation() > 0.0f)
        {
            setCurrentHueAngle(Values.getHueInt(), false);  // Do not change the hue on the wheel if it's going to change to red anyway
        }
        setCurrentSaturationAndBrightness(Values.getSaturation(), Values.getBrightness(), false);
    }

    public HsbValues getSelectedHSB()
    {
        HsbValues rv = new HsbValues(0, this.currentSaturation, this.currentBrightness);
        // The int overload converts whole degrees. A stored angle of 360 becomes hue 0, and any
        // angle outside 0-360 throws.
        rv.setHue(this.currentHueAngle);
        return rv;
    }

    private void setCurrentHueAngle(int Value, boolean fromUserClick)
    {
        // An unchanged hue does nothing: no rebuild, repaint or event. A new hue invalidates the
        // triangle image, whose colors depend on it, and the click point, because the triangle
        // rotates.
        if (this.currentHueAngle != Value)
        {
            this.currentHueAngle = Value;
            this.innerTriangleImage = null;
            this.triangleClickPoint = null;
            this.triangle = new Triangle(hueAngleToRenderAngle(this.currentHueAngle), this.innerBounds_Rect);
            repaint();
            fireColorChangeEvent(fromUserClick);
        }
    }

    private void setCurrentHueAngleFromPoint(Point p)
    {
        // Angles are measured about the center of the wheel's square, not of the whole component.
        Rectangle bounds = new Rectangle(0, 0, this.squareSize, this.squareSize);
        setCurrentHueAngle(renderAngleToHueAngle(Calculations.angularDirectionFromCenter(bounds, p)), true);
    }

    private void setCurrentSaturationAndBrightness(float Saturation, float Brightness, boolean fromUserClick)
    {
        // This is an exact float comparison; an event fires only when a value actually changes.
        // The click point is cleared so the marker is placed from the new values.
        if (this.currentSaturation != Saturation || this.currentBrightness != Brightness)
        {
            this.currentSaturation = Saturation;
            this.currentBrightness = Brightness;
            this.triangleClickPoint = null;
            repaint();
            fireColorChangeEvent(fromUserClick);
        }
    }

    private void setCurrentSaturationAndBrightnessFromPoint(Point P)
    {
        // Presses and drags inside the ring are ignored until the first paint builds the triangle
        // image.
        if (this.innerTriangleImage != null)
        {
            if (!this.triangle.contains(P.x, P.y))
            {
                Point Center = new Point((int) this.innerBounds_Rect.getCenterX(), (int) this.innerBounds_Rect.getCenterY());
                int angle = Calculations.angularDirection(Center, P);
                // The click is inside the ring's hole but outside the triangle, so it is pulled
                // onto the triangle. It starts 0.75 of the axis length out from the center along
                // the click's direction and steps one pixel inward until the triangle contains the
                // point. The loop relies on the center lying inside the triangle to stop.
                int Distance = (int) (this.triangleAxisLength * 0.75F);  // Approach it
                do
                {
                    P = Calculations.vectorToPoint(Center.x, Center.y, angle, Distance, Distance);
                    Distance--;
                }
                while (!this.triangle.contains(P.x, P.y));
            }
            // Every point the triangle contains was painted by generateHsbTriangleImage with the
            // same contains() test, so the rendered pixel gives that point's saturation and
            // brightness. The hue stays the wheel's. Values pass through 8-bit RGB, so they can
            // differ slightly from the exact geometric ones.
            int RGB = this.innerTriangleImage.getRGB(P.x - this.innerBounds_Rect.x, P.y - this.innerBounds_Rect.y);
            Color C = new Color(RGB);
            float[] Parts = Color.RGBtoHSB(C.getRed(), C.getGreen(), C.getBlue(), null);
            setCurrentSaturationAndBrightness(Parts[1], Parts[2], true);
            this.triangleClickPoint = P;  // Set this after calling setCurrentSaturationAndBrightness() so it isn't nulled out by it.
            repaint();
        }
    }

    /**
     * This is the inverse of the mapping in generateHsbTriangleImage. Saturation is the fraction
     * of the angle at B, turned from the B-to-C direction. Brightness is the distance from B as a
     * fraction of the axis length. With 60 degrees at B, saturation 0.5 and brightness 1 give the
     * point 30 degrees off B-to-C, one axis length away. Degrees and pixels are rounded to
     * integers.
     */
    private Point getPointForSaturationAndBrightness(float Saturation, float Brightness)
    {
        // All of this is dependent on the triangle's shape and the wheel being perfectly round
        int SaturationAngle = Math.round(this.triangle.getB_Angle() * Saturation);
        SaturationAngle += this.triangle.getBToC_Direction();
        int BrightnessDistance = Math.round(Math.min(Brightness * this.triangleAxisLength, this.triangleAxisLength));
        Point B = this.triangle.getCornerB();
        Point P = Calculations.vectorToPoint(B.x, B.y, SaturationAngle, BrightnessDistance, BrightnessDistance);
        return P;
    }

    /**
     * Hue degrees run clockwise on screen while Graphics arc angles run counterclockwise, so both
     * conversions are 360 minus the angle and each undoes the other. Hue 90 renders at 270, and
     * hue 0 maps to 360, the same direction as 0.
     */
    private static int hueAngleToRenderAngle(int hueAngle)
    {
        return 360 - hueAngle;
    }

    /**
     * A pointer at render angle 0 yields hue 360. That is the same hue as 0, but it compares
     * unequal to a stored 0.
     */
    private static int renderAngleToHueAngle(int renderAngle)
    {
        return 360 - renderAngle;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Hue
        if (this.hueCircle == null)
        {
            // The image spans the whole component, so the area outside the square also gets the
            // background.
            this.hueCircle = generateHueCircle(getSize(), this.squareSize, getBackground());
        }
        g.drawImage(this.hueCircle, 0, 0, null);

        // Pencil mark
        g.setColor(Color.WHITE);
        // This is a one-degree white wedge at the selected hue. It is drawn before the inner fill
        // so only its part on the ring remains.
        g.fillArc(0, 0, this.squareSize, this.squareSize, hueAngleToRenderAngle(this.currentHueAngle), 1);

        // Fill in inner area to create a "ring" effect
        Graphics2D g2 = (Graphics2D) g;
        g.setColor(getBackground());
        // Painting the inner ellipse over the ring image and the wedge leaves only a band
        // RING_WIDTH (30 pixels) wide, so this must come after both.
        g2.fill(this.innerBounds);

        // Dynamically generated portion of the Saturation/Brightness triangle
        if (this.innerTriangleImage == null)
        {
            this.innerTriangleImage = generateHsbTriangleImage(this.triangle, this.triangleAxisLength, this.innerBounds_Rect, HsbValues.convertHue(this.currentHueAngle));  // Determines the hue
        }
        g.drawImage(this.innerTriangleImage, this.innerBounds_Rect.x, this.innerBounds_Rect.y, null);

        // Selection marker
        Point selection = this.triangleClickPoint;
        if (selection == null)
        {
            // Without a stored click point, as after a programmatic change, the marker is placed
            // from the saturation and brightness.
            selection = getPointForSaturationAndBrightness(this.currentSaturation, this.currentBrightness);
        }
        float IndicatorBrightness = 0;
        float IndicatorSaturation = 0;
        float IndicatorHue = 0;
        // The marker is white when brightness is at most 0.6. Otherwise it is the opposite hue at
        // full saturation when saturation is at least 0.5, else black. Hue 30 gives a marker at
        // hue 210.
        if (this.currentBrightness <= 0.6f)
        {
            // White indicator
            IndicatorBrightness = 1;
        }
        else if (this.currentSaturation >= 0.5f)
        {
            // Deeply saturated indicator
            IndicatorSaturation = 1;
            IndicatorBrightness = 1;
            IndicatorHue = ((this.currentHueAngle + 180) % 360) / 360F;  // Use opposite hue
        }
        g.setColor(Color.getHSBColor(IndicatorHue, IndicatorSaturation, IndicatorBrightness));
        g.drawOval(selection.x - SELECTION_INDICATOR_RADIUS, selection.y - SELECTION_INDICATOR_RADIUS, SELECTION_INDICATOR_DIAMETER, SELECTION_INDICATOR_DIAMETER);
    }

    private static Image generateHueCircle(Dimension FullSize, int Radius, Color Background)
    {
        BufferedImage hueCircle = new BufferedImage(FullSize.width, FullSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics HueGraphics = hueCircle.getGraphics();
        try
        {
            HueGraphics.setColor(Background);
            HueGraphics.fillRect(0, 0, hueCircle.getWidth(), hueCircle.getHeight());
            // Draws one one-degree wedge per whole hue degree, placed with the same angle
            // conversion as the pencil mark.
            for (int Angle = 0; Angle < 360; Angle++)
            {
                float Hue = Angle / 360f;
                Color C = Color.getHSBColor(Hue, 1, 1);
                HueGraphics.setColor(C);
                HueGraphics.fillArc(0, 0, Radius, Radius, hueAngleToRenderAngle(Angle), 1);
            }
        }
        finally
        {
            // Released even when drawing throws.
            HueGraphics.dispose();
        }
        return hueCircle;
    }

    private static BufferedImage generateHsbTriangleImage(Triangle triangle, float triangleAxisLength, Rectangle Bounds, float Hue)
    {
        // A new ARGB image is fully transparent, so pixels outside the triangle show what
        // paintComponent drew underneath.
        BufferedImage canvas = new BufferedImage(Bounds.width, Bounds.height, BufferedImage.TYPE_INT_ARGB);

        // Loop through and paint each pixel
        Point B = triangle.getCornerB();
        int zeroSaturationAngularDirection = triangle.getBToC_Direction();
        int maxSaturationAmount = triangle.getB_Angle();
        Rectangle TBounds = triangle.getBounds();
        int MaxX = TBounds.x + TBounds.width;
        int MaxY = TBounds.y + TBounds.height;
        for (int x = TBounds.x; x < MaxX; x++)
        {
            for (int y = TBounds.y; y < MaxY; y++)
            {
                if (!triangle.contains(x, y))
                {
                    continue;
                }

                // Vars
                int BToPointAngle = Calculations.angularDirection(B.x, B.y, x, y);
                // Directions are whole degrees. Adding 360 keeps the difference non-negative
                // across the 0/360 seam: B-to-C at 350 and a point at 10 gives 370 - 350 = 20.
                if (BToPointAngle < zeroSaturationAngularDirection)
                {
                    BToPointAngle += 360;
                }
                int SaturationAngle = BToPointAngle - zeroSaturationAngularDirection;  // Angle away from the zero-saturation side at corner B
                float Saturation = (float) SaturationAngle / (float) maxSaturationAmount;  // Convert to a %
                // A pixel inside the triangle must lie within the angle at B. If one does not,
                // painting stops with an error instead of using a saturation above 1.
                if (Saturation > 1)
                {
                    throw new AssertionError("Saturation out of range: " + Saturation);
                }
                // The midpoint of side AC lies exactly one axis length from B. Corners A and C are
                // farther away, at the full side length, and are clamped to brightness 1.
                float Brightness = (float) Math.min(Calculations.distanceBetween(B.x, B.y, x, y), triangleAxisLength);  // (Constrain to triangle axis length so that points beyond it are bright)
                Brightness = Brightness / triangleAxisLength;  // Convert to a %
                int RGB = Color.HSBtoRGB(Hue, Saturation, Brightness);
                canvas.setRGB(x - Bounds.x, y - Bounds.y, RGB);
            }
        }

        return canvas;
    }

    /**
     * The event which is delivered to a ColorChangeEventListener when a color
     * changed event occurs.
     */
    public static class ColorChangeEvent extends EventObject
    {
        private final boolean fromUserClick;
        private final Color value;

        /**
         * Creates a new instance of ColorChangeEvent.
         * @param source The source of the event.
         * @param fromUserClick True to indicate the user initiated the value change.
         * @param value The new color value.
         */
        public ColorChangeEvent(ColorWheel source, boolean fromUserClick, Color value)
        {
            super(source);
            this.fromUserClick = fromUserClick;
            this.value = value;
        }

        /**
         * Whether or not the color change was initiated by a user click.
         * @return True if the click was the result of user interaction, false 
         * if it was caused by a programmatic change to the Hsb value.
         */
        public boolean isFromUserClick()
        {
            return this.fromUserClick;
        }

        public Color getValue()
        {
            return this.value;
        }
    }

    /**
     * Interface definition for delegates to handle the ColorWheel ColorChange 
     * event.
     */
    public interface ColorChangeEventListener extends EventListener
    {
        /**
         * An event handler which is raised when the selected color is changed
         * within the ColorWheel control.
         * @param e The ColorChangeEvent object that provides additional 
         * information about the event.
         */
        public void colorChanged(ColorChangeEvent e);
    }

    public void addColorChangeListener(ColorChangeEventListener listener)
    {
        if (this.colorChangeListeners == null)
        {
            this.colorChangeListeners = new ListenerList<ColorChangeEventListener>();
        }
        // The list is created on the first add; until then firing does nothing.
        this.colorChangeListeners.add(listener);
    }

    public void removeColorChangeListener(ColorChangeEventListener listener)
    {
        if (this.colorChangeListeners != null)
        {
            this.colorChangeListeners.remove(listener);
        }
    }

    private void fireColorChangeEvent(boolean fromUserClick)
    {
        if (this.colorChangeListeners != null)
        {
            // The color is read when firing, so listeners see the state after this change. From
            // setSelectedHSB, the hue event arrives before saturation and brightness are updated.
            ColorChangeEvent evt = new ColorChangeEvent(this, fromUserClick, getSelectedColor());
            for (ColorChangeEventListener listener : this.colorChangeListeners)
            {
                listener.colorChanged(evt);
            }
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            // Anything outside the inner ellipse, including the corners beyond the ring, selects
            // the hue. The region chosen at press is kept in _PressedOuter, so a drag keeps
            // adjusting the same value even when it crosses the boundary.
            if (!this.innerBounds.contains(e.getPoint()))
            {
                setCurrentHueAngleFromPoint(e.getPoint());
                this._PressedOuter = true;
            }
            else
            {
                // A press inside the ellipse but outside the triangle is snapped onto the
                // triangle.
                setCurrentSaturationAndBrightnessFromPoint(e.getPoint());
                this._PressedOuter = false;
            }
        }
        // enableEvents in the constructor routes mouse events here even with no listeners. Passing
        // them on lets registered MouseListeners still receive them.
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            if (this._PressedOuter)
            {
                setCurrentHueAngleFromPoint(e.getPoint());
            }
            else
            {
                setCurrentSaturationAndBrightnessFromPoint(e.getPoint());
            }
        }
        super.processMouseMotionEvent(e);
    }

    private static class Triangle
    {
        private final OptimizedPolygon shape;
        private final Point cornerA;
        private final Point cornerB;
        private final Point cornerC;
        private final int bToC_Direction;
        private final int bAngle;  // Angular difference between B-to-A and B-to-C, in degrees

        /**
         * Corners sit 120 degrees apart starting at Angle, wrapped into 0-359. Angle 360 puts B at
         * 120 and C at 240.
         */
        public Triangle(int Angle, Rectangle Bounds)
        {
            int Angle2 = Math.abs(Angle + 120) % 360;
            int Angle3 = Math.abs(Angle2 + 120) % 360;
            this.cornerA = Calculations.vectorToPoint(Angle, Bounds);
            this.cornerB = Calculations.vectorToPoint(Angle2, Bounds);
            this.cornerC = Calculations.vectorToPoint(Angle3, Bounds);
            this.shape = new OptimizedPolygon();
            this.shape.addPoint(this.cornerA.x, this.cornerA.y);
            this.shape.addPoint(this.cornerB.x, this.cornerB.y);
            this.shape.addPoint(this.cornerC.x, this.cornerC.y);
            this.bToC_Direction = Calculations.angularDirection(this.cornerB, this.cornerC);
            int bToA_Direction = Calculations.angularDirection(this.cornerB, this.cornerA);
            // B-to-C at 300 and B-to-A at 0 becomes 360 - 300 = 60.
            if (bToA_Direction < bToC_Direction)  // Handle wraparound past 360 degrees
            {
                bToA_Direction += 360;
            }
            this.bAngle = bToA_Direction - bToC_Direction;
        }

        public Point getCornerA()
        {
            return cornerA;
        }

        public Point getCornerB()
        {
            return cornerB;
        }

        public Point getCornerC()
        {
            return cornerC;
        }

        public int getB_Angle()
        {
            return this.bAngle;
        }

        public int getBToC_Direction()
        {
            return this.bToC_Direction;
        }

        public boolean contains(int x, int y)
        {
            return this.shape.contains(x, y);
        }

        public Rectangle getBounds()
        {
            return this.shape.getBounds();
        }
    }

    /**
     * This is an integer-only even-odd test. An edge counts when y lies between its smaller y
     * (inclusive) and larger y (exclusive), so a vertex shared by two edges counts once and
     * horizontal edges are skipped. It needs at least one point; Triangle always adds three.
     */
    private static class OptimizedPolygon extends Polygon
    {
        @Override
        public boolean contains(int x, int y)
        {
            // Even-odd rule: counts how many edges the horizontal ray to the
            // right of the point crosses; an odd count means inside.
            boolean hit;
            int hits = 0;
            int lastx = xpoints[npoints - 1];
            int lasty = ypoints[npoints - 1];
            int curx, cury;

            // Walk the edges of the polygon
            for (int i = 0; i < npoints; lastx = curx, lasty = cury, i++)
            {
                curx = xpoints[i];
                cury = ypoints[i];
                if (cury == lasty)
                {
                    continue;
                }
                hit = false;
                int leftx; // leftmost x of the edge
                if (curx < lastx)
                {
                    // For a point at or right of the edge's rightmost x, the edge cannot lie to
                    // its right.
                    if (x >= lastx)
                    {
                        continue;
                    }
                    leftx = curx;
                }
                else
                {
                    if (x >= curx)
                    {
                        continue;
                    }
                    leftx = lastx;
                }

                double test1 = 0, test2 = 0;
                if (cury < lasty)
                {
                    if (y < cury || y >= lasty)
                    {
                        continue;
                    }
                    // To the left of both ends, the crossing is certain and the division is
                    // skipped.
                    if (x < leftx)
                    {
                        hit = true;
                    }
                    else
                    {
                        test1 = x - curx;
                        test2 = y - cury;
                    }
                }
                else
                {
                    if (y < lasty || y >= cury)
                    {
                        continue;
                    }
                    if (x < leftx)
                    {
                        hit = true;
                    }
                    else
                    {
                        test1 = x - lastx;
                        test2 = y - lasty;
                    }
                }
                if (!hit)
                {
                    // Checks whether the edge, at height y, lies right of the point. The edge
                    // (10,20)-(0,0) at y = 10 is at x = 5, so x = 3 is a hit and x = 6 is not.
                    if (test1 < (test2 / (double) (lasty - cury) * (double) (lastx - curx)))
                    {
                        hit = true;
                    }
                    else
                    {
                        continue;
                    }
                }
                if (hit)
                {
                    hits++;
                }
            }

            // Returns true if the (x,y) is inside the polygon.
            return ((hits & 1) != 0);
        }
    }

    /**
     * A simple test wrapper which adds the ColorWheel control to a JFrame.
     */
    public static class ColorWheelTest extends JFrame
    {

        /**
         * Creates new form ColorWheelTest
         */
        public ColorWheelTest()
        {
            initComponents();
        }

        /**
         * This method is called from within the constructor to initialize the
         * form.
         */
        private void initComponents()
        {
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            getContentPane().setLayout(new BorderLayout(20, 20));
            getContentPane().add(new ColorWheel(), BorderLayout.CENTER);
            pack();
        }

        /**
         * @param args the command line arguments
         */
        public static void main(String args[])
        {
            // Swing components are created on the event dispatch thread.
            EventQueue.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    new ColorWheelTest().setVisible(true);
                }
            });
        }
    }
}
