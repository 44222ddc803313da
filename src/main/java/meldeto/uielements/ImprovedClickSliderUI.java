package meldeto.uielements;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A UI for a JSlider that improves upon the default implementation by
 * responding to a click in the track area by jumping to the selection rather
 * than incrementally stepping towards it.
 * 
 * The thumb icons are taken from the UIManager.
 * 
 */
public class ImprovedClickSliderUI extends BasicSliderUI {
  /**
   * Static, so all instances share them, and each installUI reloads them from UIManager.
   */
  protected static Icon horizThumbIcon;
  protected static Icon vertThumbIcon;

  /**
   * Track mouse presses and drags.
   */
  protected class MyTrackListener extends BasicSliderUI.TrackListener {
    protected MyTrackListener() {
      super();
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // Clicked in the Thumb area?
      if (!thumbRect.contains(e.getPoint())) {
        // A press off the thumb jumps straight to that value. A press on the thumb keeps the
        // normal drag behaviour.
        mousePressedOutsideThumb(e);
      } else {
        mousePressedOnThumb(e);
      }
    }

    protected void mousePressedOutsideThumb(MouseEvent e) {
      // Mouse was pressed outside Thumb
      // Jump the slider to the mouse position

      int NewValue = -1;
      Rectangle TrackRect = trackRect;

      if (slider.getOrientation() == JSlider.VERTICAL) {
        int Y = e.getY();

        // Above the track gives the maximum and below gives the minimum, matching a slider whose
        // top end is its maximum.
        if (Y >= TrackRect.getMinY() && Y <= TrackRect.getMaxY()) {
          // Regular clicking method, goes right to click point
          NewValue = valueForYPosition(e.getY());
        } else if (Y < TrackRect.y) {
          NewValue = slider.getMaximum();
        } else {
          NewValue = slider.getMinimum();
        }
      } else {
        // Horizontal sliders work as expected, goes right to click point
        int X = e.getX();
        if (X >= TrackRect.getMinX() && X <= TrackRect.getMaxX()) {
          NewValue = valueForXPosition(X);
        } else if (X > TrackRect.x) {
          NewValue = slider.getMaximum();
        } else {
          NewValue = slider.getMinimum();
        }
      }
      // Set the new slider value
      slider.setValue(NewValue);
    }

    protected void mousePressedOnThumb(MouseEvent e) {
      super.mousePressed(e);
    }
  }

  public ImprovedClickSliderUI(JSlider Slider) {
    super(Slider);
  }

  /**
   * Get track listener
   */
  @Override
  protected BasicSliderUI.TrackListener createTrackListener(JSlider slider) {
    return new MyTrackListener();
  }

  @Override
  protected void scrollDueToClickInTrack(int dir) {
    // Does nothing (which is what we want)
  }

  @Override
  public void installUI(JComponent c) {
    // Loaded before super.installUI, which lays out the slider and calls getThumbSize, and that
    // reads these icons.
    horizThumbIcon = UIManager.getIcon("Slider.horizontalThumbIcon");
    vertThumbIcon = UIManager.getIcon("Slider.verticalThumbIcon");
    super.installUI(c);
  }

  @Override
  public void paintThumb(Graphics g) {
    Icon i = slider.getOrientation() == JSlider.HORIZONTAL ? horizThumbIcon
        : vertThumbIcon;
    i.paintIcon(slider, g, thumbRect.x, thumbRect.y);
  }

  @Override
  protected Dimension getThumbSize() {
    // The thumb is exactly the size of the icon for the current orientation.
    Dimension size = new Dimension();
    if (slider.getOrientation() == JSlider.VERTICAL) {
      size.width = vertThumbIcon.getIconWidth();
      size.height = vertThumbIcon.getIconHeight();
    } else {
      size.width = horizThumbIcon.getIconWidth();
      size.height = horizThumbIcon.getIconHeight();
    }
    return size;
  }
}
