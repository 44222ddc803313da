/*
 * Runs the stack area screen against four steps (1, 2, 3 and 5) seeded into the hub, checking the
 * run status it reads from StackRun and the Override messages sent from its Next Step field. It
 * also checks the cue list dialog's reorder buttons, title edits and deletion, all through the
 * messages they send and the link order left in hub state. Tests run in @Order order and share
 * both the static screen and the hub: each link order starts from the one the previous test left,
 * and received message lists add up, so the fourth test sees the third test's UP as its first
 * move. The last test adds steps 1.1 and 1.2 on top of what the deletion left.
 */
package meldeto.subscreens.stack;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Capabilities;
import meldeto.controls.Table;
import meldeto.styles.Styles;
import meldeto.sysio.Area;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StackRunTest
{
	/**
	 * Set once in openStack and used by every test, which reads the screen's status fields
	 * directly.
	 */
	static MainScreen screen;

	@BeforeAll
	static void openStack() throws Exception
	{
		AppFixture.start();
		synchronized(hub)
		{
			JSONObject steps = hub.state().getJSONObject("StackSteps");
			steps.put("1.0", step(1, "One", 1.5, 2.5));
			steps.put("2.0", step(2, "Two", 3, 4));
			steps.put("3.0", step(3, "Three", 5, 6));
			steps.put("5.0", step(5, "Five", 7, 8));
			// The link order fixes the row order the cue list shows: row 0 is 1.0 and row 2 is
			// 3.0.
			hub.state().put("StackLinkOrder", new JSONArray("[1.0,2.0,3.0,5.0]"));
		}
		// The stack area's button text comes from Capabilities, read on the EDT, and is then
		// clicked.
		click(onEdt(() -> Capabilities.getAreaTitle(Area.STACK, false)));
		screen = find(MainScreen.AsNonPreview.class, s -> true);
	}

	/**
	 * Builds a stored step with its up and down fades and zero follow and wait times; the Override
	 * asserts expect these fades back.
	 */
	static JSONObject step(double n, String title, double up, double down)
	{
		return new JSONObject().put("Step", n).put("Title", title).put("UpFade", up).put("DownFade", down)
			.put("FollowTime", 0.0).put("WaitTime", 0.0);
	}

	@Test
	@Order(1)
	void runStatusShowsFadeAndUpcomingStep() throws Exception
	{
		synchronized(hub)
		{
			// Keys are unquoted, which org.json's parser accepts; InStep 2 and OutStep 1 are shown
			// with their stored titles as "2.0 Two" and "1.0 One".
			hub.state().put("StackRun", new JSONObject("{IsOn:true,InStep:2,OutStep:1,UpFadePercent:40,NextStep:3}"));
		}
		waitFor("the in-fade percentage", () -> "40%".equals(screen.fadeStatusUpPercent.getText()));
		assertEquals("On:", onEdt(() -> screen.offOnLabel.getText()));
		// With the stack on, the manual label is black and the auto label grey.
		assertEquals(List.of(Styles.labelblack, Styles.labelgrey), onEdt(() -> List.of(screen.manualLabel.getForeground(), screen.autoLabel.getForeground())));
		assertEquals("2.0 Two", onEdt(() -> screen.inStepTitle.getText()));
		assertEquals("1.0 One", onEdt(() -> screen.outStepTitle.getText()));
		waitFor("the upcoming step", () -> "3.0 Three".equals(screen.upcomingStepTitle.getText()));
		// The upcoming step 3 has fades 5 and 6, shown as "00:05" and "00:06".
		assertEquals("00:05", onEdt(() -> screen.upcomingUpValue.getText()));
		assertEquals("00:06", onEdt(() -> screen.upcomingDownValue.getText()));
	}

	@Test
	@Order(2)
	void overrideSendsTheTypedNextStepWithItsFades() throws Exception
	{
		onEdt(() ->
		{
			screen.nextStepField.requestFocusInWindow();
			// Typing 5 and pressing Enter overrides the next step with the stored step 5.0.
			screen.nextStepField.dispatchEvent(new KeyEvent(screen.nextStepField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '5'));
			screen.nextStepField.dispatchEvent(new KeyEvent(screen.nextStepField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		waitFor("Stack/Override", () -> !hub.received("/Data/Stack/Override").isEmpty());
		JSONObject sent = hub.received("/Data/Stack/Override").get(0);
		assertEquals(5.0, sent.getDouble("NextStep"), 0.001);
		// The fades sent are those of step 5.0, 7 and 8, not the ones of the step that was
		// upcoming.
		assertEquals(7.0, sent.getDouble("UpFade"), 0.001);
		assertEquals(8.0, sent.getDouble("DownFade"), 0.001);
	}

	@Test
	@Order(3)
	void cueListMovesTheThirdRowUpAndSavesAnEditedTitle() throws Exception
	{
		Table<?> table = openCueList();
		// Row 2 holds 3.0 in [1,2,3,5], so Move up swaps it with 2.0 and gives [1,3,2,5].
		select(table, 2);
		click(move("Move up"));
		waitFor("ChangeLinkOrder", () -> hub.received("/Data/Stack/ChangeLinkOrder").size() == 1);
		assertEquals(3.0, hub.received("/Data/Stack/ChangeLinkOrder").get(0).getDouble("Step"), 0.001);
		assertEquals("UP", hub.received("/Data/Stack/ChangeLinkOrder").get(0).getString("Move"));
		assertEquals("[1,3,2,5]", linkOrder());

		// After the move row 1 holds 3.0, and column 1 is its title.
		onEdt(() -> { table.getModel().setValueAt("Renomm\u00e9", 1, 1); return null; });
		click("Save & Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(CueListDialog.class, d -> true).isEmpty());
		List<JSONObject> saved = hub.received("/Data/Stack/SetStep");
		// Only the edited row is saved, with its other fields from the stored step, so UpFade
		// stays 5.
		assertEquals(1, saved.size());
		assertEquals(3.0, saved.get(0).getDouble("Step"), 0.001);
		assertEquals("Renomm\u00e9", saved.get(0).getString("Title"));
		assertEquals(5.0, saved.get(0).getDouble("UpFade"), 0.001);
	}

	/** Row 0 is pinned: none of its moves is offered and row 1 cannot go up; SECOND, DOWN and LAST move as named. */
	@Test
	@Order(4)
	void linkOrderMoves() throws Exception
	{
		Table<?> table = openCueList();
		// Starts from [1,3,2,5] as the previous test left it.
		select(table, 0);
		for(String tip : new String[] { "Move after first step", "Move up", "Move down", "Move to last" })
			assertFalse(enabled(tip), tip);
		select(table, 1);
		assertFalse(enabled("Move up"));
		assertFalse(enabled("Move after first step"));
		assertTrue(enabled("Move down"));

		// Row 1 holds 3.0, and moving it down gives back [1,2,3,5].
		click(move("Move down"));
		waitFor("DOWN", () -> "[1,2,3,5]".equals(linkOrder()));
		select(table, 3);
		// Row 3 is already the last row, so Move to last is disabled there.
		assertFalse(enabled("Move to last"));
		click(move("Move after first step"));
		// 5.0 goes right after the first step, giving [1,5,2,3], and the selection follows it to
		// row 1.
		waitFor("SECOND", () -> "[1,5,2,3]".equals(linkOrder()));
		assertEquals(1, onEdt(() -> table.getSelectedRow()));
		click(move("Move to last"));
		waitFor("LAST", () -> "[1,2,3,5]".equals(linkOrder()));
		// The received list still holds the previous test's UP ahead of this test's three moves.
		assertEquals(List.of("UP", "DOWN", "SECOND", "LAST"), hub.received("/Data/Stack/ChangeLinkOrder").stream().map(b -> b.getString("Move")).toList());
		click("Save & Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(CueListDialog.class, d -> true).isEmpty());
	}

	/** The hardware CUE key focuses Next Step; Down steps to the previous stored step, and Apply sends it with that step's fades. */
	@Test
	@Order(5)
	void cueKeyAndSteppingStopsOfNextStep() throws Exception
	{
		hardwareClick("CUE");
		waitFor("Next Step focused", () -> screen.nextStepField.isFocusOwner());
		onEdt(() ->
		{
			// The field still holds 5 from the override test; Down moves it to the previous stored
			// step, 3.0.
			screen.nextStepField.dispatchEvent(new KeyEvent(screen.nextStepField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		int before = hub.received("/Data/Stack/Override").size();
		click("Apply");
		waitFor("a second Override", () -> hub.received("/Data/Stack/Override").size() > before);
		JSONObject sent = hub.received("/Data/Stack/Override").get(before);
		assertEquals(3.0, sent.getDouble("NextStep"), 0.001);
		// Step 3.0's fades, 5 and 6, go along with it.
		assertEquals(5.0, sent.getDouble("UpFade"), 0.001);
		assertEquals(6.0, sent.getDouble("DownFade"), 0.001);
		// An emptied Next Step sends nothing
		onEdt(() -> { screen.nextStepField.setText(""); screen.applyButton.doClick(); return null; });
		assertEquals(before + 1, hub.received("/Data/Stack/Override").size());
	}

	/** Delete asks first; Yes deletes the selected step and the list shows the rest. */
	@Test
	@Order(6)
	void cueListDeletesTheSelectedStepAfterConfirming() throws Exception
	{
		Table<?> table = openCueList();
		// Row 3 holds 5.0 in [1,2,3,5], so the deletion leaves [1,2,3].
		select(table, 3);
		AppFixture.click("Delete");
		AppFixture.click("Yes");
		waitFor("DeleteStep", () -> hub.received("/Data/Stack/DeleteStep").size() == 1);
		assertEquals(5.0, hub.received("/Data/Stack/DeleteStep").get(0).getDouble("Step"), 0.001);
		waitFor("three rows", () -> table.getRowCount() == 3);
		assertEquals("[1,2,3]", linkOrder());
		AppFixture.click("Save & Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(CueListDialog.class, d -> true).isEmpty());
	}

	/** With steps 1.1 and 1.2, the list opens on the upcoming 1.2; an edited row keeps its Link after a move. */
	@Test
	@Order(7)
	void cueListSelectsTheUpcomingStepATenthApartAndKeepsAnEditedRowsLink() throws Exception
	{
		synchronized(hub)
		{
			JSONObject steps = hub.state().getJSONObject("StackSteps");
			steps.put("1.1", step(1.1, "OneOne", 1, 1).put("NextStep", 1.2));
			steps.put("1.2", step(1.2, "OneTwo", 1, 1));
			hub.state().put("StackLinkOrder", new JSONArray("[1.0,1.1,1.2,2.0,3.0]"));
			hub.state().put("StackRun", new JSONObject("{IsOn:true,InStep:1.1,OutStep:1,UpFadePercent:40,NextStep:1.2}"));
			// Drops any stored override, so the upcoming title is taken from StackRun's NextStep
			// 1.2.
			hub.state().remove("StackOverride");
		}
		waitFor("the upcoming step", () -> "1.2 OneTwo".equals(screen.upcomingStepTitle.getText()));
		Table<?> table = openCueList();
		// Column 0 holds the step number, so the row selected on opening is the upcoming 1.2.
		assertEquals(1.2, onEdt(() -> table.getModel().getValueAt(table.getSelectedRow(), 0)));
		onEdt(() -> { table.getModel().setValueAt("Edited", 1, 1); return null; });
		// Row 3 holds 2.0 in [1,1.1,1.2,2,3], and Move down puts it after 3.0, giving
		// [1,1.1,1.2,3,2].
		select(table, 3);
		click(move("Move down"));
		waitFor("DOWN", () -> "[1,1.1,1.2,3,2]".equals(linkOrder()));
		// Column 6 of row 1, the Link of the edited 1.1, still reads its NextStep 1.2 after the
		// move.
		assertEquals(1.2, onEdt(() -> table.getModel().getValueAt(1, 6)));
		click("Save & Exit");
		waitFor("the dialog to close", () -> AppFixture.findAll(CueListDialog.class, d -> true).isEmpty());
	}

	private static Table<?> openCueList() throws Exception
	{
		click("Cue List");
		// Opens the dialog and returns the table found inside it.
		return find(Table.class, t -> SwingUtilities.getAncestorOfClass(CueListDialog.class, t) != null);
	}

	private static void select(Table<?> table, int row) throws Exception
	{
		// Selects exactly one row, with the same index as both ends of the interval.
		onEdt(() -> { table.getSelectionModel().setSelectionInterval(row, row); return null; });
	}

	private static JButton move(String toolTip) throws Exception
	{
		// The move buttons are told apart by their tooltips.
		return find(JButton.class, b -> toolTip.equals(b.getToolTipText()));
	}

	private static boolean enabled(String toolTip) throws Exception
	{
		JButton b = move(toolTip);
		return onEdt(b::isEnabled);
	}

	private static String linkOrder()
	{
		synchronized(hub)
		{
			// Holds the hub's lock and drops ".0" from the JSON text so that [1.0,3.0] reads as
			// [1,3]; a step such as 1.1 keeps its decimal.
			return hub.state().getJSONArray("StackLinkOrder").toString().replace(".0", "");
		}
	}
}
