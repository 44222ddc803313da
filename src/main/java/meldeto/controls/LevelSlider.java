/*
 * Provides a vertical 0–100 slider drawn entirely from images, in one of four fixed looks chosen
 * at construction. Each SliderTypes value maps to a SliderDefinition that gives the background and
 * thumb images and the pixel rows where the track starts and ends. The inner LevelSliderUI builds
 * its track and thumb geometry from that definition, and the overridden setters for range,
 * orientation, UI, background and size do nothing, so the look and size stay fixed. Value changes
 * are sent to LevelChangeListerner callbacks as Levels, except during setLevel, which changes the
 * value silently.
 */
package meldeto.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

import meldeto.application.ResourceManager;
import meldeto.uielements.ImprovedClickSliderUI;
import meldeto.util.Level;

public class LevelSlider extends JSlider
{
    public enum SliderTypes
    {
        Large,
        Slim,
        Medium,
        Small;
    }

    static class SliderDefinition
    {
        /**
         * Pixel row of the background image where the track begins; TRACK_BOTTOM is where it ends,
         * and the span between the two covers the 0–100 range.
         */
        public final int TRACK_TOP;
        public final int TRACK_BOTTOM;
        public final ImageIcon BackgroundImage;
        public final ImageIcon ThumbImage;
        public final Dimension Size;
        public final Dimension ThumbSize;

        public SliderDefinition(int TrackTop, int TrackBottom, String BackgroundImageUrl, String ThumbImageUrl)
        {
            TRACK_TOP = TrackTop;
            TRACK_BOTTOM = TrackBottom;
            BackgroundImage = new ImageIcon(ResourceManager.getResource(BackgroundImageUrl));
            ThumbImage = new ImageIcon(ResourceManager.getResource(ThumbImageUrl));
            // The component size is the background image size, so a resource that fails to load
            // yields a slider with zero size.
            Size = new Dimension(BackgroundImage.getIconWidth(), BackgroundImage.getIconHeight());
            ThumbSize = new Dimension(ThumbImage.getIconWidth(), ThumbImage.getIconHeight());
        }
    }

    private SliderDefinition _Definition;
    private SliderTypes _Type;

    private class LevelSliderUI extends ImprovedClickSliderUI
    {
        public LevelSliderUI(JSlider Slider)
        {
            super(Slider);
        }

        protected void calculateTrackRect()
        {
            // The track is as wide as the thumb and centred in the background. For Large, rows 30
            // to 330 give a 300-pixel track, which is about 3 pixels per percent.
            int TrackWidth = getThumbSize().width;
            trackRect = new Rectangle((_Definition.Size.width - TrackWidth)/2,
                                        _Definition.TRACK_TOP,
                                        TrackWidth,
                                        _Definition.TRACK_BOTTOM - _Definition.TRACK_TOP);
        }

        protected Dimension getThumbSize()
        {
            return _Definition.ThumbSize;
        }
        
        @Override
        public void paint(Graphics g, JComponent c)
        {
            // When opaque, the slider first clears its area with the parent's colour, because its
            // own background is a fully transparent colour.
            if(c.isOpaque())
            {
                g.setColor(c.getParent().getBackground());
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            _Definition.BackgroundImage.paintIcon(c, g, 0, 0);
            // The base paint then draws the thumb via paintThumb, on top of the background image.
            super.paint(g, c);
        }

        @Override
        public void paintFocus(Graphics g)
        {
            // No Focus
        }

        @Override
        public void paintLabels(Graphics g)
        {
            // No Labels
        }

        @Override
        public void paintTicks(Graphics g)
        {
            // No Ticks
        }

        @Override
        public void paintTrack(Graphics g)
        {
            // No custom paint
        }

        @Override
        public void paintThumb(Graphics g)
        {
            _Definition.ThumbImage.paintIcon(slider, g, thumbRect.x, thumbRect.y);
        }

        @Override
        protected BasicSliderUI.TrackListener createTrackListener(JSlider slider)
        {
            return new MyTrackListener();
        }

        private class MyTrackListener extends ImprovedClickSliderUI.MyTrackListener
        {
            @Override
            protected void mousePressedOnThumb(MouseEvent e)
            {
                super.mousePressedOnThumb(e);
            }
        }        
    }

    /**
     * Set only during setLevel; while it is true, fireStateChanged sends nothing.
     */
    boolean _ignoreStateChange = false;
    /**
     * A copy-on-write list lets a listener add or remove listeners while it is being notified.
     */
    private List<LevelChangeListerner> _Listeners = new CopyOnWriteArrayList<LevelChangeListerner>();
    private static final Map<SliderTypes, SliderDefinition> s_Definitions = new EnumMap<SliderTypes, SliderDefinition>(SliderTypes.class);
    static
    {
        s_Definitions.put(SliderTypes.Large,
                new SliderDefinition(30, 330, "images/slider_bkgd.png", "images/slider_button.png"));
        s_Definitions.put(SliderTypes.Slim,
                new SliderDefinition(31, 331, "images/slider_bkgd_slim.png", "images/slider_button_slim.png"));
        // Medium and Small share one thumb image but have shorter tracks of 210 and 170 pixels.
        s_Definitions.put(SliderTypes.Medium,
                new SliderDefinition(23, 233, "images/slider_bkgd_medium.png", "images/slider_button_smaller.png"));
        s_Definitions.put(SliderTypes.Small,
                new SliderDefinition(25, 195, "images/slider_bkgd_small.png", "images/slider_button_smaller.png"));
    }

    public LevelSlider(SliderTypes Type)
    {
        // The range and orientation are set only through the super constructor, since the
        // overridden setters below ignore all later calls.
        super(SwingConstants.VERTICAL, 0, 100, 0);
        // This must run before the UI is installed, because LevelSliderUI reads _Definition when
        // it lays out the track and thumb.
        setType(Type);
        
        super.setPaintLabels(false);
        super.setPaintTicks(false);
        super.setPaintTrack(false);
        SliderUI UI = new LevelSliderUI(this);
        super.setUI(UI);

        // This calls super because this class's own setBackground is a no-op.
        super.setBackground(new Color(0,0,0,0));
    }

    public SliderTypes getType()
    {
        return _Type;
    }

    private void setType(SliderTypes Type)
    {
        this._Type = Type;
        _Definition = s_Definitions.get(Type);
        // An unmapped type would leave _Definition null, so this line would throw; all four enum
        // values are mapped above.
        setSize(_Definition.Size);
    }

    /**
     * These no-op overrides keep outside code and layout managers from changing the range,
     * orientation, UI, background or size fixed by the definition.
     */
    @Override
    public void setMaximum(int maximum)
    {
    }

    @Override
    public void setMinimum(int minimum)
    {
    }

    @Override
    public void setOrientation(int orientation)
    {
    }

    @Override
    public void setUI(SliderUI ui)
    {
    }

    @Override
    public void setBackground(Color bg)
    {
    }

    @Override
    public Dimension getMaximumSize()
    {
        return _Definition.Size;
    }

    @Override
    public Dimension getMinimumSize()
    {
        return _Definition.Size;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return _Definition.Size;
    }

    @Override
    public void setMaximumSize(Dimension maximumSize)
    {
    }

    @Override
    public void setMinimumSize(Dimension minimumSize)
    {
    }

    @Override
    public void setPreferredSize(Dimension preferredSize)
    {
    }

    public void addLevelChangeListener(LevelChangeListerner listener)
    {
        _Listeners.add(listener);
    }

    public void removeLevelChangeListener(LevelChangeListerner listener)
    {
        _Listeners.remove(listener);
    }

    public void setLevel(Level value)
    {
        _ignoreStateChange = true;
        try
        {
            // setValue still updates the model, but the flag keeps both the ChangeListeners and
            // the level listeners from hearing about it.
            setValue(value.getPercent());
        }
        finally
        {
            _ignoreStateChange = false;
        }
    }

    @Override
    protected void fireStateChanged()
    {
        // The JSlider ChangeListeners are notified first, then each level listener receives the
        // value converted with Level.fromPercent.
        if(!_ignoreStateChange)
        {
            super.fireStateChanged();
            Level Value = Level.fromPercent(getValue());
            for(LevelChangeListerner listener : _Listeners)
            {
                listener.SliderLevelChanged(this, Value);
            }
        }
    }

    public interface LevelChangeListerner extends EventListener
    {
        public void SliderLevelChanged(LevelSlider source, Level NewValue);
    }

}
