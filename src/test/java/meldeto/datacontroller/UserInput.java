package meldeto.datacontroller;

import static meldeto.AppFixture.onEdt;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

import meldeto.AppFixture;
import meldeto.controls.GridDisplay;

/** Mouse clicks on grid cells, typed keys and hardware key clicks, as a user gives them. */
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
			Method cell = GridDisplay.class.getDeclaredMethod("calcCellRectangle", int.class, Rectangle.class);
			cell.setAccessible(true);
			Rectangle a = new Rectangle(), b = new Rectangle();
			cell.invoke(grid, from, a);
			cell.invoke(grid, to, b);
			long now = System.currentTimeMillis();
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK,
					(int) a.getCenterX(), (int) a.getCenterY(), 1, false, MouseEvent.BUTTON1));
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_RELEASED, now, 0,
					(int) b.getCenterX(), (int) b.getCenterY(), 1, false, MouseEvent.BUTTON1));
			return null;
		});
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

	/** Queues a click of a console key with the hub stand-in. */
	public static void hardwareClick(String id)
	{
		AppFixture.hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "BUTTON_CLICK").put("ID", id)));
	}
}
