/*
 * Provides an integer entry field limited to 0–100 that reports when a full level has been typed
 * and can be stepped by an intensity encoder. A text listener fires the complete-level event once
 * two digits are typed (other than "10") or three digits are typed, and only while editing. The
 * field registers with EncoderDispatcher while it is displayable, and intensityScroll steps the
 * value according to the chosen IntensityEncoderAction. Stepping sets a flag so that value changes
 * made by the encoder or by stepValue never count as a typed level.
 */
package meldeto.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.EventListenerList;

import meldeto.encoders.EncoderDispatcher;
import meldeto.encoders.IntensityScrollListener;
import meldeto.osk.Offset;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.util.Level;

public class LevelField extends IntegerField implements IntensityScrollListener
{
    // Indicate what to to do with intensity encoder scroll events
    public enum IntensityEncoderAction
    {
        Ignore,
        Always,
        WhenFocused
    }
    
    /**
     * Holds ActionListeners that are told a complete level has been typed; each event carries this
     * field as its source, id 1 and a null command.
     */
    private EventListenerList completeLevelTypedListeners = new EventListenerList();

    public synchronized void addCompleteLevelTypedListener(ActionListener listener)
    {
        completeLevelTypedListeners.add(ActionListener.class, listener);
    }

    public LevelField()
    {
        this(null);
    }

    public LevelField(String name)
    {
        super(name);
        // Places the on-screen-keyboard button 25 pixels in from the right edge.
        setOskButtonOffset(new Offset().FromRight(25));
        super.setMinimumValue(0);
        super.setMaximumValue(100);
        LevelFormatter f = new LevelFormatter();
        // The same formatter is used for default, display and edit, and the null fourth argument
        // leaves that slot unset.
        setFormatters(f, f, f, null);

        this.addPropertyChangeListener("text", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // A level is complete once two digits are typed, except "10",
                // which may still become "100".
                if(LevelField.this.isEditing())
                {
                    String Text = LevelField.this.getText();
                    // Typing "5" does nothing, "55" fires, "10" waits and "100" then fires,
                    // because length 3 passes the test.
                    if(Text.length() >= 2 && !Text.equals("10"))
                        fireCompleteLevelTyped();
                }
            }
        });
    }

    private IntensityEncoderAction _intensityEncoderAction = IntensityEncoderAction.Ignore;

    // Indicate what to to do with intensity encoder scroll events
    public IntensityEncoderAction getIntensityEncoderAction()
    {
        return _intensityEncoderAction;
    }

    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    public void setIntensityEncoderAction(IntensityEncoderAction _intensityEncoderAction)
    {
        this._intensityEncoderAction = _intensityEncoderAction;
    }

    public void setValue(Level value)
    {
        // Shows the level as its whole percent.
        setIntValue(value.getPercent());
    }

    private class LevelFormatter extends IntegerFormatter
    {
        @Override
        protected String removeLeadingZeros(String Raw)
        {
            // Text of two characters or fewer is kept as typed, so an entry such as "05" still
            // counts as two digits for the complete-level check.
            if(Raw.length() > 2)
            {
                Raw = super.removeLeadingZeros(Raw);
            }
            return Raw;
        }
    }

    /**
     * True only while stepValue runs, so text changes from encoder steps do not fire the
     * complete-level event.
     */
    private boolean _skipCompleteLevelTyped = false;
    private void fireCompleteLevelTyped()
    {
        if(!_skipCompleteLevelTyped)
        {
            for(ActionListener listener : completeLevelTypedListeners.getListeners(ActionListener.class))
            {
                listener.actionPerformed(new ActionEvent(this, 1, null));
            }
        }
    }

    public void addNotify()
    {
        // Encoder events are received only while the field is in a displayable hierarchy;
        // removeNotify unregisters it to match.
        EncoderDispatcher.addIntensityScrollListener(this);
        super.addNotify();
    }

    public void removeNotify()
    {
        EncoderDispatcher.removeIntensityScrollListener(this);
        super.removeNotify();
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        // A click of the shamrock key sets the level to full (100) and consumes the event; other
        // buttons go to IntegerField's handling.
        if(evt.getButton() == HardwareButton.KEY_SHAMROCK && evt.isClick())
        {
            // Editing is read before setIntValue, because setting the text can change what
            // isEditing reports.
            boolean editing = isEditing();
            setIntValue(100);
            // While editing, the text listener already reports the completed level
            if(!editing)
            {
                fireCompleteLevelTyped();
            }
            evt.consume();
        }
        else
        {
            super.hardwareButtonClicked(evt);
        }
    }

    @Override
    public boolean stepValue(int Amount)
    {
        try
        {
            // Cleared in finally, so an exception from the step still re-enables the
            // complete-level event.
            _skipCompleteLevelTyped = true;
            return super.stepValue(Amount);
        }
        finally
        {
            _skipCompleteLevelTyped = false;
        }
    }

    public void intensityScroll(int changeAmount)
    {
        // Ignore has no case and falls through the switch, so scrolls are dropped.
        switch(_intensityEncoderAction)
        {
        case Always:
            stepValue(changeAmount);
            break;
        case WhenFocused:
            if(this.hasFocus())
            {
                stepValue(changeAmount);
            }
            break;
        }
    }
}
