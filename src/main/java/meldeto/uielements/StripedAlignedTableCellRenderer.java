package meldeto.uielements;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import meldeto.styles.Styles;

/**
 * Table cell renderer with a fixed horizontal alignment and even/odd row stripes. Subclasses can
 * override formatValue to change what a cell shows; a null result leaves the cell empty.
 */
public class StripedAlignedTableCellRenderer extends DefaultTableCellRenderer {

    public StripedAlignedTableCellRenderer(int horizontalAlignment) {
        setHorizontalAlignment(horizontalAlignment);
    }

    public Object formatValue(Object value) {
        return value;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, formatValue(value), isSelected, hasFocus, row, column);
        // Selected rows keep the table's selection colours from the super call.
        if (!isSelected) {
            setForeground(table.getForeground());
            if (row % 2 == 0) {
                setBackground(Styles.listEvenItemBackground);
            } else {
                setBackground(Styles.listOddItemBackground);
            }
        }
        return this;
    }
}
