/*
 * Tests the Record window by driving it through on-screen buttons and console keys against the hub
 * that AppFixture exposes. Each test seeds the hub's JSON state under the hub's lock, opens the
 * window with the Record button and sets selections on the event thread. It then waits for the
 * expected save buttons and checks the last body the hub received on a path. Every test shares one
 * started application and one hub state, and nothing in this class resets that state between
 * tests. Each test therefore ends by closing its window, so the next open() finds exactly one.
 */
package meldeto.windows.record;

import static meldeto.AppFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.stack.CueTextField;
import meldeto.subscreens.submaster.selectorControl;
import meldeto.sysio.Area;

class RecordWindowTest
{
	/**
	 * Runs once for the whole class, so every test works against the same running application and
	 * hub.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	/**
	 * Returns the first RecordWindow found; the predicate accepts any, so this relies on the
	 * previous test having waited for its own window to close.
	 */
	private static RecordWindow open() throws Exception
	{
		click("Record");
		return find(RecordWindow.class, w -> true);
	}

	/**
	 * Waits until no RecordWindow is left at all, which is also what lets the next open() pick the
	 * right one.
	 */
	private static void closed() throws Exception
	{
		waitFor("the Record window to close", () -> findAll(RecordWindow.class, w -> true).isEmpty());
	}

	/**
	 * Collects the texts of every JButton starting with Save, Replace, Insert or Append, in the
	 * order findAll returns them; "Insert Before as 0.5" matches through the Insert prefix.
	 */
	private static List<String> shownButtons(RecordWindow w)
	{
		return findAll(JButton.class, b -> b.getText() != null && b.getText().matches("(Save|Replace|Insert|Append).*")).stream()
			.map(AbstractButton::getText).toList();
	}

	/**
	 * The comparison is an ordered list equality, so the expected names must be given in the order
	 * the buttons are found, not in screen meaning.
	 */
	private static void waitButtons(RecordWindow w, String... expected) throws Exception
	{
		try
		{
			waitFor("the save buttons " + List.of(expected), () -> shownButtons(w).equals(List.of(expected)));
		}
		catch (AssertionError e)
		{
			// Appends the buttons actually shown at failure time, read again on the event thread,
			// so a timeout says what was offered instead.
			throw new AssertionError(e.getMessage() + ", shown: " + onEdt(() -> shownButtons(w)));
		}
	}

	/**
	 * state() hands out the live object, so it is read while holding the hub's lock; optString
	 * gives "" for an LED that was never set, so the callers' equals checks never meet null.
	 */
	private static String led(String id)
	{
		synchronized (hub)
		{
			return hub.state().getJSONObject("Leds").optString(id);
		}
	}

	@Test
	void stackTabSavesAFreeCueUnderItsNumber() throws Exception
	{
		RecordWindow w = open();
		click(w, "Cue");
		CueTextField cue = find(CueTextField.class, f -> true);
		// The field is changed on the event thread; the wait that follows covers the window
		// recomputing its buttons afterwards.
		onEdt(() -> { cue.setCurrentStep(7.0); return null; });
		// 7.0 is not a seeded cue number, so the only choice is a plain save under that number.
		waitButtons(w, "Save as 7.0");
		click("Save as 7.0");
		closed();
		assertEquals(7.0, last("/Data/Stack/SetStep").getDouble("Step"));
	}

	@Test
	void takenCuesOfferReplaceAndInsertBeforeAndAfterOnTheTenthGrid() throws Exception
	{
		synchronized (hub)
		{
			// Cues are seeded both as steps keyed by their one-decimal text and in the link order,
			// so both lists agree when the window asks for them.
			hub.state().getJSONObject("StackSteps").put("1.0", new JSONObject().put("Step", 1.0)).put("2.0", new JSONObject().put("Step", 2.0))
				.put("2.9", new JSONObject().put("Step", 2.9)).put("3.0", new JSONObject().put("Step", 3.0));
			hub.state().put("StackLinkOrder", new JSONArray(List.of(1.0, 2.0, 2.9, 3.0)));
		}
		RecordWindow w = open();
		click(w, "Cue");
		CueTextField cue = find(CueTextField.class, f -> true);
		// 1.04 lies on the 0.1 grid as 1.0, which is taken
		onEdt(() -> { cue.setCurrentStep(1.04); return null; });
		// 0.5 is the tenth-grid point halfway between 0 and the taken 1.0, and 1.5 is halfway
		// between 1.0 and the next cue, 2.0.
		waitButtons(w, "Insert Before as 0.5", "Replace 1.0", "Insert After as 1.5");
		// no free number between 2.9 and 3.0: no Insert Before
		onEdt(() -> { cue.setCurrentStep(3.0); return null; });
		// With no cue after 3.0, the After choice is the next whole number, 4.0.
		waitButtons(w, "Replace 3.0", "Insert After as 4.0");
		onEdt(() -> { cue.setCurrentStep(1.0); return null; });
		// Back on 1.0 the offer is Insert After as 1.5 again, and clicking it saves a new cue
		// under 1.5.
		click("Insert After as 1.5");
		closed();
		assertEquals(1.5, last("/Data/Stack/SetStep").getDouble("Step"));
		RecordWindow again = open();
		click(again, "Cue");
		CueTextField cueAgain = find(CueTextField.class, f -> true);
		onEdt(() -> { cueAgain.setCurrentStep(1.0); return null; });
		// Now that 1.5 exists, the After choice for 1.0 changes, but Before stays 0.5; that is why
		// only containment is checked here.
		waitFor("the choices for 1.0", () -> shownButtons(again).contains("Insert Before as 0.5"));
		click("Insert Before as 0.5");
		closed();
		assertEquals(0.5, last("/Data/Stack/SetStep").getDouble("Step"));
	}

	@Test
	void submasterTabSavesWithTheOverwriteModeOfEachButton() throws Exception
	{
		synchronized (hub)
		{
			// A submaster on page 1, number 1, with a single step, so step 1 of it counts as
			// occupied.
			hub.state().getJSONObject("Looks").getJSONObject("SM").put("1/1", new JSONObject().put("Page", 1).put("Number", 1)
				.put("Title", "A").put("Steps", new JSONArray().put(new JSONObject().put("UpFade", 1.0))));
		}
		// Each pair is a button label and the OverwriteMode expected in the SetStep body it sends.
		String[][] buttons = {{"Replace step", "REPLACE"}, {"Insert Step", "INSERT_STEP"}, {"Insert Playback", "INSERT_LIST"}};
		for (String[] b : buttons)
		{
			// Saving closes the window, so each mode starts from a freshly opened one.
			RecordWindow w = open();
			click(w, "Playback");
			selectorControl sel = find(selectorControl.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
			onEdt(() -> { sel.setSelection(Area.SUBMASTERS, 1, 1, 1); return null; });
			// An occupied step offers all three choices; the order follows shownButtons, not the
			// order of the pairs array.
			waitButtons(w, "Insert Playback", "Insert Step", "Replace step");
			if (b[1].equals("REPLACE"))
				hardwareClick("RECORD");                 // the default button of an occupied step
			else
				click(w, b[0]);
			closed();
			JSONObject sent = last("/Data/Scenes/SetStep");
			assertEquals(b[1], sent.getString("OverwriteMode"));
			assertEquals("SM", sent.getString("Area"));
			assertEquals(1, sent.getInt("Page"));
			assertEquals(1, sent.getInt("Number"));
			assertEquals(1, sent.getInt("Step"));
		}
		// a free step: only "Save new step", which appends
		RecordWindow w = open();
		selectorControl sel = find(selectorControl.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
		onEdt(() -> { sel.setSelection(Area.SUBMASTERS, 2, 5, 1); return null; });
		waitButtons(w, "Save new step");
		click(w, "Save new step");
		closed();
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals("APPEND", sent.getString("OverwriteMode"));
		assertEquals(2, sent.getInt("Page"));
		assertEquals(5, sent.getInt("Number"));
	}

	@Test
	void keysSwitchTabsAndSaveQuickLooksAndChases() throws Exception
	{
		RecordWindow w = open();
		// RECORD blinks while the window is open and, as checked further down, is OFF again once
		// it closes.
		waitFor("RECORD blinking", () -> led("RECORD").equals("BLINK"));
		hardwareClick("STACK");
		waitFor("the Stack tab", () -> !findAll(CueTextField.class, f -> true).isEmpty() && led("STACK").equals("ON"));
		// The first SUBMASTER press gives the Playback tab and the second gives the Quick Look
		// tab, as the two waits show.
		hardwareClick("SUBMASTER");
		waitFor("the Playback tab", () -> shownButtons(w).contains("Save new step") || shownButtons(w).contains("Replace step"));
		hardwareClick("SUBMASTER");
		waitButtons(w, "Save new Quick Look");
		selectorControl ql = find(selectorControl.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
		// A quick look is chosen with a null page, and the body sent must then leave Page out
		// entirely.
		onEdt(() -> { ql.setSelection(Area.QUICKLOOK, null, 3); return null; });
		hardwareClick("RECORD");
		closed();
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals("QL", sent.getString("Area"));
		assertEquals(3, sent.getInt("Number"));
		assertFalse(sent.has("Page"));
		assertEquals("APPEND", sent.getString("OverwriteMode"));
		assertEquals("OFF", led("RECORD"));
		assertEquals("ON", led("RUN"));

		RecordWindow again = open();
		hardwareClick("CHASE");
		ChaseSelector chases = find(ChaseSelector.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, again));
		onEdt(() -> { chases.setCurrentPattern(2); return null; });
		// A chase pattern offers only an append; the body sent carries Step 0 and goes after a
		// SetDetails for the same pattern.
		waitButtons(again, "Append new step");
		click(again, "Append new step");
		closed();
		assertEquals(2, last("/Data/Chase/SetDetails").getInt("Pattern"));
		// Reuses the variable from the quick look save; last() now returns the chase's newer
		// SetStep body.
		sent = last("/Data/Scenes/SetStep");
		assertEquals("CH", sent.getString("Area"));
		assertEquals(2, sent.getInt("Number"));
		assertEquals(0, sent.getInt("Step"));
		assertEquals("APPEND", sent.getString("OverwriteMode"));
	}

	@Test
	void timingFieldsFollowTheAreaAndDefaultsApply() throws Exception
	{
		RecordWindow w = open();
		hardwareClick("STACK");
		click(w, "Show Timing");
		TimingControls timing = find(TimingControls.class, x -> true);
		click(w, "Apply Default Timing");
		// Only checks that the defaults were requested; their values are not asserted.
		waitFor("the defaults", () -> !hub.received("/Data/Show/GetDefaults").isEmpty());
		// the stack sends follow and wait times, a quick look (no steps) sends neither
		hardwareClick("SUBMASTER");
		hardwareClick("SUBMASTER");
		waitFor("the Quick Look tab", () -> shownButtons(w).contains("Save new Quick Look") || shownButtons(w).contains("Replace Quick Look"));
		// The triples are Follow, Wait and Up Fade, in the order enabled() reads them: a quick
		// look disables only Follow, a chase disables all three, and the stack enables all three.
		assertEquals(List.of(false, true, true), enabled(timing));
		hardwareClick("CHASE");
		waitFor("the Chase tab", () -> !findAll(ChaseSelector.class, x -> true).isEmpty());
		assertEquals(List.of(false, false, false), enabled(timing));
		hardwareClick("STACK");
		waitFor("the Stack tab", () -> !findAll(CueTextField.class, f -> true).isEmpty());
		assertEquals(List.of(true, true, true), enabled(timing));
		JSONObject stack = onEdt(() -> w.getSceneData(Area.STACK));
		JSONObject quickLook = onEdt(() -> w.getSceneData(Area.QUICKLOOK));
		assertTrue(stack.has("FollowTime") && stack.has("WaitTime") && stack.has("ColorFade"));
		// Of the timing keys, a quick look's scene data keeps ColorFade but has neither FollowTime
		// nor WaitTime.
		assertTrue(!quickLook.has("FollowTime") && !quickLook.has("WaitTime") && quickLook.has("ColorFade"));
		// Leaves the window with the shamrock key instead of a save, and the test then expects the
		// window to close.
		hardwareClick("KEY_SHAMROCK");
		closed();
	}

	@Test
	void deleteDialogsRemoveStepsAndWholeLooks() throws Exception
	{
		synchronized (hub)
		{
			JSONObject looks = hub.state().getJSONObject("Looks");
			// Each look gets its own copy of the two steps through the toString round trip, since
			// one JSONArray put under several keys would be a single shared array.
			JSONArray two = new JSONArray().put(new JSONObject().put("UpFade", 1.0)).put(new JSONObject().put("UpFade", 2.0));
			looks.getJSONObject("SM").put("4/7", new JSONObject().put("Page", 4).put("Number", 7).put("Title", "").put("Steps", two));
			looks.getJSONObject("QL").put("0/9", new JSONObject().put("Number", 9).put("Title", "").put("Steps", new JSONArray(two.toString())));
			looks.getJSONObject("CH").put("0/5", new JSONObject().put("Number", 5).put("Title", "").put("Steps", new JSONArray(two.toString())));
			// The chase pattern also needs an entry under Chases, with its title, for the chase
			// list to show "Pattern 5: Five".
			hub.state().getJSONObject("Chases").put("5", new JSONObject().put("Pattern", 5).put("Title", "Five").put("ChaseRateBPM", 120).put("Blend", 0));
		}
		RecordWindow w = open();
		click(w, "Playback");
		click(w, "Delete...");
		meldeto.subscreens.submaster.DeleteDialog looks = find(meldeto.subscreens.submaster.DeleteDialog.class, d -> true);
		click(looks, "View Steps");
		meldeto.controls.ListBox list = find(meldeto.controls.ListBox.class, l -> javax.swing.SwingUtilities.isDescendingFrom(l, looks));
		waitFor("the steps of page 4 playback 7", () -> row(list, "Page 4 Playback 7") >= 0 && row(list, "   Step 2") >= 0);
		// Two rows below the look's header is the "   Step 2" row (header, then Step 1, then Step
		// 2), so the request must name step 2 only.
		onEdt(() -> { list.setSelectedIndex(row(list, "Page 4 Playback 7") + 2); return null; });
		click(looks, "Delete");
		waitFor("DeleteSteps", () -> !hub.received("/Data/Scenes/DeleteSteps").isEmpty());
		JSONObject sent = last("/Data/Scenes/DeleteSteps");
		// The wait for "Quick Look 9" below also covers the list reloading after this deletion.
		assertEquals(List.of("SM", 4, 7, List.of(2)), List.of(sent.get("Area"), sent.get("Page"), sent.get("Number"), sent.getJSONArray("Steps").toList()));
		waitFor("Quick Look 9", () -> row(list, "Quick Look 9") >= 0);
		// Selecting a look's header row instead of a step deletes the whole look.
		onEdt(() -> { list.setSelectedIndex(row(list, "Quick Look 9")); return null; });
		click(looks, "Delete");
		waitFor("DeleteEntireLook", () -> !hub.received("/Data/Scenes/DeleteEntireLook").isEmpty());
		sent = last("/Data/Scenes/DeleteEntireLook");
		assertEquals(List.of("QL", 9), List.of(sent.get("Area"), sent.get("Number")));
		click(looks, "Cancel");
		waitFor("the dialog to close", () -> findAll(meldeto.subscreens.submaster.DeleteDialog.class, d -> true).isEmpty());

		click(w, "Chase");
		click(w, "Delete...");
		meldeto.subscreens.chase.DeleteDialog chases = find(meldeto.subscreens.chase.DeleteDialog.class, d -> true);
		meldeto.controls.ListBox chaseList = find(meldeto.controls.ListBox.class, l -> javax.swing.SwingUtilities.isDescendingFrom(l, chases));
		waitFor("pattern 5", () -> row(chaseList, "Pattern 5: Five") >= 0);
		// One row below the chase header is its first step, so this deletion names step 1 and
		// needs the Yes confirmation.
		onEdt(() -> { chaseList.setSelectedIndex(row(chaseList, "Pattern 5: Five") + 1); return null; });
		click(chases, "Delete");
		click("Yes");
		// An earlier DeleteSteps for the submaster is already logged, so the wait only ends once
		// the newest body is for the chase area.
		waitFor("DeleteSteps of the chase", () -> last("/Data/Scenes/DeleteSteps").getString("Area").equals("CH"));
		sent = last("/Data/Scenes/DeleteSteps");
		assertEquals(List.of(5, List.of(1)), List.of(sent.get("Number"), sent.getJSONArray("Steps").toList()));
		// Waits until the list is reloaded with one step, i.e. no "\tStep 2" row two places below
		// the header, before the header is selected.
		waitFor("pattern 5 with one step", () -> {
			int p = row(chaseList, "Pattern 5: Five");
			return p >= 0 && !(p + 2 < chaseList.getModel().getSize() && "\tStep 2".equals(chaseList.getModel().getElementAt(p + 2).toString()));
		});
		onEdt(() -> { chaseList.setSelectedIndex(row(chaseList, "Pattern 5: Five")); return null; });
		click(chases, "Delete");
		click("Yes");
		// As above, the quick look's DeleteEntireLook is already logged, so the area tells the new
		// request apart.
		waitFor("DeleteEntireLook of the chase", () -> last("/Data/Scenes/DeleteEntireLook").getString("Area").equals("CH"));
		assertEquals(5, last("/Data/Scenes/DeleteEntireLook").getInt("Number"));
		click(chases, "Cancel");
		waitFor("the dialog to close", () -> findAll(meldeto.subscreens.chase.DeleteDialog.class, d -> true).isEmpty());
		hardwareClick("KEY_SHAMROCK");
		closed();
	}

	@Test
	void deletingTheSelectedPlaybackOffersSaveNewStep() throws Exception
	{
		synchronized (hub)
		{
			// A one-step submaster on page 5, number 3, selected below so that it is occupied when
			// the dialog deletes it.
			hub.state().getJSONObject("Looks").getJSONObject("SM").put("5/3", new JSONObject().put("Page", 5).put("Number", 3).put("Title", "")
				.put("Steps", new JSONArray().put(new JSONObject().put("UpFade", 1.0))));
		}
		RecordWindow w = open();
		click(w, "Playback");
		selectorControl sel = find(selectorControl.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
		onEdt(() -> { sel.setSelection(Area.SUBMASTERS, 5, 3, 1); return null; });
		waitButtons(w, "Insert Playback", "Insert Step", "Replace step");
		click(w, "Delete...");
		meldeto.subscreens.submaster.DeleteDialog looks = find(meldeto.subscreens.submaster.DeleteDialog.class, d -> true);
		meldeto.controls.ListBox list = find(meldeto.controls.ListBox.class, l -> javax.swing.SwingUtilities.isDescendingFrom(l, looks));
		waitFor("page 5 playback 3", () -> row(list, "Page 5 Playback 3") >= 0);
		onEdt(() -> { list.setSelectedIndex(row(list, "Page 5 Playback 3")); return null; });
		click(looks, "Delete");
		// Waits for the list to drop the look before cancelling, so the window sees the deletion
		// first.
		waitFor("the look deleted", () -> row(list, "Page 5 Playback 3") < 0);
		click(looks, "Cancel");
		// With the selected playback gone, its step counts as free again and only the append
		// choice is left.
		waitButtons(w, "Save new step");
		hardwareClick("KEY_SHAMROCK");
		closed();
	}

	@Test
	void playbackPropertiesFromTheRecordWindowAndSwallowedModeKeys() throws Exception
	{
		synchronized (hub)
		{
			// Two steps, so the playback can be selected at step 1 as an occupied step.
			hub.state().getJSONObject("Looks").getJSONObject("SM").put("6/8", new JSONObject().put("Page", 6).put("Number", 8).put("Title", "")
				.put("Steps", new JSONArray().put(new JSONObject().put("UpFade", 1.0)).put(new JSONObject().put("UpFade", 2.0))));
		}
		RecordWindow w = open();
		click(w, "Playback");
		selectorControl sel = find(selectorControl.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
		onEdt(() -> { sel.setSelection(Area.SUBMASTERS, 6, 8, 1); return null; });
		waitButtons(w, "Insert Playback", "Insert Step", "Replace step");
		click(w, "Playback Properties");
		meldeto.subscreens.submaster.playbackproperties.PlaybackPropertiesDialog dlg =
			find(meldeto.subscreens.submaster.playbackproperties.PlaybackPropertiesDialog.class, d -> true);
		javax.swing.JCheckBox loop = find(javax.swing.JCheckBox.class, c -> javax.swing.SwingUtilities.isDescendingFrom(c, dlg));
		// The check box is clicked on the event thread and not waited for; the Flags assertion
		// below shows it took effect before the save.
		javax.swing.SwingUtilities.invokeLater(loop::doClick);
		click(dlg, "Save & Exit");
		// Requires number 8 as well, so a SetProperties logged by an earlier test cannot end the
		// wait.
		waitFor("SetProperties", () -> !hub.received("/Data/Scenes/SetProperties").isEmpty()
			&& last("/Data/Scenes/SetProperties").getInt("Number") == 8);
		JSONObject sent = last("/Data/Scenes/SetProperties");
		assertEquals(6, sent.getInt("Page"));
		assertEquals("LOOP", sent.getJSONObject("Parameters").getString("Flags"));
		// SETUP and STAGE are swallowed while the window is open
		hardwareClick("SETUP");
		hardwareClick("STAGE");
		hardwareClick("CHASE");
		find(ChaseSelector.class, x -> javax.swing.SwingUtilities.isDescendingFrom(x, w));
		// The application stays in RUN mode and the window stays shown, so SETUP and STAGE changed
		// neither.
		assertEquals(meldeto.application.Application.Mode.RUN, onEdt(meldeto.application.Application::getMode));
		assertTrue(onEdt(w::isShowing));
		hardwareClick("KEY_SHAMROCK");
		closed();
	}

	/**
	 * Scans the list model from the top and compares each element's toString exactly; -1 means no
	 * such row, which is why callers test for >= 0.
	 */
	private static int row(javax.swing.JList<?> list, String text)
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (text.equals(list.getModel().getElementAt(i).toString()))
				return i;
		return -1;
	}

	/** Follow, (intensity) Wait and Up Fade of the Record window's timing panel: enabled or not. */
	private static List<Boolean> enabled(TimingControls timing) throws Exception
	{
		// The fields are looked up on the event thread, and each one is matched by its component
		// name; get() throws if a name is missing.
		List<meldeto.controls.SceneTimingField> fields = onEdt(() -> findAll(meldeto.controls.SceneTimingField.class,
			f -> javax.swing.SwingUtilities.isDescendingFrom(f, timing)));
		return List.of("Follow Time", "Wait", "Up Fade").stream()
			.map(n -> fields.stream().filter(f -> n.equals(f.getName())).findFirst().get().isEnabled()).toList();
	}
}
