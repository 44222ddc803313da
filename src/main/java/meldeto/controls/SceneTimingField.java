/*
 * Edits a time in seconds as minutes:seconds.tenths, kept between 0 and the maximum from
 * Capabilities. One inner formatter parses typed text, renders values and right-aligns raw digits
 * into the "00:00.0" mask. Committing an edit can copy the value into a linked field. Stepping
 * jumps by whole seconds. The optional zero-is-infinite display applies only while the field lacks
 * focus.
 */
package meldeto.controls;

import java.awt.Dimension;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import meldeto.application.Capabilities;
import meldeto.util.FixedDecimal;
import meldeto.util.Formatting;

/**
 * Displays a text field for editing scene timing
 */
public class SceneTimingField extends FloatField {

    public SceneTimingField getPushToField() {
        return _pushToField;
    }

    public void setPushToField(SceneTimingField _pushToField) {
        this._pushToField = _pushToField;
    }
    /**
     * Target field that receives this field's value when an edit is committed; null disables
     * pushing.
     */
    private SceneTimingField _pushToField;

    public boolean getZeroIsInfinite() {
        return _ZeroIsInfinite;
    }

    public void setZeroIsInfinite(boolean ZeroIsInfinite) {
        _ZeroIsInfinite = ZeroIsInfinite;
    }
    /**
     * Read by the formatter, and only used while the field lacks focus, so the user always edits a
     * plain number.
     */
    private boolean _ZeroIsInfinite = false;

    public SceneTimingField() {
        this(null);
    }

    public SceneTimingField(String Name) {
        super(Name);

        SceneTimingFormatter f = new SceneTimingFormatter();
        // The same formatter instance fills the first three formatter slots.
        setFormatters(f, f, f, null);

        setPreferredSize(new Dimension(55,20));

        // Run properties through the "set" accessors to ensure min/max are within tolerances
        super.setMinimumValue(0f);
        super.setMaximumValue(Capabilities.getMaxTimingValue());
    }

    @Override
    protected void onEditCommitted() {
        // If set to push to another field and it's not set to mirror back into this one, then push values changed
        if ((_pushToField != null) && (_pushToField != this) && (_pushToField.getPushToField() != this)) {
            // The guard stops direct ping-pong: if A pushes to B and B pushes to A, neither
            // pushes, and a field never pushes to itself.
            _pushToField.setValue(getValue());
        }
        super.onEditCommitted();
    }

// Public Methods
    public void setValue(FixedDecimal Value) {
        // Values pass through float, so a FixedDecimal is held as a float seconds value.
        super.setFloatValue(Value.floatValue());
    }

    public FixedDecimal getFixedDecimalValue() {
        return new FixedDecimal(getFloatValue().floatValue());
    }

// "Scrolling" Methods
    @Override
    protected Object getSteppedValue(int StepAmount, Object currentValue) {
        // A null value steps to the minimum. Otherwise the step is added and the result clamped:
        // 3.2 stepped by +1 gives 4.2, and 0.5 stepped by -1 gives -0.5, clamped to 0.
        Float value = (Float)currentValue;
        if (value == null) {
            value = getMinimumValue();
        } else {
            // Stepping up from below 1 starts from 0, so the result lands on a whole number
            if ((value < 1f) && (StepAmount >= 1)) {
                value = new Float(0f);
            }
            value = new Float(value + (float)(StepAmount));
            // Perform Max/Min checks
            if (value > getMaximumValue()) {
                value = getMaximumValue();
            } else if (value < getMinimumValue()) {
                value = getMinimumValue();
            }
        }
        return value;
    }

// CustomFormatter Override
    private class SceneTimingFormatter extends CustomNumericField.CustomFormatter {
        // Fields
        private final String MASK = "00:00.0";
        /**
         * "00:00.0" has seven characters, minus ':' and '.', which leaves the 5 digit
         * placeholders.
         */
        private final int MaskPlaceholderCount = MASK.length() - 2;

        private SceneTimingFormatter() {
            super(CustomNumericField.DecimalAllowed.CONDITIONAL);
        }

        @Override
        protected int getMaximumNumberOfIntegralDigits() {
            // Whole minutes of the maximum, plus two seconds digits; a maximum of 600 gives "10",
            // so 4.
            return Integer.toString((int)(getMaximumValue()/60)).length() + 2;
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            float rv = 0f;
            // Optional "mm:" parts (group 2 holds the last one), required seconds in group 3, and
            // optional tenths in group 5 as one digit or spaces. "1:23.4" gives 60+23+0.4 = 83.4.
            // Seconds are not limited to 59, and text that does not match returns 0 instead of
            // throwing.
            Pattern pattern = Pattern.compile("\\s*((\\d*):)*\\s*(\\d+)(\\.(\\d|\\s+))*");
            Matcher matcher = pattern.matcher(text);
            if (matcher.matches()) {
                int Minutes = 0, Seconds = 0, Fraction = 0;
                if ((matcher.group(2) != null) && (matcher.group(2).length() > 0)) {
                    Minutes = Integer.parseInt(matcher.group(2));
                }
                if ((matcher.group(3) != null) && (matcher.group(3).length() > 0)) {
                    Seconds = Integer.parseInt(matcher.group(3));
                }
                // Trimmed because group 5 may be only spaces left by the mask, which count as no
                // fraction.
                if ((matcher.group(5) != null) && (matcher.group(5).trim().length() > 0)) {
                    Fraction = Integer.parseInt(matcher.group(5));
                }

                // "Fraction" is in tenths of seconds
                rv = (Minutes * 60) + Seconds + ((float)Fraction)/10f;

                // Run the value through min/max checks
                rv = Math.min(getMaximumValue(), rv);
                rv = Math.max(getMinimumValue(), rv);
            }
            return rv;
        }

        @Override
        protected String valueToStringImplementation(Object value) throws ParseException {
            if (value instanceof Float) {
                // Focus is checked on each render, so an infinite zero shows only while the field
                // is not being edited.
                boolean hasFocus = getFormattedTextField().hasFocus();
                return Formatting.Timing((Float)value, (_ZeroIsInfinite && (!hasFocus)), false);
            } else {
                return null;
            }
        }

        /**
         * Returns Default for indices outside the string, including the negative ones produced
         * when fewer digits than placeholders are typed.
         */
        private char ExtractCharacter(int Index, String string, char Default) {
            char rv = Default;
            if ((Index >= 0) && (Index < string.length())) {
                rv = string.charAt(Index);
            }
            return rv;
        }

        @Override
        protected String formatRawDigits(String Raw, CustomNumericField.DecimalState Decimals) {
            // Right-aligns the digits to the mask; without a typed tenths digit the start moves
            // one place. For "1234" with a digit, RawPos starts at -1 and gives "01:23.4". With
            // NONE it starts at 0 and gives "12:34", and with DOT it gives "12:34. ".
            int RawPos = Raw.length() - MaskPlaceholderCount;
            if (Decimals != CustomNumericField.DecimalState.DIGIT) {
                RawPos++;
            }
            StringBuilder OutputBuffer = new StringBuilder();
            boolean StopLooping = false;
            char DefaultChar = '\0';
            for (int MaskPos = 0; (MaskPos < MASK.length()) && (!StopLooping); MaskPos++) {
                char M = MASK.charAt(MaskPos);
                char Output = '\0';
                switch(M) {
                    case '0':
                        Output = ExtractCharacter(RawPos, Raw, '0');
                        RawPos++;
                        break;
                    case '#':
                        Output = ExtractCharacter(RawPos, Raw, DefaultChar);
                        RawPos++;
                        break;
                    case '.':
                        switch (Decimals) {
                            case DOT:
                                OutputBuffer.append(". ");
                                StopLooping = true;
                                break;
                            case DIGIT:
                                Output = '.';
                                break;
                            case NONE:
                                Output = '\0';
                                StopLooping = true;
                                break;
                        }
                        break;
                    default:
                        Output = M;
                        DefaultChar = ' ';
                        break;
                }
                // '\0' marks a mask step that adds nothing, such as a stopped decimal.
                if (Output != '\0') {
                    OutputBuffer.append(Output);
                }
            }
            return OutputBuffer.toString();
        }

    }

}
