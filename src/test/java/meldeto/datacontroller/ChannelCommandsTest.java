/*
 * Drives the Stage screen's footer channel commands through the real UI and checks their effect on
 * the hub's manual scene. AppFixture.start launches the program only once per JVM, so state
 * carries over between tests. Each test therefore first clears the selection, the stage and Thru.
 * The tests act through grid clicks, drags, the Channel dialog, the LEVEL key and the step
 * buttons. They read results back from the hub: levels() decodes the channel bytes, ltpData()
 * copies the mover entries, and sceneDownloads() counts SetManualScene requests so a test can wait
 * for the next one.
 */
package meldeto.datacontroller;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.selectedChannels;
import static meldeto.AppFixture.waitFor;
import static meldeto.datacontroller.UserInput.clickCell;
import static meldeto.datacontroller.UserInput.dragCellTo;
import static meldeto.datacontroller.UserInput.dragCells;
import static meldeto.datacontroller.UserInput.press;
import static meldeto.datacontroller.UserInput.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.controls.LevelField;
import meldeto.controls.TextField;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.fixtureselectview.ChannelGrid;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.styles.Styles;
import meldeto.windows.ChannelSelection;
import meldeto.windows.LevelPopUp;

/**
 * The footer channel commands on the Stage screen (example show of the stand-in: dimmers on
 * channels 1-12, movers fixture 2 and 3 on board channels 13 and 14), and the rules of thru range
 * selection and of the intensity step arithmetic.
 */
class ChannelCommandsTest
{
	/**
	 * The channel grid, the mover grid and the Thru button, looked up again before each test.
	 */
	private ChannelGrid channels;
	private LtpFixtureGrid movers;
	private AbstractButton thru;

	@BeforeEach
	void startOnStageWithNothingSelected() throws Exception
	{
		AppFixture.start();
		AbstractButton release = button("Release");
		// The commands are used only once Release is enabled.
		waitFor("the channel commands", release::isEnabled);
		channels = find(ChannelGrid.class, g -> true);
		movers = find(LtpFixtureGrid.class, g -> true);
		thru = button("Thru");
		click("Release");
		click("Clear All");
		waitFor("a cleared stage", () -> selectedChannels().isEmpty() && TheModel.getInstance().getActiveSelectedFixtures().isEmpty()
				&& !thruIsOn());
	}

	@Test
	void channelDialogSelectsTheTypedChannelsAtTheTypedLevel() throws Exception
	{
		// Thru is turned on first so the test can check that the Channel command turns it off.
		click("Thru");
		// Counting the downloads before the dialog lets the wait below detect the one the dialog
		// sends.
		int sent = sceneDownloads();
		click("Channel");
		ChannelSelection dialog = find(ChannelSelection.class, d -> true);
		type(find(TextField.class, f -> "Channels".equals(f.getName())), "1 thru 3 @");
		// "@" moved on to the level field; two digits complete the level and confirm.
		type(find(LevelField.class, f -> "Level".equals(f.getName())), "50");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		waitFor("a scene download", () -> sceneDownloads() > sent);
		assertEquals(Set.of(1, 2, 3), onEdt(AppFixture::selectedChannels));
		// 50 % of 255 is 127.5, sent as 128. Channel 4 was not typed and stays 0.
		assertArrayEquals(new int[] {128, 128, 128, 0}, Arrays.copyOf(levels(), 4));
		assertTrue(!onEdt(this::thruIsOn), "Channel turns Thru off");
	}

	@Test
	void channelDialogReadsAndExceptAndStaysOpenOnAnUnreadableEntry() throws Exception
	{
		click("Channel");
		ChannelSelection dialog = find(ChannelSelection.class, d -> true);
		TextField entry = find(TextField.class, f -> "Channels".equals(f.getName()));
		type(entry, "1 thru");
		click("Select");
		// The click was queued; this runs after it.
		onEdt(() -> null);
		assertTrue(onEdt(dialog::isShowing), "an unfinished range is refused");
		// 5 thru 1 gives 1 to 5, and 8 adds channel 8, except 3 removes 3, leaving {1, 2, 4, 5,
		// 8}.
		onEdt(() -> { entry.setText("5 thru 1 and 8 except 3"); return null; });
		click("Select");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		waitFor("the selection", () -> selectedChannels().equals(Set.of(1, 2, 4, 5, 8)));
		// Without "@" the level field's 100 % applies.
		waitFor("full level", () -> levels()[7] == 255);

		int sent = sceneDownloads();
		click("Channel");
		ChannelSelection again = find(ChannelSelection.class, d -> true);
		type(find(TextField.class, f -> "Channels".equals(f.getName())), "9");
		// Cancel must keep the earlier selection and send no scene.
		click("Cancel");
		waitFor("the dialog to close", () -> !again.isShowing());
		assertEquals(Set.of(1, 2, 4, 5, 8), onEdt(AppFixture::selectedChannels));
		assertEquals(sent, sceneDownloads());
	}

	@Test
	void thruSelectsTheRangeFromTheLastClickedChannel() throws Exception
	{
		int sent = sceneDownloads();
		// clickCell counts cells from 0, so cell 1 is channel 2 and cell 5 is channel 6.
		clickCell(channels, 1);
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 5);
		assertEquals(Set.of(2, 3, 4, 5, 6), onEdt(AppFixture::selectedChannels));
		assertTrue(!onEdt(this::thruIsOn), "a completed range turns Thru off");
		assertEquals(sent, sceneDownloads(), "selecting channels sends nothing");
	}

	@Test
	void thruRangeRules() throws Exception
	{
		// Backwards: from 6 thru 2.
		clickCell(channels, 5);
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 1);
		assertEquals(Set.of(2, 3, 4, 5, 6), onEdt(AppFixture::selectedChannels));
		// A range whose channels are all selected is released (last click was 2).
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 5);
		assertEquals(Set.of(), onEdt(AppFixture::selectedChannels));
		// A mixed range ends fully selected: 4 on, then 2 on, then thru 5.
		clickCell(channels, 3);
		clickCell(channels, 1);
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 4);
		// 3 and 5 are added, while 2 and 4 stay selected instead of toggling off.
		assertEquals(Set.of(2, 3, 4, 5), onEdt(AppFixture::selectedChannels));
		// Release forgets the start: the next thru click only toggles, and Thru stays on for it.
		click("Release");
		waitFor("nothing selected", () -> selectedChannels().isEmpty());
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 5);
		assertEquals(Set.of(6), onEdt(AppFixture::selectedChannels));
		assertTrue(onEdt(this::thruIsOn));
		// The unstarted click became the start, so cell 7, channel 8, completes 6 thru 8.
		clickCell(channels, 7);
		assertEquals(Set.of(6, 7, 8), onEdt(AppFixture::selectedChannels));
		// A click on another grid is no start for a channel range.
		click("Release");
		clickCell(movers, 0);
		click("Thru");
		waitFor("Thru highlighted", this::thruIsOn);
		clickCell(channels, 9);
		// Mover cell 0 is fixture 2. It stays selected, and without a channel start only channel
		// 10 toggles.
		assertEquals(Set.of(10), onEdt(AppFixture::selectedChannels));
		assertEquals(List.of(2), onEdt(() -> List.copyOf(TheModel.getInstance().getActiveSelectedFixtureIDs())));
		// Dragging over cells selects a range without Thru.
		click("Thru");
		click("Release");
		waitFor("Thru off", () -> !thruIsOn());
		// Dragging back from cell 2 to cell 0 selects channels 1 to 3, in either direction.
		dragCells(channels, 2, 0);
		assertEquals(Set.of(1, 2, 3), onEdt(AppFixture::selectedChannels));
		// A release right of the last column, level with the first row, lies outside the grid.
		click("Release");
		waitFor("nothing selected", () -> selectedChannels().isEmpty());
		// The drag starts on cell 0 and ends 5 px right of the grid. Nothing is selected, not even
		// channel 1.
		dragCellTo(channels, 0, onEdt(channels::getWidth) + 5, 5);
		assertEquals(Set.of(), onEdt(AppFixture::selectedChannels));
	}

	@Test
	void releaseDeselectsFixturesAndChannels() throws Exception
	{
		clickCell(movers, 0);
		clickCell(movers, 1);
		clickCell(channels, 0);
		waitFor("two movers selected", () -> TheModel.getInstance().getActiveSelectedFixtures().size() == 2);
		click("Release");
		waitFor("nothing selected", () -> selectedChannels().isEmpty() && TheModel.getInstance().getActiveSelectedFixtures().isEmpty());
	}

	@Test
	void clearAllSendsAnEmptyScene() throws Exception
	{
		// Sets channel 1 and board channel 13, mover fixture 2, to full through the Channel
		// dialog.
		setByChannelDialog("1 and 13 @ 100");
		waitFor("mover 2 on stage", () -> ltpData().length() == 1 && levels()[0] == 255);
		int sent = sceneDownloads();
		click("Clear All");
		waitFor("a scene download", () -> sceneDownloads() > sent);
		// The first download after Clear All sits at index sent in the received list.
		JSONObject body = hub.received("/System/SetManualScene").get(sent);
		assertTrue(body.optJSONArray("LtpData") == null || body.getJSONArray("LtpData").isEmpty(), body.toString());
		assertArrayEquals(new int[48], levels());
	}

	@Test
	void captureStageTakesTheActiveScenes() throws Exception
	{
		// Puts channel 5 (index 4) at 200 and mover 2 at Red into the hub's manual scene before
		// the capture.
		byte[] stage = new byte[48];
		stage[4] = (byte) 200;
		synchronized(hub)
		{
			hub.state().put("ManualScene", new JSONObject().put("ChannelData", Base64.getEncoder().encodeToString(stage))
					.put("LtpData", new JSONArray().put(new JSONObject("{FixtureID:2,Color:Red,Beam:'',Position:'',Intensity:255}")))
					.put("Effects", new JSONArray()));
		}
		// Counting the earlier composite requests lets the test check that Capture Stage adds
		// exactly one.
		int asked = hub.received("/Data/Scenes/GetActiveScenesAsComposite").size();
		int sent = sceneDownloads();
		click("Capture Stage");
		waitFor("a scene download", () -> sceneDownloads() > sent);
		assertEquals(asked + 1, hub.received("/Data/Scenes/GetActiveScenesAsComposite").size());
		assertEquals("Red", onEdt(() -> TheModel.getInstance().getCurrentScene().getLtpFixture(2).getLabel(PropertyGroup.Color)));
		JSONObject body = hub.received("/System/SetManualScene").get(sent);
		assertEquals("Red", body.getJSONArray("LtpData").getJSONObject(0).getString("Color"));
		assertEquals(200, levels()[4]);
		assertEquals(false, hub.received("/System/GetIntensityOutput").get(0).getBoolean("MaskedRecordOutput"));
	}

	@Test
	void levelKeySetsTheSelectionToTheTypedPercent() throws Exception
	{
		// Cell 3 is channel 4 and mover cell 0 is fixture 2, and the level applies to both.
		clickCell(channels, 3);
		clickCell(movers, 0);
		hardwareClick("LEVEL");
		LevelPopUp popUp = find(LevelPopUp.class, p -> true);
		// Two digits complete the entry with no ENTER: 75 % of 255 is 191.25, sent as 191.
		type(find(LevelField.class, f -> f.getParent() == popUp), "75");
		waitFor("the level dialog to close", () -> !popUp.isShowing());
		waitFor("channel 4 at 75 %", () -> levels()[3] == 191);
		assertEquals(191, ltpData().getJSONObject(0).getInt("Intensity"));

		// One digit and ENTER: 5 % is 12.75, sent as 13.
		hardwareClick("LEVEL");
		LevelPopUp again = find(LevelPopUp.class, p -> true);
		type(find(LevelField.class, f -> f.getParent() == again), "5");
		hardwareClick("ENTER");
		waitFor("the level dialog to close", () -> !again.isShowing());
		waitFor("channel 4 at 5 %", () -> levels()[3] == 13);
	}

	@Test
	void stepButtonsAdjustEachLevelOnThePercentGridWithinZeroAndFull() throws Exception
	{
		// Channel 1 and mover 2 go to 95 %, which is 242. Channel 2 goes to 3 %, which is 7.65,
		// sent as 8.
		setByChannelDialog("1 and 13 @ 95");
		setByChannelDialog("2 @ 3");
		clickCell(channels, 0);
		clickCell(movers, 0);
		waitFor("channels 1, 2 and mover 2 selected", () -> selectedChannels().equals(Set.of(1, 2))
				&& TheModel.getInstance().getActiveSelectedFixtureIDs().equals(Set.of(2)));

		// Steps move on the percent grid: 95 % less 10 gives 85 %, which is 216.75, sent as 217. 3
		// % less 10 is held at 0.
		step("-10");
		waitFor("85 % and 0 %", () -> levels()[0] == 217 && levels()[1] == 0);
		assertEquals(217, ltpData().getJSONObject(0).getInt("Intensity"));
		// Two steps of 10 take 85 % to 105 %, held at full (255), and 0 % to 20 %, which is 51.
		step("10");
		step("10");
		waitFor("full and 20 %", () -> levels()[0] == 255 && levels()[1] == 51);
		assertEquals(255, ltpData().getJSONObject(0).getInt("Intensity"));
	}

	@Test
	void inPreviewTheSceneGoesToTheEditScene() throws Exception
	{
		// The saved counts show that in preview the commands send edit scenes and no manual scene.
		int manual = sceneDownloads();
		int edits = hub.received("/Edit/SetScene").size();
		click("Cue");
		waitFor("the Cue screen", () -> Application.getSubMode() == Application.SubMode.STACK);
		click("Preview");
		try
		{
			AbstractButton channel = button("Channel");
			waitFor("the preview screen's channel commands", () -> Application.getMode() == Application.Mode.PREVIEW
					&& TheModel.getInstance().isEditMode() && channel.isEnabled());
			setByChannelDialog("1 thru 2 @ 60");
			waitFor("an edit scene", () -> hub.received("/Edit/SetScene").size() > edits);
			// 60 % of 255 is 153. The body holds only ChannelData: channels 1 and 2 at 153, padded
			// with zeros to 48 bytes.
			assertEquals(new JSONObject().put("ChannelData", Base64.getEncoder().encodeToString(Arrays.copyOf(new byte[] {(byte) 153, (byte) 153}, 48))).toString(),
					hub.received("/Edit/SetScene").get(edits).toString());
			click("Clear All");
			waitFor("a second edit scene", () -> hub.received("/Edit/SetScene").size() > edits + 1);
			assertEquals(Base64.getEncoder().encodeToString(new byte[48]), hub.received("/Edit/SetScene").get(edits + 1).getString("ChannelData"));
			assertEquals(manual, sceneDownloads());
		}
		finally
		{
			// Runs even when the checks fail, so the next test's set-up finds the Stage screen's
			// commands.
			click("Exit Preview");
			waitFor("run", () -> Application.getMode() == Application.Mode.RUN);
			click("Stage");
			waitFor("the Stage screen", () -> Application.getSubMode() == Application.SubMode.STAGE);
		}
	}

	/**
	 * Puts the entry in with setText instead of typing it, then confirms with Select and waits for
	 * the dialog to close.
	 */
	private void setByChannelDialog(String entry) throws Exception
	{
		click("Channel");
		ChannelSelection dialog = find(ChannelSelection.class, d -> true);
		TextField field = find(TextField.class, f -> "Channels".equals(f.getName()));
		onEdt(() -> { field.setText(entry); return null; });
		click("Select");
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	/** Presses and releases the intensity step button with this amount. */
	private static void step(String amount) throws Exception
	{
		// Step buttons have empty text, and their amount, such as -10, is the action command.
		JButton b = find(JButton.class, x -> amount.equals(x.getActionCommand()) && x.getText().isEmpty());
		// A step starts from the higher of the set level and the console's output, so wait for the output first.
		waitFor("the console output", () -> Arrays.equals(displayLevels(), levels()));
		int sent = sceneDownloads();
		onEdt(() -> { press(b, 5, 5); return null; });
		waitFor("a scene download", () -> sceneDownloads() > sent);
	}

	/**
	 * Thru counts as on while its text is drawn in the bottom-menu highlight colour.
	 */
	private boolean thruIsOn()
	{
		return Styles.bottomMenuButtonHighlight.equals(thru.getForeground());
	}

	/** Call on the event dispatch thread. */
	private static int[] displayLevels()
	{
		// The model's display levels for channels 1 to 48. & 0xFF keeps the low 8 bits, so a
		// signed byte of -56 reads as 200.
		int[] rv = new int[48];
		for(int i = 0; i < 48; i++)
			rv[i] = TheModel.getInstance().getChannelData().getDisplayLevel(i + 1) & 0xFF;
		return rv;
	}

	private static int sceneDownloads()
	{
		// Each SetManualScene request the hub received counts as one scene download.
		return hub.received("/System/SetManualScene").size();
	}

	/** Channel levels of the stand-in's manual scene, 0-255. */
	private static int[] levels()
	{
		byte[] raw;
		synchronized(hub)
		{
			// Decoded under the hub's lock. The MIME decoder skips line separators in the Base64
			// text.
			raw = Base64.getMimeDecoder().decode(hub.state().getJSONObject("ManualScene").optString("ChannelData", "AA=="));
		}
		// The result always has 48 entries: a shorter scene leaves the rest at 0, and extra bytes
		// are ignored.
		int[] rv = new int[48];
		for(int i = 0; i < Math.min(raw.length, 48); i++)
			rv[i] = raw[i] & 0xFF;
		return rv;
	}

	private static JSONArray ltpData()
	{
		synchronized(hub)
		{
			// Returns a copy parsed from the text, so callers can use it after the lock is
			// released without sharing the hub's array.
			return new JSONArray(hub.state().getJSONObject("ManualScene").getJSONArray("LtpData").toString());
		}
	}
}
