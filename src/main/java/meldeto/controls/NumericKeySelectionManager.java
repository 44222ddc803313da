package meldeto.controls;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Selects combo box items by typing their leading number.
 *
 * @param <ValueType>
 */
public class NumericKeySelectionManager<ValueType extends Number> implements JComboBox.KeySelectionManager {
    /**
     * Digits typed within 1000 ms of the previous key are appended to the typed number. A longer
     * pause starts a new number.
     */
    private final long _keyPressTimeoutMS = 1000;
    private long _lastKeyPress = 0;
    private String _currentInputValue = "";

    /**
     * Items are compared by their text up to the first space, ignoring case. Returns -1 when
     * nothing matches, including for non-digit keys and an empty model.
     */
    public int selectionForKey(char aKey, ComboBoxModel aModel) {
        long Time = System.currentTimeMillis();
        int SelectIndex = -1;

        if ((aKey >= '0' && aKey <= '9')) {
            long diff = (Time - _lastKeyPress);
            if ((diff <= _keyPressTimeoutMS)) {
                _currentInputValue += aKey;
            } else {
                _currentInputValue = Character.toString(aKey);
            }

            int MaxValueLength = 0;
            int Count = aModel.getSize();

            // Leading characters are dropped until an item matches, the typed value is empty, or
            // it no longer starts with 0 and is no longer than the longest numeric item. Example:
            // if the longest item is "12" and "123" matches nothing, it tries "23", then "3".
            do {
                for (int index = 0; index < Count; index++) {
                    String ItemValue = aModel.getElementAt(index).toString();
                    if (ItemValue.contains(" ")) {
                        ItemValue = ItemValue.substring(0, ItemValue.indexOf(' '));
                    }
                    if (ItemValue.equalsIgnoreCase(_currentInputValue)) {
                        SelectIndex = index;
                        break;
                    }

                    // Find the maximum input value, which is used to know when to
                    // drop the previous value and start over.
                    if (ItemValue.length() > MaxValueLength) {
                        try {
                            // Only items whose prefix parses as an int set the length limit.
                            Integer.parseInt(ItemValue);
                            MaxValueLength = ItemValue.length();
                        } catch (NumberFormatException nfe) {
                            // ignore
                        }
                    }
                }

                // if we've identified the selected index, select it.
                if (SelectIndex > -1) {
                    break;
                }
                // we didn't select an index, let's see if our input value starts with
                // 0 or if the input value is longer than the maximum value, if so
                // we"ll drop the leading value. (This allows the user to automatically
                // enter a single digit without having to wait for the timeout.
                else if (_currentInputValue.startsWith("0")) {
                    _currentInputValue = _currentInputValue.substring(1);
                } else if (_currentInputValue.length() > MaxValueLength) {
                    _currentInputValue = _currentInputValue.substring(1);
                } else {
                    break;
                }
            }
            while (true);

        } else {
            _currentInputValue = "";
        }

        // The timestamp is updated on every key, including non-digits.
        _lastKeyPress = Time;

        return SelectIndex;
    }
}
