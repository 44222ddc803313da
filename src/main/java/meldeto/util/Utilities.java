package meldeto.util;

import com.google.common.base.Predicate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.json.JSONArray;

/**
 * Static helpers shared across the UI.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Returns a new point: the screen point in the coordinate space of parent.
     */
    public static Point convertScreenCoordinatesToParent(Point screen, Component parent) {
        Point rv = new Point(screen);
        SwingUtilities.convertPointFromScreen(rv, parent);
        return rv;
    }

    /**
     * Recolours the descendants of root whose background is still oldBk, since a
     * setBackground super-call only sets the top-level.
     */
    public static void SetComponentsBackground(Container root, Color newBk, Color oldBk) {
        if (oldBk != null) {
            for (Component c : Descendants.of(root)) {
                if (oldBk.equals(c.getBackground())) {
                    c.setBackground(newBk);
                }
            }
        }
    }

    /**
     * Returns the colour of the pixel at (fx * width, fy * height).
     */
    public static Color extractColor(Image img, float fx, float fy) {
        int x = (int) (fx * img.getWidth(null));
        int y = (int) (fy * img.getHeight(null));
        BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = pixel.createGraphics();
        try {
            // Drawn shifted so the wanted pixel lands on (0, 0).
            g.drawImage(img, -x, -y, null);
        } finally {
            g.dispose();
        }
        return new Color(pixel.getRGB(0, 0), true);
    }

    public static void shrinkRectangle(Rectangle r, Insets in) {
        r.x += in.left;
        r.y += in.top;
        r.width -= in.left + in.right;
        r.height -= in.top + in.bottom;
    }

    public static int RangeLimit(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Returns String.format(format, n) for the first n = 1, 2, ... for which isFree is true.
     */
    public static String FindUniqueName(String format, Predicate<String> isFree) {
        int n = 1;
        String rv = String.format(format, n);
        while (!isFree.apply(rv)) {
            n++;
            rv = String.format(format, n);
        }
        return rv;
    }

    public static boolean IsForLeftButton(MouseEvent e) {
        return e.getButton() == MouseEvent.BUTTON1;
    }

    public static boolean IsForRightButton(MouseEvent e) {
        return e.getButton() == MouseEvent.BUTTON3;
    }

    /**
     * Lets Enter click whichever of the buttons has focus, not only the default one.
     */
    public static void enterPressesWhenFocused(JButton... buttons) {
        for (JButton b : buttons) {
            InputMap map = b.getInputMap(JComponent.WHEN_FOCUSED);
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
        }
    }

    /**
     * Keeps focus traversal from stopping on the pane, its viewport or its scrollbars.
     */
    public static void MakeJScrollPaneUnfocusable(JScrollPane p) {
        p.setFocusable(false);
        p.getViewport().setFocusable(false);
        p.getVerticalScrollBar().setFocusable(false);
        p.getHorizontalScrollBar().setFocusable(false);
    }

    /**
     * Typed copy of a JSONArray; each element is cast to the target element type.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JSONArray a) {
        List<T> rv = new ArrayList<T>(a.length());
        for (int i = 0; i < a.length(); i++) {
            rv.add((T) a.opt(i));
        }
        return rv;
    }

    /**
     * Like toList, but reads each element with getDouble, since org.json parses whole
     * numbers as Integer.
     */
    public static List<Double> toDoubleList(JSONArray a) {
        List<Double> rv = new ArrayList<Double>(a.length());
        for (int i = 0; i < a.length(); i++) {
            rv.add(a.getDouble(i));
        }
        return rv;
    }
}
