/*
 * One shared, stateless action that clicks the JButton that fired the event. Any other event
 * source makes the cast throw ClassCastException.
 */
package meldeto.uielements;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class ClickButtonAction extends AbstractAction {
    private static ClickButtonAction s_Instance = new ClickButtonAction();
    public static ClickButtonAction Instance() { return s_Instance; }

    @Override public void actionPerformed(ActionEvent e) {
        JButton b = (JButton)e.getSource();
            b.doClick();
        }
    }
