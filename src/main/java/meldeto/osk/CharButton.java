/*
 * Builds on-screen keyboard keys that each type one character, picking an upper or lower character
 * from the selected state of an optional shift toggle. AddMultiple turns parallel arrays of
 * unshifted and shifted strings into a grid of keys: one key per character position, added to a
 * panel row by row, with a "newline" constraint starting each row after the first. It can then
 * round the outer corners of that grid. Pressing a key first runs the normal button action, then
 * sends the current character to OnScreenKeyboard.dispatchKeyPress.
 */
package meldeto.osk;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import meldeto.uielements.Corners;

class CharButton extends KeyButton {
    private final char _Upper;
    private final char _Lower;
    private final AbstractButton _ShiftButton;

    /** 
     * Constructs a char button with the same char for upper and lower case
     */
    public CharButton(char SingleCase) {
        // With no shift button, getCurrentChar always picks the upper field, which here holds the
        // same character anyway.
        this(SingleCase, SingleCase, null);
    }

    /**
     * Constructs a char button with the specified chars for upper and lower,
     * relative to the state of the provided shift button
     */
    public CharButton(char UpperCase, char LowerCase, AbstractButton ShiftButton) {
        super("");
        _Upper = UpperCase;
        _Lower = LowerCase;
        _ShiftButton = ShiftButton;
        // The label is set before the shift listener is attached, so the key shows the right
        // character from the start.
        updateText();

        if (_ShiftButton != null) {
            // Each key adds its own listener to the shared shift button, so toggling shift
            // relabels every key that shares it.
            _ShiftButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    updateText();
                }
            });
        }
    }

    private void updateText() {
        setText(Character.toString(getCurrentChar()));
    }

    private char getCurrentChar() {
        // Example: upper 'A', lower 'a', shift not selected gives 'a'. Selecting shift gives 'A'.
        return (_ShiftButton == null || _ShiftButton.isSelected() ? _Upper : _Lower);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // super runs first, so the button's own listeners fire before the character is dispatched.
        super.fireActionPerformed(event);
        OnScreenKeyboard.dispatchKeyPress(getCurrentChar());
    }

    static List<CharButton> AddMultiple(String[] unshiftedSequences, String[] shiftedSequences, JPanel parent,
            String ComponentLayout, AbstractButton ShiftButton) {
        // Delegates with an empty corner set, so no key gets rounded corners.
        return AddMultiple(unshiftedSequences, shiftedSequences, parent, ComponentLayout, ShiftButton,
                EnumSet.noneOf(Corners.class));
    }

    static List<CharButton> AddMultiple(String[] unshiftedSequences, String[] shiftedSequences, JPanel parent,
            String ComponentLayout, AbstractButton ShiftButton,
            EnumSet<Corners> RoundArrayCorners) {

        boolean NeedsNewLine = false;
        CharButton Last = null;
        CharButton FirstInRow = null;
        List<CharButton> rv = Lists.newArrayList();

        if (unshiftedSequences.length != shiftedSequences.length)
            throw new IllegalArgumentException("You must provide the same number of lines for both shifed and unshifted sequences");

        for (int Row = 0; Row < unshiftedSequences.length; Row++) {
            if (shiftedSequences[Row].length() != unshiftedSequences[Row].length())
                throw new IllegalArgumentException("Row index " + Row + " has mismatched number of shifted/unshifted characters.");

            int CharCount = unshiftedSequences[Row].length();
            for (int Column = 0; Column < CharCount; Column++) {
                char Unshifted = unshiftedSequences[Row].charAt(Column);
                char Shifted = shiftedSequences[Row].charAt(Column);
                
                // A space in the shifted string marks a key with no shifted form. For example,
                // unshifted '1' over shifted ' ' gives a key that types '1' whatever the shift
                // state, and it gets no shift listener.
                if (Shifted == ' ' || Shifted == Unshifted) {
                    Last = new CharButton(Unshifted);
                } else {
                    Last = new CharButton(Shifted, Unshifted, ShiftButton);
                }
                // Example: ComponentLayout "w 40" becomes "w 40, newline" for column 0 of rows 1
                // and later.
                String NewlineLayout = ((Column == 0 && Row > 0) ? ", newline" : "");
                rv.add(Last);
                parent.add(Last, ComponentLayout + NewlineLayout);

                // FirstInRow is overwritten at each row start. After the loops it holds the first
                // key of the last non-empty row, which the south-west corner uses.
                if (Column == 0)
                    FirstInRow = Last;
            }
            // At this point Last is still the final key of row 0, so it is the north-east corner.
            if (Row == 0) {
                if (RoundArrayCorners.contains(Corners.NORTH_WEST) && FirstInRow != null) {
                    FirstInRow.setRoundedCorners(EnumSet.of(Corners.NORTH_WEST));
                }
                if (RoundArrayCorners.contains(Corners.NORTH_EAST) && Last != null) {
                    Last.setRoundedCorners(EnumSet.of(Corners.NORTH_EAST));
                }
            }
        }
        // After the loops, Last is the last key created overall, and FirstInRow is the start of
        // the last non-empty row.
        if (RoundArrayCorners.contains(Corners.SOUTH_WEST) && FirstInRow != null)
            FirstInRow.setRoundedCorners(EnumSet.of(Corners.SOUTH_WEST));
        if (RoundArrayCorners.contains(Corners.SOUTH_EAST) && Last != null)
            Last.setRoundedCorners(EnumSet.of(Corners.SOUTH_EAST));

        // Keys come back in creation order, row by row, left to right.
        return rv;
    }

}
