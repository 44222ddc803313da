/*
 * Provides a panel of one slim level slider and six nudge buttons that send intensity changes to
 * registered listeners. Dragging the slider reports an absolute level through levelChanged, while
 * each button parses its action command (10, 5, 1, -1, -5 or -10) and sends that amount through
 * incrementalAdjustment. Holding a button repeats the same amount on a Swing timer until the mouse
 * is released, with _currentAdjustment carrying the amount between the press and each tick.
 * setLevel pushes a level back into the slider, and the slider does not report that change, so
 * listeners only hear about user moves.
 */
package meldeto.controls;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

import meldeto.application.ResourceManager;
import meldeto.datacontroller.IntensityControl;
import meldeto.util.Level;
import meldeto.util.ListenerList;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class IntensityControls extends JPanel implements IntensityControl
{
    /**
     * Delay before the first repeat while a button is held; after that the amount repeats every
     * REPEAT_DELAY_MS. Holding "+5" for 1200 ms gives one step on press and ticks at 600, 850 and
     * 1100 ms, so +20 in total.
     */
    private static final int INITIAL_DELAY_MS = 600;
    private static final int REPEAT_DELAY_MS = 250;

    /**
     * Amount of the button that was last pressed, read by each timer tick; it stays at that value
     * after release, and only the stopped timer keeps it from being resent.
     */
    private int _currentAdjustment;
    /**
     * Created on the first press and reused for later presses.
     */
    private Timer _Timer;
    boolean _ignoreStateChange = false;
    /**
     * Both the slider path and the button path walk this list on the event thread.
     */
    private List<IntensityControlListener> _Listeners = new ListenerList<IntensityControlListener>(); 
    private LevelSlider slider;

    public IntensityControls()
    {
        initComponents();
    }

    @Override
    public boolean IsActiveFixtureSubsetOnly()
    {
        return false;
    }

    @Override
    public void setReadOnly(boolean isReadOnly)
    {
        // Read-only hides the whole panel rather than disabling the slider and buttons one by one.
        setVisible(!isReadOnly);
    }

    @Override
    public void addIntensityControlListener(IntensityControlListener listener)
    {
        // Removing first means a listener that is added twice sits in the list once and is
        // notified once per event.
        _Listeners.remove(listener);
        _Listeners.add(listener);
    }

    @Override
    public void removeIntensityControlListener(IntensityControlListener listener)
    {
        _Listeners.remove(listener);
    }

    @Override
    public Color getBackground()
    {
        // Takes the parent's colour so the panel blends into whatever it sits on; before it is
        // added to a parent, the panel's own background is used.
        if(getParent() != null)
        {
            return getParent().getBackground();
        }
        return super.getBackground();
    }

    private void initComponents()
    {
        // The slider's own level events are forwarded unchanged to this panel's listeners through
        // slider_LevelChanged.
        slider = new LevelSlider(LevelSlider.SliderTypes.Slim);
        slider.addLevelChangeListener(new LevelSlider.LevelChangeListerner(){
            public void SliderLevelChanged(LevelSlider source, Level NewValue)
            {
                slider_LevelChanged(NewValue);
            }
        });

        JButton increment3 = new JButton();
        JButton increment2 = new JButton();
        JButton increment1 = new JButton();
        JButton decrement1 = new JButton();
        JButton decrement2 = new JButton();
        JButton decrement3 = new JButton();

        setFocusable(false);
        // Matches the absolute layout below: the buttons sit at x 103 with width 56 (103 + 56 =
        // 159), and the lowest one sits at y 327 with height 55 (327 + 55 = 382).
        setPreferredSize(new java.awt.Dimension(159, 382));
        setLayout(new AbsoluteLayout());

        slider.setFocusable(false);
        // A width and height of -1 let the slider use its preferred size, which is the size of its
        // background image.
        add(slider, new AbsoluteConstraints(0, 0, -1, -1));

        increment3.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment3.png")));
        increment3.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        // The action command holds the signed step that is parsed when the button is pressed;
        // every button shares the same press and release handlers, so this string is the only
        // thing that sets one button's step apart from another's.
        increment3.setActionCommand("10");
        increment3.setBorder(null);
        increment3.setBorderPainted(false);
        increment3.setContentAreaFilled(false);
        increment3.setFocusPainted(false);
        increment3.setFocusable(false);
        increment3.setIconTextGap(0);
        increment3.setPreferredSize(new java.awt.Dimension(56, 55));
        increment3.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment3_pressed.png")));
        // Mouse press and release are used instead of an action listener, because the step has to
        // fire on press and keep repeating until release.
        increment3.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(increment3, new AbsoluteConstraints(103, 0, 56, 55));

        increment2.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment2.png")));
        increment2.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        increment2.setActionCommand("5");
        increment2.setBorder(null);
        increment2.setBorderPainted(false);
        increment2.setContentAreaFilled(false);
        increment2.setFocusPainted(false);
        increment2.setFocusable(false);
        increment2.setIconTextGap(0);
        increment2.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment2_pressed.png")));
        increment2.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(increment2, new AbsoluteConstraints(103, 59, 56, 55));

        increment1.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment1.png")));
        increment1.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        increment1.setActionCommand("1");
        increment1.setBorder(null);
        increment1.setBorderPainted(false);
        increment1.setContentAreaFilled(false);
        increment1.setFocusPainted(false);
        increment1.setFocusable(false);
        increment1.setIconTextGap(0);
        increment1.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/increment1_pressed.png")));
        increment1.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(increment1, new AbsoluteConstraints(103, 121, 56, 55));

        // The decrement buttons start at y 204, which leaves a larger gap below increment1 (which
        // ends at 176) than between the other buttons.
        decrement1.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement1.png")));
        decrement1.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        decrement1.setActionCommand("-1");
        decrement1.setBorder(null);
        decrement1.setBorderPainted(false);
        decrement1.setContentAreaFilled(false);
        decrement1.setFocusPainted(false);
        decrement1.setFocusable(false);
        decrement1.setIconTextGap(0);
        decrement1.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement1_pressed.png")));
        decrement1.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(decrement1, new AbsoluteConstraints(103, 204, 56, 55));

        decrement2.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement2.png")));
        decrement2.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        decrement2.setActionCommand("-5");
        decrement2.setBorder(null);
        decrement2.setBorderPainted(false);
        decrement2.setContentAreaFilled(false);
        decrement2.setFocusPainted(false);
        decrement2.setFocusable(false);
        decrement2.setIconTextGap(0);
        decrement2.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement2_pressed.png")));
        decrement2.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(decrement2, new AbsoluteConstraints(103, 266, 56, 55));

        decrement3.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement3.png")));
        decrement3.setToolTipText("Adjusts the intensity of the selected channels up or down.");
        decrement3.setActionCommand("-10");
        decrement3.setBorder(null);
        decrement3.setBorderPainted(false);
        decrement3.setContentAreaFilled(false);
        decrement3.setFocusPainted(false);
        decrement3.setFocusable(false);
        decrement3.setIconTextGap(0);
        decrement3.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/intensitybuttons/decrement3_pressed.png")));
        decrement3.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                increment_decrementMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                increment_decrementMouseReleased(evt);
            }
        });
        add(decrement3, new AbsoluteConstraints(103, 327, 56, 55));
    }

    /**
     * Sends one step at once so that a short click still adjusts, then arms the timer for the
     * repeats; parseInt throws if a button's action command is not an integer.
     */
    private void increment_decrementMousePressed(java.awt.event.MouseEvent evt)
    {
        AbstractButton Button = (AbstractButton)evt.getComponent();
        _currentAdjustment = Integer.parseInt(Button.getActionCommand());
        performAdjustment(_currentAdjustment);
        startTimer(INITIAL_DELAY_MS, REPEAT_DELAY_MS);
    }

    private void increment_decrementMouseReleased(java.awt.event.MouseEvent evt)
    {
        // Stopping the timer is all that release does; the next press resets _currentAdjustment.
        stopTimer();
    }

    private void slider_LevelChanged(Level newValue)
    {
        for(IntensityControlListener listener : _Listeners)
        {
            listener.levelChanged(this, newValue);
        }
    }

    /**
     * On the first call this creates a repeating timer with a placeholder delay of 0, which the
     * setters below replace before start. On later calls it stops the running timer first, so a
     * new press restarts the initial delay instead of carrying on the old schedule.
     */
    private void startTimer(int initialDelay, int delay)
    {
        if(_Timer == null)
        {
            _Timer = new javax.swing.Timer(0, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    timerActionPerformed();
                }
            });
            _Timer.setRepeats(true);
        }
        else
        {
            stopTimer();
        }
        
        _Timer.setInitialDelay(initialDelay);
        _Timer.setDelay(delay);
        _Timer.start();
    }

    private void stopTimer()
    {
        if(_Timer != null)
        {
            _Timer.stop();
        }
    }

    private void timerActionPerformed()
    {
        // A zero amount is skipped, so a tick sends no event with nothing to add.
        if(_currentAdjustment != 0)
        {
            performAdjustment(_currentAdjustment);
        }
    }
    
    /**
     * Each listener gets the signed amount as is; the code here does not clamp the level to a
     * range.
     */
    private void performAdjustment(int AdjustmentAmount)
    {
        for(IntensityControlListener listener : _Listeners)
        {
            listener.incrementalAdjustment(this, AdjustmentAmount);
        }
    }

    @Override
    public void setLevel(Level value)
    {
        // LevelSlider.setLevel suppresses its change events, so this call does not echo back to
        // the listeners as levelChanged.
        slider.setLevel(value);
    }
}
