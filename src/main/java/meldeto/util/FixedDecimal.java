/*
 * Holds a decimal as a whole number of tenths, so values that round to the same tenth compare,
 * hash and print alike. The Number views divide that count by 10, and the text form doubles as raw
 * JSON output.
 */
package meldeto.util;

import org.json.JSONString;

/**
 * To apply UI-consistent rules for decimals - mostly to prevent
 * them from causing "false" mismatches when comparing for
 * equality or sorting & searching (e.g. binary search)
 */
public class FixedDecimal extends Number implements Comparable<FixedDecimal>, JSONString {

	public final static FixedDecimal ZERO = new FixedDecimal(0.0F);

	/**
	 * Value in tenths: 2.5 is stored as 25.
	 */
	private final int _Value;

	public FixedDecimal(FixedDecimal Other) {
		this._Value = Other._Value;
	}

	public FixedDecimal(float Value) {
		// Example: 2.449 becomes 24 tenths, so it prints as 2.4.
		this._Value = (int)Math.round(Value * 10.0);
	}

	public FixedDecimal(double Value) {
		this._Value = (int) Math.round(Value * 10);
	}

	@Override
	public double doubleValue() {
		double rv = _Value;
		rv /= 10;
		return rv;
	}

	@Override
	public float floatValue() {
		float rv = _Value;
		rv /= 10;
		return rv;
	}

	@Override
	public int intValue() {
		// Truncates toward zero: -15 tenths gives -1.
		return _Value / 10;
	}

	@Override
	public long longValue() {
		return _Value / 10;
	}

	@Override
	public int compareTo(FixedDecimal o) {
		return new Integer(_Value).compareTo(o._Value);
	}

	public boolean equals(float value) {
		return equals(new FixedDecimal(value));
	}

	public boolean equals(double value) {
		return equals(new FixedDecimal(value));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FixedDecimal) {
			return this.equals((FixedDecimal)obj);
		} else if (obj instanceof Number) {
			// Other numbers are rounded to tenths first, so a FixedDecimal of 1.3 equals 1.26.
			return this.equals(new FixedDecimal(((Number)obj).floatValue()));
		} else {
			return false;
		}
	}

	public boolean equals(FixedDecimal other) {
		return other != null && this._Value == other._Value;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 13 * hash + this._Value;
		return hash;
	}

	@Override
	public String toString() {
		// The sign is written separately because -5 tenths divided by 10 is 0, which would lose
		// the minus in "-0.5".
		return String.format("%s%d.%d", _Value < 0 ? "-" : "", Math.abs(_Value/10), Math.abs(_Value%10));
	}

	/**
	 * org.json writes this text unquoted, so the value appears as a JSON number.
	 */
	public String toJSONString() {
		return toString();
	}
}
