/*
 * Shows the application's log output in a window and, while it runs, sets the "LPC" logger to a
 * level picked from a combo box. Opening the window starts a Swing timer that every 1.5 seconds
 * appends whatever Application.getLogOutput returns. Pausing or closing stops the timer and puts
 * back the logger level saved at start. The timer field doubles as the running flag that the start
 * and stop pair, the level box and the focus checkbox all test. With the checkbox set, a shared
 * listener on the keyboard focus manager highlights the focused component in yellow and logs it
 * with its parents.
 */
package meldeto.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import meldeto.application.Application;

public class LogDisplay extends JFrame
{
    /**
     * Level the LPC logger had when the display last started, put back by StopLogDisplay; null
     * means the logger was inheriting its parent's level, and setLevel(null) returns it to
     * inheriting.
     */
    private Level _OriginalLevel;
     /**
      * Non-null exactly while the display runs; the start and stop methods, the pause button and
      * both option handlers test it as the running flag instead of keeping a separate boolean.
      */
     private Timer refresher;

   /** Creates new form LogDisplay */
    public LogDisplay()
    {
        initComponents();
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        // getFields returns the public fields of Level, which are its named constants such as
        // SEVERE, INFO and FINE, so each entry is a name that Level.parse accepts later.
        for (Field f : Level.class.getFields())
        {
            model.addElement(f.getName() );
        }
        displayLogLevel.setModel(model);
        // The LPC logger needs its own level set before this runs, because getLevel() returns null
        // when the level is inherited. Selecting the item fires displayLogLevelActionPerformed,
        // which leaves the logger alone because the display has not started yet.
        displayLogLevel.setSelectedItem(Logger.getLogger("LPC").getLevel().toString());
        // Shows any output already available before the window opens; later output arrives through
        // the timer.
        refresh();
    }

    /**
     * Appends rather than replaces, so text builds up until Clear is pressed; a null return means
     * nothing new and leaves the area unchanged.
     */
    private void refresh()
    {
        String New = Application.getLogOutput();
        if (New != null)
        {
            displayText.append(New);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        jScrollPane1 = new JScrollPane();
        displayText = new JTextArea();
        closeButton = new JButton();
        clearButton = new JButton();
        logFocusChanges = new JCheckBox();
        Pause_Resume = new JButton();
        displayLogLevel = new JComboBox<>();
        JLabel jLabel1 = new JLabel();
        JButton getDebugInfo = new JButton();

        // Disposing rather than hiding makes windowClosed fire, and that is where StopLogDisplay
        // restores the logger level and stops the timer; the Close button's dispose() takes the
        // same path.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("LPC Log");
        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent evt)
            {
                formWindowClosed(evt);
            }
            public void windowOpened(WindowEvent evt)
            {
                formWindowOpened(evt);
            }
        });

        displayText.setColumns(20);
        displayText.setRows(5);
        jScrollPane1.setViewportView(displayText);

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeButtonActionPerformed(evt);
            }
        });

        clearButton.setText("Clear");
        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                clearButtonActionPerformed(evt);
            }
        });

        logFocusChanges.setText("Log Focus Changes");
        logFocusChanges.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                logFocusChangesActionPerformed(evt);
            }
        });

        Pause_Resume.setText("Pause");
        Pause_Resume.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                Pause_ResumeActionPerformed(evt);
            }
        });

        displayLogLevel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                displayLogLevelActionPerformed(evt);
            }
        });

        jLabel1.setText("Display Level:");

        getDebugInfo.setText("Debug Info");
        getDebugInfo.setEnabled(false);
        getDebugInfo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                getDebugInfoActionPerformed(evt);
            }
        });

        // The log area spans the full width and takes all extra height; the row of controls sits
        // below it, and the stretchable gap before Debug Info takes up any extra width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(57, 57, 57)
                .addComponent(Pause_Resume)
                .addGap(33, 33, 33)
                .addComponent(clearButton)
                .addGap(110, 110, 110)
                .addComponent(logFocusChanges)
                .addGap(29, 29, 29)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(displayLogLevel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
                .addComponent(getDebugInfo)
                .addGap(50, 50, 50)
                .addComponent(closeButton)
                .addGap(52, 52, 52))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 833, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(closeButton)
                    .addComponent(clearButton)
                    .addComponent(logFocusChanges)
                    .addComponent(Pause_Resume)
                    .addComponent(displayLogLevel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(getDebugInfo))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void closeButtonActionPerformed(ActionEvent evt)
    {
        dispose();
    }

    private void clearButtonActionPerformed(ActionEvent evt)
    {
        // Only the shown text is emptied; the timer and logger are untouched, so new output keeps
        // appending after a clear.
        displayText.setText(null);
    }

    /**
     * Does nothing if already running, so opening the window and pressing Resume cannot start a
     * second timer. The logger level is saved before the combo box's level is applied, so a later
     * stop restores the level from before the display, not the display level.
     */
    private void StartLogDisplay()
    {
        if (refresher == null)
        {
            //
            //  Remember the original log level and apply the selected display level.
            //
            Logger l = Logger.getLogger("LPC");
            _OriginalLevel = l.getLevel();
            l.setLevel(Level.parse((String) displayLogLevel.getSelectedItem()));
            // javax.swing.Timer fires its listener on the event dispatch thread, so refresh can
            // append to the text area directly every 1500 ms.
            refresher = new Timer(1500, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    refresh();
                }
            });
            refresher.start();
            // The focus listener is attached only while running and only if the checkbox is set;
            // logFocusChangesActionPerformed handles the checkbox changing later.
            if (logFocusChanges.isSelected())
            {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(_fcl);
            }
            Pause_Resume.setText("Pause");
        }
    }

    /**
     * A no-op when already stopped, so closing the window after Pause leaves the level as Pause
     * restored it and does not touch the timer again.
     */
    private void StopLogDisplay()
    {
        if (refresher != null)
        {
            Logger.getLogger("LPC").setLevel(_OriginalLevel);
            refresher.stop();
            refresher = null;
            // Detaching also gives the last focused component its own color back, so pausing
            // leaves nothing highlighted.
            if (logFocusChanges.isSelected())
            {
                KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                kfm.removePropertyChangeListener(_fcl);
                _fcl.restoreLastFocusOwner();
            }
            Pause_Resume.setText("Resume");
        }
    }
    
    private void formWindowClosed(WindowEvent evt)
    {
        StopLogDisplay();
    }

    private void formWindowOpened(WindowEvent evt)
    {
        StartLogDisplay();
    }

    private void logFocusChangesActionPerformed(ActionEvent evt)
    {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // When checked while paused, only the checkbox state changes and StartLogDisplay attaches
        // the listener on resume; unchecking detaches and un-highlights whether or not the display
        // runs.
        if (logFocusChanges.isSelected())
        {
            if (refresher != null)
            {
                kfm.addPropertyChangeListener(_fcl);
            }
        }
        else
        {
            kfm.removePropertyChangeListener(_fcl);
            _fcl.restoreLastFocusOwner();
        }
        // This fires displayLogLevelActionPerformed, which is what actually changes the logger
        // level while the display runs.
        displayLogLevel.setSelectedItem(Level.FINE.toString());
    }

    private void Pause_ResumeActionPerformed(ActionEvent evt)
    {
        if (refresher == null)
        {
            StartLogDisplay();
        }
        else
        {
            StopLogDisplay();
        }
    }

    /**
     * Applies the chosen level to the logger while the display runs. The names come only from the model built
     * in the constructor, so Level.parse always receives a known constant name.
     */
    private void displayLogLevelActionPerformed(ActionEvent evt)
    {
        Logger log = Logger.getLogger("LPC");
        
        // While paused the choice is only kept in the combo box; StartLogDisplay reads it when the
        // display resumes.
        if (refresher != null)
        {
            log.setLevel(Level.parse((String) displayLogLevel.getSelectedItem()));
        }
    }

    private void getDebugInfoActionPerformed(ActionEvent evt)
    {
        // The Debug Info button is disabled; nothing to do.
    }

    /**
     * One instance serves every add and remove call, since removing needs the same object that was
     * added; it also keeps the highlighted component and its saved color between events.
     */
    private FocusChangeListener _fcl = new FocusChangeListener();
    
    /**
     * Receives every property change the keyboard focus manager reports. A new permanent focus
     * owner gets the yellow highlight and is logged at FINE with its parents; any other focus
     * property is logged at FINER as name and new value, so the FINE level that the checkbox
     * selects shows only focus owner changes.
     */
    private static class FocusChangeListener implements PropertyChangeListener
    {
        private Logger _log = Logger.getLogger("LPC");
        private Component lastFocusOwner;
        private Color savedBackgroundColor;

        /**
         * Puts back the background saved when the component was highlighted and forgets the
         * component, so a second call does nothing.
         */
        private void restoreLastFocusOwner()
        {
            if (lastFocusOwner != null)
            {
                lastFocusOwner.setBackground(savedBackgroundColor);
                lastFocusOwner = null;
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            String Property = evt.getPropertyName();
            Object Value = evt.getNewValue();

            if (Property.equalsIgnoreCase("permanentFocusOwner"))
            {
                // The previous owner gets its own color back before the new one is painted, so at
                // most one component is yellow at a time.
                if (lastFocusOwner != null)
                {
                    lastFocusOwner.setBackground(savedBackgroundColor);
                }
                if (Value instanceof Component)
                {
                    lastFocusOwner = (Component) Value;
                    // The color is saved before painting yellow; saving it afterwards would record
                    // yellow, and the restore would leave the highlight in place.
                    savedBackgroundColor = lastFocusOwner.getBackground();
                    lastFocusOwner.setBackground(Color.YELLOW);
                }
                StringBuilder text = new StringBuilder();
                text.append("New focus owner\n" + formatValue(Value));
                
                // Walks getParent() until null, one line each, nearest container first, so the
                // last line is the top-level window; for a button in a frame's content pane that
                // chain runs through the content pane, JLayeredPane and JRootPane to the frame.
                if (Value instanceof Component)
                {
                    Component C = ((Component)Value).getParent();
                    
                    text.append("\nAncestors:\n");
                    for ( ; C != null; C = C.getParent())
                    {
                        text.append(formatValue(C)).append("\n");
                    }
                }
                _log.logp(Level.FINE, null, null, text.toString());
            }
            else
            {
                _log.logp(Level.FINER, null, null, "Focus Change: " + Property+"\nValue: " + formatValue(Value));
            }
        }

        /**
         * Null gives "null" and buttons give their label text; any other value uses its toString,
         * which for components includes the class name.
         */
        private String formatValue(Object Value)
        {
            String rv;

            if (Value == null)
            {
                rv = "null";
            }
            else if (Value instanceof AbstractButton)
            {
                rv = "Button: " + ((AbstractButton) Value).getText();
            }
            else
            {
                rv = Value.toString();
            }
            return rv;
        }
    }

    // Variables declaration - do not modify
    private JButton Pause_Resume;
    private JButton clearButton;
    private JButton closeButton;
    /**
     * Raw combo box holding the Level constant names as Strings from the constructor's model,
     * which is why the selection is cast to String where it is read.
     */
    private JComboBox displayLogLevel;
    private JTextArea displayText;
    private JScrollPane jScrollPane1;
    private JCheckBox logFocusChanges;
    // End of variables declaration
}
