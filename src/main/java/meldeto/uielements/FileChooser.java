/*
 * Extends the standard file chooser so that new file names are restricted to a whitelist, and adds
 * a toggle under the dialog that shows or hides an on-screen keyboard. The static block makes the
 * chooser read-only through UIManager and compiles the pattern of disallowed characters.
 * createDialog stores the dialog and the keyboard panel in fields that showHideKeyboard uses
 * later, so the toggle only works on a dialog built by createDialog. getSelectedFile is marked
 * deprecated so that callers use getSelectedFile_Safe instead.
 */
package meldeto.uielements;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import meldeto.encoders.EncoderTraversalPolicy;
import meldeto.osk.OnScreenKeyboard;

import net.miginfocom.swing.MigLayout;

public class FileChooser extends JFileChooser
{
    /**
     * Only these characters may appear in a new file name; getSelectedFile_Safe turns every other
     * character into '_'.
     */
    private static final String s_filenameWhitelist = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 _-.!@#$^~'";
    private JPanel _OskPanel;
    private JDialog _CurrentDialog;
    
    static {
        // Prevents users from creating a folder with whatever name they
        // want.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        
        // The pattern matches one character outside the whitelist. Quoting keeps '-', '^' and '$'
        // literal inside the brackets.
        s_invalidFilenameCharacters = Pattern.compile("[^" + Pattern.quote(s_filenameWhitelist) + "]");
    }

    @Override
    @Deprecated
    public File getSelectedFile() {
        return super.getSelectedFile();
    }

    /**
     * An existing file is returned unchanged. For a new name under the current directory, only the
     * relative part is cleaned. For example, with /home/u as the directory, /home/u/my file?.txt
     * becomes my file_.txt. Because separators are not whitelisted, a deeper relative path
     * collapses into one name.
     */
    public File getSelectedFile_Safe() {
        File rv = getSelectedFile();
        if (! rv.exists()) {
            // The selected file doesn't exist yet (a new name was typed in),
            // so replace any characters outside the whitelist in its name.

            File path = getCurrentDirectory().getAbsoluteFile();
            String filePortion = rv.getAbsolutePath();
            // Path.startsWith compares whole name elements, so /a/bc is not taken as lying under
            // /a.
            if (new File(filePortion).toPath().startsWith(path.toPath())) {
                // keep only the part below the current directory
                filePortion = filePortion.substring(path.getAbsolutePath().length());
            }
            else {
                path = rv.getParentFile().getAbsoluteFile();
                filePortion = rv.getName();
            }

            // Cutting the directory prefix leaves the separator that followed it, as in "/my
            // file?.txt". Dropping it here keeps it from being turned into '_'.
            if (filePortion.startsWith(File.separator)) {
                filePortion = filePortion.substring(File.separator.length());
            }

            filePortion = s_invalidFilenameCharacters.matcher(filePortion).replaceAll("_");
            rv = new File(path, filePortion);
        }
        return rv;
    }
    
    private static final Pattern s_invalidFilenameCharacters;

    /**
     * Container-order focus traversal that offers no candidates through getCandidates.
     * createDialog installs it on the dialog.
     */
    private static class TraversalPolicy extends ContainerOrderFocusTraversalPolicy implements EncoderTraversalPolicy {

        @Override
        public Iterable<Component> getCandidates(Component currentFocus) {
            return Collections.emptyList();
        }
    }
    
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        // Builds the standard dialog, then adds a bottom panel holding the Keyboard toggle and a
        // keyboard that starts hidden.
        JDialog rv = super.createDialog(parent);
        rv.setFocusTraversalPolicy(new TraversalPolicy());
        rv.setFocusTraversalPolicyProvider(true);
        
        JPanel BottomPanel = new JPanel(new MigLayout("align 50% 50%, hidemode 1, insets 0 0 0 0"));
        JToggleButton KeyboardButton = new JToggleButton("Keyboard");
        // Not focusable, so clicking the toggle does not take focus away from the chooser's own
        // components.
        KeyboardButton.setFocusable(false);
        KeyboardButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showHideKeyboard(((AbstractButton)e.getSource()).isSelected());
            }
        });
        BottomPanel.add(KeyboardButton, "align 50% 50%, wrap");
        
        // Both fields are replaced on each createDialog call, so they always refer to the latest
        // dialog.
        _OskPanel = OnScreenKeyboard.createStaticKeyboard();
        _OskPanel.setVisible(false);
        BottomPanel.add(_OskPanel, "");
        rv.getContentPane().add(BottomPanel, "South");
        rv.pack();
        rv.setLocationRelativeTo(parent);
        
        _CurrentDialog = rv;
        return rv;
    }

    /**
     * Repacks because showing or hiding the keyboard changes the dialog's preferred size, then
     * recenters the dialog over its parent.
     */
    private void showHideKeyboard(boolean ShowIt) {
        _OskPanel.setVisible(ShowIt);
        _CurrentDialog.pack();
        _CurrentDialog.setLocationRelativeTo(_CurrentDialog.getParent());
    }
    
}
