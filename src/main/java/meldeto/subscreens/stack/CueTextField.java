/*
 * Numeric field for a cue step number, limited to the range 0.1 up to the stack's maximum step,
 * and allowed to be empty. While editing, Enter commits or reverts the edit and moves focus to the
 * next component; this applies to the keyboard key and to the unshifted ENTER hardware button.
 * Other events go on to FloatField. Changes to the "value" property are also sent to listeners
 * added with addValueChangedListener, as ActionEvents with this field as their source.
 * getCurrentStep commits any pending edit first and reports an empty field as 0.
 */
package meldeto.subscreens.stack;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.event.EventListenerList;

import meldeto.application.Capabilities;
import meldeto.controls.FloatField;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.Styles;
import meldeto.util.FixedDecimal;

public class CueTextField extends FloatField
{
	public CueTextField()
	{
		this(null);
	}

	public CueTextField(String Name)
	{
		super(Name);

		setBorder(Styles.createInputFieldBorder());

		setMaximumValue(Capabilities.getMaxStackStep());
		setMinimumValue(0.1f);
		setAllowNull(true);
	}

	@Override
	public void hardwareButtonClicked(HardwareButtonEvent evt)
	{
		if (evt.getButton() == HardwareButton.ENTER && evt.isUnshifted() && isEditing())
		{
			evt.consume();
			onEnterPressedWhileEditing();
		}
		else
			super.hardwareButtonClicked(evt);
	}

	//<editor-fold defaultstate="collapsed" desc=" ValueChanged Event ">

	private EventListenerList _valueChangedListeners = new EventListenerList();

	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		if (propertyName.equals("value"))
		{
			// A change is counted when the old and new values differ. Going from null to 2.5, or
			// from 2.5 to null, counts; null to null, or two equal values, does not.
			boolean IsChanged = oldValue != newValue && (oldValue == null || !oldValue.equals(newValue));
			if (IsChanged)
			{
				fireValueChanged();
			}
		}

		// Runs in every case, so ordinary property listeners still get the event after the value
		// listeners.
		super.firePropertyChange(propertyName, oldValue, newValue);
	}

	@Override
	protected void processComponentKeyEvent(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER && isEditing())
		{
			e.consume();
			onEnterPressedWhileEditing();
		}

		super.processComponentKeyEvent(e);
	}

	private void onEnterPressedWhileEditing()
	{
		commitOrRevert();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
	}

	public synchronized void addValueChangedListener(ActionListener listener)
	{
		_valueChangedListeners.add(ActionListener.class, listener);
	}

	public synchronized void removeValueChangedListener(ActionListener listener)
	{
		_valueChangedListeners.remove(ActionListener.class, listener);
	}

	private void fireValueChanged()
	{
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_FIRST, "");

		for (ActionListener listener : _valueChangedListeners.getListeners(ActionListener.class))
		{
			listener.actionPerformed(event);
		}
	}

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc=" Properties ">

	public FixedDecimal getCurrentStep()
	{
		FixedDecimal rv = null;

		if (isEditing())
			commitOrRevert();

		if (getValue() != null)
			rv = new FixedDecimal(getFloatValue().floatValue());

		return (rv != null) ? rv : new FixedDecimal(0f);
	}

	public double getCurrentStepAsDouble()
	{
		return getCurrentStep().doubleValue();
	}

	public void setCurrentStep(double Step)
	{
		if (getCurrentStep().equals(Step))
			setValue(null);

		// Zero or a negative step clears the field. This matches getCurrentStep, which turns an
		// empty field back into 0.
		if (Step > 0)
		{
			setFloatValue((float) Step);
		}
		else
		{
			setValue(null);
		}
	}

	//</editor-fold>
}
