/*
 * Slices a template image into four fixed corners, four edge strips and a fill color sampled at
 * its center, then draws that frame at any size. Corners are drawn unscaled, and the edge strips
 * are drawn through ExpandingImage with one length given and the other passed as null. The middle
 * is filled with the solid color. FromIcon first paints an arbitrary Icon into an ARGB image,
 * because slicing needs an Image with known width and height.
 */
package meldeto.uielements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import meldeto.util.Utilities;

public class CompositeBackgroundImage
{
    private final Image _TopLeft, _TopRight, _BottomRight, _BottomLeft;
    private final ExpandingImage _Top, _Right, _Bottom, _Left;
    private final Color _FillColor;
    private final Dimension _CornerSize;
    
    public Color getFillColor() { return _FillColor; }
    
    public CompositeBackgroundImage(URL ImageUrl, Dimension CornerSize) {
        this(new ImageIcon(ImageUrl), CornerSize);
    }
    
    public CompositeBackgroundImage(ImageIcon icon, Dimension CornerSize) {
        this(icon.getImage(), CornerSize);
    }
    
    public static CompositeBackgroundImage FromIcon(Icon i, Dimension CornerSize) {
        BufferedImage Temp = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = Temp.createGraphics();
        try {
            i.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return new CompositeBackgroundImage(Temp, CornerSize);
    }
    
    public CompositeBackgroundImage(Image Template, Dimension CornerSize) {
        // Width and height must already be known here, because getWidth(null) returns -1 for an
        // image that is still loading. ImageIcon waits for its image to load, so the URL and icon
        // constructors meet this.
        int Width = Template.getWidth(null);
        int Height = Template.getHeight(null);
        // For example, a 40x30 template with 10x8 corners gives RightX 30 and BottomY 22, and
        // inner strips 20 wide and 14 tall.
        int RightX = Width - CornerSize.width;
        int BottomY = Height - CornerSize.height;

        _TopLeft = ExtractPiece(Template, new Point(0, 0), CornerSize);
        _TopRight = ExtractPiece(Template, new Point(RightX, 0), CornerSize);
        _BottomRight = ExtractPiece(Template, new Point(RightX, BottomY), CornerSize);
        _BottomLeft = ExtractPiece(Template, new Point(0, BottomY), CornerSize);
        int InnerWidth = Width - CornerSize.width * 2;
        int InnerHeight = Height - CornerSize.height * 2;
        
        _Top = new ExpandingImage(ExtractPiece(Template, new Point(CornerSize.width, 0), new Dimension(InnerWidth, CornerSize.height)));
        _Bottom = new ExpandingImage(ExtractPiece(Template, new Point(CornerSize.width, BottomY), new Dimension(InnerWidth, CornerSize.height)));

        _Left = new ExpandingImage(ExtractPiece(Template, new Point(0, CornerSize.height), new Dimension(CornerSize.width, InnerHeight)));
        _Right = new ExpandingImage(ExtractPiece(Template, new Point(RightX, CornerSize.height), new Dimension(CornerSize.width, InnerHeight)));
        
        //color used to fill in the middle part of the composition
        _FillColor = Utilities.extractColor(Template, 0.5f, 0.5f);
        
        // Cloned so that later changes to the caller's Dimension cannot change how pieces are
        // placed.
        _CornerSize = (Dimension)CornerSize.clone();
    }
    
    /**
     * Copies the Size-sized region starting at Start into a new image. A zero or negative size
     * makes the BufferedImage constructor throw IllegalArgumentException, so the template must be
     * more than twice the corner size in each direction.
     */
    private static Image ExtractPiece(Image Source, Point Start, Dimension Size) {
        BufferedImage Temp = new BufferedImage(Size.width, Size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = Temp.createGraphics();
        try {
            g.drawImage(Source, 0, 0, Size.width, Size.height, Start.x, Start.y, Start.x + Size.width, Start.y + Size.height, null);
        } finally {
            g.dispose();
        }
        return Temp;
    }
    
    /**
     * Draws the pieces clockwise from the top left, then fills the middle. Width and Height should
     * be at least twice the corner size, or the inner lengths go negative. For example, 100x50
     * with 10x8 corners puts the right pieces at x+90 and the bottom pieces at y+42, and fills an
     * 80x34 middle.
     */
    public void draw(Graphics g, int x, int y, int Width, int Height) {
        int InnerWidth = Width - _CornerSize.width * 2;
        int InnerHeight = Height - _CornerSize.height * 2;
        int InnerRightX = x + Width - _CornerSize.width;
        int InnerBottomY = y + Height - _CornerSize.height;
        
        g.drawImage(_TopLeft, x, y, null);
        _Top.draw(g, x + _CornerSize.width, y, InnerWidth, null);
        g.drawImage(_TopRight, InnerRightX, y, null);
        _Right.draw(g, InnerRightX, y + _CornerSize.height, null, InnerHeight);
        g.drawImage(_BottomRight, InnerRightX, InnerBottomY, null);
        _Bottom.draw(g, x + _CornerSize.width, InnerBottomY, InnerWidth, null);
        g.drawImage(_BottomLeft, x, InnerBottomY, null);
        _Left.draw(g, x, y + _CornerSize.height, null, InnerHeight);
        
        //fill in the middle
        Color restore = g.getColor();
        g.setColor(_FillColor);
        g.fillRect(x + _CornerSize.width, y + _CornerSize.height, InnerWidth, InnerHeight);
        g.setColor(restore);
    }

}
