package meldeto.subscreens;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.styles.Styles;

/**
 * Placeholder screen for a mode and area pair that has no screen of its own.
 */
public class NotYetImplemented extends SubScreen
{
    public NotYetImplemented()
    {
        super(true, true);
        setLayout(new BorderLayout());
        JLabel message = new JLabel("Not yet implemented.", SwingConstants.CENTER);
        message.setFont(Styles.instructionsFont);
        message.setFocusable(false);
        add(message, BorderLayout.CENTER);
    }
}
