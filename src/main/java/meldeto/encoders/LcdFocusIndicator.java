package meldeto.encoders;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import meldeto.application.ExceptionHandling;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.sysio.SystemIO;
import meldeto.uielements.DrawString;

/// <summary>
/// Handler for updating encoder focus displays
/// </summary>
abstract class LcdFocusIndicator
{
    /// <summary>
    /// Update encoder names
    /// </summary>
    /// <param name="fieldNames">Collection of string representing the names to display for the encoders</param>
    public abstract void updateFieldNames(List<String> fieldNames);

    /// <summary>
    /// Call to prepare for disposal
    /// </summary>
    public abstract void dispose();

    // Factory method
    public static LcdFocusIndicator Create(Dimension lcdSize, int valueEncoderCount)
    {
        LcdFocusIndicator rv;

        // Only a three-value-encoder setup with a positive LCD width gets a real display. Anything
        // else gets the no-op implementation, so callers never need a null check.
        if ((valueEncoderCount == 3) && (lcdSize.width > 0))
        {
            rv = new TwoLineThreeEncoderDisplay(lcdSize.width);
        }
        else
        {
            rv = new NullDisplay();
        }

        return rv;
    }

    // Null implementation
    private static class NullDisplay extends LcdFocusIndicator
    {
		@Override
		public void updateFieldNames(List<String> fieldNames) 
        {}

        @Override
        public void dispose()
        {}
	}

    // Two line, three encoder display
    // Line 1 - left - 1st encoder name | right - 3rd encoder name
    // Line 2 - center - 2nd encoder name
    //
    private static class TwoLineThreeEncoderDisplay extends LcdFocusIndicator implements ActionListener
    {
        private final int _columns;
        private final int _nameWidth;

        // Set up delay timer so things like wheel spin can update as needed
        private final Timer _updateTimer;

        private String [] _updateLines;

        public TwoLineThreeEncoderDisplay(int columns)
        {
            _columns = columns;
            // Line 1 holds two names with a two-space gap between them. For example, 20 columns
            // gives (20-2)/2 = 9 per name, and 9+2+9 = 20. An odd width such as 21 still gives 9,
            // so line 1 comes out one column short.
            _nameWidth = (columns - 2) / 2;

            // This is a one-shot 250 ms timer. Calls that arrive while it runs only replace the
            // pending lines, so the LCD is written at most once per burst of changes.
            _updateTimer = new Timer(250, this);
            _updateTimer.setRepeats(false);
        }

        @Override
        public void dispose()
        {
            // If an update is still pending, it is flushed now rather than dropped.
            // actionPerformed ignores its event argument, so passing null is fine.
            if (_updateTimer.isRunning())
            {
                _updateTimer.stop();

                // Force pending update to occur in this case
                actionPerformed(null);
            }
        }

        @Override
        public void updateFieldNames(List<String> fieldNames)
        {
            String [] Lines = new String[2];

            // Line 1
            Lines[0] = formatName(fieldNames, 0, _nameWidth, DrawString.TextAlign.Left) + "  " + formatName(fieldNames, 2, _nameWidth, DrawString.TextAlign.Right);

            // Line 2
            Lines[1] = formatName(fieldNames, 1, _columns, DrawString.TextAlign.Center);

            // The newest lines overwrite any unsent ones, so only the latest set reaches the LCD.
            _updateLines = Lines;

            // A running timer is not restarted, so the delay counts from the first change of a
            // burst, not the last.
            if (!_updateTimer.isRunning())
            {
                _updateTimer.start();
            }
        }

        private String formatName(List<String> fieldNames, int index, int length, DrawString.TextAlign alignment)
        {
            String rv;
            // An index past the end of the list shows as a blank field of full width.
            if (fieldNames.size() > index)
            {
                rv = fieldNames.get(index);
            }
            else
            {
                rv = "";
            }
            return padOrTruncate(rv, length, alignment);
        }

        /**
         * Used by formatName if the name is too long for a given column width
         * @param value Desired name to display
         * @param width Width of column
         * @param alignment How to position short names
         * @return Short string (always matching the width) to display
         */
        private static String padOrTruncate(String value, int width, DrawString.TextAlign alignment)
        {
        	String rv;
        	if ((value == null) || (value.length() == 0))
        	{
        		rv = makeString(width, ' ');
        	}
        	else if (value.length() == width)
        	{
        		rv = value;
        	}
        	else if (value.length() > width)
        	{
        		// An over-long name is cut on the right whatever the alignment.
        		rv = value.substring(0, width);
        	}
        	else
        	{
        		int padAmount = width - value.length();
        		switch (alignment)
        		{
	        		case Left:
	        			rv = value + makeString(padAmount, ' ');
	        			break;

	        		case Right:
	        			rv = makeString(padAmount, ' ') + value;
	        			break;

	        		case Center:
	        		{
	        			// With odd padding the extra space goes on the right. For example, "Tilt"
	        			// at width 9 has padding 5, giving 2 spaces on the left and 3 on the
	        			// right.
	        			int left = padAmount / 2;
	        			rv = makeString(left, ' ') + value + makeString(padAmount - left, ' ');
	        			break;
	        		}

					default:
						throw new UnexpectedEnumerationException(alignment);
        		}
        	}
        	return rv;
        }
        
        private static String makeString(int length, char fill)
        {
        	String rv;
        	// A zero or negative length yields an empty string rather than an exception.
        	if (length <= 0)
        	{
        		rv = "";
        	}
        	else
        	{
        		char [] array = new char[length];
        		Arrays.fill(array, fill);
        		rv = new String(array);
        	}
        	return rv;
        }
        
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			try
	        {
	            if (_updateLines != null)
	            {
	                SystemIO.Current.Lcd_WriteLines(_updateLines);
	                // The pending lines are cleared only after a successful write. If the write
	                // throws, they stay pending until the next update replaces them.
	                _updateLines = null;
	            }
	        }
	        catch (Exception ex)
	        {
	            // No displays is already handled via factory
	        	ExceptionHandling.ProcessSysIo(ex, false);
	        }
		}
    }
}
