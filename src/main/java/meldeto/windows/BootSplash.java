/*
 * Builds a non-resizable frame titled with the product name, holding a start-up message above a
 * progress bar, both padded by empty borders, and centres it on the screen.
 */
package meldeto.windows;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import meldeto.application.Application;

/**
 * Window shown while the application starts and connects to the system. Closing it makes start-up
 * give up.
 */
public class BootSplash extends JFrame {

    public BootSplash() {
        super(Application.getProductName());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JLabel message = new JLabel("Starting " + Application.getProductName() + ", connecting to the system...", SwingConstants.CENTER);
        message.setBorder(BorderFactory.createEmptyBorder(20, 30, 10, 30));
        JProgressBar progress = new JProgressBar();
        // Indeterminate, so the bar animates without needing a value, as none is set here.
        progress.setIndeterminate(true);
        progress.setBorder(BorderFactory.createEmptyBorder(0, 30, 20, 30));

        getContentPane().add(message, BorderLayout.CENTER);
        getContentPane().add(progress, BorderLayout.SOUTH);
        // Packed before placing, since the centring uses the window's current size; null centres
        // it on the screen.
        pack();
        setLocationRelativeTo(null);
    }
}
