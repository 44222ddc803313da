package meldeto.datacontroller;

import static meldeto.AppFixture.onEdt;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import meldeto.controls.GridDisplay;

/** Mouse clicks on grid cells and components and typed keys, as a user gives them. */
public final class UserInput
{
	private UserInput()
	{
	}

	/** Presses and releases the mouse on the centre of a grid cell (model index). */
	public static void clickCell(GridDisplay grid, int index) throws Exception
	{
		dragCells(grid, index, index);
	}

	/** Presses the mouse on one cell and releases it on another. */
	public static void dragCells(GridDisplay grid, int from, int to) throws Exception
	{
		onEdt(() ->
		{
			Rectangle a = cellRectangle(grid, from), b = cellRectangle(grid, to);
			drag(grid, (int) a.getCenterX(), (int) a.getCenterY(), (int) b.getCenterX(), (int) b.getCenterY());
			return null;
		});
	}

	/** Presses the mouse on a cell and releases it at x, y of the grid, which may lie outside it. */
	public static void dragCellTo(GridDisplay grid, int from, int toX, int toY) throws Exception
	{
		onEdt(() ->
		{
			Rectangle a = cellRectangle(grid, from);
			drag(grid, (int) a.getCenterX(), (int) a.getCenterY(), toX, toY);
			return null;
		});
	}

	/** The grid's rectangle for a cell (model index), on the current page (call on the EDT). */
	private static Rectangle cellRectangle(GridDisplay grid, int index) throws Exception
	{
		Method cell = GridDisplay.class.getDeclaredMethod("calcCellRectangle", int.class, Rectangle.class);
		cell.setAccessible(true);
		Rectangle r = new Rectangle();
		cell.invoke(grid, index, r);
		return r;
	}

	/** Presses and releases the left button at x, y of the component (call on the EDT). */
	public static void press(Component c, int x, int y)
	{
		drag(c, x, y, x, y);
	}

	private static void drag(Component c, int fromX, int fromY, int toX, int toY)
	{
		long now = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, fromX, fromY, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, toX, toY, 1, false, MouseEvent.BUTTON1));
	}

	/** Types the characters into the component as key-typed events. */
	public static void type(Component target, String text) throws Exception
	{
		onEdt(() ->
		{
			for(char c : text.toCharArray())
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
	}
}
