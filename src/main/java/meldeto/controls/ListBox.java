/*
 * Provides a JList that moves its selection one row with hardware UP and DOWN clicks, and can
 * force a selection event even when the index does not change. Moves are counted from the highest
 * selected index, and the button event is consumed only when the selection actually moves.
 */
package meldeto.controls;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;

public class ListBox extends JList implements HardwareButtonProcessor
{
    public ListBox()
    {
        this(null);
    }

    public ListBox(String name)
    {
        setName(name);
    }
    
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        if(evt.isClick())
        {
            // Remains -1 when no move is possible, such as UP on the first row, DOWN on the last
            // row, no selection, or another button; in that case the event is left unconsumed for
            // other handlers.
            int NewIndex = -1;
            if(evt.getButton() == HardwareButton.UP)
            { // Move up
                // With no selection the max index is -1, so UP also does nothing.
                if(getMaxSelectionIndex() > 0)
                { // Move up
                    NewIndex = getMaxSelectionIndex() - 1;
                }
            }
            else if(evt.getButton() == HardwareButton.DOWN)
            { // Move down
                int CurrentIndex = getMaxSelectionIndex();
                if(CurrentIndex > -1 && CurrentIndex < getModel().getSize() - 1)
                { // Move down
                    NewIndex = CurrentIndex + 1;
                }
            }

            if(NewIndex >= 0)
            {
                setSelectedIndex(NewIndex);
                ensureIndexIsVisible(NewIndex);
                evt.consume();
            }
        }
    }

    public void setSelectedIndexForceEvent(int newIndex)
    {
        // If you call setSelectedIndex() and the value is already the
        // newIndex, no event is thrown. Here the listeners are always
        // notified.
        if (getSelectedIndex() != newIndex)
        {
          setSelectedIndex(newIndex);
        }
        else
        {
            // The event spans the current minimum to maximum selection with isAdjusting false, and
            // it is delivered directly to each listener instead of through the selection model.
            ListSelectionEvent event = new ListSelectionEvent(this, getSelectionModel().getMinSelectionIndex(),
                    getSelectionModel().getMaxSelectionIndex(), false);
            for(ListSelectionListener listener : getListSelectionListeners())
            {
               listener.valueChanged(event);
            }
        }
    }
}
