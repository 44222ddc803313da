/*
 * Checks the playback preview, its copy dialog, the playback properties dialog and the superfader
 * preview against looks seeded into the hub, mostly through the Scenes and Edit messages they
 * send. Tests run in @Order order and share the preview screen, its location selector and the hub:
 * the first saves playback 2/5, which the second finds taken, and the third edits playback 1/3,
 * which the fourth deletes. The sixth test goes back to the playback preview after the superfader
 * one. Received message lists add up across tests, so counts are taken before each action.
 */
package meldeto.subscreens.submaster;

import static meldeto.AppFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.controls.ComboBox;
import meldeto.controls.TextField;
import meldeto.subscreens.submaster.playbackproperties.PlaybackPropertiesDialog;
import meldeto.sysio.Area;
import meldeto.windows.CopyScene;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubmasterPreviewTest
{
	private static PreviewScreen screen;
	/**
	 * The selector inside the preview screen that chooses the scene being edited.
	 */
	private static selectorControl location;

	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
		synchronized (hub)
		{
			JSONObject looks = hub.state().getJSONObject("Looks");
			JSONArray steps = new JSONArray();
			// Playback 1/3 gets three steps with up fades 1, 2 and 3, which the properties test
			// later reorders and trims.
			for (int i = 1; i <= 3; i++)
				steps.put(new JSONObject().put("UpFade", (double) i));
			// SM 3 on page 1 is up (Level 128): the preview opens there
			looks.getJSONObject("SM").put("1/3", new JSONObject().put("Page", 1).put("Number", 3).put("Title", "Three").put("Level", 128).put("Steps", steps));
			// Quick look 3 has no page, and its being stored makes the copy test's target already
			// taken.
			looks.getJSONObject("QL").put("0/3", new JSONObject().put("Number", 3).put("Title", "Q").put("Steps",
				new JSONArray().put(new JSONObject().put("UpFade", 1.0))));
			// Locks playback 5 to page 3, which the warning on the page 2 selection reports.
			hub.state().getJSONObject("PageLocks").put("SM", new JSONObject().put("5", 3));
			// Playback 1/4 has one step with fades of 1.1, edited to 1.2 by the last test.
			looks.getJSONObject("SM").put("1/4", new JSONObject().put("Page", 1).put("Number", 4).put("Title", "Four")
				.put("Steps", new JSONArray().put(new JSONObject().put("UpFade", 1.1).put("DownFade", 1.1))));
		}
		click("Playback");
		click("Preview");
		screen = find(PreviewScreen.class, s -> true);
		location = find(selectorControl.class, s -> SwingUtilities.isDescendingFrom(s, screen));
	}

	/**
	 * Answers a confirmation prompt with Yes.
	 */
	private static void yes() throws Exception
	{
		click("Yes");
	}

	@Test
	@Order(1)
	void opensOnTheActiveSceneAndSavesASelectedLocationByReplacing() throws Exception
	{
		// The first SetTarget, sent as the preview opened, names playback 1/3, the one that is up.
		JSONObject target = hub.received("/Edit/SetTarget").get(0).getJSONObject("Target");
		assertEquals("SM", target.getString("Area"));
		assertEquals(1, target.getInt("Page"));
		assertEquals(3, target.getInt("Number"));

		// Page 2, number 5 is empty, and the preview aims at its step 1.
		onEdt(() -> { location.setSelection(Area.SUBMASTERS, 2, 5); return null; });
		waitFor("SetTarget SM 2/5", () -> {
			JSONObject t = last("/Edit/SetTarget").getJSONObject("Target");
			return t.getInt("Page") == 2 && t.getInt("Number") == 5 && t.getInt("Step") == 1;
		});
		find(JLabel.class, l -> "That scene is empty.".equals(l.getText()));
		find(JLabel.class, l -> "Warning: Playback 5 is currently locked to Page 3".equals(l.getText()));
		// The exact class check leaves out fields whose class extends TextField, so only the plain
		// title field matches.
		TextField title = find(TextField.class, f -> f.getClass() == TextField.class && SwingUtilities.isDescendingFrom(f, screen));
		// The edit is committed before Save so the new title is sent.
		onEdt(() -> { title.selectAll(); title.replaceSelection("Five"); title.commitEdit(); return null; });
		click("Save");
		waitFor("Scenes/SetStep", () -> !hub.received("/Data/Scenes/SetStep").isEmpty());
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals("SM", sent.getString("Area"));
		assertEquals(2, sent.getInt("Page"));
		assertEquals(5, sent.getInt("Number"));
		// A save to an empty location goes out as REPLACE.
		assertEquals("REPLACE", sent.getString("OverwriteMode"));
		assertTrue(sent.has("FollowTime") && sent.has("WaitTime"));
		waitFor("SetProperties", () -> !hub.received("/Data/Scenes/SetProperties").isEmpty());
		// The title goes in its own SetProperties message, not with the step.
		assertEquals("Five", last("/Data/Scenes/SetProperties").getString("Title"));
	}

	@Test
	@Order(2)
	void copyToAnOccupiedQuickLookAsksAndReplaces() throws Exception
	{
		click("Copy");
		CopyScene copy = find(CopyScene.class, c -> true);
		ComboBox destination = find(ComboBox.class, b -> "Destination".equals(b.getName()));
		selectorControl where = find(selectorControl.class, s -> SwingUtilities.isDescendingFrom(s, copy));
		// Quick looks take no page, so the selection passes null for it.
		onEdt(() -> { destination.setSelectedIndex(indexOf(destination, "Quick Looks")); where.setSelection(Area.QUICKLOOK, null, 3); return null; });
		find(JLabel.class, l -> "That scene is already in use.".equals(l.getText()) && SwingUtilities.isDescendingFrom(l, copy));
		click("Save Copy");
		// Replace on the prompt overwrites the taken quick look.
		click("Replace");
		waitFor("the copy to close", () -> findAll(CopyScene.class, c -> true).isEmpty());
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals("QL", sent.getString("Area"));
		assertEquals(3, sent.getInt("Number"));
		assertFalse(sent.has("Page"));
		assertEquals("REPLACE", sent.getString("OverwriteMode"));
		// Quick look steps carry no page and no follow or wait times.
		assertFalse(sent.has("FollowTime") || sent.has("WaitTime"));
		// the next copy suggests Quick Look 4
		click("Copy");
		CopyScene next = find(CopyScene.class, c -> true);
		selectorControl nextWhere = find(selectorControl.class, s -> SwingUtilities.isDescendingFrom(s, next));
		assertEquals(Area.QUICKLOOK, onEdt(nextWhere::getArea));
		// Having copied to quick look 3, the next copy suggests 4.
		assertEquals(4, onEdt(() -> nextWhere.get_Location().getNumber()));
		// "Insert" into an occupied playback inserts it into the list
		ComboBox nextDestination = find(ComboBox.class, b -> "Destination".equals(b.getName()));
		// Playback 2/5 step 1 was saved by the first test, so it is taken and the prompt offers
		// Insert.
		onEdt(() -> { nextDestination.setSelectedIndex(indexOf(nextDestination, "Playbacks")); nextWhere.setSelection(Area.SUBMASTERS, 2, 5, 1); return null; });
		click("Save Copy");
		click("Insert");
		waitFor("the copy to close", () -> findAll(CopyScene.class, c -> true).isEmpty());
		sent = last("/Data/Scenes/SetStep");
		// Insert sends INSERT_LIST as the overwrite mode.
		assertEquals(List.of("SM", 2, 5, "INSERT_LIST"), List.of(sent.get("Area"), sent.get("Page"), sent.get("Number"), sent.get("OverwriteMode")));
	}

	@Test
	@Order(3)
	void playbackPropertiesReorderDeleteAndSetTheChaseMode() throws Exception
	{
		// Goes back to playback 1/3 and waits until the preview aims at it.
		onEdt(() -> { location.setSelection(Area.SUBMASTERS, 1, 3, 1); return null; });
		waitFor("SetTarget SM 1/3", () -> last("/Edit/SetTarget").getJSONObject("Target").getInt("Number") == 3);
		click("Playback Properties");
		PlaybackPropertiesDialog dlg = find(PlaybackPropertiesDialog.class, d -> true);
		ComboBox mode = find(ComboBox.class, b -> "Chase Mode".equals(b.getName()));
		// "Run Backwards" is sent as the REVERSE flag in SetProperties.
		onEdt(() -> { mode.setSelectedItem("Run Backwards"); return null; });
		meldeto.controls.Table<?> table = find(meldeto.controls.Table.class, t -> SwingUtilities.isDescendingFrom(t, dlg));
		// step 3 to the top, then delete the (new) second row, i.e. the old step 1
		onEdt(() -> { table.getSelectionModel().setSelectionInterval(2, 2); return null; });
		// The click is queued on the EDT, and the wait below sees the moved row selected at the
		// top.
		SwingUtilities.invokeLater(() -> byTip(dlg, "Move after first step").doClick());
		waitFor("the move", () -> table.getSelectedRow() == 0);
		// After the move the rows read 3, 1, 2, so row 1 holds the old step 1 and its deletion
		// leaves two rows.
		onEdt(() -> { table.getSelectionModel().setSelectionInterval(1, 1); return null; });
		click("Delete Step");
		yes();
		waitFor("the deletion", () -> table.getRowCount() == 2);
		// an inline edit of the first row (step 3): up fade 5, which the down fade follows
		int before = hub.received("/Data/Scenes/SetStep").size();
		// Column 1 is the up fade; the down fade follows it, and both are sent as 5.
		onEdt(() -> { table.setValueAt(5.0, 0, 1); return null; });
		click("Save & Exit");
		waitFor("the dialog to close", () -> findAll(PlaybackPropertiesDialog.class, d -> true).isEmpty());
		// Only the edited row produces a SetStep.
		assertEquals(before + 1, hub.received("/Data/Scenes/SetStep").size());
		JSONObject edited = last("/Data/Scenes/SetStep");
		assertEquals(List.of(3, "REPLACE", 5.0, 5.0), List.of(edited.get("Step"), edited.get("OverwriteMode"), edited.getDouble("UpFade"), edited.getDouble("DownFade")));
		// The deletion is sent by the old step number, 1.
		assertEquals(List.of(1), last("/Data/Scenes/DeleteSteps").getJSONArray("Steps").toList());
		assertEquals(List.of(2, 1), last("/Data/Scenes/ReorderSteps").getJSONArray("DestinationStepNumbers").toList());
		JSONObject props = last("/Data/Scenes/SetProperties");
		assertEquals(3, props.getInt("Number"));
		assertEquals("REVERSE", props.getJSONObject("Parameters").getString("Flags"));
	}

	@Test
	@Order(4)
	void deleteEntirePlayback() throws Exception
	{
		// Still aimed at playback 1/3 from the previous test.
		click("Playback Properties");
		find(PlaybackPropertiesDialog.class, d -> true);
		click("Delete Entire Playback");
		yes();
		waitFor("the dialog to close", () -> findAll(PlaybackPropertiesDialog.class, d -> true).isEmpty());
		JSONObject sent = last("/Data/Scenes/DeleteEntireLook");
		assertEquals(3, sent.getInt("Number"));
		synchronized (hub)
		{
			// The hub state no longer holds 1/3 after the delete.
			assertFalse(hub.state().getJSONObject("Looks").getJSONObject("SM").has("1/3"));
		}
		find(JLabel.class, l -> "That scene is empty.".equals(l.getText()));
	}

	@Test
	@Order(5)
	void superfaderPreviewReplacesWithoutStepTimes() throws Exception
	{
		// Switches to the superfader preview and aims it at superfader 2.
		click("Subs");
		meldeto.subscreens.superfaders.Preview sf = find(meldeto.subscreens.superfaders.Preview.class, s -> true);
		selectorControl where = find(selectorControl.class, s -> SwingUtilities.isDescendingFrom(s, sf));
		onEdt(() -> { where.setSelection(Area.SUPERFADER, null, 2); return null; });
		waitFor("SetTarget SF 2", () -> "SF".equals(last("/Edit/SetTarget").getJSONObject("Target").getString("Area"))
			&& last("/Edit/SetTarget").getJSONObject("Target").getInt("Number") == 2);
		// The superfader preview shows no button whose text ends in "Properties".
		assertTrue(findAll(javax.swing.JButton.class, b -> b.getText() != null && b.getText().endsWith("Properties")).isEmpty());
		int before = hub.received("/Data/Scenes/SetStep").size();
		click("Save");
		waitFor("Scenes/SetStep", () -> hub.received("/Data/Scenes/SetStep").size() == before + 1);
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals(List.of("SF", 2, "REPLACE"), List.of(sent.get("Area"), sent.get("Number"), sent.get("OverwriteMode")));
		// A superfader step carries no page and no follow or wait times, but it does carry its
		// fades.
		assertFalse(sent.has("Page") || sent.has("FollowTime") || sent.has("WaitTime"));
		assertTrue(sent.has("UpFade"));
	}

	@Test
	@Order(6)
	void playbackPropertiesSavesAFadeEditOfATenth() throws Exception
	{
		// Goes back to the playback preview for playback 1/4.
		click("Playback");
		PreviewScreen again = find(PreviewScreen.class, s -> true);
		selectorControl where = find(selectorControl.class, s -> SwingUtilities.isDescendingFrom(s, again));
		onEdt(() -> { where.setSelection(Area.SUBMASTERS, 1, 4, 1); return null; });
		waitFor("SetTarget SM 1/4", () -> last("/Edit/SetTarget").getJSONObject("Target").getInt("Number") == 4);
		click("Playback Properties");
		PlaybackPropertiesDialog dlg = find(PlaybackPropertiesDialog.class, d -> true);
		meldeto.controls.Table<?> table = find(meldeto.controls.Table.class, t -> SwingUtilities.isDescendingFrom(t, dlg));
		// The up fade goes from 1.1 to 1.2 and the down fade follows, so both are sent as 1.2.
		onEdt(() -> { table.setValueAt(1.2, 0, 1); return null; });
		click("Save & Exit");
		waitFor("the dialog to close", () -> findAll(PlaybackPropertiesDialog.class, d -> true).isEmpty());
		JSONObject edited = last("/Data/Scenes/SetStep");
		assertEquals(List.of("SM", 4, 1.2, 1.2), List.of(edited.get("Area"), edited.get("Number"), edited.getDouble("UpFade"), edited.getDouble("DownFade")));
	}

	/**
	 * Compares item texts through toString and throws an AssertionError naming the text when no
	 * item matches; being declared here, it is the indexOf this class calls instead of the
	 * statically imported one.
	 */
	private static int indexOf(ComboBox box, String text)
	{
		for (int i = 0; i < box.getItemCount(); i++)
			if (text.equals(box.getItemAt(i).toString()))
				return i;
		throw new AssertionError("no item " + text);
	}

	/**
	 * Returns the first button inside the container with that tooltip; get(0) throws when none is
	 * found.
	 */
	private static javax.swing.AbstractButton byTip(java.awt.Container in, String tip)
	{
		return findAll(javax.swing.AbstractButton.class, b -> tip.equals(b.getToolTipText()) && SwingUtilities.isDescendingFrom(b, in)).get(0);
	}
}
