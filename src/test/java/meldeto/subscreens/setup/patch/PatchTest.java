/*
 * Drives the Patch setup screens and checks the JSON each action sends to the fixture's hub, along
 * with the patch list the hub keeps in its state. Tests run in @Order order: the first manages
 * whole patches (new, copy, apply, delete), the second edits mappings of the first listed patch
 * through its dialogs and the console's CHANNEL key, and the third checks DMX address arithmetic.
 * The first test expects exactly one patch before it starts, since one New must bring the count to
 * two.
 */
package meldeto.subscreens.setup.patch;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.indexOf;
import static meldeto.AppFixture.last;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.received;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.controls.IntegerField;
import meldeto.subscreens.setup.SetupScreen;
import meldeto.util.DmxAddress;
import meldeto.windows.TextInputDialog;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatchTest
{
	@Test
	@Order(1)
	void newCopyApplyAndDeletePatches() throws Exception
	{
		// Opens the Setup menu's Patch screen on a started program; the same helper is reused by
		// the second test.
		PatchManagementScreen screen = openPatchScreen();
		click(screen, "New");
		// Saving the name dialog unchanged keeps its proposed title, which the CreateNew message
		// shows as "Patch 01".
		TextInputDialog ask = find(TextInputDialog.class, d -> true);
		click(ask, "Save");
		waitFor("the new patch", () -> patches().size() == 2);
		assertEquals("Patch 01", last("/Data/Patch/CreateNew").getString("Title"));
		// A plain New names no source patch, unlike the Copy below.
		assertFalse(last("/Data/Patch/CreateNew").has("CopyFromPatchID"));
		JList<?> list = find(JList.class, l -> SwingUtilities.isDescendingFrom(l, screen));
		// Rows are compared through String.valueOf because the list holds objects, and the new
		// patch becomes the selected row.
		waitFor("the new row selected", () -> "Patch 01".equals(String.valueOf(list.getSelectedValue())));

		// Copy works on the selected row, here Patch 01 as just created, so its id becomes the
		// copy's source.
		click(screen, "Copy");
		click(find(TextInputDialog.class, d -> true), "Save");
		waitFor("the copy", () -> patches().size() == 3);
		JSONObject copy = last("/Data/Patch/CreateNew");
		assertEquals("Patch 02", copy.getString("Title"));
		// Kept to match against the later delete: the copy's source must be the id of Patch 01.
		int copiedFrom = copy.getInt("CopyFromPatchID");
		waitFor("the copy selected", () -> "Patch 02".equals(String.valueOf(list.getSelectedValue())));

		click(screen, "Apply");
		// The active patch shows with an " [Active]" suffix, so Apply on the selected copy renames
		// its row to "Patch 02 [Active]".
		waitFor("Patch 02 active", () -> String.valueOf(list.getSelectedValue()).equals("Patch 02 [Active]"));
		int active = last("/Data/Patch/SetActive").getInt("PatchID");
		// SetActive names the copy, not the patch it was copied from.
		assertTrue(active != copiedFrom);

		// Patch 01 is not active, so its row text has no suffix and can be found by its plain
		// title.
		onEdt(() -> { list.setSelectedIndex(indexOf(list, "Patch 01")); return null; });
		click(screen, "Delete");
		waitFor("Patch 01 gone", () -> patches().size() == 2);
		// The deleted id equals the copy's source, which ties both messages to Patch 01.
		assertEquals(copiedFrom, last("/Data/Patch/Delete").getInt("PatchID"));
	}

	@Test
	@Order(2)
	void newMappingAddByDimmerTextAndDeleteInThePatchEditor() throws Exception
	{
		PatchManagementScreen screen = openPatchScreen();
		JList<?> list = find(JList.class, l -> SwingUtilities.isDescendingFrom(l, screen));
		// Row 0 is chosen so that Edit opens whichever patch is listed first.
		onEdt(() -> { list.setSelectedIndex(0); return null; });
		click(screen, "Edit");
		PatchEditingScreen edit = find(PatchEditingScreen.class, s -> true);

		click(edit, "New Mapping");
		CreateMappingDialog map = find(CreateMappingDialog.class, d -> true);
		// The three fields come back in component order: start channel, start DMX address and
		// count, as the MapRange asserts below show.
		List<IntegerField> fields = onEdt(() -> findAll(IntegerField.class, f -> SwingUtilities.isDescendingFrom(f, map)));
		onEdt(() ->
		{
			fields.get(0).setIntValue(10);
			fields.get(1).setIntValue(1);
			fields.get(2).setIntValue(4);
			return null;
		});
		click(map, "Save");
		JSONObject range = received("/Data/Patch/MapRange", 1);
		assertEquals(10, range.getInt("StartChannel"));
		assertEquals(1, range.getInt("StartDMXAddress"));
		assertEquals(4, range.getInt("Count"));
		// Level 255 and ClearExisting false were never set by the test, so they come from the
		// dialog's own values.
		assertEquals(255, range.getInt("Level"));
		assertFalse(range.getBoolean("ClearExisting"));
		click(edit, "By Channel");
		// Channels 10 to 13 map to addresses A 001 to A 004, and the by-channel list is picked out
		// by its five rows, the last (index 4) being channel 13 on A 004.
		JList<?> byChannel = find(JList.class, l -> l.isShowing() && SwingUtilities.isDescendingFrom(l, edit) && l.getModel().getSize() == 5);
		assertEquals("13\t\tA 004 ", onEdt(() -> String.valueOf(byChannel.getModel().getElementAt(4))));

		// Add by dimmer text: "20" typed goes through the hub's input processing, then Save patches it to channel 7.
		click(edit, "By Dimmer");
		click(edit, "Add");
		InputDialog input = find(InputDialog.class, d -> true);
		JTextArea command = find(JTextArea.class, t -> SwingUtilities.isDescendingFrom(t, input));
		List<IntegerField> channelAndLevel = onEdt(() -> findAll(IntegerField.class, f -> SwingUtilities.isDescendingFrom(f, input)));
		onEdt(() ->
		{
			// Every field except the LevelField gets 7, so the level keeps its default while the
			// channel becomes 7.
			for(IntegerField f : channelAndLevel)
				if(!(f instanceof meldeto.controls.LevelField))
					f.setIntValue(7);
			// KEY_TYPED events go through the text area's key handling, as typing would, instead
			// of setting the text directly.
			for(char c : "20".toCharArray())
				command.dispatchEvent(new KeyEvent(command, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
		waitFor("the command text", () -> command.getText().equals("20"));
		click(input, "Save");
		JSONObject processed = received("/Data/Patch/ProcessCommand", 1);
		// The typed 20, the default level 100, channel 7 and line A end up as "DIM 20 LEVEL 100
		// CHAN 7" on line A.
		assertEquals("DIM 20 LEVEL 100 CHAN 7", processed.getString("Command"));
		assertEquals("A", processed.getString("DMXLine"));
		click(input, "Exit");
		waitFor("the input dialog closed", () -> !input.isShowing());
		JList<?> byDimmer = find(JList.class, l -> l.isShowing() && SwingUtilities.isDescendingFrom(l, edit));
		// The by-dimmer list grows from five rows to six once address 20 is patched.
		waitFor("address 20 listed", () -> byDimmer.getModel().getSize() == 6);
		assertEquals("A 020\t>\t7 @ 100%", onEdt(() -> String.valueOf(byDimmer.getModel().getElementAt(5))));

		// Row 5 is the A 020 row, so Delete targets address 20.
		onEdt(() -> { byDimmer.setSelectedIndex(5); return null; });
		click(edit, "Delete");
		assertEquals(20, received("/Data/Patch/DeleteMappingForDMXAddress", 1).getInt("DMXAddress"));
		waitFor("address 20 gone", () -> byDimmer.getModel().getSize() == 5);

		// The console's CHANNEL key opens the input dialog by channel, in the dimmer view too.
		hardwareClick("CHANNEL");
		InputDialog byKey = find(InputDialog.class, d -> true);
		click(byKey, "Exit");
		waitFor("the input dialog closed", () -> !byKey.isShowing());
		click(edit, "Exit");
		// Exit from the editor leads back to the management screen.
		find(PatchManagementScreen.class, s -> true);
	}

	@Test
	@Order(3)
	void dmxAddressesCountAcrossLinesOf512() throws Exception
	{
		// The program is started first because the last assert reads the DMX line count from
		// Capabilities.
		AppFixture.start();
		// Each line holds 512 addresses: B 1 is 1 × 512 + 1 = 513, while 512 is still the last
		// address of line A.
		assertEquals(513, new DmxAddress('B', 1).getFullAddress());
		assertEquals('A', new DmxAddress(512).getLine());
		assertEquals(512, new DmxAddress(512).getRelativeAddress());
		assertEquals('B', new DmxAddress(513).getLine());
		assertEquals(1, new DmxAddress(513).getRelativeAddress());
		assertEquals("B 001", DmxAddress.toString(513));
		// Address 0 prints with no line letter, only the three-digit number.
		assertEquals("000", DmxAddress.toString(0));
		assertTrue(DmxAddress.isLineValid('A'));
		// The letter one past the last available line, A plus the line count, is rejected.
		assertFalse(DmxAddress.isLineValid((char)('A' + meldeto.application.Capabilities.getNumberOfDmxLines())));
	}

	/**
	 * Clicks Setup only when the program is not already in SETUP mode, then switches the menu
	 * screen on the EDT and waits until the management screen is found.
	 */
	private static PatchManagementScreen openPatchScreen() throws Exception
	{
		AppFixture.start();
		if(onEdt(() -> Application.getMode() != Application.Mode.SETUP))
			AppFixture.click("Setup");
		SetupScreen setup = find(SetupScreen.class, s -> true);
		onEdt(() -> { setup.setMenuScreen("Patch"); return null; });
		return find(PatchManagementScreen.class, s -> true);
	}

	/**
	 * Holds the hub's lock while reading and copies the patch keys into an immutable list, so
	 * later changes to the hub state leave the returned list unchanged.
	 */
	private static List<String> patches()
	{
		synchronized(AppFixture.hub)
		{
			return List.copyOf(AppFixture.hub.state().getJSONObject("Patches").keySet());
		}
	}
}
