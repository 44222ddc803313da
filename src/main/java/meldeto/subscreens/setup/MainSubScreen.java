/*
 * Shows the version of the UI and of each system component reported by SystemIO, and rebuilds that
 * list each time the screen is activated. It also saves the detailed error report to a text file
 * the user picks, and offers a Beta link that swaps the parent SetupScreen to a
 * BetaFunctionalityScreen. On embedded systems where the calibration program exists, it adds a
 * touch calibration button. The same calibration starts when Setup is clicked on the board with
 * Shamrock held.
 */
package meldeto.subscreens.setup;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.FileSystemServices;
import meldeto.controls.BottomMenu;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

//
// Basic information about the current system version - also provides the
// diagnostic log.
//
public class MainSubScreen extends meldeto.subscreens.SubScreen implements SetupScreen.ChildScreen {

    // Parent host.
    private SetupScreen parent;

    /**
     * Until this is called the Beta link does nothing, because betaLink_Clicked returns when
     * parent is null.
     */
    @Override
    public void setParent(SetupScreen parent) {
        this.parent = parent;
    }

    public MainSubScreen() {
        super(false, false);
        initComponents();
    }

    // CHECKSTYLE:OFF
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initComponents() {
    // CHECKSTYLE:ON

        this.setMinimumSize(new java.awt.Dimension(980, 520));
        // A 50-pixel left gap, then two columns; the first row grows to take spare height, and the
        // second row, 10 pixels below, holds the log button and the Beta link.
        this.setLayout(new MigLayout("fill", "50[][]", "[grow]10[]"));

        versionsPanel = new javax.swing.JPanel();
        versionsPanel.setLayout(new BoxLayout(versionsPanel, javax.swing.BoxLayout.PAGE_AXIS));
        versionsPanel.setMinimumSize(new java.awt.Dimension(300, 14));
        versionsPanel.setOpaque(false);
        versionsPanel.setPreferredSize(new java.awt.Dimension(300, 100));
        versionsPanel.setRequestFocusEnabled(false);
        this.add(versionsPanel, "aligny top, grow");

        // Checked once here to build the button; hardwareButtonClicked checks again on each press.
        if (this.isCalibrationEnabled()) {

            JPanel touchPanel = new JPanel(new MigLayout());
            touchPanel.setFocusable(false);
            touchPanel.setOpaque(false);
            
            JButton calibrateTouch = new JButton("Calibrate Touch Screen");
            calibrateTouch.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    launchTouchCalibration();
                }
            });

            StyleManager.Apply(calibrateTouch);
            touchPanel.add(calibrateTouch, "height 0.4in!, alignx center");

            JLabel helpText = StyleManager.createHelpText("<html><center>You can also launch the calibration by<br />holding Shamrock and clicking Setup on the board.</center></html>", true);
            touchPanel.add(helpText, "newline, gaptop 10, gapbottom 10");
            
            this.add(touchPanel, "alignx center, aligny 25%, wrap");
            
        }

        JButton diagnosticLog = new JButton("Save Diagnostic Log");
        diagnosticLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                saveDiagnosticLog_Clicked();
            }
        });

        StyleManager.Apply(diagnosticLog);
        // newline starts the bottom row whether or not the calibration panel ended the first row
        // with wrap.
        this.add(diagnosticLog, "newline, aligny bottom, alignx left, height 0.4in!");

        betaLink = new JLabel("<html><u>Beta</u></html>");
        betaLink.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e){
                // Only the primary mouse button opens the Beta screen.
                if (e.getButton() == MouseEvent.BUTTON1){
                    betaLink_Clicked();
                }
            }
        });
        StyleManager.Apply(betaLink);
        betaLink.setHorizontalAlignment(JLabel.CENTER);
        
        this.add(betaLink, "aligny bottom, alignx right, gapright 20, height 0.5in, width 0.5in");

    }

    private javax.swing.JPanel versionsPanel;
    private javax.swing.JLabel betaLink;

    //
    // INITIALIZATION
    //

    @Override
    public void initializeOnce(BottomMenu Menu) {

        super.initializeOnce(Menu);

    }

    @Override
    public void screenActivated() {

        super.screenActivated();

        // Versions are queried again on every activation, so the list reflects the current system.
        this.displayVersions(this.getVersions());

    }

    //
    // VERSION INFORMATION
    //
    private ArrayList<Component> getVersions() {

        ArrayList<Component> componentList = new ArrayList<Component>();
        // The UI's own version is always listed first and survives a SystemIO failure; components
        // read before an exception in the loop also stay in the list.
        componentList.add(new Component("Video UI", Application.getVersion()));

        try {

            JSONArray components = SystemIO.Current.System_GetComponentVersions();
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                componentList.add(new Component(component.getString("ComponentName"), component.getString("Version")));
            }

        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        return componentList;

    }

    private void displayVersions(ArrayList<Component> componentList) {

        // Clearing first keeps repeated activations from stacking duplicate rows.
        versionsPanel.removeAll();
        versionsPanel.add(Box.createVerticalStrut(30));

        for (Component c : componentList) {

            JLabel name = new JLabel();
            name.setFont(Styles.buttonsFont);
            name.setText(c.getDisplayName());
            versionsPanel.add(Box.createVerticalStrut(20));
            versionsPanel.add(name);

            JLabel version = new JLabel();
            version.setFont(Styles.labelFont);
            version.setText(c.getDisplayVersion());
            version.setBorder(new EmptyBorder(0, 20, 0, 0));
            versionsPanel.add(version);

        }

    }

    /**
     * Named Component, so in this file that name means this name and version pair, not a Swing
     * component.
     */
    private static class Component {

        private String _Name;
        private String _Version;

        public String getName() {
            return _Name;
        }

        public String getVersion() {
            return _Version;
        }

        public String getDisplayName() {
            return "Component: " + this._Name;
        }

        public String getDisplayVersion() {
            return "Version: " + this._Version;
        }

        public Component(String name, String version) {
            this._Name = name;
            this._Version = version;
        }

    }

    private void betaLink_Clicked(){
        if (parent != null){
            parent.setSubScreen(new BetaFunctionalityScreen());
        }
    }
    
    //
    // TOUCH SCREEN CALIBRATION
    //
    private final String _calibrationAppPath = "/etc/opt/elo-usb/elova";

    /**
     * Both conditions must hold: an embedded system, and the calibration program present at that
     * path.
     */
    private boolean isCalibrationEnabled() {
        return (Application.isEmbedded() && new File(_calibrationAppPath).exists());
    }

    private void launchTouchCalibration() {

        try {

            // The program is started through sudo and not waited for; failures to start it are
            // logged and reported.
            Runtime.getRuntime().exec("sudo " + _calibrationAppPath);

        } catch (Exception ex) {
            ExceptionHandling.LogAndReport(ex); // TODO: No message box?
        }

    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {

        // Handles only a Setup click with Shamrock held; other events are left untouched.
        if (evt.isClick() && evt.getButton() == HardwareButton.SETUP
                && evt.isShamrockPressed()) {

            if (this.isCalibrationEnabled()) {
                this.launchTouchCalibration();
            }

            // The event is consumed whether or not calibration is available.
            evt.consume();

        }

    }

    //
    // DIAGNOSTIC LOG CAPTURE
    //
    private void saveDiagnosticLog_Clicked() {

        // Prompt the user for a path.
        File file = FileSystemServices.getSavePath(this, "Save Diagnostic Output", "LpcDiagnostics.txt", ".txt");

        // A null path from the save dialog writes nothing.
        if (file != null) {

            try {

                FileWriter out = null;

                try {

                    // Passing false overwrites any existing file instead of appending.
                    out = new FileWriter(file, false);
                    out.write(meldeto.application.ExceptionHandling.getDetailedErrorReport());

                } finally {

                    // Closing in finally releases the file even when the write fails, and the
                    // buffers are flushed in both cases.
                    if (out != null) {
                        out.close();
                    }

                    // CHECKSTYLE:OFF
                    FileSystemServices.flushBuffers();
                    // CHECKSTYLE:ON

                }

            } catch (Exception ex) {
                // Any exception from opening, writing, closing or flushing ends here and is shown
                // with its text.
                Application.ShowMessageBox("Could not write file", "Failed to output the diagnostic logs:\n\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
            }

        }

    }

}
