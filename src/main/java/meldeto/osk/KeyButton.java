/*
 * Base class for on-screen keyboard keys. It styles each key so it can never take focus, sets a
 * font and a KeyButtonBorder, and uses a Metal UI whose pressed color comes from Styles. It also
 * adds auto-repeat. A mouse press starts one Swing timer shared by all keys, which waits 1100 ms
 * and then clicks the held key every 150 ms until the mouse is released. Because the timer and its
 * target are static, only one key repeats at a time, and pressing another key retargets the timer.
 */
package meldeto.osk;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalButtonUI;

import meldeto.styles.Styles;
import meldeto.uielements.Corners;

public class KeyButton extends JButton {

    /**
     * Wait in milliseconds before the first repeated click.
     */
    private static final int REPEAT_DELAY_MS = 1100;
    /**
     * Interval in milliseconds between repeated clicks.
     */
    private static final int REPEAT_RATE_MS = 150;

    public KeyButton(String Text) {
        super(Text);
        // With a null action command, Swing's getActionCommand falls back to the button text.
        setActionCommand(null);
        StyleButton(this);
    }

    public void setFontMedium() {
        setFont(Styles.OskButton_Font_Medium);
    }
    
    public void setFontSmall() {
        setFont(Styles.OskButton_Font_Small);
    }

    public void setRoundedCorners(EnumSet<Corners> WhichCorners) {
        // Rounded corners only work while the border set by StyleButton is still in place.
        // Replacing it with setBorder makes this throw.
        if (!(getBorder() instanceof KeyButtonBorder))
            throw new RuntimeException("Only supported if the border is a KeyButtonBorder!");

        KeyButtonBorder B = (KeyButtonBorder) getBorder();
        B.setCorners(WhichCorners);
    }
    /**
     * Created lazily on the first press and reused for every key afterwards.
     */
    private static Timer s_SharedRepeatTimer;
    private static KeyButton s_currentRepeatTarget = null;

    private void startRepeatTimer() {
        if (s_SharedRepeatTimer == null) {
            s_SharedRepeatTimer = new Timer(REPEAT_RATE_MS, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (s_currentRepeatTarget != null) {
                        // doClick(30) shows the key pressed for 30 ms and fires its action, so a
                        // CharButton dispatches its character again on each tick.
                        s_currentRepeatTarget.doClick(30);
                    }
                }
            });
            s_SharedRepeatTimer.setInitialDelay(REPEAT_DELAY_MS);
            s_SharedRepeatTimer.setRepeats(true);
        }
        // The target is set before restart, and restart resets the initial delay, so a new press
        // always waits the full 1100 ms.
        s_currentRepeatTarget = this;
        s_SharedRepeatTimer.restart();
    }

    private void stopRepeatTimer() {
        if (s_SharedRepeatTimer != null) {
            s_SharedRepeatTimer.stop();
        }
        // Clearing the target also turns any tick that still fires into a no-op.
        s_currentRepeatTarget = null;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            startRepeatTimer();
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            stopRepeatTimer();
        }
        super.processMouseEvent(e);
    }

    static void StyleButton(AbstractButton Button) {
        Button.setFont(Styles.OskButton_Font_Large);
        Button.setBorder(new KeyButtonBorder());
        Button.setFocusPainted(false);
        // Keys are not focusable, so clicking one leaves focus on the field being typed into.
        Button.setFocusable(false);
        Button.setRequestFocusEnabled(false);
        Button.setRolloverEnabled(false);
        Button.setBackground(Styles.OskButton_Face);
        Button.setUI(new KeyButtonUI());
    }

    private static class KeyButtonUI extends MetalButtonUI {

        @Override
        protected Color getSelectColor() {
            return Styles.OskButton_Face_Pressed;
        }
    }
}
