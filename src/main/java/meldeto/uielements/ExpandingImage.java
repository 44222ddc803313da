/*
 * Keeps an ARGB buffer filled by tiling a source image from its top-left corner, and draws that
 * buffer at a given position. The constructor builds the buffer at the source's own size.
 * EnsureSize rebuilds it when a larger area is asked for. A draw call with an explicit width or
 * height first grows the buffer and then draws it into that box.
 */
package meldeto.uielements;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

public class ExpandingImage {

    private final Image _SourceImage;
    private BufferedImage _Buffer;

    public ExpandingImage(Image Source) {
        _SourceImage = Source;
        EnsureSize(Source.getWidth(null), Source.getHeight(null));
    }
    
    public ExpandingImage(URL location) {
        this(new ImageIcon(location).getImage());
    }
    
    /**
     * Rebuilds only when there is no buffer yet or the current one is narrower or shorter than
     * requested. The new buffer is exactly Width×Height; for example a 10×10 source asked for
     * 25×10 is drawn at x = 0, 10 and 20, with the last tile clipped.
     */
    public synchronized void EnsureSize(int Width, int Height) {
        if (_Buffer == null || _Buffer.getWidth() < Width || _Buffer.getHeight() < Height) {
            BufferedImage Temp = new BufferedImage(Width, Height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = Temp.createGraphics();
            try {
                for (int y = 0; y < Height; y += _SourceImage.getHeight(null)) {
                    for (int x = 0; x < Width; x +=  _SourceImage.getWidth(null)) {
                        g.drawImage(_SourceImage, x, y, null);
                    }
                }
            } 
            finally {    
                g.dispose();
            }
            _Buffer = Temp;
        }
    }
    
    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, null, null);
    }
    
    public void draw(Graphics g, int x, int y, Integer optWidth, Integer optHeight) {
        // A null width or height falls back to the buffer's current dimension, so only explicit
        // sizes can make the buffer grow.
        int Width = optWidth != null ? optWidth : _Buffer.getWidth();
        int Height = optHeight != null ? optHeight : _Buffer.getHeight();
        if (optWidth != null || optHeight != null) {
            EnsureSize(Width, Height);
        }
        
        g.drawImage(_Buffer, x, y, Width, Height, null);
    }
}
