/*
 * Provides a dialog for entering one patch command, either as a typed dimmer string with a DMX
 * line, or as a channel and level joined to that string. Keystrokes in the command area are never
 * inserted directly; each goes to SystemIO's user-input processing, which returns the full text to
 * show and a status that moves focus or triggers a save. Saving appends the level and channel,
 * sends the command for this patch ID and the selected DMX line, then advances the channel,
 * restarts input and notifies patch-changed listeners. Two static fields carry the last DMX line
 * and the last warned patch ID across every instance of the dialog.
 */
package meldeto.subscreens.setup.patch;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.CustomNumericField;
import meldeto.controls.IntegerField;
import meldeto.controls.LevelField;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.DmxMode;
import meldeto.sysio.PatchMappingByDmx;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ConsumeTabAsFocus;
import meldeto.uielements.FocusTextUI;
import meldeto.windows.TransparentPanelDialogBase;

import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;

/**
 * Dialog for entering patch data, channel and dimmer levels
 */
public class InputDialog extends TransparentPanelDialogBase
{
    // Registers a listener notified when the patch changed
    public void addPatchChangedListener(ActionListener listener)
    {
        // Listeners are stored under the ActionListener.class key, which is the same key
        // firePatchChanged reads back; EventListenerList silently ignores a null listener.
        patchChangedListeners.add(ActionListener.class, listener);
    }

    /**
     * Removing a listener that was never added, or null, leaves the list unchanged.
     */
    public void removePatchChangedListener(ActionListener listener)
    {
        patchChangedListeners.remove(ActionListener.class, listener);
    }

    // Notifies listeners that the patch has changed.
    private void firePatchChanged()
    {
        // The event's source is this dialog and its command string is null, so listeners cannot
        // tell saves apart by command; each one is called synchronously on the caller's thread,
        // which after a save is the thread that ran the save handler.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        for(ActionListener listener: patchChangedListeners.getListeners(ActionListener.class))
        { listener.actionPerformed(event); }
    }

    // Top of the channel panel when patching by channel
    private static final int PATCH_CHANNELS_TOP = 60;

    /**
     * Sent with every processed command and used to look up DMX mappings; it is also the key for
     * the once-per-patch range warning.
     */
    private final int patchId;
    /**
     * Chooses the layout and initial focus in initialize: true keeps the command area on top,
     * false moves the channel panel above it.
     */
    private final boolean _byDimmer;
    /**
     * Static, so a patch that has already been warned about stays quiet across later instances of
     * the dialog; -1 means no warning has been shown yet.
     */
    private static int s_LastWarnPatchID = -1;   // ID of last patch warned us for line out of range.
    /**
     * Static and updated only after a command is processed without an exception, so a new dialog
     * reopens on the line that was last used successfully.
     */
    private static char s_LastDmxLine = 'A';    // Last DMX line used.
    /**
     * Holds the patch-changed listeners for this dialog instance only.
     */
    private EventListenerList patchChangedListeners = new EventListenerList();

    /**
     * Components are built before the final fields are assigned, so initComponents must not read
     * patchId or _byDimmer.
     */
    public InputDialog(JFrame parent, int patchId, boolean byDimmer)
    {
        super(parent);
        initComponents();
        this.patchId = patchId;
        _byDimmer = byDimmer;
    }

    @Override
    protected void initialize()
    {
        // Reads _byDimmer, which is assigned only after super(parent) returns, so this override
        // depends on the constructor having finished.
        super.initialize();

        // Load initializing values
        levelField.setIntValue(100);
        // The channel starts at 1 and the level at 100; each successful save advances the channel
        // from here.
        channelField.setIntValue(1);

        // Make sure cursor goes to the end of text
        commandText.setNavigationFilter(new CustomNumericField.CursorAtEndOnly(commandText));

        // Query system for the current text.
        try
        {
            // Starts a new "PATCH" input session and shows whatever starting text SystemIO
            // returns; if the call throws, the area keeps its previous text.
            String text = SystemIO.Current.UserInputProcessing_StartInput("PATCH");
            commandText.setText(text);
        }
        catch(Exception ex)
        {
            // The failure is handed to the shared handler with true, and setup then continues with
            // the default and cancel buttons and the DMX line.
            ExceptionHandling.ProcessSysIo(ex, true);
        }

        // Set save as default and exit as cancel.
        setDefaultButton(saveButton);
        // Enter is also routed to the save button by the key handlers, which call doClick
        // themselves.
        setCancelButton(exitButton);

        // Setup and select the current DMX line
        initializeDmxLineButtons();
        // Must follow initializeDmxLineButtons, because until then a button's action command falls
        // back to its label ("Line A"), whose first character 'L' matches no line letter.
        setCurrentDmxLine(s_LastDmxLine);

        // Focus the initial control
        if (_byDimmer)
        { commandText.requestFocusInWindow(); }
        else
        {
            // Remove both panels so they can be laid out again.
            remove(channelGrouping);
            // AbsoluteLayout keeps the constraints given at add time, so the panels are removed
            // and added again to place them at new positions.
            remove(dimmerGrouping);

            // Show the channel panel first, float the dimmer panel below it.
            Dimension channelGroupSize = channelGrouping.getPreferredSize();
            // Because channelGrouping's preferred height is 20, the channel panel sits at y 60 and
            // the dimmer panel at 60 + 20 + 10 = 90.
            add(channelGrouping, new AbsoluteConstraints(new Point(0, PATCH_CHANNELS_TOP),
                channelGroupSize));
            add(dimmerGrouping, new AbsoluteConstraints(
                new Point(0, PATCH_CHANNELS_TOP + (int)channelGroupSize.getHeight() + 10),
                dimmerGrouping.getPreferredSize()));

            // In channel mode the cursor starts in the channel field rather than the command area.
            channelField.requestFocusInWindow();
        }
    }

    /**
     * Buttons are numbered in the order they were added to the group (A, B, C, D); with two DMX
     * lines, A (1) and B (2) stay visible while C (3) and D (4) are hidden.
     */
    private void initializeDmxLineButtons()
    {
        // Sets the letters on the DMX line buttons and hides lines beyond
        // the number of available DMX lines.
        char Line = 'A';

        Enumeration<AbstractButton> e = dmxLineGroup.getElements();
        while(e.hasMoreElements())
        {
            AbstractButton Button = e.nextElement();

            // Set visibility based on capability
            int LineNumber = (Line - 'A') + 1;
            // A hidden button still keeps its letter, so setCurrentDmxLine can still match it.
            Button.setVisible(Capabilities.getNumberOfDmxLines() >= LineNumber);
            Button.setActionCommand(Character.toString(Line));
            ++Line;
        }
    }

    /**
     * Builds every control at a fixed absolute position; this default arrangement puts the dimmer
     * panel at y 65 and the channel panel at y 265, which is the dimmer-mode layout.
     */
    private void initComponents()
    {
        dmxLineGroup = new javax.swing.ButtonGroup();
        JLabel useKeypadLabel = new javax.swing.JLabel();
        JLabel useFormatLabel = new javax.swing.JLabel();
        saveButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();
        channelGrouping = new javax.swing.JPanel();
        levelField = new LevelField();
        JLabel percentLabel = new javax.swing.JLabel();
        JLabel levelLabel = new javax.swing.JLabel();
        channelField  = new IntegerField();
        JLabel channelLabel = new javax.swing.JLabel();
        dimmerGrouping = new javax.swing.JPanel();
        JScrollPane patchTextScrollPane = new javax.swing.JScrollPane();
        commandText = new javax.swing.JTextArea();
        dmxLineA = new javax.swing.JRadioButton();
        dmxLineB = new javax.swing.JRadioButton();
        dmxLineC = new javax.swing.JRadioButton();
        dmxLineD = new javax.swing.JRadioButton();

        setBackground(Styles.dialogBackground);
        // Fixed 520 by 340 size; both save and exit buttons sit near the bottom at y 295.
        setMinimumSize(new java.awt.Dimension(520, 340));
        setPreferredSize(new java.awt.Dimension(520, 340));
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        useKeypadLabel.setFont(Styles.instructionsFont);
        useKeypadLabel.setHorizontalAlignment(SwingConstants.CENTER);
        useKeypadLabel.setText("Use the keypad to enter a patch string.");
        useKeypadLabel.setFocusable(false);
        add(useKeypadLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 490, 20));

        useFormatLabel.setFont(Styles.instructionsFont);
        useFormatLabel.setHorizontalAlignment(SwingConstants.CENTER);
        useFormatLabel.setText("Use the format: Dim ## [Thru ##] [Except ##] [And ##]");
        useFormatLabel.setFocusable(false);
        useFormatLabel.setPreferredSize(new java.awt.Dimension(279, 20));
        add(useFormatLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 490, -1));

        saveButton.setFont(Styles.buttonsFont);
        saveButton.setMnemonic('s');
        saveButton.setText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setFocusPainted(false);
        // Neither button can take focus, so clicking them leaves the keyboard cursor in the field
        // that was being edited.
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        saveButton.setIconTextGap(-22);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
        StyleManager.Apply(saveButton);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        // Save and Exit sit side by side, 120 pixels apart horizontally.
        add(saveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 295, -1, -1));

        exitButton.setFont(Styles.buttonsFont);
        exitButton.setMnemonic('C');
        exitButton.setText("Exit");
        exitButton.setBorderPainted(false);
        exitButton.setFocusPainted(false);
        exitButton.setFocusable(false);
        exitButton.setHorizontalTextPosition(SwingConstants.CENTER);
        exitButton.setIconTextGap(-22);
        exitButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        exitButton.setPreferredSize(new java.awt.Dimension(102, 39));
        StyleManager.Apply(exitButton);
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });
        add(exitButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 295, -1, -1));

        channelGrouping.setFocusable(false);
        // The 20-pixel preferred height is what initialize adds to PATCH_CHANNELS_TOP to place the
        // dimmer panel below this one.
        channelGrouping.setPreferredSize(new java.awt.Dimension(520, 20));
        channelGrouping.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        levelField.setBorder(Styles.createInputFieldBorder());
        // The level field is set to take the intensity encoder action Always.
        levelField.setIntensityEncoderAction(LevelField.IntensityEncoderAction.Always);
        levelField.setName("Level");
        levelField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                levelFieldKeyTyped(evt);
            }
        });
        channelGrouping.add(levelField, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 0, 90, -1));

        percentLabel.setFont(Styles.labelFont);
        percentLabel.setText("%");
        percentLabel.setFocusable(false);
        channelGrouping.add(percentLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 0, 20, -1));

        levelLabel.setFont(Styles.labelFont);
        levelLabel.setText("Level:");
        levelLabel.setFocusable(false);
        channelGrouping.add(levelLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 0, 60, -1));

        channelField.setBorder(Styles.createInputFieldBorder());
        // Caps the channel field at the number of channels the system reports, the same bound the
        // save handler uses when advancing.
        channelField.setMaximumValue(Capabilities.getNumberOfChannels());
        channelField.setName("Channel");
        channelField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                channelFieldKeyTyped(evt);
            }
        });
        channelGrouping.add(channelField, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 0, 80, -1));

        channelLabel.setFont(Styles.labelFont);
        channelLabel.setText("Channel:");
        channelLabel.setFocusable(false);
        channelGrouping.add(channelLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 0, 80, -1));

        // In dimmer mode the channel panel stays here, below the 190-pixel dimmer panel that
        // starts at y 65 and ends at 255.
        add(channelGrouping, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 265, -1, -1));

        // Holds the line buttons across its top and the command area at y 40.
        dimmerGrouping.setPreferredSize(new java.awt.Dimension(520, 190));
        dimmerGrouping.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        patchTextScrollPane.setBorder(Styles.createInputFieldBorder());
        commandText.setColumns(20);
        commandText.setFont(Styles.textBoxFont);
        commandText.setLineWrap(true);
        commandText.setRows(5);
        commandText.addFocusListener(new FocusTextUI());
        commandText.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                commandTextKeyTyped(evt);
            }
        });
        commandText.addKeyListener(new ConsumeTabAsFocus());
        patchTextScrollPane.setViewportView(commandText);

        // The command area is 480 by 150 inside the dimmer panel.
        dimmerGrouping.add(patchTextScrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, 480, 150));

        // The group allows only one line to be selected at a time, and the order of these add
        // calls sets the letters handed out in initializeDmxLineButtons.
        dmxLineGroup.add(dmxLineA);
        dmxLineA.setFont(Styles.buttonsFont);
        dmxLineA.setText("Line A");
        dmxLineA.setBorder(null);
        dmxLineA.setFocusPainted(false);
        dmxLineA.setFocusable(false);
        dmxLineA.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dmxLineA.setPreferredSize(new java.awt.Dimension(75, 23));
        dimmerGrouping.add(dmxLineA, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, -1, -1));

        dmxLineGroup.add(dmxLineB);
        dmxLineB.setFont(Styles.buttonsFont);
        dmxLineB.setText("Line B");
        dmxLineB.setBorder(null);
        dmxLineB.setFocusPainted(false);
        dmxLineB.setFocusable(false);
        dmxLineB.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dmxLineB.setPreferredSize(new java.awt.Dimension(75, 23));
        dimmerGrouping.add(dmxLineB, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 10, -1, -1));

        dmxLineGroup.add(dmxLineC);
        dmxLineC.setFont(Styles.buttonsFont);
        dmxLineC.setText("Line C");
        dmxLineC.setBorder(null);
        dmxLineC.setFocusPainted(false);
        dmxLineC.setFocusable(false);
        dmxLineC.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dmxLineC.setPreferredSize(new java.awt.Dimension(75, 23));
        dimmerGrouping.add(dmxLineC, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 10, -1, -1));

        dmxLineGroup.add(dmxLineD);
        dmxLineD.setFont(Styles.buttonsFont);
        dmxLineD.setText("Line D");
        dmxLineD.setBorder(null);
        dmxLineD.setFocusPainted(false);
        dmxLineD.setFocusable(false);
        dmxLineD.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dmxLineD.setPreferredSize(new java.awt.Dimension(75, 23));
        dimmerGrouping.add(dmxLineD, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 10, -1, -1));

        // In channel mode initialize removes this placement and adds the panel again lower down.
        add(dimmerGrouping, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 65, -1, -1));
    }

    /**
     * Delegates to processChannelKeyTyped.
     */
    private void channelFieldKeyTyped(java.awt.event.KeyEvent evt)//GEN-FIRST:event_channelFieldKeyTyped
    {//GEN-HEADEREND:event_channelFieldKeyTyped
        processChannelKeyTyped(evt);
    }//GEN-LAST:event_channelFieldKeyTyped

    /**
     * Delegates to processLevelKeyTyped.
     */
    private void levelFieldKeyTyped(java.awt.event.KeyEvent evt)//GEN-FIRST:event_levelFieldKeyTyped
    {//GEN-HEADEREND:event_levelFieldKeyTyped
        processLevelKeyTyped(evt);
    }//GEN-LAST:event_levelFieldKeyTyped

    /**
     * Delegates to processPatchKeyTyped.
     */
    private void commandTextKeyTyped(java.awt.event.KeyEvent evt)//GEN-FIRST:event_commandTextKeyTyped
    {//GEN-HEADEREND:event_commandTextKeyTyped
        processPatchKeyTyped(evt);
    }//GEN-LAST:event_commandTextKeyTyped

    /**
     * Does nothing when SystemIO returns a null or empty command, including when fetching it
     * throws; otherwise the command is processed, and only if that succeeds does the dialog
     * advance the channel, restart input, notify listeners and check the mirrored-mode range.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_saveButtonActionPerformed
    {//GEN-HEADEREND:event_saveButtonActionPerformed
        // Fetch the command
        String Command = "";
        try
        { Command = SystemIO.Current.UserInputProcessing_GetCommand(); }
        catch(Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
        // An empty command means nothing was entered, so no level or channel is sent on their own.
        if (Command != null && Command.length() > 0)
        {
            // Append level and channel to the command
            int Channel = channelField.getIntValue();
            int Level = levelField.getIntValue();
            // For level 100 and channel 3, " LEVEL 100 CHAN 3" is appended; after a successful
            // save a positive channel becomes min(channel + 1, channel count), so channel 3
            // becomes 4 while the last channel stays where it is, and a channel of 0 is not
            // advanced.
            Command += " LEVEL " + Level + " CHAN " + Channel;
            // The letter comes from the selected button's action command, for example 'B' when
            // Line B is selected.
            char DmxLine = getCurrentDmxLine();

            // Process change
            try
            {
                // If this call throws, the save stops here. The channel does not advance, the input
                // is kept and listeners are not notified.
                List<Integer> InvalidAddresses = SystemIO.Current.Patch_ProcessCommand(patchId, Command, DmxLine);

                // Warn if invalid addresses exist
                PatchEditingScreen.NotifyOfInvalidAddresses(InvalidAddresses);

                // Remember dmx line
                s_LastDmxLine = DmxLine;
            }
            catch (Exception Ex)
            {
                // Reported with true, the same as input failures.
                ExceptionHandling.ProcessSysIo(Ex, true);
                return;
            }

            // Advance the channel number
            if (Channel > 0)
            { channelField.setIntValue(Math.min(Channel + 1, Capabilities.getNumberOfChannels())); }

            // Reset input
            try
            {
                // Begins a fresh "PATCH" session so the next command starts from SystemIO's
                // starting text rather than the saved one.
                String text = SystemIO.Current.UserInputProcessing_StartInput("PATCH");
                commandText.setText(text);
            }
            catch(Exception ex)
            {
                // A failure here is only reported; the patch was already processed, so listeners
                // are still notified below.
                ExceptionHandling.ProcessSysIo(ex, true);
            }

            // Notify listeners that it has changed.
            firePatchChanged();

            // Warn if DMX line is out of range and we are in MIRRORED mode
            checkAndWarnForDmxLineOutOfRange();

            // Focus command text
            commandText.requestFocusInWindow();
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    /**
     * Only hides the dialog; any typed input and field values stay in place.
     */
    private void exitButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_exitButtonActionPerformed
    {//GEN-HEADEREND:event_exitButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_exitButtonActionPerformed

    /**
     * Runs only when more than one DMX line exists and this patch ID has not been warned about
     * yet; in mirrored mode an address above 512, such as 513, triggers one message, after which
     * s_LastWarnPatchID suppresses it for this patch.
     */
    private void checkAndWarnForDmxLineOutOfRange()
    {
        // Warn if DMX line is out of range. This is done by checking if address > 512 and if we are in MIRRORED mode.
        if(Capabilities.getNumberOfDmxLines() > 1 && s_LastWarnPatchID != patchId)
        {
            try
            {
                // Outside mirrored mode nothing is checked or shown.
                if (SystemIO.Current.System_GetDmxOperation() == DmxMode.MIRRORED)
                {
                    // Fetches every mapping for this patch by DMX address.
                    List<PatchMappingByDmx> mappings = SystemIO.Current.Patch_GetMappingsByDMXAddress(patchId);

                    // Warn if any address greater than 512
                    boolean HasOutOfBounds = false;
                    // 512 is the number of addresses in one DMX line, so anything larger lies
                    // beyond line A.
                    int LineA_MaxAddress = 512;
                    for(PatchMappingByDmx mapping : mappings)
                    {
                        if(mapping.getDmxAddress() > LineA_MaxAddress)
                        {
                            HasOutOfBounds = true;
                            break;
                        }
                    }

                    // Warn
                    if(HasOutOfBounds)
                    {
                        // Reset the default button state while the message box is shown.
                        super.setDefaultButtonStateNormal();
                        // The default button is set back to its normal state before the message
                        // box and highlighted again after it.
                        Application.ShowMessageBox("Patch Out Of Range", "The " + Application.getProductName() +
                                "'s DMX mode is set to Mirrored Mode.\nIn Mirrored Mode, the second DMX line is not available.\n" +
                                "Any patch addresses on the second DMX line will be ignored.",
                                JOptionPane.INFORMATION_MESSAGE);

                        // Highlight the default button again.
                        super.setDefaultButtonStateHighlighted();

                        // Remember Patch ID of last warning to avoid double-warnings
                        s_LastWarnPatchID = patchId;
                    }
                }
            }
            catch(Exception ex)
            {
                // Errors from the mode or mapping queries are reported with false rather than
                // true.
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
    }

    /**
     * Every typed key is consumed, so the text area never edits itself and its text always comes
     * from SystemIO: Enter saves, 'D' or 'd' has no effect, and any other character is forwarded
     * to the input session.
     */
    private void processPatchKeyTyped(KeyEvent evt)
    {
        char key = evt.getKeyChar();
        if (key == '\n')
        {
            // Consumed first so the newline is not inserted before the save runs.
            evt.consume();
            saveButton.doClick();
        }
        else if (key == 'D' || key == 'd')
        {
            // Consume D but do nothing.
            evt.consume();
        }
        else
        {
            // Send the key to SystemIO, which returns the full command
            // text that we display.
            AddKeyToPatchInput(key);
            // Consumed after forwarding, since AddKeyToPatchInput has already replaced the text
            // with the full text SystemIO returned.
            evt.consume();
        }
    }

    /**
     * Reads the first character of the selected button's action command, which is a line letter
     * from 'A' to 'D'.
     */
    private char getCurrentDmxLine()
    { return dmxLineGroup.getSelection().getActionCommand().charAt(0); }

    /**
     * Selects the first button whose action command starts with the given letter; if no button
     * matches, the selection is left unchanged.
     */
    private void setCurrentDmxLine(char Line)
    {
        Enumeration<AbstractButton> e = dmxLineGroup.getElements();
        while(e.hasMoreElements())
        {
            AbstractButton Button = e.nextElement();
            // Compares only the first character of the action command.
            if(Button.getActionCommand().charAt(0) == Line)
            {
                dmxLineGroup.setSelected(Button.getModel(), true);
                break;
            }
        }
    }

    /**
     * Sends one key as "Keyboard" input and applies the JSON reply: "CurrentText" replaces the
     * shown text, and "Status" CHANNEL or LEVEL moves focus to that field, while ACTION clicks
     * Save; keys missing from the reply leave text and focus as they were.
     */
    private void AddKeyToPatchInput(final char key)
    {
        try
        {
            // Backspace ('\b') and hardware button character codes are sent through this same
            // path.
            JSONObject result = SystemIO.Current.UserInputProcessing_AddInput("Keyboard", String.valueOf(key));

            // See what the current input status is
            if (result.has("CurrentText"))
            {
                // Set the system display text to the new text
                String text = result.getString("CurrentText");
                // The text is replaced whole, so SystemIO holds the only copy of the command being
                // built.
                commandText.setText(text);
            }
            if (result.has("Status"))
            {
                // See what field to focus
                String status = result.getString("Status");
                // Any other status value leaves focus where it is.
                if (status.equals("CHANNEL"))
                { channelField.requestFocusInWindow(); }
                else if (status.equals("LEVEL"))
                { levelField.requestFocusInWindow(); }
                else if (status.equals("ACTION"))
                {
                    // On "action" status, do a SAVE automatically.
                    saveButton.doClick();
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    /**
     * CLEAR acts as backspace only while the command area has focus, DIMMER moves focus into the
     * area only when it lacks focus, and AND, EXCEPT and THRU jump into the area and forward their
     * character; every other case, including AND pressed while the area is already focused, goes
     * to the base dialog.
     */
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        HardwareButton Button = evt.getButton();
        if (commandText.isFocusOwner() && Button == HardwareButton.CLEAR
                && evt.isClick())
        {
            // Allow front panel clear key to act as a backspace when inputting patch.
            AddKeyToPatchInput('\b');
            // Consumed so the base dialog does not also handle CLEAR.
            evt.consume();
        }
        else if (Button == HardwareButton.DIMMER && evt.isClick()
                && !commandText.isFocusOwner())
        {
            // Focus dimmer text
            commandText.requestFocusInWindow();
            evt.consume();
        }

        // Also allow AND, EXCEPT, and THRU to work when focused on dialog.
        else if (!commandText.isFocusOwner() && (Button == HardwareButton.AND
                || Button == HardwareButton.EXCEPT
                || Button == HardwareButton.THRU))
        {
            // Focus dimmer text
            commandText.requestFocusInWindow();
            // The key is forwarded straight to SystemIO, so it takes effect even though
            // requestFocusInWindow may not have moved focus yet.
            AddKeyToPatchInput(Button.getCharCode());
            evt.consume();

        }
        else
        { super.hardwareButtonClicked(evt); }
    }

    /**
     * Enter saves, and 'L', 'l' or '@' move to the level field; any other key is left unconsumed
     * so the channel field handles it as normal input.
     */
    private void processChannelKeyTyped(KeyEvent evt)
    {
        char key = evt.getKeyChar();
        if (key == '\n')
        {
            evt.consume();
            saveButton.doClick();
        }
        else if (key == 'L' || key == 'l' || key == '@')
        {
            levelField.requestFocusInWindow();
            evt.consume();
        }
    }

    /**
     * Mirrors the channel handler: Enter saves and 'C' or 'c' move back to the channel field,
     * while other keys reach the level field.
     */
    private void processLevelKeyTyped(KeyEvent evt)
    {
        char key = evt.getKeyChar();
        if (key == '\n')
        {
            evt.consume();
            saveButton.doClick();
        }
        else if (key == 'C' || key == 'c')
        {
            channelField.requestFocusInWindow();
            evt.consume();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel channelGrouping;
    /**
     * Its value is appended to the command as CHAN and then advanced after each successful save.
     */
    private meldeto.controls.IntegerField channelField;
    /**
     * Displays only the text SystemIO returns; typed characters are consumed before they reach it.
     */
    private javax.swing.JTextArea commandText;
    private javax.swing.JPanel dimmerGrouping;
    private javax.swing.JRadioButton dmxLineA;
    private javax.swing.JRadioButton dmxLineB;
    private javax.swing.JRadioButton dmxLineC;
    private javax.swing.JRadioButton dmxLineD;
    /**
     * Selection here is the source of the DMX line sent with each command.
     */
    private javax.swing.ButtonGroup dmxLineGroup;
    private javax.swing.JButton exitButton;
    /**
     * Its value is appended to the command as LEVEL.
     */
    private meldeto.controls.LevelField levelField;
    private javax.swing.JButton saveButton;
    // End of variables declaration//GEN-END:variables
}
