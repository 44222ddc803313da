package meldeto.util;

import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Useful class for adding "value-backed" items into JComboBoxes
 */
public class ListItem<ValueType> {
    /**
     * The lookup helpers below match items by this value with equals, not by item identity.
     */
    private ValueType _Value;
    private String _Text;

    /**
     * Constructs a combo-box list item with the specified text and value.
     */
    public ListItem (ValueType Value, String Text) {
        this._Value = Value;
        this._Text = Text;
    }

    public ValueType getValue() {
        return _Value;
    }

    /**
     * Returns the string value for this list item. This value is determined
     * by the constructor or setText.
     */
    @Override
    public String toString () {
        // JComboBox and JList render items through toString by default, so this is the text the
        // user sees.
        return _Text;
    }

    /**
     * Returns the Text of this ListItem (e.g. what the user sees
     * in the combobox). Allows that text to be set as well.
     */
    public String getText() {
        return _Text;
    }

    public void setText(String Text) {
        _Text = Text;
    }

    public static <ValueType> boolean setSelectedValue(JComboBox box, ValueType Value) {
        return setSelectedValue(box, Value, true);
    }

    /**
     * Sets the selection of the combo-box to show the item with
     * the matching value. If a selectNullIfNotFound is set to false, a
     * lookup failure will not change the selection. Otherwise, a
     * failure will clear the selection. This method returns false if
     * no item is found to match the given Value (and true otherwise).
     */
    public static <ValueType> boolean setSelectedValue(JComboBox box, ValueType Value, boolean selectNullIfNotFound) {
        // A missing value gives index -1, and setSelectedIndex(-1) clears the selection.
        int index = getIndexByValue(box, Value);
        if (index >= 0 || selectNullIfNotFound) {
            box.setSelectedIndex(index);
        }
        return index > -1;
    }

    /**
     * Get the value of the currently selected list item on the combo-box.
     */
    @SuppressWarnings("unchecked")
    public static <ValueType> ValueType getSelectedValue(JComboBox box) {
        // Requires a selection, and the selected item must be a ListItem.
        return (ValueType) ((ListItem) box.getSelectedItem()).getValue();
    }

    /**
     * Get the value of the currently selected list item on the list.
     */
    @SuppressWarnings("unchecked")
    public static <ValueType> ValueType getSelectedValue(JList box) {
        // With no selection the index is -1, so this returns null.
        return getValueAt(box, box.getSelectedIndex());
    }

    public static <ValueType> ValueType getValueAt(JComboBox box, int index) {
        return getValueAt(box.getModel(), index);
    }

    public static <ValueType> ValueType getValueAt(JList box, int index) {
        return getValueAt(box.getModel(), index);
    }

    @SuppressWarnings("unchecked")
    public static <ValueType> ValueType getValueAt(ListModel model, int index) {
        ValueType rv = null;
        // Null is returned both for an out-of-range index and for an item whose value is null.
        if (index >= 0 && index < model.getSize()) {
            rv = (ValueType)((ListItem) model.getElementAt(index)).getValue();
        }
        return rv;
    }

    public static <ValueType> int getIndexByValue(JComboBox box, ValueType Value) {
        return getIndexByValue(box.getModel(), Value);
    }

    public static <ValueType> int getIndexByValue(JList box, ValueType Value) {
        return getIndexByValue(box.getModel(), Value);
    }

    @SuppressWarnings("unchecked")
    public static <ValueType> int getIndexByValue(ListModel model, ValueType Value) {
        // Every element must be a ListItem. Null matches null, and the first match wins, so
        // duplicate values resolve to the lowest index.
        int rv = -1;
        int Count = model.getSize();
        for (int index = 0; index < Count; index++) {
            ListItem<ValueType> item = (ListItem) model.getElementAt(index);
            ValueType ItemValue = item.getValue();
            if ((ItemValue != null && ItemValue.equals(Value)) || (ItemValue == null && Value == null)) {
                rv = index;
                break;
            }
        }
        return rv;
    }

    /**
     * Returns all ListItems in the model as a list (for methods like
     * sort), since a ListModel only exposes a size and indexed access.
     */
    public static <ValueType> ArrayList<ListItem<ValueType>> getAll(ListModel model)
    {
        // Items come back in model order, and every element must be a ListItem.
        int Count = model.getSize();
        @SuppressWarnings("unchecked")
        ArrayList<ListItem<ValueType>> rv = new ArrayList(Count);
        for (int Index = 0; Index < Count; Index++) {
            @SuppressWarnings("unchecked")
            ListItem<ValueType> item = (ListItem) model.getElementAt(Index);
            rv.add(item);
        }
        return rv;
    }

    /**
     * Returns all values in the JList that are selected.
     */
    @SuppressWarnings("unchecked")
    public static <ValueType> ArrayList<ValueType> getSelectedValues(JList box) {
        // Indices come back in ascending order, so the values follow list order rather than the
        // order they were clicked.
        int[] selectedIndexes = box.getSelectedIndices();
        ArrayList<ValueType> rv = new ArrayList<ValueType>(selectedIndexes.length);
        for (int listIndex : selectedIndexes)
        {
            rv.add(ListItem.<ValueType>getValueAt(box, listIndex));
        }
        return rv;
    }

    /**
     * Sets the selection on the passed JList to the entries that are
     * a match for the passed list of ValueType values.
     */
    public static <ValueType> void setSelectedValues(JList box, ArrayList<ValueType> values) {
        // Adds to the existing selection rather than replacing it. Values not in the list are
        // skipped, and each lookup scans the whole model.
        for (ValueType Value : values) {
            int index = getIndexByValue(box, Value);
            if (index > -1) {
                box.getSelectionModel().addSelectionInterval(index, index);
            }
        }
    }
}
