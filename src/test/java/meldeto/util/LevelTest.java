/*
 * Checks conversion between 0–255 levels and percents, and percent adjustments that clamp.
 */
package meldeto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LevelTest
{
	@Test
	void percentsRoundToTheNearestStep()
	{
		// Value is percent × 2.55 rounded: 50 gives 127.5, so 128; 75 gives 191.25, so 191; 1
		// gives 2.55, so 3.
		assertEquals(128, Level.fromPercent(50).getValue());
		assertEquals(191, Level.fromPercent(75).getValue());
		assertEquals(3, Level.fromPercent(1).getValue());
		assertEquals(50, Level.fromValue(128).getPercent());
		assertEquals(0, Level.fromValue(1).getPercent());
		assertEquals(100, Level.fromValue(254).getPercent());
		// 100 of 255 is 39.2 %, so the text is 39%.
		assertEquals("39%", Level.fromValue(100).toPercentString());
		assertThrows(IllegalArgumentException.class, () -> Level.fromValue(256));
	}

	@Test
	void adjustmentsClampAtZeroAndFullAndSnapToThePercentGrid()
	{
		assertSame(Level.MAX, Level.adjustValue(Level.fromPercent(95), 10));
		assertSame(Level.ZERO, Level.adjustValue(Level.fromPercent(3), -10));
		// A zero step still snaps to the grid: 100 is 39 %, and 39 × 2.55 = 99.45 rounds to 99.
		assertEquals(99, Level.adjustValue(Level.fromValue(100), 0).getValue());
		assertEquals((byte) 230, Level.adjustValue((byte) 255, -10));
		// 255 as a byte is −1, so the expected 255 shows that Max compares bytes as unsigned.
		assertEquals((byte) 255, Level.Max((byte) 255, (byte) 127));
	}
}
