/*
 * Tests the Groups dialog: selecting a group by number at a level, selecting and releasing through
 * tiles, console faders and keys, and saving, replacing and deleting groups. Before each test the
 * application is started, group 3 "Front" with channels 1 and 2 is put into the hub's state, and
 * any selection is released. Results are checked both in the UI, through selectedChannels and the
 * dialog, and in the hub, through the requests it received and the ManualScene channel data it
 * holds.
 */
package meldeto.windows;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.selectedChannels;
import static meldeto.AppFixture.waitFor;
import static meldeto.datacontroller.UserInput.clickCell;
import static meldeto.datacontroller.UserInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.controls.IntegerField;
import meldeto.controls.LevelField;
import meldeto.controls.TextField;
import meldeto.controls.grouplist.GroupList;
import meldeto.datamodel.TheModel;
import meldeto.fixtureselectview.ChannelGrid;
import meldeto.fixtureselectview.LtpFixtureGrid;

/** The Groups dialog from the footer, with group 3 "Front" = channels 1 and 2 in the stand-in. */
class GroupsTest
{
	@BeforeEach
	void startWithGroupFrontAndNothingSelected() throws Exception
	{
		AppFixture.start();
		synchronized(hub)
		{
			// Replaces the whole Groups array, so a group saved by another test is gone.
			hub.state().put("Groups", new JSONArray().put(new JSONObject("{Name:Front,Number:3,Channels:[1,2],FixtureIDs:[]}")));
		}
		AbstractButton release = button("Release");
		// Release is clicked only once it is enabled, and the wait then confirms that both the
		// channel and the fixture selection are empty.
		waitFor("the channel commands", release::isEnabled);
		click("Release");
		waitFor("nothing selected", () -> selectedChannels().isEmpty() && TheModel.getInstance().getActiveSelectedFixtures().isEmpty());
	}

	@Test
	void selectGroupByNumberAtLevel() throws Exception
	{
		Groups dialog = openGroups();
		assertEquals("Front", hub.received("/Data/Groups/Get").get(0).getString("Name"));
		List<AbstractButton> bottom = new ArrayList<>();
		for(String text : List.of("Channel", "Thru", "Release", "Record"))
			bottom.add(button(dialog, text));
		// Each bottom-row button must lie inside the dialog without overlapping a visible sibling.
		assertTrue(onEdt(() -> bottom.stream().allMatch(b -> uncovered(b, dialog))), "the bottom row inside the dialog and not covered");
		type(find(IntegerField.class, f -> "Group #".equals(f.getName())), "3");
		type(find(LevelField.class, f -> "Level".equals(f.getName()) && inside(f, dialog)), "40");
		AbstractButton select = button("Select Group");
		waitFor("Select Group enabled", select::isEnabled);
		click("Select Group");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		assertEquals(Set.of(1, 2), onEdt(AppFixture::selectedChannels));
		// 40 % of 255 is 102 in the channel data.
		waitFor("channels 1 and 2 at 40 %", () -> level(1) == 102 && level(2) == 102);

		Groups again = openGroups();
		type(find(IntegerField.class, f -> "Group #".equals(f.getName())), "3");
		click("Release Group");
		waitFor("the group released", () -> selectedChannels().isEmpty());
		click("Exit");
		waitFor("the dialog to close", () -> !again.isShowing());
	}

	@Test
	void groupTilesKeysAndFadersSelectAndRelease() throws Exception
	{
		hardwareClick("GROUP");
		Groups dialog = find(Groups.class, d -> true);
		GroupList tiles = find(GroupList.class, g -> true);
		// The first click on tile 0 selects group 3's channels, and a second click after the pause
		// releases them.
		clickCell(tiles, 0);
		assertEquals(Set.of(1, 2), onEdt(AppFixture::selectedChannels));
		Thread.sleep(600); // GridDisplay takes two clicks within 500 ms as a double click
		clickCell(tiles, 0);
		assertEquals(Set.of(), onEdt(AppFixture::selectedChannels));

		// A console fader above zero selects its channel, at zero it releases it.
		hub.queueInputEvents(new JSONArray().put(new JSONObject("{Type:FADER,Channel:5,Level:200}")));
		waitFor("channel 5 selected", () -> selectedChannels().equals(Set.of(5)));
		hub.queueInputEvents(new JSONArray().put(new JSONObject("{Type:FADER,Channel:5,Level:0}")));
		waitFor("channel 5 released", () -> selectedChannels().isEmpty());

		// The GROUP key first goes to the number, then closes.
		IntegerField number = find(IntegerField.class, f -> "Group #".equals(f.getName()));
		LevelField level = find(LevelField.class, f -> "Level".equals(f.getName()) && inside(f, dialog));
		onEdt(() -> level.requestFocusInWindow());
		waitFor("the level focused", level::isFocusOwner);
		hardwareClick("GROUP");
		waitFor("the number focused", number::isFocusOwner);
		hardwareClick("GROUP");
		waitFor("the dialog to close", () -> !dialog.isShowing());

		// A double click selects the group and closes.
		Groups again = openGroups();
		GroupList list = find(GroupList.class, g -> inside(g, again));
		clickCell(list, 0);
		// Two clicks with no pause count as a double click.
		clickCell(list, 0);
		waitFor("the dialog to close", () -> !again.isShowing());
		assertEquals(Set.of(1, 2), onEdt(AppFixture::selectedChannels));
	}

	@Test
	void saveReplaceAndDeleteGroups() throws Exception
	{
		// Selects the first fixture cell, which the save below sends as FixtureIDs [2] with no
		// channels.
		clickCell(find(LtpFixtureGrid.class, g -> true), 0);
		Groups dialog = openGroups();
		click("Save As...");
		IntegerField newNumber = find(IntegerField.class, f -> "Number".equals(f.getName()));
		// The name field is the TextField next to the number field that is not itself an
		// IntegerField.
		TextField newName = find(TextField.class, f -> f.getParent() == newNumber.getParent() && !(f instanceof IntegerField));
		assertEquals("Group 01", onEdt(newName::getText));
		assertEquals("4", onEdt(newNumber::getText));
		int saves = hub.received("/Data/Groups/Save").size();
		AbstractButton save = find(AbstractButton.class, b -> "Save".equals(b.getText()) && b.getParent() == newNumber.getParent());
		// doClick is queued with invokeLater, so onEdt returns before the click is handled.
		onEdt(() -> { SwingUtilities.invokeLater(save::doClick); return null; });
		waitFor("a save", () -> hub.received("/Data/Groups/Save").size() > saves);
		// similar compares the JSON content regardless of key order.
		assertTrue(new JSONObject("{Name:'Group 01',Number:4,Channels:[],FixtureIDs:[2]}")
				.similar(hub.received("/Data/Groups/Save").get(saves)), hub.received("/Data/Groups/Save").get(saves).toString());
		GroupList tiles = find(GroupList.class, g -> inside(g, dialog));
		waitFor("the new group listed and marked", () -> tiles.getCount() == 2 && tiles.getSelection().equals(java.util.List.of("Group 01")));

		// Save replaces the marked group with the selection, after a question.
		clickCell(find(ChannelGrid.class, g -> inside(g, dialog)), 6);
		AbstractButton resave = find(AbstractButton.class, b -> "Save".equals(b.getText()) && inside(b, dialog));
		// The click is queued the same way, because this Save asks a question that the test
		// answers with Yes.
		onEdt(() -> { SwingUtilities.invokeLater(resave::doClick); return null; });
		click("Yes");
		waitFor("a second save", () -> hub.received("/Data/Groups/Save").size() > saves + 1);
		assertTrue(new JSONObject("{Name:'Group 01',Number:4,Channels:[7],FixtureIDs:[2]}")
				.similar(hub.received("/Data/Groups/Save").get(saves + 1)), hub.received("/Data/Groups/Save").get(saves + 1).toString());

		click("Delete Selected Group(s)");
		click("Yes");
		// Deleting the marked group leaves only Front.
		waitFor("the group deleted", () -> tiles.getCount() == 1);
		assertEquals("Group 01", hub.received("/Data/Groups/Delete").get(0).getString("Name"));
		synchronized(hub)
		{
			assertEquals(1, hub.state().getJSONArray("Groups").length());
		}
		click("Exit");
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	private static Groups openGroups() throws Exception
	{
		// Counts the GetList requests before the click, so the wait sees a new list request and
		// not an earlier one.
		int lists = hub.received("/Data/Groups/GetList").size();
		click("Groups");
		Groups dialog = find(Groups.class, d -> true);
		waitFor("the group list", () -> hub.received("/Data/Groups/GetList").size() > lists);
		return dialog;
	}

	private static boolean inside(java.awt.Component c, Groups dialog)
	{
		return SwingUtilities.isDescendingFrom(c, dialog);
	}

	private static boolean uncovered(Component b, Groups dialog)
	{
		// Converts the button's bounds into dialog coordinates and checks that they fit within the
		// dialog's size.
		if(!new Rectangle(dialog.getSize()).contains(SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), dialog)))
			return false;
		// Siblings share their parent's coordinates, so their bounds can be compared directly.
		for(Component sibling : b.getParent().getComponents())
			if(sibling != b && sibling.isVisible() && sibling.getBounds().intersects(b.getBounds()))
				return false;
		return true;
	}

	private static int level(int channel)
	{
		synchronized(hub)
		{
			// ChannelData is MIME Base64 holding one byte per channel starting at channel 1, and &
			// 0xFF reads each byte as 0 to 255.
			return Base64.getMimeDecoder().decode(hub.state().getJSONObject("ManualScene").getString("ChannelData"))[channel - 1] & 0xFF;
		}
	}
}
