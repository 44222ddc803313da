/*
 * A Metal button UI that paints, under the text, one of three backgrounds stretched to the
 * button's size. Normal and selected are built from two resource images. Disabled is the look and
 * feel's disabled rendering of the normal image. paint picks the background from the button model
 * and records it in currentBackground. getDisabledTextColor then darkens that background's fill
 * colour for the text.
 */
package meldeto.uielements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalButtonUI;

import meldeto.application.ResourceManager;

public class ImageButtonUI extends MetalButtonUI {

    private final CompositeBackgroundImage _NormalBackground;
    private final CompositeBackgroundImage _SelectedBackground;
    private final CompositeBackgroundImage _DisabledBackground;
    private final Dimension _sourceSize;
    /**
     * The background chosen by the last paint call. It is null until the first paint, and
     * getDisabledTextColor then falls back to the superclass colour.
     */
    private CompositeBackgroundImage currentBackground;

    /**
     * @return the _NormalBackground
     */
    public CompositeBackgroundImage getNormalBackground() {
        return _NormalBackground;
    }

    /**
     * @return the _SelectedBackground
     */
    public CompositeBackgroundImage getSelectedBackground() {
        return _SelectedBackground;
    }

    /**
     * @return the _sourceSize
     */
    public Dimension getSourceSize() {
        return _sourceSize;
    }
    
    public ImageButtonUI(String NormalBackground, String SelectedBackground, Dimension CornerSize) {
        
        ImageIcon Normal = new ImageIcon(ResourceManager.getResource(NormalBackground));
        _NormalBackground = new CompositeBackgroundImage(Normal, CornerSize);
        ImageIcon selected = new ImageIcon(ResourceManager.getResource(SelectedBackground));
        _SelectedBackground = new CompositeBackgroundImage(selected, CornerSize);
        
        // The disabled background is the look and feel's disabled rendering
        // of the normal background.
        Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(
                null, Normal
        );

        _DisabledBackground = CompositeBackgroundImage.FromIcon(
                disabled, CornerSize);
        // The normal image's loaded size, exposed through getSourceSize.
        _sourceSize = new Dimension(Normal.getIconWidth(), Normal.getIconHeight());
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton Button = (AbstractButton) c;
        // Disabled takes precedence over pressed or selected, and pressed and selected share one
        // image.
        currentBackground = _NormalBackground;
        if (!Button.getModel().isEnabled()) {
            currentBackground = _DisabledBackground;
        } else if (Button.getModel().isPressed() || Button.getModel().isSelected()) {
            currentBackground = _SelectedBackground;
        }
        currentBackground.draw(g, 0, 0, c.getWidth(), c.getHeight());
        // The background is drawn first so that the superclass paints the text and icon over it.
        super.paint(g, c);
    }

    @Override
    protected Color getDisabledTextColor() {
        // Used by MetalButtonUI - nice to get the text color that matches with
        // the background
        return currentBackground != null ? currentBackground.getFillColor().darker() : super.getDisabledTextColor();
    }
}
