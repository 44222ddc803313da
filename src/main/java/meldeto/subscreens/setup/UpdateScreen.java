/*
 * Setup screen for installing a system software update or a library update from a chosen file, and
 * for showing the log left by the previous update. The constructor builds every widget once. Each
 * activation of the screen calls showLog, which shows the log panel only if the fixed log file
 * exists. A system update is confirmed first, then handed to SystemIO, and a one-shot timer
 * reports a problem if the application is still running ten seconds later. A library update runs
 * synchronously and reports success or failure straight away.
 */
package meldeto.subscreens.setup;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.FileSystemServices;
import meldeto.controls.BottomMenu;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class UpdateScreen extends SubScreen
{
    /**
     * Fixed location of the previous update's log. showLog reads it on every activation and again
     * after a failed or stalled system update.
     */
    private static final File s_updateLog = new File("/tmp/update.log");
    
    public UpdateScreen()
    {
        super(false, false);
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        JLabel updateLabel = new JLabel();
        systemUpdate = new JButton();
        JLabel jLabel1 = new JLabel();
        JPanel offlineUpdatePanel = new JPanel();
        JLabel offlineMessage = new JLabel();
        JButton supportLink = new JButton();
        logPanel = new JPanel();
        JLabel jLabel2 = new JLabel();
        JScrollPane jScrollPane1 = new JScrollPane();
        logResults = new JTextArea();
        libraryUpdate = new JButton();

        setMinimumSize(new Dimension(980, 520));
        setLayout(new AbsoluteLayout());

        updateLabel.setFont(Styles.tabLabelsFont);
        updateLabel.setText("Software Update:");
        add(updateLabel, new AbsoluteConstraints(140, 40, -1, -1));

        systemUpdate.setFont(Styles.buttonsFont);
        systemUpdate.setForeground(new Color(255, 255, 255));
        systemUpdate.setMnemonic('Y');
        systemUpdate.setText("System Update");
        systemUpdate.setBorderPainted(false);
        systemUpdate.setContentAreaFilled(false);
        systemUpdate.setFocusPainted(false);
        systemUpdate.setHorizontalTextPosition(SwingConstants.CENTER);
        systemUpdate.setIconTextGap(-22);
        systemUpdate.setMargin(new Insets(0, 0, 0, 0));
        systemUpdate.setPreferredSize(new Dimension(102, 39));
        StyleManager.Apply(systemUpdate,  ButtonClass.Normal);

        // The button is enabled only on embedded builds. The offline panel below uses the negated
        // test, so an offline build gets the explanation and support link instead of a working
        // button.
        systemUpdate.setEnabled(Application.isEmbedded());
        systemUpdate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                systemUpdateActionPerformed(evt);
            }
        });
        add(systemUpdate, new AbsoluteConstraints(190, 190, 160, -1));

        // MultiLineLabelUI lets the label break at the embedded newline characters, which a plain
        // JLabel would not do.
        jLabel1.setUI(new MultiLineLabelUI());
        jLabel1.setFont(Styles.labelFont);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Use this screen to load a system software update.\n\nYou must have the update available on a USB flash drive. ");
        add(jLabel1, new AbsoluteConstraints(140, 80, 460, 100));

        offlineUpdatePanel.setOpaque(false);
        offlineUpdatePanel.setVisible(!Application.isEmbedded());
        offlineUpdatePanel.setLayout(new AbsoluteLayout());

        offlineMessage.setUI(new MultiLineLabelUI());
        offlineMessage.setFont(Styles.labelFont);
        offlineMessage.setText("System Update is not available in the offline application. \n\nInstead, please visit our support website to download the latest version. \n\nAfter downloading you will need to close this application before running the install.\n");
        offlineMessage.setVerticalAlignment(SwingConstants.TOP);
        offlineUpdatePanel.add(offlineMessage, new AbsoluteConstraints(0, 0, 770, 110));

        supportLink.setFont(Styles.labelFont);
        supportLink.setForeground(new Color(0, 0, 255));
        supportLink.setText("http://www.vendor.example/support/");
        supportLink.setBorderPainted(false);
        supportLink.setContentAreaFilled(false);
        supportLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
        supportLink.setFocusable(false);
        supportLink.setHorizontalAlignment(SwingConstants.LEFT);
        supportLink.setHorizontalTextPosition(SwingConstants.LEFT);
        supportLink.setIconTextGap(0);
        supportLink.setInheritsPopupMenu(true);
        supportLink.setMargin(new Insets(2, 0, 2, 0));
        // Underlining the derived font makes the borderless, unfilled button look like a
        // hyperlink. Its text is also the URI that supportLinkActionPerformed opens.
        Map<TextAttribute, Integer> underlineAttribute = new HashMap<TextAttribute, Integer>();
        underlineAttribute.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        supportLink.setFont(supportLink.getFont().deriveFont(underlineAttribute));

        supportLink.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                supportLinkActionPerformed(evt);
            }
        });
        offlineUpdatePanel.add(supportLink, new AbsoluteConstraints(0, 120, -1, -1));

        add(offlineUpdatePanel, new AbsoluteConstraints(100, 250, 790, 180));

        // Matching the screen background lets the log panel blend in with the screen.
        logPanel.setBackground(getBackground());
        logPanel.setLayout(new AbsoluteLayout());

        jLabel2.setFont(Styles.labelFont);
        jLabel2.setText("Previous Update Log:");
        logPanel.add(jLabel2, new AbsoluteConstraints(0, 0, 240, 30));

        jScrollPane1.setPreferredSize(new Dimension(200, 120));

        logResults.setColumns(40);
        logResults.setEditable(false);
        logResults.setLineWrap(true);
        logResults.setRows(10);
        jScrollPane1.setViewportView(logResults);

        logPanel.add(jScrollPane1, new AbsoluteConstraints(0, 30, 780, 210));
        // The log panel stays hidden until showLog finds a log file to display.
        logPanel.setVisible(false);

        // The log panel sits at the same origin as the offline update panel and shares that region
        // of the screen.
        add(logPanel, new AbsoluteConstraints(100, 250, 800, 250));

        libraryUpdate.setFont(Styles.buttonsFont);
        libraryUpdate.setForeground(new Color(255, 255, 255));
        libraryUpdate.setMnemonic('I');
        libraryUpdate.setText("Library Update");
        libraryUpdate.setBorderPainted(false);
        libraryUpdate.setContentAreaFilled(false);
        libraryUpdate.setFocusPainted(false);
        libraryUpdate.setHorizontalTextPosition(SwingConstants.CENTER);
        libraryUpdate.setIconTextGap(-22);
        libraryUpdate.setMargin(new Insets(0, 0, 0, 0));
        libraryUpdate.setPreferredSize(new Dimension(102, 39));
        StyleManager.Apply(libraryUpdate,  ButtonClass.Normal);

        // Unlike System Update, this button is not gated on Application.isEmbedded.
        libraryUpdate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                libraryUpdateActionPerformed(evt);
            }
        });
        add(libraryUpdate, new AbsoluteConstraints(370, 190, 160, -1));
    }

    /**
     * Asks for an update file and shows its USB-relative path only for the user's confirmation.
     * The absolute path is what goes to performSoftwareUpdate. If the result is null or the file
     * does not exist, the handler does nothing.
     */
    private void systemUpdateActionPerformed(ActionEvent evt)
    {
        File updateFile = FileSystemServices.getOpenPath(this, "Select update file.");
        if (updateFile != null && updateFile.exists())
        {
            String friendlyPath = FileSystemServices.getUsbRelativePath(updateFile);
            String message = "Are you sure you want to install the update at:\n\n" +
                     friendlyPath + "\n\n" +
                    "If you proceed the system will shutdown, update and restart.\n" +
                    "This may take a few minutes.\n\n" +
                    "Press OK to proceed with the update.";
            if (Application.ConfirmOperation(
                    "Perform System Update", message, false))
            {
                performSoftwareUpdate(updateFile.getAbsolutePath());
            }
        }
    }

    /**
     * Installs a library update synchronously on the event thread. A failure from SystemIO is
     * logged and shown together with the exception message. The finally block restores the cursor
     * whether the update succeeds or fails.
     */
    private void libraryUpdateActionPerformed(ActionEvent evt)
    {
        File updateFile = FileSystemServices.getOpenPath(this, "Select Library update file.");
        if (updateFile != null && updateFile.exists())
        {
            try
            {
                // Shows a wait cursor because the window stays busy until System_UpdateLibrary
                // returns.
                Application.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                SystemIO.Current.System_UpdateLibrary(updateFile.getAbsolutePath());
                Application.ShowMessageBox("Library Update Successful",
                "The library update was installed successfully.",
                JOptionPane.INFORMATION_MESSAGE);
            }
            catch(Exception ex)
            {
                ExceptionHandling.Log(ex);
                Application.ShowMessageBox("Library Update Failed",
                "The Library update failed.\n\nDetails:\n" + ex.getMessage(),
                JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                Application.getWindow().setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Opens the link button's own text in the desktop browser. That text is a constant, so a
     * malformed URI is treated as a programming error and raised as an AssertionError. A browser
     * launch failure is logged and reported instead.
     */
    private void supportLinkActionPerformed(ActionEvent evt)
    {
        JButton button = (JButton) evt.getSource();
        try
        {
            Desktop desktop = java.awt.Desktop.getDesktop();
            URI uri = new URI(button.getText());
            desktop.browse(uri);
        }
        catch(URISyntaxException use)
        {
            throw new AssertionError(use);
        }
        catch(IOException ioe)
        {
            ExceptionHandling.LogAndReport(ioe);
        }
    }

    /**
     * Only delegates to SubScreen; this screen has nothing of its own to set up here.
     */
    @Override
    public void initializeOnce(BottomMenu menu)
    {
        super.initializeOnce(menu);
    }
    
    @Override
    public void screenActivated()
    {
        super.screenActivated();
        // Reloading on every activation means the log written by the most recent update attempt is
        // the one displayed.
        showLog();
    }
    
    /**
     * Reads the whole log file into the text area one line at a time. Each line, including the
     * last, ends with a single newline, so mixed line endings come out uniform. If the file is
     * missing, nothing changes, and the panel keeps its earlier visibility and text.
     */
    private void showLog()
    {
        if(s_updateLog.exists())
        {
            FileReader fr = null;
            BufferedReader reader = null;
            try
            {
                fr = new FileReader(s_updateLog);
                StringBuilder log = new StringBuilder();
                reader = new BufferedReader(fr);
                String line;
                while((line = reader.readLine()) != null)
                {
                    log.append(line).append("\n");
                }
                // The panel is revealed only after the whole file has been read. A read error that
                // jumps to the catch block leaves it as it was.
                logPanel.setVisible(true);
                logResults.setText(log.toString());
                // Moving the caret to the start scrolls the view to the top of the log rather than
                // leaving it at the end of the inserted text.
                logResults.setCaretPosition(0);
            }
            catch(Exception ex)
            {
                ExceptionHandling.Log(ex);
            }
            finally
            {
                // Closing the BufferedReader also closes the FileReader it wraps, so the second
                // close has no further effect. Errors during cleanup are discarded so they cannot
                // replace an exception from the read.
                try
                {
                    if(reader != null) reader.close();
                    if(fr != null) fr.close();
                }
                catch(Exception ex) {}
            }
        }
    }
    
    /**
     * Starts the system update and arms a single ten-second check. A successful update shuts the
     * system down, per the confirmation text, so the timer's message and log refresh only appear
     * if the application is still running. If starting the update throws, the error is processed,
     * a failure dialog is shown, and the log is reloaded at once.
     */
    private void performSoftwareUpdate(String path)
    {
        try
        {
            Application.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            SystemIO.Current.System_PerformSoftwareUpdate(path);
            // Wait before reporting that the update hasn't restarted the system.
            Timer statusTimer = new Timer(10000, new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    Application.ShowMessageBox("Update Status",
                        "Update didn't succeed or is taking a long time.",
                        JOptionPane.ERROR_MESSAGE);
                    showLog();
                }
            });
            // One-shot: the stalled-update warning fires once, not every ten seconds.
            statusTimer.setRepeats(false);
            statusTimer.start();
        }
        catch(Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
            Application.ShowMessageBox("Update Status",
                "Update failed to initialize.",
                JOptionPane.ERROR_MESSAGE);
            showLog();
        }
        finally
        {
            // The cursor is restored as soon as the update has been started and the timer armed,
            // not when the update finishes.
            Application.getWindow().setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * The two update buttons are protected, unlike the private log widgets below them.
     */
    protected JButton libraryUpdate;
    private JTextArea logResults;
    private JPanel logPanel;
    protected JButton systemUpdate;
}
