/*
 * Edits scene timing cells with one SceneTimingField, created on first use and reused for every
 * cell. The cell value is converted to a FixedDecimal when editing starts, and the edited result
 * is returned as a Double.
 */
package meldeto.controls;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import meldeto.util.FixedDecimal;

/**
 * Scene timing cell editor.
 * 
 */
public class TimingCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private SceneTimingField _editor;

	public TimingCellEditor()
    {
		// No op.
    }

	@Override
	public Object getCellEditorValue()
	{
		// Relies on getTableCellEditorComponent having created _editor first; the float result is
		// widened and boxed as a Double.
		return (double)_editor.getFloatValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		if (_editor == null)
			_editor = new SceneTimingField();
		
		FixedDecimal startValue;
		// Null starts the editor at FixedDecimal.ZERO, and a Double such as 2.5 is wrapped as a
		// FixedDecimal; any other type throws, naming its class.
		if (value == null)
			startValue = FixedDecimal.ZERO;
		else if (value instanceof FixedDecimal)
			startValue = (FixedDecimal)value;
		else if (value instanceof Double)
			startValue = new FixedDecimal(((Double)value).doubleValue());
		else 
			throw new RuntimeException("Unknown type: " + value.getClass().getCanonicalName());
			
		
		_editor.setValue(startValue);
		return _editor;
	}
}
