/*
 * Drives the fader displays of the submaster, quick look and superfader run screens against a hub
 * whose JSON state the tests edit and whose received requests they inspect. look writes entries
 * into that state, and the display then shows them. item reads a tile back out of the display's
 * private model by reflection. The tests run in @Order and share one started application, the
 * static display and the hub's cumulative request lists, so a count such as the second SetPage
 * depends on the earlier tests having run.
 */
package meldeto.subscreens.submaster.faderdisplay;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.last;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Capabilities;
import meldeto.controls.IntegerField;
import meldeto.datacontroller.UserInput;
import meldeto.subscreens.run.PageSelector;
import meldeto.subscreens.submaster.PageLockDialog;
import meldeto.subscreens.submaster.RunScreen;
import meldeto.subscreens.superfaders.Run;
import meldeto.sysio.Area;

/** Fader displays on the submaster/quick look and superfader run screens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FaderDisplayTest
{
	/**
	 * This is the display whose model tiles are read. It is set in openSubmasters and replaced by
	 * the superfader display in pagelessAreas, after which title and tile read that one.
	 */
	static FaderDisplay display;

	@BeforeAll
	static void openSubmasters() throws Exception
	{
		AppFixture.start();
		// The first test expects level 128 of 255 to show as 50 %, and entry 1 on page 1 exists
		// before the screen first asks for status.
		look("SM", 1, 1, "A", 128);
		click(onEdt(() -> Capabilities.getAreaTitle(Area.SUBMASTERS, false)));
		// Waiting for the RunScreen first means the display found next belongs to that screen.
		find(RunScreen.class, s -> true);
		display = find(FaderDisplay.class, d -> true);
	}

	/** Stores a one-step look in the stand-in; page 0 is the pageless form. */
	static void look(String area, int page, int number, String title, int level)
	{
		// Every access to hub.state in these tests holds the hub's lock, so edits and reads of the
		// shared JSON don't interleave.
		synchronized(hub)
		{
			// Keys take the form page/number, e.g. "2/3" or "0/1". In org.json, putting a null
			// value removes the key, so pageless entries carry no Page at all.
			hub.state().getJSONObject("Looks").getJSONObject(area).put(page + "/" + number, new JSONObject()
				.put("Page", page > 0 ? page : null).put("Number", number).put("Title", title).put("Level", level)
				.put("Steps", new JSONArray().put(new JSONObject())));
		}
	}

	/** The display's model item for a fader number (the model is private to the display). */
	private static FaderItem item(int number)
	{
		try
		{
			// Reflection reaches the private _Model field. A missing or inaccessible field becomes
			// an AssertionError, so the test fails instead of going on with no tile.
			Field model = FaderDisplay.class.getDeclaredField("_Model");
			model.setAccessible(true);
			return ((FaderModel)model.get(display)).getFaderItem(number);
		}
		catch(ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	static FaderItem tile(int number) throws Exception
	{
		// Runs the model lookup through onEdt before the caller asserts on the tile.
		return onEdt(() -> item(number));
	}

	@Test
	@Order(1)
	void submasterTileShowsTitleAndLevel() throws Exception
	{
		// Waiting on the title first gives the screen time to fill the tile. After that, 128 of
		// 255 must read as 50 %.
		waitFor("tile 1 titled A", () -> "A".equals(title(1)));
		assertEquals(50, tile(1).getLevel().getPercent());
		assertEquals(FaderItem.PageState.Normal, tile(1).getPageState());
		assertTrue(pageLockEnabled());
		// The first GetCurrentStatus the hub received must carry only the area SM.
		assertEquals(new JSONObject().put("Area", "SM").toString(), hub.received("/Data/Scenes/GetCurrentStatus").get(0).toString());
	}

	/** An entry on another page than the current one, without a lock the screen knows, is held. */
	@Test
	@Order(2)
	void entryOnAnotherPageIsMarkedHold() throws Exception
	{
		look("SM", 2, 3, "H", 255);
		synchronized(hub)
		{
			// Locks map a fader number to a page; here fader 3 is locked to page 2.
			hub.state().getJSONObject("PageLocks").put("SM", new JSONObject().put("3", 2));
		}
		waitFor("tile 3 titled H", () -> "H".equals(title(3)));
		// The tile is expected to be held and not locked, even though the hub lists a lock for it.
		assertTrue(tile(3).isPageHold());
		assertFalse(tile(3).isPageLock());
		synchronized(hub)
		{
			// Clearing SM's locks stops this lock from reaching the later tests.
			hub.state().getJSONObject("PageLocks").put("SM", new JSONObject());
		}
	}

	@Test
	@Order(3)
	void setPageByButtonAndByTypedPageFromTheHardwareKey() throws Exception
	{
		click("Set Page");
		find(PageSelector.class, d -> true);
		click("Page 3");
		// SetPage counts add up across tests, so this is the first request and the PAGE key path
		// below must make the second.
		waitFor("SetPage", () -> hub.received("/System/SetPage").size() == 1);
		assertEquals(3, hub.received("/System/SetPage").get(0).getInt("Page"));
		waitFor("the selector to close", () -> AppFixture.findAll(PageSelector.class, d -> true).isEmpty());

		// The hardware PAGE key opens an entry with an IntegerField named Page, and Go submits the
		// typed 5.
		hardwareClick("PAGE");
		type(find(IntegerField.class, f -> "Page".equals(f.getName())), "5", false);
		click("Go");
		waitFor("SetPage 5", () -> hub.received("/System/SetPage").size() == 2);
		assertEquals(5, hub.received("/System/SetPage").get(1).getInt("Page"));
		waitFor("the selector to close", () -> AppFixture.findAll(PageSelector.class, d -> true).isEmpty());
	}

	@Test
	@Order(4)
	void pageLockLocksAndUnlocks() throws Exception
	{
		look("SM", 4, 2, "L", 0);
		click("Page Lock");
		// Each lock field is named "Lock NN" with a two-digit fader number, and Enter commits the
		// 4.
		type(find(IntegerField.class, f -> "Lock 02".equals(f.getName())), "4", true);
		waitFor("SetPageLock", () -> hub.received("/Data/Scenes/SetPageLock").size() == 1);
		// Comparing as maps ignores key order.
		assertEquals(new JSONObject("{Area:SM,Number:2,Page:4}").toMap(), hub.received("/Data/Scenes/SetPageLock").get(0).toMap());
		click("Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(PageLockDialog.class, d -> true).isEmpty());
		// The tile's title is awaited before its lock state and page are checked.
		waitFor("tile 2 locked on page 4", () -> "L".equals(title(2)));
		assertTrue(tile(2).isPageLock());
		assertFalse(tile(2).isPageHold());
		assertEquals(4, tile(2).getPage());

		click("Page Lock");
		find(PageLockDialog.class, d -> true);
		click("Unlock");
		waitFor("SetPageLock without Page", () -> hub.received("/Data/Scenes/SetPageLock").size() == 2);
		// Unlocking sends no Page, and the hub then drops fader 2 from SM's locks.
		assertEquals(new JSONObject("{Area:SM,Number:2}").toMap(), hub.received("/Data/Scenes/SetPageLock").get(1).toMap());
		synchronized(hub)
		{
			assertFalse(hub.state().getJSONObject("PageLocks").getJSONObject("SM").has("2"));
		}
		// 0 is no page: the field empties and the lock is removed
		IntegerField lock3 = find(IntegerField.class, f -> "Lock 03".equals(f.getName()));
		type(lock3, "6", true);
		waitFor("lock 3 to page 6", () -> hub.received("/Data/Scenes/SetPageLock").size() == 3);
		assertEquals(6, hub.received("/Data/Scenes/SetPageLock").get(2).getInt("Page"));
		// Selecting all makes the typed 0 replace the 6 instead of producing 60.
		onEdt(() -> { lock3.selectAll(); return null; });
		type(lock3, "0", true);
		waitFor("unlock 3", () -> hub.received("/Data/Scenes/SetPageLock").size() == 4);
		assertEquals(new JSONObject("{Area:SM,Number:3}").toMap(), hub.received("/Data/Scenes/SetPageLock").get(3).toMap());
		// The field is left empty, so getIntValue gives null.
		assertNull(onEdt(lock3::getIntValue));
		click("Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(PageLockDialog.class, d -> true).isEmpty());
		// Once the lock is gone, tile 2 loses its title.
		waitFor("tile 2 unlocked", () -> title(2) == null);
	}

	/** Quick looks and superfaders are pageless: their entries carry no Page, are never held, and Page Lock is off. */
	@Test
	@Order(5)
	void pagelessAreas() throws Exception
	{
		look("QL", 0, 1, "Q", 255);
		click(onEdt(() -> Capabilities.getAreaTitle(Area.QUICKLOOK, true)));
		waitFor("quick look 1", () -> "Q".equals(title(1)));
		// Level 255 shows as 100 %.
		assertEquals(100, tile(1).getLevel().getPercent());
		assertEquals(FaderItem.PageState.Normal, tile(1).getPageState());
		assertFalse(pageLockEnabled());
		// Switching area makes a new GetCurrentStatus request, this time for QL.
		assertEquals("QL", last("/Data/Scenes/GetCurrentStatus").getString("Area"));

		look("SF", 0, 2, "S", 64);
		click(onEdt(() -> Capabilities.getAreaTitle(Area.SUPERFADER, true)));
		find(Run.class, s -> true);
		// Replaces the shared display with the one whose area is SUPERFADER, so title and tile
		// read it from here on.
		display = find(FaderDisplay.class, d -> d.getDisplayArea() == Area.SUPERFADER);
		waitFor("superfader 2", () -> "S".equals(title(2)));
		assertEquals(FaderItem.PageState.Normal, tile(2).getPageState());
		assertFalse(pageLockEnabled());
	}

	private static boolean pageLockEnabled() throws Exception
	{
		AbstractButton b = AppFixture.button("Page Lock");
		// Reads isEnabled on the event thread.
		return onEdt(b::isEnabled);
	}

	/** Types into a field as the keyboard would, optionally ending with Enter. */
	private static void type(Component field, String text, boolean enter) throws Exception
	{
		// Gives the field focus and waits until it owns it, so the typed keys land in this field.
		onEdt(field::requestFocusInWindow);
		waitFor("focus in " + field.getName(), field::isFocusOwner);
		UserInput.type(field, text);
		if(enter)
			onEdt(() -> { field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')); return null; });
	}

	private static String title(int number)
	{
		// Unlike tile, this reads the model on the calling thread; the shown tests use it inside
		// waitFor polls.
		return item(number).getTitle();
	}
}
