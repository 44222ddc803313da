package meldeto.controls;

import com.google.common.collect.Maps;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import meldeto.application.UnexpectedEnumerationException;

/**
 * Vertical spring-back slider. While held above or below the center, it repeatedly reports a
 * signed step value. On release it snaps back to the center.
 */
public class RelativeValueSlider extends JComponent {

    // Enumerations
    public enum Sizes { Normal, Tall_Thin };
    public enum StockRanges { Thirds_Max10, Max15 };

    // Fields
        // Key = Value, Value = Relative Height
    private SortedMap<Integer, Integer> _rangeDefinitions = Maps.newTreeMap();
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified, including
     * during timer ticks.
     */
    private List<AdjustValueListerner> _Listeners = new CopyOnWriteArrayList<AdjustValueListerner>();
    private int _ThumbX;
    private int _ZeroPoint;
    private int _ThumbCenterY;
    private int _TopThumbCenterY;
    private int _BottomThumbCenterY;
    private final LevelSlider.SliderDefinition _definition;
    /**
     * Maps a boundary y pixel to the signed value reported when the thumb reaches that boundary.
     * It is rebuilt lazily from _rangeDefinitions.
     */
    private TreeMap<Integer, Integer> _ValueByHeight = Maps.newTreeMap();
    
    // Initialized Fields
    private static final Map<Sizes, LevelSlider.SliderDefinition> s_Definitions = Maps.newHashMap();
    /**
     * The first repeat comes 600 ms after the press, then one every 250 ms while held.
     */
    private static final int INITIAL_DELAY_MS = 600;
    private static final int REPEAT_DELAY_MS = 250;
    private Timer _Timer;

// Static Constructor
    static {
        s_Definitions.put(Sizes.Normal,
            new LevelSlider.SliderDefinition(0,0,
                    "images/slider_relative_background.png",
                    "images/slider_button_smaller.png"));
        s_Definitions.put(Sizes.Tall_Thin,
            new LevelSlider.SliderDefinition(0,0,
                    "images/slider_relative_background_thin.png",
                    "images/slider_relative_button_thin.png"));
    }

// Construction
    public RelativeValueSlider(Sizes Size) {
        super();
        // Size must be Normal or Tall_Thin. Any other key yields no definition, and the next line
        // fails.
        _definition = s_Definitions.get(Size);

        // This is because we take an even divisible height, divide by two, to find the zero point
        // This ensures the zero point falls between pixels, so that we don't have to worry about which
        // side of the divider we're on
        if ((_definition.Size.height)%2 != 0) {
            throw new UnsupportedOperationException("This control only works with images/heights that are evenly divisible by 2");
        }

        setSize(_definition.Size);
        setPreferredSize(_definition.Size);
        setMaximumSize(_definition.Size);
        setMinimumSize(_definition.Size);
        setOpaque(true);
        _ThumbX = (_definition.Size.width - _definition.ThumbSize.width)/2;
        _ZeroPoint = (_definition.Size.height)/2;
        _ThumbCenterY = _ZeroPoint;
        // A positive TRACK_TOP is used as the topmost thumb center. Otherwise half the thumb
        // height keeps the thumb inside the top edge.
        _TopThumbCenterY = _definition.TRACK_TOP > 0 ? _definition.TRACK_TOP : 0 + _definition.ThumbSize.height/2;
        _BottomThumbCenterY = _definition.TRACK_BOTTOM > 0 ? _definition.TRACK_BOTTOM : _definition.Size.height - _definition.ThumbSize.height/2;

        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

// Public Methods
    /**
     * Defines one or more relative ranges
     */
    public void defineRanges(StockRanges Range) {
        switch(Range) {
            case Thirds_Max10:
                defineRange(1, 1);
                defineRange(1, 3);
                defineRange(1, 10);
                break;
            case Max15:
                // Heights 2,2,2,1 sum to 7, so values 1, 3 and 10 each get 2/7 of each half of the
                // track, and 15 gets the last 1/7.
                defineRange(2, 1);
                defineRange(2, 3);
                defineRange(2, 10);
                defineRange(1, 15);
                break;
            default:
                throw new UnexpectedEnumerationException(Range);
        }
    }

    /**
     * Adds a range to this slider by defining its relative height on the screen.
     * @param RelativeHeight How big this 'section' is compared to other
     * @param Value The value for this range
     */
    public void defineRange(int RelativeHeight, int Value) {
        if (Value < 0) {
            throw new IllegalArgumentException("Value must be positive, as negative and positive ranges must mirror each other.");
        }

        // Enter range definition and clear auto-generated ranges
        _rangeDefinitions.put(Value, RelativeHeight);
        // Emptying the cache makes the next fireValueAdjust rebuild the boundaries with this range
        // included.
        _ValueByHeight.clear();
    }

    public void addAdjustValueListener(AdjustValueListerner listener) {
        _Listeners.add(listener);
    }

    public void removeAdjustValueListener(AdjustValueListerner listener) {
        _Listeners.remove(listener);
    }

// Painting
    @Override
    protected void paintComponent(Graphics g) {

        // Draw the background
        _definition.BackgroundImage.paintIcon(this, g, 0, 0);

        int ThumbY = _ThumbCenterY - _definition.ThumbSize.height/2;
        _definition.ThumbImage.paintIcon(this, g, _ThumbX, ThumbY);

        super.paintComponent(g);
    }

// Event Handling

    /**
     * Starts dragging the thumb
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            // A press reports a value immediately, then the timer keeps repeating it until
            // release.
            setThumbCenterY(e.getY());
            fireValueAdjust();
            startTimer(INITIAL_DELAY_MS, REPEAT_DELAY_MS);
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            ReturnToCenter();
        }
        super.processMouseEvent(e);
    }

    /**
     * Moves the thumb while the mouse is dragged
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            // Dragging only moves the thumb. The new value is reported on the next timer tick.
            setThumbCenterY(e.getY());
        }
        super.processMouseMotionEvent(e);
    }

// Private Methods
    /**
     * Moves the thumb forcing it to remain within the track of possible values
     * @param Value
     */
    private void setThumbCenterY(int Value) {
        if (Value < _TopThumbCenterY) {
            Value = _TopThumbCenterY;
        } else if (Value > _BottomThumbCenterY) {
            Value = _BottomThumbCenterY;
        }
        // Repaints only when the clamped position actually changes.
        if (_ThumbCenterY != Value) {
            _ThumbCenterY = Value;
            repaint();
        }
    }

    /**
     * Starts a timer if one hasn't already been created, or adjusts it's timing if one has
     * @param initialDelay
     * @param delay
     */
    private void startTimer(int initialDelay, int delay) {
        if (_Timer == null) {
            // A Swing Timer fires on the event dispatch thread, so ticks never run concurrently
            // with mouse handling.
            _Timer = new Timer(0, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireValueAdjust();
                }
            });
            _Timer.setRepeats(true);
        } else {
            // Stopped before the delays change so that restarting waits the new initial delay
            // again.
            stopTimer();
        }
        _Timer.setInitialDelay(initialDelay);
        _Timer.setDelay(delay);
        _Timer.start();
    }

    /**
     * Stops the timer if defined
     */
    private void stopTimer() {
        if (_Timer != null) {
            _Timer.stop();
        }
    }

    /**
     * Fires an event to indicate a value change
     */
    private void fireValueAdjust() {
        if (_ValueByHeight.isEmpty()) {
            calculateValuesForRanges();
        }

        int Value;
        // Above zero, floorEntry picks the nearest boundary at or above the thumb. Below zero,
        // ceilingEntry picks the nearest at or below it. The outermost keys are the track limits,
        // so a clamped thumb always finds one.
        if (_ThumbCenterY < _ZeroPoint) {
            Value = _ValueByHeight.floorEntry(_ThumbCenterY).getValue();
        } else if (_ThumbCenterY > _ZeroPoint) {
            Value = _ValueByHeight.ceilingEntry(_ThumbCenterY).getValue();
        } else {
            Value = 0;
        }

        // With the thumb exactly on the zero point, nothing is reported.
        if (Value != 0) {
            for (AdjustValueListerner listener : _Listeners) {
                listener.AdjustValue(this, Value);
            }
        }
    }

    /**
     * Causes the slider to snap back to 0 it's only called implicitly on mouse-up
     */
    public void ReturnToCenter() {
        // Stopping the timer first ensures no tick reports a value after release.
        stopTimer();
        setThumbCenterY(_ZeroPoint);
    }

    /**
     * Converts the range definitions into values by pixel height
     */
    private void calculateValuesForRanges() {
        // Clear any previously calculated values
        _ValueByHeight.clear();

        // Auto add a single range with a value of 1 if none are defined
        if (_rangeDefinitions.isEmpty()) {
            // With no ranges defined, the whole half-track reports 1.
            _rangeDefinitions.put(1, 1);
        }

        // Calculate how big to make the range from the sums
        int SumRelativeHeight = 0;
        for (Integer rHeight : _rangeDefinitions.values()) {
            SumRelativeHeight += rHeight;
        }
        
        // Determine the actual height of the control
        final int ActualHeight = _ZeroPoint - _TopThumbCenterY;
        
        // Loops through the ranges added them to the auto range list
        int RunningDistanceFromZero = 0;
        for (Map.Entry<Integer, Integer> entry : _rangeDefinitions.entrySet()) {
            final float HeightPercentage = ((float)entry.getValue()) / SumRelativeHeight;
            // For example, with Max15 and ActualHeight 90: 2/7*90 rounds to 26, giving running
            // distances 26, 52 and 78, then 91 for the last, which is forced to 90. With zero at
            // 100, that gives keys 74, 48, 22 and 10.
            final int HeightInPixels = Math.round(ActualHeight * HeightPercentage);
            RunningDistanceFromZero += HeightInPixels;

            // Ensure that the last entry uses the actual height and not the running distance.  In case something is off, this will prevent an off-by-one error
            if (_rangeDefinitions.lastKey() == entry.getKey()) {
                RunningDistanceFromZero = ActualHeight;
            }

            // Add the positive value for this position
            _ValueByHeight.put(_ZeroPoint - RunningDistanceFromZero, entry.getKey());
            // Add the negAtive value for this position
            _ValueByHeight.put(_ZeroPoint + RunningDistanceFromZero, 0 - entry.getKey());
        }

    }

// Events
    // This isn't done as a custom event so that it can be made into a timer if required
    public interface AdjustValueListerner extends EventListener {
        void AdjustValue(RelativeValueSlider slider, int value);
    }

}
