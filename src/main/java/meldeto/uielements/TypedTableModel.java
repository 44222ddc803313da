/*
 * Abstract table model whose rows are a list of typed items; subclasses supply the columns and
 * cell values. add appends without firing any event. moveRow and removeRow change the list and
 * then fire row events so that attached tables update.
 */
package meldeto.uielements;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class TypedTableModel<TData> extends AbstractTableModel {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private List<TData> data = Lists.newArrayList();

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    public void add(TData item) {
        data.add(item);
    }

    public TData getItemAtRow(int modelRow) {
        // The index is a position in this model's list order.
        return data.get(modelRow);
    }

    public Iterable<TData> getItems() {
        // Returns the backing list itself rather than a copy, so changes made through it fire no
        // events.
        return data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    public void moveRow(int sourceIndex, int destIndex) {
        // Both indexes must name existing rows; out-of-range values throw before the list is
        // touched.
        if ((sourceIndex < 0) || (sourceIndex > data.size() - 1)) {
            throw new ArrayIndexOutOfBoundsException(sourceIndex);
        }
        if ((destIndex < 0) || (destIndex > data.size() - 1)) {
            throw new ArrayIndexOutOfBoundsException(destIndex);
        }
        // The destination applies after removal. Example: A B C D, moving 0 to 2, becomes B C D
        // and then B C A D.
        TData item = data.get(sourceIndex);
        data.remove(sourceIndex);
        data.add(destIndex, item);
        // A delete event is fired and then an insert event, matching the order of the list
        // changes.
        fireTableRowsDeleted(sourceIndex, sourceIndex);
        fireTableRowsInserted(destIndex, destIndex);
    }

    public void removeRow(int index) {
        // An invalid index throws from the list here, before any event is fired.
        data.remove(index);
        fireTableRowsDeleted(index, index);
    }

}
