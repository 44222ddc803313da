/*
 * Base for right-aligned numeric entry fields whose text is rebuilt calculator-style. The
 * formatter's document filter accepts typing and deletion only at the end, and rebuilds the text
 * from the field's digits plus a decimal state; a navigation filter keeps the caret at the end.
 * Arrow keys and the mouse wheel call stepValue, which asks the subclass's getSteppedValue for a
 * new value and writes it as uncommitted edit text. commitEdit parses the text through the
 * formatter into the value, and the value listener ends editing and records whether a commit
 * really changed the value. Subclasses supply a CustomFormatter and install it through
 * setFormatters.
 */
package meldeto.controls;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

import meldeto.osk.KeyboardMode;

public abstract class CustomNumericField extends TextField
{    
    /**
     * Subclasses read this when empty text or a missing value must become null rather than a
     * fallback; FloatField falls back to its minimum.
     */
    protected boolean _AllowNull = false;
    
    /**
     * Controls the '.' key in the document filter: NO ignores it, while YES and CONDITIONAL accept
     * it when no dot is present. Only CONDITIONAL lets backspace drop a bare trailing dot, and
     * turns deleting the fractional digit into a pending dot. With the others, backspace on "12.5"
     * shifts the digits to "1.2", and with YES a bare dot stays.
     */
    public enum DecimalAllowed
    {
        CONDITIONAL, 
        YES, 
        NO
    }
    
    /**
     * What getDecimalState reads from text: NONE has no dot, DOT has a dot with no digit after it
     * (as in "12." or "12. "), and DIGIT has a dot followed by a digit, as in "12.5".
     */
    protected enum DecimalState
    {
        NONE, 
        DOT, 
        DIGIT
    }
    
    protected CustomNumericField() {
        this(null);
    }
    
    
    /**
     * The "value" listener routes every setValue change through onValueChange. The wheel mask is
     * enabled so processMouseWheelEvent runs even with no wheel listener registered.
     */
    protected CustomNumericField(String Name) {
        setName(Name);
        setText(null);
        setHorizontalAlignment(JFormattedTextField.RIGHT);
        this.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                CustomNumericField.this.onValueChange(evt);
            }
        });
        this.enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }
    
    
    // Listens for value changes made programatically and sets the edit state appropriately.
    // Discard pending changes for the new number..
    protected void onValueChange(PropertyChangeEvent evt) {
        // JFormattedTextField fires "value" only when the new value differs from the old one, so
        // this flag tells commitEdit that its setValue really changed something.
        this._ValueChangeFlag = true;
        this.setEditing(false);
    }
    
    /**
     * Set only by onValueChange; commitEdit clears it before setValue and reads it afterwards.
     */
    private boolean _ValueChangeFlag;
    
    /**
     * Raised only inside setEditValue, so the filter's replace accepts a whole-text replacement.
     * Any other full replacement with non-empty text is ignored, or retyped character by character
     * when the document is empty.
     */
    private boolean _AllowSetText;
    
    
    @Override
    public void commitEdit() throws ParseException {
        // Captured first because setValue's listener switches editing off.
        boolean wasEditing = isEditing();
        _ValueChangeFlag = false;  // Set again by onValueChange if setValue changes the value.
        JFormattedTextField.AbstractFormatter format = this.getFormatter();
        // With no formatter nothing is parsed and the edit just ends. A ParseException propagates
        // and skips the remaining steps.
        if (format != null) {
            setValue(format.stringToValue(getText()));
        }
        // onEditCommitted runs only for a user edit that changed the value; committing unchanged
        // text, or committing while not editing, skips it.
        if (wasEditing && _ValueChangeFlag) {
            onEditCommitted();
        }
        setEditing(false);
    }


    public boolean getAllowNull() {
        return _AllowNull;
    }


    public void setAllowNull(boolean AllowNull) {
        _AllowNull = AllowNull;
    }
    
    
    protected void setFormatters(JFormattedTextField.AbstractFormatter defaultFormat,
            JFormattedTextField.AbstractFormatter displayFormat,
            JFormattedTextField.AbstractFormatter editFormat,
            JFormattedTextField.AbstractFormatter nullFormat) {
        
        // DefaultFormatterFactory picks the default, display, edit or null formatter by the
        // field's focus and whether its value is null, so one formatter may be passed for several
        // states.
        this.setFormatterFactory(new DefaultFormatterFactory(defaultFormat, displayFormat, editFormat, nullFormat));
    }
    
    
    @Override
    protected void processComponentKeyEvent(KeyEvent e) {
        // Up and down arrows step the value instead of moving the caret; other keys are not
        // consumed here.
        if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                // Only the press steps, so a held key steps once per auto-repeated press.
                stepValue(e.getKeyCode() == KeyEvent.VK_UP ? 1 : -1);
            }  // keyPressed
            e.consume();  // Consume the up/down event in either case.
        }
    }
    
    /**
     * Steps from getEditValue, so uncommitted text is the starting point, and the result is
     * written back only as edit text, not committed. Returns true only when the stepped value
     * differs, compared null-safely. The default getSteppedValue returns its input, so a field
     * without stepping reports false.
     */
    public boolean stepValue(int Amount) {
        Object currentValue = getEditValue();
        boolean changed = false;
        Object newValue = getSteppedValue(Amount, currentValue);
        if ((currentValue == null) != (newValue == null) || (currentValue != null && !currentValue.equals(newValue))) {
            setEditValue(newValue);
            changed = true;
        }
        return changed;
    }
    
    
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // getWheelRotation is negative when the wheel turns away from the user, so negating it
        // steps up: a rotation of -1 becomes +1.
        if (stepValue(0 - e.getWheelRotation())) {
            if (! hasFocus()) {
                // Without focus nothing else commits the edit, so commit it here.
                try { commitEdit(); } catch (Exception ex) { }
            }
        }
        // Passed on so registered wheel listeners still receive the event.
        super.processMouseWheelEvent(e);
    }
    
    
    protected Object getSteppedValue(int StepAmount, Object currentValue) {
        // Subclasses that need this implement it.
        return currentValue;
    }
    
    
    public Object getEditValue() {
        // While editing, the value is parsed from the current text without committing; empty text
        // or text the formatter rejects gives null. Otherwise it is the committed value, with a
        // PreEditDisplay unwrapped to the value it carries.
        Object rv = null;
        if (isEditing()) {
            String Text = getText();
            if (Text != null && Text.length() > 0) {
                JFormattedTextField.AbstractFormatter format = this.getFormatter();
                if (format != null) {
                    try { rv = format.stringToValue(Text); } catch (ParseException notused) { }
                }
            }
        } else {
            rv = this.getValue();
            if (rv instanceof PreEditDisplay) {
                rv = ((PreEditDisplay) rv).underlyingValue;
            }
        }
        return rv;
    }
    
    
    protected void setEditValue(Object value) {
        JFormattedTextField.AbstractFormatter format = this.getFormatter();
        try {
            // Editing is switched on before the write, so the filter and getEditValue treat the
            // new text as pending input. A value the formatter cannot format keeps the old text,
            // but editing stays on.
            setEditing(true);
            _AllowSetText = true;
            super.setText(format.valueToString(value));
        } catch (ParseException pe) {
        } finally {
            _AllowSetText = false;
        }
    }
    
    
    @Override
    public KeyboardMode getOskMode() {
        return KeyboardMode.Numeric;
    }
    
    
    /**
     * Value wrapper that makes the field show fixed text while still carrying a real value:
     * valueToString returns its text, and getEditValue returns underlyingValue.
     */
    public static class PreEditDisplay {

        private final String text;
        private final Object underlyingValue;
        
        public PreEditDisplay(String text, Object underlyingValue) {
            this.text = text;
            this.underlyingValue = underlyingValue;
        }

        public String getText() {
            return text;
        }

        public Object getUnderlyingValue() {
            return underlyingValue;
        }
        
        
    }
    
    
    
    
    
    // Subclasses need to call super(...) first before doing anything else.
    protected abstract class CustomFormatter extends JFormattedTextField.AbstractFormatter
    {   
        /**
         * Set once by the constructor; the filter reads it when deciding on '.' keys and on
         * backspace over a dot.
         */
        private final DecimalAllowed _DecimalAllowed;
        /**
         * Both filters are created on first request and reused for later installs of this
         * formatter.
         */
        private CustomDocumentFilter _DocFilter;
        private NavigationFilter _NavFilter;
        
        protected CustomFormatter(DecimalAllowed Allowed) { this._DecimalAllowed = Allowed; }

        protected DecimalAllowed getDecimalAllowed() {
            return _DecimalAllowed;
        }
        

        @Override
        public String valueToString(Object value) throws ParseException { 
            // A PreEditDisplay shows its own text; every other value goes to the subclass's
            // formatting.
            if (value instanceof PreEditDisplay) {
                return ((PreEditDisplay) value).getText();
            } else {
                return valueToStringImplementation(value);
            }
        }
        
        
        protected abstract String valueToStringImplementation(Object value) throws ParseException;
        protected abstract int getMaximumNumberOfIntegralDigits();
        

        protected DecimalState getDecimalState(String Text) {
            DecimalState rv = DecimalState.NONE;
            if (Text != null) {
                // Only the last dot counts. "12" gives NONE; "12." and "12. " give DOT, because
                // nothing or a non-digit follows the dot; "12.5" gives DIGIT. Null text counts as
                // NONE.
                int Pos = Text.lastIndexOf('.');
                if (Pos >= 0) {
                    if (Pos == Text.length() - 1 || (Pos == Text.length() - 2 && !Character.isDigit(Text.charAt(Pos + 1)))) {
                        rv = DecimalState.DOT;
                    } else {
                        rv = DecimalState.DIGIT;
                    }
                }
            }
            return rv;
        }
        
        
        protected String formatRawDigits(String Raw, DecimalState Decimals) {
            // Turns a plain digit string into display text. DIGIT puts the dot before the last
            // digit ("125" becomes "12.5"), DOT appends one, and NONE leaves the string alone. For
            // DIGIT the string must hold at least one digit. Leading zeros go afterwards, so "05"
            // with DIGIT ends as ".5".
            switch (Decimals) {
                case DIGIT:
                    Raw = Raw.substring(0, Raw.length() - 1) + "." + Raw.substring(Raw.length() - 1);
                    break;
                case DOT:
                    Raw = Raw + ".";
                    break;
            }
            
            Raw = removeLeadingZeros(Raw);
            
            return Raw;
        }
        
        
        protected String removeLeadingZeros(String Raw) {
            // Remove leading zeros.
            while (Raw.length() > 1 && Raw.charAt(0) == '0') { Raw = Raw.substring(1); }
            return Raw;
        }
        
        
        // All digits of the field's text, with the decimal point and any other characters dropped.
        protected String getRawDigits() {
            String Formatted = super.getFormattedTextField().getText();  //<<< Not getText
            // Null text counts as having no digits.
            if (Formatted == null) { Formatted = new String(); }
            StringBuilder rv = new StringBuilder(Formatted.length());

            for(int index = 0; index < Formatted.length(); index++){
                char c = Formatted.charAt(index);
                if (Character.isDigit(c))
                {
                    rv.append(c);
                }
            }
            return rv.toString();
        }
        
        
        @Override
        protected DocumentFilter getDocumentFilter() { 
            if (_DocFilter == null) { _DocFilter = new CustomDocumentFilter(); }
            return _DocFilter;  
        }
        
        /**
         * Every accepted edit is rebuilt from the digits and decimal state, then written over the
         * whole document through the bypass, so these methods are not re-entered by their own
         * writes.
         */
        protected class CustomDocumentFilter extends DocumentFilter
        {
            
            // Insert at end only.  Allow it if it is appended text, if it is a decimal point
            // and conditions exist to allow one, or..  convert the backspace into delete.
            @Override
            public void insertString(DocumentFilter.FilterBypass fb,
                    int offset, 
                    String string, 
                    AttributeSet attr) throws BadLocationException { 
                // Text inserted anywhere but the end is dropped. At the end, each character is
                // applied in turn, so pasting "1.5" acts like typing 1, '.', 5.
                if (offset == getText(fb).length()) {
                    for(int index = 0; index < string.length(); index++){
                        appendChar(fb, string.charAt(index));
                    }
                }
            }


            // Only allow removing a single character at the end.
            @Override
            public void remove(DocumentFilter.FilterBypass fb, 
                    int offset, 
                    int length) throws BadLocationException { 
                // Only a one-character removal at or after the last position is acted on;
                // removeChar then recomputes the text rather than deleting the given range.
                if (offset >= getText(fb).length() - 1 && length == 1) { removeChar(fb);  }
            }


            @Override
            public void replace(DocumentFilter.FilterBypass fb, 
                    int offset, 
                    int length, 
                    String text, 
                    AttributeSet attrs) throws BadLocationException { 
                // Empty or null text clears the whole document, whatever range was given.
                if (text == null || text.length() == 0) {
                    setText(fb, text);
                } else if (offset == 0 && length == getText(fb).length() && _AllowSetText) {
                    setText(fb, text);
                } else if (offset == getText(fb).length()) {
                    for(int index = 0; index < text.length(); index++){
                        appendChar(fb, text.charAt(index));
                    }
                }
            }
            
            
            // Formats an appended character.
            private void appendChar(DocumentFilter.FilterBypass fb, char C) {
                // A backspace character acts as deleting the last character.
                if (C == '\b') {
                    removeChar(fb);
                } else {
                    String RawDigitText, CurrentText;
                    if (!isEditing()) {
                        // Not editing yet: the typed character starts new text.
                        RawDigitText = "";
                        CurrentText = "";
                    } else {
                        
                        RawDigitText = getRawDigits();
                        CurrentText = CustomFormatter.this.getFormattedTextField().getText();
                    }

                    String NewText = null;
                    // A dot is accepted only when allowed and when none is present yet; it goes
                    // after the existing digits.
                    if (C == '.' && CustomFormatter.this.getDecimalAllowed() != DecimalAllowed.NO && CustomFormatter.this.getDecimalState(CurrentText) == DecimalState.NONE) {
                        NewText = CustomFormatter.this.formatRawDigits(RawDigitText, DecimalState.DOT);

                    } else if (Character.isDigit(C)) {


                        // The new digit goes after all existing digits, and a pending dot becomes
                        // a fractional digit, so the dot moves right as digits arrive. With at
                        // most 3 integral digits, "12.5" plus 7 gives "125.7"; adding 3 then clips
                        // the leftmost digit to give "257.3".
                        NewText = RawDigitText + C;
                        DecimalState ds = CustomFormatter.this.getDecimalState(CurrentText);

                        if (ds == DecimalState.DOT) { ds = DecimalState.DIGIT; }

                        // The limit counts integral digits, plus one for the fractional digit when
                        // a dot is present.
                        int MaxLength = CustomFormatter.this.getMaximumNumberOfIntegralDigits();
                        if (ds == DecimalState.DIGIT) { MaxLength += 1; }

                        if (NewText.length() > MaxLength) {
                            NewText = NewText.substring(NewText.length() - MaxLength);  // Clip Digits on the left.
                        }

                        NewText = CustomFormatter.this.formatRawDigits(NewText, ds);
                    }
                    // Any other character, or a refused dot, leaves the text as it is.
                    if (NewText != null) {
                        // Editing is switched on before the write, so the "text" change is
                        // reported with the field already editing.
                        if (!isEditing()) { setEditing(true); }
                        setText(fb, NewText);
                    }
                }
            }
            
            
            private void removeChar(DocumentFilter.FilterBypass fb) {
                // Unlike appendChar, a backspace on a committed value edits its shown text rather
                // than starting from empty.
                DecimalState newDS = CustomFormatter.this.getDecimalState(CustomFormatter.this.getFormattedTextField().getText());
                String newText = CustomFormatter.this.getRawDigits();
                // Text with no digits, such as "" or a bare ".", is left unchanged.
                if (newText.length() > 0) {
                    // If dot, remove the dot.
                    // If decimal, remove the digit.
                    // If integer, remove the last digit.
                    if (newDS == DecimalState.DOT && CustomFormatter.this.getDecimalAllowed() == DecimalAllowed.CONDITIONAL) {
                        // With CONDITIONAL, "12." becomes "12"; with YES the state stays DOT, and
                        // the text is rebuilt unchanged.
                        newDS = DecimalState.NONE;
                    } else if (newDS == DecimalState.DIGIT) {
                        // The fractional digit goes. With CONDITIONAL, "12.5" becomes "12.";
                        // otherwise the digits shift right to "1.2", or the dot goes too once no
                        // digits remain.
                        newText = newText.substring(0, newText.length() - 1);
                        if (CustomFormatter.this.getDecimalAllowed() == DecimalAllowed.CONDITIONAL) {
                            newDS = DecimalState.DOT;
                        } else if (newText.length() == 0) {
                            newDS = DecimalState.NONE;
                        }
                    } else if (newDS == DecimalState.NONE) {
                        // Remove the only digit.
                        if (newText.length()==1) {
                            newText = "";
                        } else  {
                            newText = newText.substring(0, newText.length() - 1);
                        }
                    }

                    newText = CustomFormatter.this.formatRawDigits(newText, newDS);
                    setEditing(true);
                    setText(fb, newText);
                }
            }
            
            
            // Replaces the whole document text and reports it as a "text" property change.
            private void setText(DocumentFilter.FilterBypass fb, String text) {
                Document d = fb.getDocument();
                String OldText;
                try {
                    OldText = d.getText(0, d.getLength());
                    // Writing through the bypass skips this filter, so the rebuilt text is not
                    // filtered again.
                    fb.replace(0, d.getLength(), text, null);
                    firePropertyChange("text", OldText, text);
                } catch (BadLocationException ble) { }
            }

            
            private String getText(DocumentFilter.FilterBypass fb) {
                try {
                    return fb.getDocument().getText(0, fb.getDocument().getLength());
                } catch(BadLocationException ble) {
                    // A document that cannot be read counts as empty.
                    return new String();
                }
            }
        }
        
        
        
        @Override
        protected NavigationFilter getNavigationFilter() {
          // One CursorAtEndOnly is bound to the field present at the first request, and reused
          // afterwards.
          if (_NavFilter == null) { _NavFilter = new CursorAtEndOnly(this.getFormattedTextField()); } 
          return _NavFilter;
        }
    }
    
    
    /**
     * Keeps the caret at the end of the text: setting and moving the dot both ignore the requested
     * offset, so neither a selection nor a mid-text caret can form. This matches the filter, which
     * accepts edits only at the end.
     */
    public static class CursorAtEndOnly extends NavigationFilter {

        final JTextComponent _TextComponent;

        public CursorAtEndOnly(JTextComponent comp)
        {
            _TextComponent = comp;
        }

        @Override
        public int getNextVisualPositionFrom(JTextComponent text, int pos, Position.Bias bias, int direction, Position.Bias[] biasRet) throws BadLocationException { 
            // Arrow-key positions are computed as usual; setDot or moveDot then sends the caret
            // back to the end.
            return super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
        }

        @Override
        public void moveDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias) { fb.moveDot(getLastPosition(fb), bias); }

        @Override
        public void setDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias) { fb.setDot(getLastPosition(fb), bias); }

        private int getLastPosition(NavigationFilter.FilterBypass fb) {

            // Reads the bound component's text rather than the one given to the filter; null text
            // gives position 0.
            String Text = _TextComponent.getText();
            return Text != null ? Text.length() : 0;
        }
    }

}
