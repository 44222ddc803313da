/*
 * Asks the user to choose between Replace, Insert and Cancel and hands back the choice as an
 * InsertMode. The static ShowDialog builds the dialog over the application window, sets the
 * message, shows it and then reads the stored result. Each button handler records its mode and
 * hides the dialog, which ends the wait. The result is null until one of those handlers runs.
 */
package meldeto.windows;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.styles.Styles;
import meldeto.sysio.InsertMode;
import meldeto.uielements.FocusButtonUI;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Utilities;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class OverwritePromptDialog extends TransparentPanelDialogBase
{

    /**
     * Null until one of the three button handlers runs; each handler sets it just before hiding
     * the dialog.
     */
    private InsertMode _Result;

    public InsertMode getResult()
    {
        return _Result;
    }

    /**
     * @param What the text to display in the center of the dialog box.
     */
    public void setWhat(String What)
    {
        whatLabel.setText(What);
    }

    /**
     * @return the response type.
     */
    public static InsertMode ShowDialog()
    {
        return ShowDialog("That scene already has data.\nWhat would you like to do?");
    }

    /**
     * Builds a new dialog over Application.getWindow() each time, so no result carries over from
     * an earlier prompt. Reading getResult right after setVisible(true) yields the choice only if
     * that call blocks until a button hides the dialog; a null return means it closed without any
     * button handler running.
     */
    public static InsertMode ShowDialog(String What)
    {
        OverwritePromptDialog dlg = new OverwritePromptDialog(Application.getWindow());

        dlg.setWhat(What);
        dlg.setVisible(true);

        return dlg.getResult();
    }

    /**
     * Creates new form OverwritePromptDialog
     */
    public OverwritePromptDialog(JFrame parent)
    {
        // The buttons exist only after initComponents, so setCancelButton and
        // enterPressesWhenFocused must follow it or they would receive null.
        super(parent);
        initComponents();
        setCancelButton(cancelButton);
        Utilities.enterPressesWhenFocused(replaceButton, insertButton,cancelButton);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        whatLabel = new JLabel();
        replaceButton = new JButton();
        insertButton = new JButton();
        cancelButton = new JButton();

        // The 400x140 panel matches the label's preferred size; AbsoluteLayout places each child
        // at the fixed pixel position given in its constraints.
        setPreferredSize(new Dimension(400, 140));
        setLayout(new AbsoluteLayout());

        whatLabel.setFont(Styles.labelFont);
        whatLabel.setHorizontalAlignment(SwingConstants.CENTER);
        whatLabel.setText("What do you want to do?");
        whatLabel.setFocusable(false);
        whatLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        whatLabel.setPreferredSize(new Dimension(400, 140));
        whatLabel.setUI(new MultiLineLabelUI());
        // The label spans the full 400 px width from 10 px down with 50 px of height, above the
        // button row at y 80.
        add(whatLabel, new AbsoluteConstraints(0, 10, 400, 50));

        // Each button face is the standard_button image with border and content fill turned off,
        // so the text is drawn centered over the image; pressing swaps in the selected image.
        replaceButton.setUI(new FocusButtonUI());
        replaceButton.setFont(Styles.buttonsFont);
        replaceButton.setForeground(new Color(255, 255, 255));
        replaceButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        replaceButton.setMnemonic('R');
        replaceButton.setText("Replace");
        replaceButton.setBorderPainted(false);
        replaceButton.setContentAreaFilled(false);
        replaceButton.setFocusPainted(false);
        replaceButton.setHorizontalTextPosition(SwingConstants.CENTER);
        replaceButton.setIconTextGap(-22);
        replaceButton.setMargin(new Insets(0, 0, 0, 0));
        replaceButton.setPreferredSize(new Dimension(102, 39));
        replaceButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        replaceButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                replaceButtonActionPerformed(evt);
            }
        });
        // Width and height of -1 take the preferred 102x39 size set above; with x at 40, 150 and
        // 260 the buttons end at 142, 252 and 362, leaving 8 px between them and 38 px to the
        // right edge.
        add(replaceButton, new AbsoluteConstraints(40, 80, -1, -1));

        insertButton.setUI(new FocusButtonUI());
        insertButton.setFont(Styles.buttonsFont);
        insertButton.setForeground(new Color(255, 255, 255));
        insertButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        insertButton.setMnemonic('I');
        insertButton.setText("Insert");
        insertButton.setBorderPainted(false);
        insertButton.setContentAreaFilled(false);
        insertButton.setFocusPainted(false);
        insertButton.setHorizontalTextPosition(SwingConstants.CENTER);
        insertButton.setIconTextGap(-22);
        insertButton.setMargin(new Insets(0, 0, 0, 0));
        insertButton.setPreferredSize(new Dimension(102, 39));
        insertButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        insertButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                insertButtonActionPerformed(evt);
            }
        });
        add(insertButton, new AbsoluteConstraints(150, 80, -1, -1));

        cancelButton.setUI(new FocusButtonUI());
        cancelButton.setFont(Styles.buttonsFont);
        cancelButton.setForeground(new Color(255, 255, 255));
        cancelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        cancelButton.setMnemonic('C');
        cancelButton.setText("Cancel");
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setIconTextGap(-22);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setPreferredSize(new Dimension(102, 39));
        cancelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });
        add(cancelButton, new AbsoluteConstraints(260, 80, -1, -1));

    }// </editor-fold>

    /**
     * Each handler stores its mode before hiding the dialog, because hiding is what lets
     * ShowDialog go on to read the result; Replace maps to REPLACE, Insert to INSERT_LIST and
     * Cancel to UI_Cancel.
     */
    private void replaceButtonActionPerformed(ActionEvent evt)
    {
        _Result = InsertMode.REPLACE;
        setVisible(false);
    }

    private void insertButtonActionPerformed(ActionEvent evt)
    {
        _Result = InsertMode.INSERT_LIST;
        setVisible(false);
    }

    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        _Result = InsertMode.UI_Cancel;
        setVisible(false);
    }

    // Variables declaration - do not modify
    private JButton cancelButton;
    private JButton insertButton;
    private JButton replaceButton;
    private JLabel whatLabel;
    // End of variables declaration
}
