package meldeto.styles;

import java.awt.Color;

/**
 * Foreground, background and optional border colour used together.
 */
public class ColorGroup {

    private final Color foreColor;
    private final Color backColor;
    private final Color borderColor;

    public ColorGroup(Color fore, Color back) {
        this(fore, back, null);
    }

    public ColorGroup(Color fore, Color back, Color border) {
        foreColor = fore;
        backColor = back;
        borderColor = border;
    }

    public Color getForeColor() {
        return foreColor;
    }

    public Color getBackColor() {
        return backColor;
    }

    /**
     * Null when there is no border.
     */
    public Color getBorderColor() {
        return borderColor;
    }
}
