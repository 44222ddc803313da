/*
 * Builds a vertical strip of four icon buttons (to top, up, down, to bottom) with an order icon
 * between the up and down buttons, and relays their clicks to outside listeners. Each button
 * carries the name of a Move constant as its action command and reports to this panel. The panel's
 * actionPerformed passes the unchanged event to every listener registered through
 * addActionListener, so a listener tells the buttons apart by getActionCommand rather than by this
 * panel.
 */
package meldeto.controls;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.ResourceManager;
import meldeto.styles.StyleManager;
import meldeto.util.Move;

import net.miginfocom.swing.MigLayout;

public class MoveControls extends JPanel implements ActionListener {

    public MoveControls() {
        initComponents();
    }

    private void initComponents() {
        // flowy stacks components top to bottom in one column; insets 0 removes the outer margin,
        // and gap 0 10px leaves 10 pixels between stacked rows.
        setLayout(new MigLayout(
                "fill, insets 0 0, gap 0 10px, flowy",
                "",
                ""));

        // The trailing ! fixes the minimum, preferred and maximum width at 0.4 inch, so every
        // button gets the same width whatever its icon.
        String linkButtonStyle = "aligny top, width 0.4in!, alignx right";

        JButton moveFirstButton = new JButton();
        StyleManager.ApplyIconButton(moveFirstButton, "images/move_top.png");
        moveFirstButton.setToolTipText("Move to top");
        moveFirstButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_top_disabled.png")));
        moveFirstButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_top_selected.png")));
        moveFirstButton.addActionListener(this);
        // The command string is the constant's name, so Move.valueOf(e.getActionCommand())
        // recovers it; renaming a constant changes the string that listeners see.
        moveFirstButton.setActionCommand(Move.FIRST.name());
        add(moveFirstButton, linkButtonStyle);

        JButton moveUpButton = new JButton();
        StyleManager.ApplyIconButton(moveUpButton, "images/move_up.png");
        moveUpButton.setToolTipText("Move up");
        moveUpButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_up_disabled.png")));
        moveUpButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_up_selected.png")));
        moveUpButton.setActionCommand(Move.UP.name());
        moveUpButton.addActionListener(this);
        add(moveUpButton, linkButtonStyle);

        JLabel orderImage = new JLabel();
        orderImage.setIcon(new ImageIcon(ResourceManager.getResource("images/order.png")));
        orderImage.setHorizontalAlignment(SwingConstants.CENTER);
        add(orderImage, "alignx center, width 0.4in!, alignx right");

        JButton moveDownButton = new JButton();
        StyleManager.ApplyIconButton(moveDownButton, "images/move_down.png");
        moveDownButton.setToolTipText("Move down");
        moveDownButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_down_disabled.png")));
        moveDownButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_down_selected.png")));
        moveDownButton.setActionCommand(Move.DOWN.name());
        moveDownButton.addActionListener(this);
        add(moveDownButton, linkButtonStyle);

        JButton moveLastButton = new JButton();
        StyleManager.ApplyIconButton(moveLastButton, "images/move_bottom.png");
        moveLastButton.setToolTipText("Move to last");
        moveLastButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_bottom_disabled.png")));
        moveLastButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_bottom_selected.png")));
        moveLastButton.setActionCommand(Move.LAST.name());
        moveLastButton.addActionListener(this);
        add(moveLastButton, linkButtonStyle);
    }

    /**
     * Holds outside listeners in registration order. Duplicates are kept, so a listener added
     * twice is called twice, and each removeActionListener call drops only one occurrence. As an
     * instance field initializer, it is set before the constructor body runs initComponents.
     */
    private final List<ActionListener> listeners = Lists.newArrayList();

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forwards button actions to the registered listeners.
     *
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
    }
}
