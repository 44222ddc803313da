package meldeto.controls;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import meldeto.AppFixture;

/** Mouse clicks on grid cells and components, as a user's press and release. */
public final class GridClicks
{
	private GridClicks()
	{
	}

	/** Presses and releases the left button on the cell of the model index. */
	public static void clickCell(GridDisplay grid, int index) throws Exception
	{
		AppFixture.onEdt(() ->
		{
			Rectangle r = new Rectangle();
			grid.calcCellRectangle(index, r);
			press(grid, r.x + r.width / 2, r.y + r.height / 2);
			return null;
		});
	}

	/** Presses and releases the left button at x, y of the component (call on the EDT). */
	public static void press(Component c, int x, int y)
	{
		for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
