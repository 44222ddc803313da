/*
 * Extends the Swing combo box for list rows, keyboard, on-screen keyboard and hardware buttons.
 * The constructor sets a white background and a renderer that stretches each row to at least
 * listItemHeight. The on-screen keyboard hooks do nothing apart from storing and returning a mode.
 * fireActionEvent notifies listeners but refuses nested calls. Enter is left unhandled while the
 * popup is closed, and the hardware UP, DOWN and ENTER buttons move the selection one step or
 * close the popup, consuming the event only when they act.
 */
package meldeto.controls;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.osk.OnScreenKeyboardTarget;
import meldeto.osk.OskActionCommand;
import meldeto.osk.OskPosition;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.styles.Styles;

/**
 * Provides a convenience class that modifies the behavior JComboBox in various
 * ways.
 *
 */
public class ComboBox extends JComboBox implements HardwareButtonProcessor, OnScreenKeyboardTarget
{
    /**
     * Starts as None; only setOskMode changes the value that getOskMode reports.
     */
    private KeyboardMode _OskMode = KeyboardMode.None;
    /**
     * Minimum row height in the dropdown list; the renderer reads it on every cell render, so a
     * new value applies to rows rendered afterwards.
     */
    private int listItemHeight;
    private boolean firingActionEvent;

    public ComboBox()
    {
        this(null);
    }

    public ComboBox(String Name)
    {
        // Initialization
        setName(Name);
        setBackground(Color.WHITE);
        // The renderer keeps a reference to this combo box so it can read listItemHeight.
        setRenderer(new ListCellRenderer(this));
        this.listItemHeight = Styles.listItemHeight;
    }

    public int getListItemHeight()
    {
        return listItemHeight;
    }

    public void setListItemHeight(int listItemHeight)
    {
        this.listItemHeight = listItemHeight;
    }

    @Override
    public Offset getOskButtonOffset()
    {
        return null;
    }

    @Override
    public KeyboardMode getOskMode()
    {
        return _OskMode;
    }

    public void setOskMode(KeyboardMode Mode)
    {
        _OskMode = Mode;
    }

    @Override
    public void customizeOskPanelPosition(OskPosition position)
    {
        // We don't need to do anything here
    }

    @Override
    public void onOskActionCommand(OskActionCommand command)
    {
        // no need to do anything here
    }

    @Override
    public void onOskPanelShowing(boolean isShowing)
    {
        // no need to do anything here
    }

    /**
     * Notifies the action listeners, ignoring calls made while the event is
     * already being fired.
     */
    @Override
    protected void fireActionEvent()
    {
        // Guards against nested firing: if a listener causes another fireActionEvent call while
        // listeners are being notified, that inner call returns without notifying anyone.
        if (this.firingActionEvent == false)
        {
            try
            {
                this.firingActionEvent = true;
                ActionEvent e = null;
                Object[] listeners = this.listenerList.getListenerList();
                // Time and modifiers come from the event now being dispatched; if that is neither
                // an input nor an action event, modifiers stays 0.
                long mostRecentEventTime = EventQueue.getMostRecentEventTime();
                int modifiers = 0;
                AWTEvent currentEvent = EventQueue.getCurrentEvent();

                if (currentEvent instanceof InputEvent)
                {
                    modifiers = ((InputEvent) currentEvent).getModifiers();
                }
                else if (currentEvent instanceof ActionEvent)
                {
                    modifiers = ((ActionEvent) currentEvent).getModifiers();
                }
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length - 2; i >= 0; i -= 2)
                {
                    // The listener array holds (class, listener) pairs, so the loop starts at
                    // length - 2 and steps by 2, reading the listener at i + 1.
                    if (listeners[i] == ActionListener.class)
                    {
                        // Lazily create the event:
                        if (e == null)
                        {
                            // One event object is built on the first matching listener and shared
                            // with all the rest.
                            String actionCommand = getActionCommand();
                            e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, mostRecentEventTime, modifiers);
                        }
                        ((ActionListener) listeners[i + 1]).actionPerformed(e);
                    }
                }
            }
            finally
            {
                // Reset in finally so that an exception thrown by a listener does not leave every
                // later action event suppressed.
                this.firingActionEvent = false;
            }
        }
    }

    private static class ListCellRenderer extends BasicComboBoxRenderer
    {
        private final ComboBox parent;

        public ListCellRenderer(ComboBox parent)
        {
            this.parent = parent;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            list.setSelectionBackground(Styles.dropDownListHighlight);
            Component rv = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Clears any earlier enlarged size so the natural height is measured afresh; e.g.
            // natural 18 with listItemHeight 30 gives 30, while natural 40 stays at 40.
            rv.setPreferredSize(null);
            Dimension itemPreferredSize = rv.getPreferredSize();
            if (this.parent.listItemHeight > itemPreferredSize.height)
            {
                itemPreferredSize.height = this.parent.listItemHeight;
                rv.setPreferredSize(itemPreferredSize);
            }
            return rv;
        }
    }

    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        // Returning false reports Enter as not handled here while the popup is closed; with the
        // popup open, the normal bindings run.
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER && !isPopupVisible())
        {
            return false;  // Leave Enter unhandled while the popup is closed
        }
        else
        {
            return super.processKeyBinding(ks, e, condition, pressed);
        }
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        if (evt.isClick())
        {
            if (evt.getButton() == HardwareButton.UP)
            {
                // When the first item or nothing (-1) is selected, the selection stays put and the
                // event is left unconsumed.
                if (getSelectedIndex() > 0)
                {
                    setSelectedIndex(getSelectedIndex() - 1);
                    evt.consume();
                }
            }
            else if (evt.getButton() == HardwareButton.DOWN)
            {
                int CurrentIndex = getSelectedIndex();
                // Needs an existing selection that is not the last item; e.g. with 5 items and
                // index 4, nothing changes and the event is not consumed.
                if (CurrentIndex > -1 && CurrentIndex < getItemCount() - 1)
                {
                    setSelectedIndex(CurrentIndex + 1);
                    evt.consume();
                }
            }
            else if (evt.getButton() == HardwareButton.ENTER && evt.isUnshifted() && isPopupVisible())
            {
                // Only an unshifted ENTER with the popup open is taken; any other ENTER is left
                // unconsumed.
                hidePopup();
                evt.consume();
            }
        }
    }
}
