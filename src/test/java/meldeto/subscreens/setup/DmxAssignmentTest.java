/*
 * Exercises the DMX Assignment setup screen against the hub: adding fixtures with suggested
 * addresses and board channels, renaming, deleting and undoing an add, editing fixture types, and
 * adding from the DMX grid. The five tests run in @Order sequence on one application and one hub,
 * so each builds on the fixtures and types the earlier ones left. The indices passed to received
 * therefore count requests from every earlier test. Private helpers find list, combo and table
 * entries by their displayed text.
 */
package meldeto.subscreens.setup;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.received;
import static meldeto.AppFixture.waitFor;
import static meldeto.subscreens.setup.SetupUi.dialog;
import static meldeto.subscreens.setup.SetupUi.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.controls.dmxgrid.DmxGrid;
import meldeto.subscreens.setup.fixturetype.FixtureTypeEdit;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DmxAssignmentTest
{
	@Test
	@Order(1)
	void addingTwoCopiesTakesTheSuggestedAddressAndBoardChannels() throws Exception
	{
		SettingsScreen settings = open("Settings", SettingsScreen.class);
		// Auto-suggest is switched on and saved first, so the add dialog fills in the next free
		// board channel.
		click(settings, "Auto Suggest Channels for LTP fixtures");
		click(settings, "Save");
		waitFor("auto-suggest on", () -> Application.getAutoSuggestLtpBoardChannels());
		DmxAssignment screen = open("Dmx Assignment", DmxAssignment.class);
		click(screen, "List");
		pickType(screen, "Generic", "LED Moving Head");
		click(screen, "Add LED Moving Head");
		AddFixtureDialog add = find(AddFixtureDialog.class, d -> true);
		// The example show has dimmers at A 1-12 and two movers at A 13-26 on board channels 13 and 14,
		// and channels 1-12 are patched: the dialog offers A 27 and board channel 15.
		assertEquals(1, received("/Data/Fixture/FindAvailableDmx", 1).getInt("StartAddress"));
		IntegerField board = find(IntegerField.class, f -> "Int Channel".equals(f.getName()) && SwingUtilities.isDescendingFrom(f, add));
		assertEquals(15, onEdt(board::getIntValue));
		TextField name = find(TextField.class, f -> SwingUtilities.isDescendingFrom(f, add));
		assertEquals("LED MH #1", onEdt(name::getText));
		// Two copies share the one start address from the dialog but take consecutive board
		// channels, 15 and 16.
		IntegerField copies = find(IntegerField.class, f -> "Copies".equals(f.getName()));
		onEdt(() -> { copies.setIntValue(2); return null; });
		click(add, "Save");
		waitFor("two fixtures added", () -> AppFixture.hub.received("/Data/Fixture/SaveFixtureLtp").size() == 2);
		List<JSONObject> saves = AppFixture.hub.received("/Data/Fixture/SaveFixtureLtp");
		assertEquals(15, saves.get(0).getInt("BoardChannel"));
		assertEquals(16, saves.get(1).getInt("BoardChannel"));
		assertEquals(27, saves.get(0).getInt("StartAddress"));
		assertEquals(27, saves.get(1).getInt("StartAddress"));
		assertEquals("Generic.LedMover", saves.get(0).getString("TypeName"));
		JTable table = find(JTable.class, t -> SwingUtilities.isDescendingFrom(t, screen));
		// The three fixtures of the example show plus the two copies make five rows.
		waitFor("five fixtures listed", () -> table.getRowCount() == 5);
		// Undo stays enabled for the add just made; the next test uses it.
		javax.swing.AbstractButton undo = AppFixture.button(screen, "Undo Fixture Add");
		assertTrue(onEdt(undo::isEnabled));
	}

	@Test
	@Order(2)
	void renameDeleteAndUndoTheAdd() throws Exception
	{
		DmxAssignment screen = open("Dmx Assignment", DmxAssignment.class);
		click(screen, "List");
		JTable table = find(JTable.class, t -> SwingUtilities.isDescendingFrom(t, screen));
		waitFor("five fixtures listed", () -> table.getRowCount() == 5);
		// rowOf scans every cell, so the row is found whichever column shows the name.
		int row = onEdt(() -> rowOf(table, "LED Moving Head #1"));
		onEdt(() -> { table.setRowSelectionInterval(row, row); return null; });
		TextField name = find(TextField.class, f -> "LED Moving Head #1".equals(f.getText()) && SwingUtilities.isDescendingFrom(f, screen));
		onEdt(() -> { name.setText("Stage Left Mover"); return null; });
		click(screen, "Save");
		// Index 3 counts the two saves from the first test before this rename, which keeps fixture
		// ID 2.
		JSONObject saved = received("/Data/Fixture/SaveFixtureLtp", 3);
		assertEquals(2, saved.getInt("FixtureID"));
		assertEquals("Stage Left Mover", saved.getString("Name"));
		waitFor("the new name listed", () -> rowOf(table, "Stage Left Mover") >= 0);

		int dimmers = onEdt(() -> rowOf(table, "Dimmers"));
		onEdt(() -> { table.setRowSelectionInterval(dimmers, dimmers); return null; });
		// The dimmers fixture has ID 1; deleting it leaves four rows.
		click(screen, "Delete");
		click(dialog("Delete Fixture?"), "Yes");
		assertEquals(1, received("/Data/Fixture/DeleteFixture", 1).getInt("FixtureID"));
		waitFor("four fixtures listed", () -> table.getRowCount() == 4);

		// Undoing the add deletes both copies, IDs 4 and 5, after the earlier delete, leaving the
		// two example movers.
		click(screen, "Undo Fixture Add");
		click(dialog("Undo Fixture Add?"), "Yes");
		waitFor("both added fixtures deleted", () -> AppFixture.hub.received("/Data/Fixture/DeleteFixture").size() == 3);
		List<JSONObject> deletes = AppFixture.hub.received("/Data/Fixture/DeleteFixture");
		assertEquals(List.of(4, 5), List.of(deletes.get(1).getInt("FixtureID"), deletes.get(2).getInt("FixtureID")));
		waitFor("two fixtures listed", () -> table.getRowCount() == 2);
	}

	@Test
	@Order(3)
	void fixtureTypeEditorSavesAndShowsTheHubsValidationErrors() throws Exception
	{
		DmxAssignment screen = open("Dmx Assignment", DmxAssignment.class);
		click(screen, "Edit Fixture Types");
		FixtureTypeEdit edit = find(FixtureTypeEdit.class, d -> true);
		// Changing only the display name keeps the internal name Generic.LedMover in the request;
		// the hub's held state is read under its lock.
		TextField typeName = find(TextField.class, f -> "LED Moving Head".equals(f.getText()) && SwingUtilities.isDescendingFrom(f, edit));
		onEdt(() -> { typeName.setText("LED Mover"); return null; });
		click(edit, "Save Changes");
		JSONObject saved = received("/Data/FixtureType/SaveType", 1);
		assertEquals("Generic.LedMover", saved.getString("TypeName"));
		assertEquals("LED Mover", saved.getString("DisplayName"));
		assertEquals(7, saved.getJSONArray("Attributes").length());
		synchronized(AppFixture.hub)
		{
			assertEquals("LED Mover", AppFixture.hub.state().getJSONObject("FixtureTypes").getJSONObject("Generic.LedMover").getString("DisplayName"));
		}

		// Give the second attribute the first one's name: the hub refuses the save.
		JTable attributes = find(JTable.class, t -> SwingUtilities.isDescendingFrom(t, edit));
		// Column 2 of the attribute table holds the attribute name; selecting row 1 loads that
		// name into an editable field, which is then given the name from row 0.
		String first = onEdt(() -> String.valueOf(attributes.getValueAt(0, 2)));
		onEdt(() -> { attributes.setRowSelectionInterval(1, 1); return null; });
		String second = onEdt(() -> String.valueOf(attributes.getValueAt(1, 2)));
		TextField attributeName = find(TextField.class, f -> second.equals(f.getText()) && SwingUtilities.isDescendingFrom(f, edit));
		onEdt(() -> { attributeName.setText(first); return null; });
		click(edit, "Save Changes");
		// The error arrives in a JOptionPane inside a dialog titled Save Failed, and its message
		// carries the hub's validation text for the duplicate name.
		JOptionPane failed = find(JOptionPane.class, p -> SwingUtilities.getWindowAncestor(p) != null && "Save Failed".equals(((javax.swing.JDialog)SwingUtilities.getWindowAncestor(p)).getTitle()));
		assertTrue(String.valueOf(onEdt(failed::getMessage)).contains("The attribute name \"" + first + "\" is used more than once."));
		click(dialog("Save Failed"), "OK");

		// A type that fixtures use is not deleted; closing with the refused edit asks first.
		click(edit, "Delete Fixture");
		click(dialog("Cannot Delete Fixture Type"), "OK");
		click(edit, "Close");
		// Answering No discards the refused edit; SaveType then totals two, the accepted save and
		// the refused one, and no delete request was sent.
		click(dialog("Save Changes?"), "No");
		waitFor("the editor closed", () -> !edit.isShowing());
		assertTrue(AppFixture.hub.received("/Data/FixtureType/DeleteTypeFromShow").isEmpty());
		assertEquals(2, AppFixture.hub.received("/Data/FixtureType/SaveType").size());
	}

	@Test
	@Order(4)
	void aClickOnAFreeGridCellOfLineBAddsTheFixtureThere() throws Exception
	{
		DmxAssignment screen = open("Dmx Assignment", DmxAssignment.class);
		// With Line B shown, the first grid cell is address 1 of the second line, which the hub
		// sees as 512 plus 1, or 513.
		click(screen, "Line B");
		pickType(screen, "Generic", "LED Moving Head");
		DmxGrid grid = find(DmxGrid.class, g -> SwingUtilities.isDescendingFrom(g, screen));
		// The count of earlier FindAvailableDmx requests lets the next check pick the one this
		// click causes.
		int before = AppFixture.hub.received("/Data/Fixture/FindAvailableDmx").size();
		// A move event comes before the press, release and click, all at the centre of the first
		// cell, posted without waiting.
		SwingUtilities.invokeLater(() ->
		{
			int x = grid.getCellWidth() / 2, y = grid.getCellHeight() / 2;
			long now = System.currentTimeMillis();
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false, MouseEvent.NOBUTTON));
			for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				grid.dispatchEvent(new MouseEvent(grid, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		AddFixtureDialog add = find(AddFixtureDialog.class, d -> true);
		assertEquals(513, received("/Data/Fixture/FindAvailableDmx", before + 1).getInt("StartAddress"));
		click(add, "Save");
		JSONObject saved = received("/Data/Fixture/SaveFixtureLtp", 4);
		assertEquals(513, saved.getInt("StartAddress"));

		// A start address that a fixture holds (A 13): the dialog offers the first free one after it, A 27.
		click(screen, "Line A");
		SwingUtilities.invokeLater(() ->
		{
			long now = System.currentTimeMillis();
			// This click only opens the add dialog; the start address is then set by hand to 13,
			// inside the first mover's range.
			int x = grid.getCellWidth() * 3 / 2, y = grid.getCellHeight() * 5 / 2;
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false, MouseEvent.NOBUTTON));
			for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				grid.dispatchEvent(new MouseEvent(grid, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		AddFixtureDialog again = find(AddFixtureDialog.class, d -> true);
		IntegerField start = find(IntegerField.class, f -> "Dmx Start".equals(f.getName()) && SwingUtilities.isDescendingFrom(f, again));
		onEdt(() -> { start.setIntValue(13); return null; });
		click(again, "Save");
		// Answering Yes saves at the offered address instead of 13.
		JOptionPane offer = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("first available address: A 027?"));
		click(offer, "Yes");
		assertEquals(27, received("/Data/Fixture/SaveFixtureLtp", 5).getInt("StartAddress"));
	}

	@Test
	@Order(5)
	void savingWhileSwitchingTypesShowsTheNewlyPickedType() throws Exception
	{
		DmxAssignment screen = open("Dmx Assignment", DmxAssignment.class);
		click(screen, "Edit Fixture Types");
		FixtureTypeEdit edit = find(FixtureTypeEdit.class, d -> true);
		// The display name left by the third test is LED Mover; changing it and then picking
		// Create New with the edit unsaved brings up Save Changes?.
		TextField typeName = find(TextField.class, f -> "LED Mover".equals(f.getText()) && SwingUtilities.isDescendingFrom(f, edit));
		onEdt(() -> { typeName.setText("Mover"); return null; });
		JComboBox<?> types = find(JComboBox.class, c -> indexOf(c, "<Create New>") >= 0 && SwingUtilities.isDescendingFrom(c, edit));
		// Posted with invokeLater rather than onEdt so the test thread is free to answer the
		// prompt that the selection raises.
		SwingUtilities.invokeLater(() -> types.setSelectedIndex(indexOf(types, "<Create New>")));
		click(dialog("Save Changes?"), "Yes");
		assertEquals("Mover", received("/Data/FixtureType/SaveType", 3).getString("DisplayName"));
		// After the save the combo stays on Create New with an empty name field, not on the type
		// that was saved.
		waitFor("the empty new type form", () -> "<Create New>".equals(String.valueOf(types.getSelectedItem())) && typeName.getText().isEmpty());
		click(edit, "Close");
		waitFor("the editor closed", () -> !edit.isShowing());
	}

	/**
	 * Waits until the manufacturer and type lists hold the wanted entries, since they fill from
	 * the hub, before selecting each by its shown text.
	 */
	private static void pickType(DmxAssignment screen, String manufacturer, String type) throws Exception
	{
		JComboBox<?> makers = find(JComboBox.class, c -> SwingUtilities.isDescendingFrom(c, screen));
		waitFor("the manufacturers", () -> indexOf(makers, manufacturer) >= 0);
		onEdt(() -> { makers.setSelectedIndex(indexOf(makers, manufacturer)); return null; });
		JList<?> types = find(JList.class, l -> SwingUtilities.isDescendingFrom(l, screen));
		waitFor("the types", () -> indexOf(types, type) >= 0);
		onEdt(() -> { types.setSelectedIndex(indexOf(types, type)); return null; });
	}

	/**
	 * Returns the index of the first item whose string form equals text, or -1 if none does.
	 */
	private static int indexOf(JComboBox<?> box, String text)
	{
		for(int i = 0; i < box.getItemCount(); i++)
			if(text.equals(String.valueOf(box.getItemAt(i))))
				return i;
		return -1;
	}

	/**
	 * Entries are trimmed before comparing, so padded display strings still match; -1 when none
	 * does.
	 */
	private static int indexOf(JList<?> list, String text)
	{
		for(int i = 0; i < list.getModel().getSize(); i++)
			if(text.equals(String.valueOf(list.getModel().getElementAt(i)).trim()))
				return i;
		return -1;
	}

	/**
	 * Returns the first row with any cell equal to text, or -1; it reads the table directly, so
	 * callers use it through onEdt or as a waitFor condition.
	 */
	private static int rowOf(JTable table, String text)
	{
		for(int r = 0; r < table.getRowCount(); r++)
			for(int c = 0; c < table.getColumnCount(); c++)
				if(text.equals(String.valueOf(table.getValueAt(r, c))))
					return r;
		return -1;
	}
}
