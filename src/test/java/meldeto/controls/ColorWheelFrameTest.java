/*
 * Opens the ColorWheelTest frame and sends synthetic mouse events to its ColorWheel. A press at
 * the top of the ring must select hue 270. A press in the middle followed by a drag must keep that
 * hue and change saturation or brightness. The three mouse actions must give three change events.
 */
package meldeto.controls;

import static meldeto.AppFixture.find;
import static meldeto.AppFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ColorWheelFrameTest
{
	/**
	 * Dispatches straight to the wheel with button 1 held, at wheel coordinates. Each caller runs
	 * it on the event dispatch thread.
	 */
	private static void mouse(ColorWheel wheel, int id, int x, int y)
	{
		wheel.dispatchEvent(new MouseEvent(wheel, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void ringSetsTheHueAndTheTriangleSetsSaturationAndBrightness() throws Exception
	{
		ColorWheel.ColorWheelTest.main(new String[0]);
		ColorWheel.ColorWheelTest frame = find(ColorWheel.ColorWheelTest.class, f -> true);
		ColorWheel wheel = find(ColorWheel.class, w -> true);
		List<ColorWheel.ColorChangeEvent> changes = new CopyOnWriteArrayList<>();
		// changes is a CopyOnWriteArrayList because the event dispatch thread adds to it while the
		// test thread reads it.
		onEdt(() -> { wheel.addColorChangeListener(changes::add); wheel.paintImmediately(wheel.getBounds()); return null; });
		// size is the smaller side, and size / 2 is the x used for each press.
		int size = onEdt(() -> Math.min(wheel.getWidth(), wheel.getHeight()));

		// Top of the ring: hue 270.
		onEdt(() -> { mouse(wheel, MouseEvent.MOUSE_PRESSED, size / 2, 8); return null; });
		assertEquals(270, onEdt(() -> wheel.getSelectedHSB().getHueInt()));
		assertTrue(changes.get(0).isFromUserClick());

		// A press in the middle picks a colour off the triangle; dragging towards a corner changes it.
		onEdt(() -> { wheel.paintImmediately(wheel.getBounds()); mouse(wheel, MouseEvent.MOUSE_PRESSED, size / 2, size / 2); return null; });
		ColorWheel.HsbValues middle = onEdt(wheel::getSelectedHSB);
		onEdt(() -> { mouse(wheel, MouseEvent.MOUSE_DRAGGED, size / 2 + 20, size / 2 - 40); return null; });
		ColorWheel.HsbValues dragged = onEdt(wheel::getSelectedHSB);
		assertEquals(270, dragged.getHueInt());
		// Saturation and brightness are packed into one number so one assertion catches a change
		// in either, e.g. 40 and 60 give 40060.
		assertNotEquals(middle.getSaturationInt() * 1000 + middle.getBrightnessInt(), dragged.getSaturationInt() * 1000 + dragged.getBrightnessInt());
		// One event is expected for each mouse action: the ring press, the middle press and the
		// drag.
		assertEquals(3, changes.size());
		onEdt(() -> { frame.dispose(); return null; });
	}
}
