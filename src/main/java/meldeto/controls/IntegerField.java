/*
 * Numeric text field limited to whole numbers between a minimum (default 0) and a maximum (default
 * 100). One IntegerFormatter converts text both ways and clamps typed values into that range.
 * getSteppedValue computes the next value either through a supplied RelativeValueAdjustHandler or
 * by adding the step and then clamping or wrapping. Changes to either bound fire property change
 * events named PROP_MINIMUM and PROP_MAXIMUM.
 */
package meldeto.controls;

import java.awt.Dimension;
import java.text.ParseException;

public class IntegerField extends CustomNumericField {
	public interface RelativeValueAdjustHandler {
		public Object getAdjustedValue(IntegerField field, int stepAmount, Object currentValue);
	}

	private int Minimum = 0;
	public static final String PROP_MINIMUM = "MinimumValue";
	public int getMinimumValue() {
		return this.Minimum;
	}
	public void setMinimumValue(int Minimum) {
		int oldMinimum = this.Minimum;
		this.Minimum = Minimum;
		this.firePropertyChange(PROP_MINIMUM, oldMinimum, Minimum);
	}

	private int Maximum = 100;
	public static final String PROP_MAXIMUM = "MaximumValue";
	public int getMaximumValue() {
		return this.Maximum;
	}
	public void setMaximumValue(int Maximum) {
		int oldMaximum = this.Maximum;
		this.Maximum = Maximum;
		this.firePropertyChange(PROP_MAXIMUM, oldMaximum, Maximum);
	}

	private boolean _wrapWhenScrolling;
	public boolean getWrapWhenScrolling() { return _wrapWhenScrolling; }
	public void setWrapWhenScrolling(boolean wrapWhenScrolling) { _wrapWhenScrolling = wrapWhenScrolling; }
	
	private RelativeValueAdjustHandler _relativeValueAdjustHandler;
	public RelativeValueAdjustHandler getRelativeValueAdjustHandler() { return _relativeValueAdjustHandler; }
	public void setRelativeValueAdjustHandler(RelativeValueAdjustHandler relativeValueAdjustHandler) { _relativeValueAdjustHandler = relativeValueAdjustHandler; }
	
	/**
	 * Pending text is committed or reverted first, so the result is the formatter's parsed value.
	 * A missing or non-Integer value yields null when nulls are allowed, and the minimum
	 * otherwise.
	 */
	public Integer getIntValue() {
		this.commitOrRevert();
		Object v = this.getValue();
		if (v != null && v instanceof Integer)
			return (Integer) v;
		
		return _AllowNull ? null : Minimum;
	}

	public void setIntValue(Integer value) {
		this.setValue(value);
	}
	
	@Override
	protected Object getSteppedValue(int StepAmount, Object currentValue) {
		// A handler replaces the whole rule, including the range checks below.
		if (_relativeValueAdjustHandler != null) { 
			return _relativeValueAdjustHandler.getAdjustedValue(this, StepAmount, currentValue);
		}
		
		int rv;
		if (currentValue != null && currentValue instanceof Integer) {
			rv = (Integer) currentValue;
			
			rv += StepAmount;
			 
			// Overshooting one end jumps to the opposite end when wrapping and stops at that end
			// otherwise: with range 0..100, 98 stepped by 5 gives 0 when wrapping and 100 when
			// not.
			if (rv > this.getMaximumValue()) {
				rv = _wrapWhenScrolling ? this.getMinimumValue() : this.getMaximumValue();
			} else if (rv < this.getMinimumValue()) {
				rv = _wrapWhenScrolling ? this.getMaximumValue() : this.getMinimumValue(); 
			}
		} else {
			// Without a current Integer, a positive step starts at the minimum, and a zero or
			// negative step starts at the maximum.
			rv = StepAmount > 0 ?
					this.getMinimumValue() :
					this.getMaximumValue();
		}
		
		return rv;
	}

	protected class IntegerFormatter extends CustomFormatter {

		protected IntegerFormatter() {
			super(DecimalAllowed.NO);
		}
		
		@Override
		protected int getMaximumNumberOfIntegralDigits() {
			// The digit limit is the length of the maximum's decimal text, so a maximum of 100
			// allows 3 digits; for a negative maximum the minus sign counts toward the length.
			return Integer.toString(IntegerField.this.getMaximumValue()).length();
		}
		
		@Override
		protected String valueToStringImplementation(Object value) throws ParseException {
			String rv = null;
			
			if (value != null && value instanceof Integer)
				rv = ((Integer) value).toString();
			
			return rv;
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			Integer rv;
			
			if (text == null || text.length() == 0) {
				rv = _AllowNull ? null : Minimum;
			} else {
				try {
					rv = Integer.parseInt(text);
				} catch (NumberFormatException nex) {
					throw new ParseException(text, 0);
				}
				// Out-of-range input is clamped, not rejected: "250" becomes 100 under the default
				// range. The maximum is applied first, so the minimum wins if the bounds cross.
				rv = Math.min(Maximum, rv);
				rv = Math.max(Minimum, rv);
			}
			
			return rv; 
		}
		
	}
	
	public IntegerField() {
		this(null);
	}
	
	public IntegerField(String name) {
		super(name);
		IntegerFormatter f = new IntegerFormatter();
		this.setFormatters(f, f, f, null);
		this.setPreferredSize(new Dimension(50, 20));
	}
	
}
