/*
 * Checks that rounding to tenths carries into seconds and minutes, so 59.97 becomes 01:00.0.
 */
package meldeto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormattingTest
{
	@Test
	void timingTenthsThatRoundUpCarryIntoTheSeconds()
	{
		assertEquals("00:16.0", Formatting.Timing(15.96f, false, true));
		assertEquals("01:00.0", Formatting.Timing(59.97f, false, true));
		assertEquals("01:15.5", Formatting.Timing(75.5f, false, false));
	}
}
