/*
 * Adapts a list of DataItem steps to a table: each row is one step from the inherited item list,
 * and each column is the Columns constant at the same index. Reads and writes go through
 * DataItem.getValue and setValue, so an edit changes the step's scene JSON and marks the step
 * changed. The column classes tell the table to treat timing columns as Double and the step column
 * as Integer.
 */
package meldeto.subscreens.submaster.playbackproperties;

import com.google.common.base.Predicate;

import meldeto.uielements.TypedTableModel;
import meldeto.util.Iterables2;

class TableModel extends TypedTableModel<DataItem> {
 /* Implements abstract methods */
    @Override
    public int getColumnCount()
    {
        return Columns.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return getItemAtRow(rowIndex).getValue(Columns.values()[columnIndex]);
    }

    @Override
    public String getColumnName(int column)
    {
        return Columns.values()[column].getHeaderText();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        Class<?> rv;
        Columns col = Columns.values()[columnIndex];
        // DataItem.setValue casts incoming values to Double, so timing columns must report Double
        // to get matching editor values.
        if (col.getTimingType() != null) {
            rv = Double.class;
        } else if (col == Columns.StepNumber) {
            rv = Integer.class;
        } else {
            rv = super.getColumnClass(columnIndex);
        }
        return rv;
    }

    @Override
    public boolean isCellEditable(
            int rowIndex,
            int columnIndex)
    {
        // Only StepNumber reports read-only, so every timing cell is editable.
        return !Columns.values()[columnIndex].isReadOnly();
    }

    @Override
    public void setValueAt(
            Object aValue,
            int rowIndex,
            int columnIndex)
    {
        getItemAtRow(rowIndex).setValue(Columns.values()[columnIndex], aValue);
    }

    /**
     * Linear search over the rows for the first item with the given step number, using the same
     * test as DataItem.FindStep.
     */
    public DataItem findValue(final int step) {
        return Iterables2.firstOrDefault(getItems(),
            new Predicate<DataItem>() {
                @Override
                public boolean apply(DataItem t)
                {
                    return t.getStep() == step;
                }
            });
    }
}
