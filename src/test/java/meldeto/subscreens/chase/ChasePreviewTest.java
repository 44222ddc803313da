/*
 * Runs the whole chase preview in one ordered test. The hub is seeded with chase 2, which has
 * three steps, and chase 2 is made active. The test then opens the preview and checks the edit
 * target, the blend override and saving a new step as step 4, then saving it again. It also checks
 * which timing fields a chase step may edit and that copying onto an occupied step inserts. Each
 * check reads the newest request the hub recorded through last(), so the order of steps matters.
 */
package meldeto.subscreens.chase;

import static meldeto.AppFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.controls.SceneTimingField;
import meldeto.windows.TimingEdit;

class ChasePreviewTest
{
	@Test
	void previewsTheActiveChaseAppendsANewStepThenReplacesIt() throws Exception
	{
		AppFixture.start();
		// The state is seeded under the hub's lock before the chase screen opens, so the preview
		// loads this chase.
		synchronized (hub)
		{
			JSONArray steps = new JSONArray();
			for (int i = 1; i <= 3; i++)
				steps.put(new JSONObject().put("ChannelData", "AAA="));
			// The look key "0/2" holds chase 2's steps; the chase entry with the same number holds
			// its details.
			hub.state().getJSONObject("Looks").getJSONObject("CH").put("0/2", new JSONObject().put("Number", 2).put("Title", "Two").put("Steps", steps));
			hub.state().getJSONObject("Chases").put("2", new JSONObject().put("Pattern", 2).put("Title", "Two").put("ChaseRateBPM", 100).put("Blend", 0));
			hub.state().put("ActiveChase", 2);
		}
		click("Chase");
		click("Preview");
		PreviewScreen screen = find(PreviewScreen.class, s -> true);
		// Comparing through toMap makes the Target check ignore key order.
		waitFor("SetTarget CH 2 step 1", () -> !hub.received("/Edit/SetTarget").isEmpty()
			&& last("/Edit/SetTarget").getJSONObject("Target").toMap().equals(new JSONObject("{Area:CH,Number:2,Step:1}").toMap()));
		JSONObject get = last("/Data/Scenes/GetStep");
		assertEquals("CH", get.getString("Area"));
		assertEquals(1, get.getInt("Step"));

		JSlider blend = find(JSlider.class, s -> SwingUtilities.isDescendingFrom(s, screen));
		// Setting the slider to 30 must send a chase override carrying both the blend and pattern
		// 2.
		onEdt(() -> { blend.setValue(30); return null; });
		waitFor("SetChaseOverride", () -> last("/Edit/SetChaseOverride").getInt("Blend") == 30);
		assertEquals(2, last("/Edit/SetChaseOverride").getInt("Pattern"));

		ChaseSelector selector = find(ChaseSelector.class, s -> SwingUtilities.isDescendingFrom(s, screen));
		// A new step is empty, and saving it creates step 4, one past the three seeded steps.
		onEdt(() -> { selector.setCurrentStepNew(); return null; });
		find(JLabel.class, l -> "That chase step is empty.".equals(l.getText()));
		click("Save");
		find(JLabel.class, l -> "Chase step saved.\nPattern: 2 Step: 4".equals(l.getText()));
		JSONObject details = last("/Data/Chase/SetDetails");
		// The details sent with the save carry the slider's blend of 30, not the seeded 0.
		assertEquals(List.of(2, "Two", 100, 30), List.of(details.get("Pattern"), details.get("Title"), details.get("ChaseRateBPM"), details.get("Blend")));
		JSONObject sent = last("/Data/Scenes/SetStep");
		assertEquals("APPEND", sent.getString("OverwriteMode"));
		assertEquals("CH", sent.getString("Area"));
		assertEquals(2, sent.getInt("Number"));

		// the preview stays on the saved step 4; saving again replaces it
		assertEquals(4, onEdt(selector::getCurrentStep));
		// Because the preview stays on step 4, this save must REPLACE step 4 rather than append.
		click("Save");
		waitFor("a second SetStep", () -> hub.received("/Data/Scenes/SetStep").size() == 2);
		assertEquals("REPLACE", last("/Data/Scenes/SetStep").getString("OverwriteMode"));
		assertEquals(4, last("/Data/Scenes/SetStep").getInt("Step"));

		// chase timing: intensity up/wait and follow are not editable, colour fades are
		click("Timing");
		TimingEdit edit = find(TimingEdit.class, d -> true);
		List<SceneTimingField> fields = onEdt(() -> findAll(SceneTimingField.class, f -> SwingUtilities.isDescendingFrom(f, edit)));
		// For a chase step the follow time and the intensity fades and wait are disabled, while
		// the colour fade stays enabled.
		for (String name : List.of("Follow Time", "Up Fade", "Down Fade"))
			assertFalse(fields.stream().filter(f -> name.equals(f.getName())).findFirst().get().isEnabled(), name);
		assertFalse(fields.stream().filter(f -> "Wait".equals(f.getName())).findFirst().get().isEnabled());
		SceneTimingField colorFade = fields.stream().filter(f -> "Fade".equals(f.getName())).findFirst().get();
		assertTrue(colorFade.isEnabled());
		// the edited timing goes out with the next save
		onEdt(() -> { colorFade.setFloatValue(2f); return null; });
		click("Ok");
		waitFor("the editor to close", () -> findAll(TimingEdit.class, d -> true).isEmpty());
		click("Save");
		waitFor("a third SetStep", () -> hub.received("/Data/Scenes/SetStep").size() == 3);
		assertEquals(2.0, last("/Data/Scenes/SetStep").getDouble("ColorFade"));

		// copying onto an occupied chase step: "Insert" inserts a step
		click("Copy");
		meldeto.windows.CopyScene copy = find(meldeto.windows.CopyScene.class, c -> true);
		ChaseSelector to = find(ChaseSelector.class, s -> SwingUtilities.isDescendingFrom(s, copy));
		// Step 1 of pattern 2 is already occupied, so Save Copy asks first, and Insert sends the
		// copy with INSERT_STEP.
		onEdt(() -> { to.setCurrentPattern(2); to.setCurrentStep(1); return null; });
		click("Save Copy");
		click("Insert");
		waitFor("the copy to close", () -> findAll(meldeto.windows.CopyScene.class, c -> true).isEmpty());
		sent = last("/Data/Scenes/SetStep");
		assertEquals(List.of("CH", 2, 1, "INSERT_STEP"), List.of(sent.get("Area"), sent.get("Number"), sent.get("Step"), sent.get("OverwriteMode")));
	}
}
