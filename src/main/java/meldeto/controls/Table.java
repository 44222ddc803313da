package meldeto.controls;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * JTable typed by its model, with helpers for selection, scrolling and pending edits.
 */
public class Table<M extends TableModel> extends JTable
{
    public Table()
    {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public M getModel()
    {
        return (M) super.getModel();
    }

    /**
     * The selected row as a model index, or -1 when nothing is selected.
     */
    public int getSelectedRowAsModelIndex()
    {
        int viewRow = getSelectedRow();
        return viewRow < 0 ? -1 : convertRowIndexToModel(viewRow);
    }

    public void scrollToRow(int viewRow)
    {
        scrollRectToVisible(getCellRect(viewRow, 0, true));
    }

    /**
     * Commits the cell being edited; if the editor refuses, the edit is cancelled instead.
     */
    public void commitOrRevertCurrentEdit()
    {
        if (isEditing() && !getCellEditor().stopCellEditing())
        {
            getCellEditor().cancelCellEditing();
        }
    }
}
