/*
 * Shows a confirmation label with an icon and multi-line text, then hides it after a delay using a
 * one-shot Swing timer. Each display call restarts the countdown. When the timer fires, it is
 * stopped and dropped and the label hidden, so the next display builds a fresh timer.
 */
package meldeto.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

import meldeto.application.Application;
import meldeto.styles.Styles;
import meldeto.uielements.MultiLineLabelUI;

public class FlashMessage extends JLabel
{
    /**
     * Starting value for showTimeMS; setShowTimeMS changes the time used by display calls that
     * give no duration.
     */
    public final int DEFAULT_TIME_MS = 4000;
    
    private Timer _Timer;
    
    private int showTimeMS = DEFAULT_TIME_MS;
    
    public int getShowTimeMS(){
        return this.showTimeMS;
    }
    
    public void setShowTimeMS(int showTimeMS){
        this.showTimeMS = showTimeMS;
    }
    
    public FlashMessage(){
        this.setFont(Styles.labelFont);
                
        this.setIcon(Styles.getConfirmIcon());
        this.setUI(new MultiLineLabelUI());
        
        if (Application.getWindow() != null) { this.setVisible(false); }
    }
    
    
    public void display(){
        display(null);
    }
    
    
    public void display(String Message){
        this.display(Message, this.showTimeMS);
    }
    
    public void display(String Message, int showTimeMS){
        // Stopping a running timer first gives a new message its full time instead of letting it
        // vanish on the old schedule.
        if (_Timer != null && _Timer.isRunning()) { _Timer.stop(); }
        
        // A null message keeps the text from the previous display.
        if(Message != null) {
            this.setText(Message);
        }
        setVisible(true);
        
        if(_Timer == null){
            _Timer = new Timer(0, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onConfirmMessageTimer();
                }
            });
        }
        
        // The delay argument applies to this showing only; showTimeMS is left as it was.
        _Timer.setInitialDelay(showTimeMS);
        _Timer.setRepeats(false);
        _Timer.start();
    }
    
    
    
    private void onConfirmMessageTimer(){
        // Swing timers fire on the event dispatch thread, so the label can be hidden here
        // directly.
        _Timer.stop(); _Timer = null;
        setVisible(false);
    }

}
