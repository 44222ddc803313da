/*
 * Renders list entries with a single reused, non-editable JTextArea instead of the inherited
 * label, so that text with line breaks and tabs is shown. Selected rows take the list's selection
 * colours. Unselected rows alternate between the even and odd backgrounds from Styles, which gives
 * the striping. The font always follows the list.
 */
package meldeto.uielements;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextArea;

import meldeto.styles.Styles;

public class StripedListCellRenderer extends DefaultListCellRenderer {

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public StripedListCellRenderer() {
        // The field initializer runs before this constructor body, so the text area already exists
        // here; noFocusBorder comes from DefaultListCellRenderer and is kept whether or not the
        // cell has focus.
        _renderComponent.setBorder(noFocusBorder);
        _renderComponent.setEditable(false);
        _renderComponent.setTabSize(4);
    }

    // -----------------------------------------------------------------------
    // DefaultListCellRenderer Overrides
    // -----------------------------------------------------------------------

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
        // Values must be non-null, because any non-string is converted with toString.
        String AsString = (value instanceof String) ? (String) value : value.toString();
        _renderComponent.setText(AsString);
        _renderComponent.setFont(list.getFont());
        if (isSelected) {
            _renderComponent.setBackground(list.getSelectionBackground());
            _renderComponent.setForeground(list.getSelectionForeground());
        } else {
            _renderComponent.setForeground(list.getForeground());
            // Index 0 counts as even, so the first row gets the even background.
            if (index % 2 == 0) {
                _renderComponent.setBackground(Styles.listEvenItemBackground);
            } else {
                _renderComponent.setBackground(Styles.listOddItemBackground);
            }
        }
        // The same component is returned for every cell, and each call overwrites the text and
        // colours set by the previous call.
        return _renderComponent;
    }

    // -----------------------------------------------------------------------
    // Private
    // -----------------------------------------------------------------------

    private final JTextArea _renderComponent = new JTextArea();

}
