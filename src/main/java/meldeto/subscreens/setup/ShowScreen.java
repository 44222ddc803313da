/*
 * Provides the show maintenance screen, where the user loads a show from a file, saves it to a
 * .zip file or clears it, each through SystemIO.Current. Each button's listener calls a private
 * handler, which calls loadShow, saveShow or clearShow. Each of these asks for confirmation before
 * it changes or replaces data. Load results come back as a JSON object whose "Loaded" flag and
 * "Errors" array decide between a flash message, a message box and the error panel. A successful
 * load or clear calls RecordWindow.showFileChanged, and every thrown failure goes to
 * ExceptionHandling.ProcessSysIo.
 */
package meldeto.subscreens.setup;

import com.google.common.base.Predicate;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.FileSystemServices;
import meldeto.application.ResourceManager;
import meldeto.controls.FlashMessage;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Utilities;
import meldeto.windows.record.RecordWindow;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowScreen extends SubScreen {

    protected JButton clearButton;
    /**
     * Read-only view of the formatted import errors or warnings; loadShow fills it and scrolls it
     * back to the top.
     */
    private JTextArea errorDetails;
    /**
     * Holds the "Import Errors:" heading and the error text; it starts hidden and is hidden again
     * at the start of each import, so it shows only after a load that failed or had warnings.
     */
    private JPanel errorPanel;
    protected JButton loadButton;
    protected JButton lockUnlockButton;
    private JLabel lockUnlockLabel;
    /**
     * Shows short outcome texts such as "Show loaded successfully." or "Save cancelled." without
     * opening a dialog.
     */
    private FlashMessage resultsMessage;
    private JLabel settingsLabel;
    protected JButton unloadButton;

    /**
     * Creates the show maintenance screen
     */
    public ShowScreen() {

        super(false, false);

        // The controls must be built first, because the fields used in the next lines are null
        // until initComponents has run.
        this.initComponents();

        //Hide certain features
        this.lockUnlockButton.setVisible(false);
        // The lock/unlock button and its label stay built and positioned but are hidden for the
        // life of the screen.
        this.lockUnlockLabel.setVisible(false);
    }

    // 
    // GUI Designed Controls
    // 
    @SuppressWarnings("unchecked")

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Only the fields are used after layout; the heading, error caption and scroll pane are
        // locals because nothing refers to them again.
        this.settingsLabel = new javax.swing.JLabel();
        this.loadButton = new javax.swing.JButton();
        this.unloadButton = new javax.swing.JButton();
        this.clearButton = new javax.swing.JButton();
        this.lockUnlockButton = new javax.swing.JButton();
        this.lockUnlockLabel = new javax.swing.JLabel();
        javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
        this.resultsMessage = new meldeto.controls.FlashMessage();
        this.errorPanel = new javax.swing.JPanel();
        javax.swing.JLabel jLabel2 = new javax.swing.JLabel();
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        this.errorDetails = new javax.swing.JTextArea();

        this.setMinimumSize(new java.awt.Dimension(980, 520));
        // With AbsoluteLayout every add below gives x, y, width and height, and -1 keeps the
        // component's preferred size.
        this.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        this.settingsLabel.setFont(Styles.tabLabelsFont);
        this.settingsLabel.setText("Show Maintenance:");
        this.add(this.settingsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 40, -1, -1));

        this.loadButton.setFont(Styles.buttonsFont);
        this.loadButton.setForeground(new java.awt.Color(255, 255, 255));
        // These buttons draw only their image, since border and content-area painting are off, and
        // the centered text sits on top of that image.
        this.loadButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        this.loadButton.setMnemonic('L');
        this.loadButton.setText("Load Show");
        this.loadButton.setBorderPainted(false);
        this.loadButton.setContentAreaFilled(false);
        this.loadButton.setFocusPainted(false);
        this.loadButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.loadButton.setIconTextGap(-22);
        this.loadButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.loadButton.setPreferredSize(new java.awt.Dimension(102, 39));
        this.loadButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        this.loadButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ShowScreen.this.loadButtonActionPerformed(evt);
            }
        });
        // The width of 140 overrides the preferred width of 102, while -1 keeps the preferred
        // height of 39.
        this.add(this.loadButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 150, 140, -1));

        this.unloadButton.setFont(Styles.buttonsFont);
        this.unloadButton.setForeground(new java.awt.Color(255, 255, 255));
        this.unloadButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        // The mnemonic follows the visible "Save Show" text.
        this.unloadButton.setMnemonic('S');
        this.unloadButton.setText("Save Show");
        this.unloadButton.setBorderPainted(false);
        this.unloadButton.setContentAreaFilled(false);
        this.unloadButton.setFocusPainted(false);
        this.unloadButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.unloadButton.setIconTextGap(-22);
        this.unloadButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.unloadButton.setPreferredSize(new java.awt.Dimension(102, 39));
        this.unloadButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        this.unloadButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ShowScreen.this.unloadButtonActionPerformed(evt);
            }
        });
        // The Load and Save buttons are 40 pixels apart (y 150 and 190), and Clear sits lower at y
        // 250.
        this.add(this.unloadButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 190, 140, -1));

        this.clearButton.setFont(Styles.buttonsFont);
        this.clearButton.setForeground(new java.awt.Color(255, 255, 255));
        this.clearButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        this.clearButton.setMnemonic('C');
        this.clearButton.setText("Clear Show");
        this.clearButton.setBorderPainted(false);
        this.clearButton.setContentAreaFilled(false);
        this.clearButton.setFocusPainted(false);
        this.clearButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.clearButton.setIconTextGap(-22);
        this.clearButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.clearButton.setPreferredSize(new java.awt.Dimension(102, 39));
        this.clearButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        this.clearButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ShowScreen.this.clearButtonActionPerformed(evt);
            }
        });
        this.add(this.clearButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 250, 140, -1));

        this.lockUnlockButton.setFont(Styles.buttonsFont);
        this.lockUnlockButton.setForeground(new java.awt.Color(255, 255, 255));
        this.lockUnlockButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        this.lockUnlockButton.setMnemonic('U');
        this.lockUnlockButton.setText("Lock/Unlock");
        this.lockUnlockButton.setBorderPainted(false);
        this.lockUnlockButton.setContentAreaFilled(false);
        this.lockUnlockButton.setFocusPainted(false);
        this.lockUnlockButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lockUnlockButton.setIconTextGap(-22);
        this.lockUnlockButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.lockUnlockButton.setPreferredSize(new java.awt.Dimension(102, 39));
        this.lockUnlockButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        this.lockUnlockButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ShowScreen.this.lockUnlockButtonActionPerformed(evt);
            }
        });
        // The lock/unlock button at y 330 has its status label 40 pixels below it; the constructor
        // hides both.
        this.add(this.lockUnlockButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 330, 140, -1));

        this.lockUnlockLabel.setFont(Styles.tabLabelsFont);
        this.lockUnlockLabel.setText("Unlocked");
        this.add(this.lockUnlockLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 370, -1, -1));

        jLabel1.setUI(new MultiLineLabelUI());
        jLabel1.setFont(Styles.labelFont);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Use this screen to save your show to a USB flash drive, \nor to load a show that you have previously saved. ");
        this.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 60, 520, 80));

        this.resultsMessage.setHorizontalAlignment(SwingConstants.RIGHT);
        this.resultsMessage.setText("message here");
        this.resultsMessage.setFocusable(false);
        this.add(this.resultsMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, 260, 39));

        // Matching the screen background makes the error panel blend in when it appears beside the
        // buttons at x 480.
        this.errorPanel.setBackground(this.getBackground());
        this.errorPanel.setVisible(false);
        this.errorPanel.setLayout(new java.awt.BorderLayout());

        jLabel2.setFont(Styles.labelFont);
        jLabel2.setText("Import Errors:");
        this.errorPanel.add(jLabel2, BorderLayout.NORTH);

        jScrollPane1.setBorder(Styles.createInputFieldBorder());

        this.errorDetails.setColumns(20);
        this.errorDetails.setLineWrap(true);
        this.errorDetails.setRows(5);
        this.errorDetails.setWrapStyleWord(true);
        jScrollPane1.setViewportView(this.errorDetails);

        this.errorPanel.add(jScrollPane1, BorderLayout.CENTER);

        this.add(this.errorPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 150, 390, 180));
    }// </editor-fold>

    //
    // Implementation
    //
    private void loadButtonActionPerformed(java.awt.event.ActionEvent evt) {

        loadShow();
    }

    private void unloadButtonActionPerformed(java.awt.event.ActionEvent evt) {

        saveShow();
    }

    private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {

        clearShow();
    }

    private void lockUnlockButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Picks a file, confirms the replacement and imports the show. It then reports the outcome
     * with a flash message on clean success, or with a message box followed by error details in
     * the panel.
     */
    private void loadShow() {

        File LoadPath;

        LoadPath = FileSystemServices.getOpenPath(this, "Select Show File To Load");

        // A null path leaves the current show and the screen unchanged.
        if (LoadPath != null) {
            
            //Ask user to confirm load
            if (Application.ConfirmOperation("Replace Current Show?",
                    "Are you sure you want to load this show and replace your current show?",
                    true)) {
                
                JSONObject info = null;
                Exception importException = null;

                try {
                    
                    //Load show
                    errorPanel.setVisible(false);
                    
                    info = SystemIO.Current.Show_ImportFromFile(LoadPath.getAbsolutePath());
                    
                } catch (Exception ex) {
                    
                    // A thrown failure is kept and replaced by a result with Loaded=false, so it
                    // follows the same reporting path as a failure the import reports itself.
                    ExceptionHandling.ProcessSysIo(ex, false);
                    importException = ex;
                    info = new JSONObject();
                    info.put("Loaded", false);
                }

                // optJSONArray gives null when "Errors" is absent, and optBoolean gives false when
                // "Loaded" is absent, so a result without a "Loaded" flag counts as a failure.
                JSONArray Errors = info.optJSONArray("Errors");
                boolean Loaded = info.optBoolean("Loaded");
                
                //Update UI
                if (Loaded) {

                    // The record window is told about the change whenever the import loaded, even
                    // when warnings follow.
                    RecordWindow.showFileChanged();
                }

                //If loaded successfully and no warnings
                if (Loaded && (Errors == null || Errors.length() == 0)) {
                    
                    //Show success message
                    resultsMessage.display("Show loaded successfully.");
                    
                } else {
                    
                    //Otherwise, show error message
                    if (!Loaded) {
                        
                        //Severe error
                        Application.ShowMessageBox("Show failed to load.",
                                "There were one or more errors while loading the show, \n"
                                + "however your current data was preserved.\n\n"
                                + "Press OK to see the error details.",
                                JOptionPane.ERROR_MESSAGE);
                        
                    } else {
                        
                        //Only warnings
                        Application.ShowMessageBox("Load Warnings",
                                "Your show was loaded, but there were one or "
                                + "more warnings to review.\n\n"
                                + "Press OK to see the details.",
                                JOptionPane.WARNING_MESSAGE);
                    }

                    //Format error message
                    StringBuilder Buffer = new StringBuilder();

                    // A thrown exception is shown as its toString text alone; the synthetic result
                    // has no Errors to list.
                    if (importException != null) {

                        Buffer.append(importException);
                        
                    } else {

                        // The null check inside the condition covers a missing array, and entries
                        // that are not JSON objects are skipped.
                        for (int Index = 0; Errors != null && Index < Errors.length(); Index++) {

                            JSONObject error = Errors.optJSONObject(Index);

                            if (error != null) {

                                // A blank line goes between entries but not before the first.
                                if (Buffer.length() > 0) {

                                    Buffer.append("\n\n");
                                }

                                // Name and Type lines appear only when present. For example,
                                // {"Name":"Cue 5","Message":"bad"} becomes "Name: Cue 5\nbad", and
                                // an entry without Message is shown as its full JSON text.
                                if (error.has("Name")) {

                                    Buffer.append("Name: ").append(error.optString("Name", "")).append("\n");
                                }

                                if (error.has("Type")) {

                                    Buffer.append("Type: ").append(error.optString("Type")).append("\n");
                                }

                                if (error.has("Message")) {

                                    Buffer.append(error.optString("Message"));

                                } else {
                                    
                                    Buffer.append(error.toString());
                                }
                            }
                        }
                    }

                    // Resetting the caret to 0 scrolls the text area to its top, so the first
                    // error is visible.
                    errorPanel.setVisible(true);
                    errorDetails.setText(Buffer.toString());
                    errorDetails.setCaretPosition(0);
                }
            }
        }
    }

    /**
     * Offers a default name that does not clash with existing files, makes sure the chosen path
     * ends in .zip and confirms any overwrite before it exports the show.
     */
    private void saveShow() {

        File SavePath;

        String ZipExtension = ".zip";

        //Get default save directory
        File Directory = FileSystemServices.getCurrentDirectory();

        // Without a current directory no dialog opens and nothing is saved.
        if (Directory != null) {

            // The predicate accepts a candidate name only when a file named after it plus ".zip"
            // does not yet exist in Directory.
            String defaultShowName = Utilities.FindUniqueName("Lpc Show %02d", new Predicate<String>() {
                @Override
                public boolean apply(String Text) {

                    File Test = new File(Directory, Text + ZipExtension);

                    //Test for existance
                    return !Test.exists();
                }
            });

            SavePath = FileSystemServices.getSavePath(this, "Save Show File", defaultShowName, ZipExtension);

            if (SavePath != null) {

                //Add the extension if it is missing
                if (!SavePath.getName().endsWith(ZipExtension)) {

                    SavePath = new File(SavePath.getAbsolutePath() + ZipExtension);
                }

                //If already exists
                if (SavePath.exists()) {
                    
                    //Have them confirm
                    if (!Application.ConfirmOperation("Overwrite existing?",
                            "A show file with the name " + SavePath.getName() + " already exists.\n\nDo you want to overwrite the existing file?",
                            true)) {

                        //Let them know they dont have to
                        resultsMessage.display("Save cancelled.");
                        // Declining the overwrite returns before any export, so the existing file
                        // is untouched.
                        return;
                    }
                }

                try {
                    
                    //Export show
                    SystemIO.Current.Show_ExportToFile(SavePath.getAbsolutePath());

                    // The success message appears before the buffers are flushed; an exception
                    // from the flush still reaches the catch below.
                    resultsMessage.display("Show saved successfully.");

                    //Flush buffers for saving files...
                    FileSystemServices.flushBuffers();

                } catch (Exception ex) {

                    ExceptionHandling.ProcessSysIo(ex, true);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then clears all show data and tells the record window, as a load
     * does.
     */
    private void clearShow() {

        if (Application.ConfirmOperation("Clear Show",
                "Are you sure you want to clear your current show of all data?\n\n"
                + "This operation cannot be undone.",
                true)) {

            try {

                // The "ALL" argument is passed to Show_Clear, and the success message and window
                // notification run only if it does not throw.
                SystemIO.Current.Show_Clear("ALL");
                this.resultsMessage.display("Show cleared.");
                RecordWindow.showFileChanged();

            } catch (Exception ex) {

                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
    }
}
