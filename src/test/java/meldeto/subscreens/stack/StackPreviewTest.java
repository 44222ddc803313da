/*
 * Checks the cue preview against one stored cue, 4.0, that is placed straight into the hub state
 * before the preview opens through Cue and then Preview. Tests run in @Order order and build on
 * each other: cue 2.0 saved in the first test receives the timing saves of the second, and the
 * third copies it onto the taken 4.0 and walks back to 2.0. The last test switches to the Cue
 * Order preview, follows a running cue through StackRun, and leaves preview for RUN mode. Counts
 * of received SetStep messages add up across tests.
 */
package meldeto.subscreens.stack;

import static meldeto.AppFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.List;
import javax.swing.AbstractButton;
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
import meldeto.application.Application;
import meldeto.controls.SceneTimingField;
import meldeto.windows.TimingEdit;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StackPreviewTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
		// The hub state is changed under the hub's lock, the same lock other readers of that state
		// hold.
		synchronized (hub)
		{
			// Step 4.0 is the only stored step; its title and NextStep are checked again when the
			// Cue Order preview saves it in the last test.
			hub.state().getJSONObject("StackSteps").put("4.0", new JSONObject().put("Step", 4.0).put("Title", "Four")
				.put("NextStep", 1.0).put("UpFade", 2.0).put("ChannelData", "AAA="));
			hub.state().put("StackLinkOrder", new JSONArray(List.of(4.0)));
		}
		click("Cue");
		click("Preview");
		waitFor("preview", () -> Application.getMode() == Application.Mode.PREVIEW);
	}

	/**
	 * Picks a preview kind from the Change Preview menu and waits for its screen; asSubclass
	 * narrows the class to a Component for find.
	 */
	private static void preview(String how, Class<?> screen) throws Exception
	{
		click("Change Preview");
		click(how);
		find(screen.asSubclass(java.awt.Component.class), s -> true);
	}

	@Test
	@Order(1)
	void manualPreviewShowsAnEmptyCueAndSavesIt() throws Exception
	{
		preview("Manual", PreviewScreen.class);
		CueTextField cue = find(CueTextField.class, f -> true);
		// No step 2.0 is stored, so the screen reports an empty cue and aims the edit target at
		// 2.0.
		onEdt(() -> { cue.setCurrentStep(2.0); return null; });
		find(JLabel.class, l -> l.getText().equals("That cue #\nis empty."));
		assertEquals(2.0, last("/Edit/SetTarget").getJSONObject("Target").getDouble("StackStep"));
		// Cue emptied with backspace: Save stores nothing
		AbstractButton save = button("Save");
		onEdt(() ->
		{
			// Three backspaces clear "2.0", one per character, which leaves the field empty.
			for (int i = 0; i < 3; i++)
				cue.dispatchEvent(new KeyEvent(cue, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_BACK_SPACE, '\b'));
			save.doClick();
			return null;
		});
		// An empty cue field sends no SetStep at all.
		assertTrue(hub.received("/Data/Stack/SetStep").isEmpty());
		onEdt(() -> { cue.setCurrentStep(2.0); return null; });
		click("Save");
		waitFor("Stack/SetStep", () -> !hub.received("/Data/Stack/SetStep").isEmpty());
		JSONObject sent = last("/Data/Stack/SetStep");
		assertEquals(2.0, sent.getDouble("Step"));
		// A cue save carries follow and wait times.
		assertTrue(sent.has("FollowTime") && sent.has("WaitTime"));
		find(JLabel.class, l -> "Cue saved: 2.0".equals(l.getText()));
		// Next moves to the stored 4.0
		click("Next");
		// 4.0 is the only stored step after 2.0, so Next lands on it.
		waitFor("cue 4.0", () -> cue.getCurrentStepAsDouble() == 4.0);
	}

	@Test
	@Order(2)
	void timingEditorChangesGoOutWithTheNextSaveAndCancelRestores() throws Exception
	{
		click("Timing");
		TimingEdit edit = find(TimingEdit.class, d -> true);
		// Only the "Fade" field inside this timing dialog is edited; its value is sent as
		// ColorFade.
		SceneTimingField colorFade = find(SceneTimingField.class, f -> "Fade".equals(f.getName()) && SwingUtilities.isDescendingFrom(f, edit));
		onEdt(() -> { colorFade.setFloatValue(2f); return null; });
		click("Ok");
		waitFor("the editor to close", () -> findAll(TimingEdit.class, d -> true).isEmpty());
		click("Save");
		// The first SetStep came from the previous test, so this save is the second.
		waitFor("a second save", () -> hub.received("/Data/Stack/SetStep").size() == 2);
		// Ok keeps the changed fade, which the next Save sends as ColorFade 2.0.
		assertEquals(2.0, last("/Data/Stack/SetStep").getDouble("ColorFade"));

		click("Timing");
		TimingEdit again = find(TimingEdit.class, d -> true);
		SceneTimingField fade = find(SceneTimingField.class, f -> "Fade".equals(f.getName()) && SwingUtilities.isDescendingFrom(f, again));
		onEdt(() -> { fade.setFloatValue(5f); return null; });
		click("Cancel");
		waitFor("the editor to close", () -> findAll(TimingEdit.class, d -> true).isEmpty());
		click("Save");
		waitFor("a third save", () -> hub.received("/Data/Stack/SetStep").size() == 3);
		// Cancel throws away the 5, so the third save still sends the 2.0 kept from Ok.
		assertEquals(2.0, last("/Data/Stack/SetStep").getDouble("ColorFade"));
	}

	@Test
	@Order(3)
	void copyToATakenCueOffersTheInsertChoices() throws Exception
	{
		click("Copy");
		meldeto.windows.CopyScene copy = find(meldeto.windows.CopyScene.class, c -> true);
		CueTextField to = find(CueTextField.class, f -> SwingUtilities.isDescendingFrom(f, copy));
		// 4.0 is already stored, so saving the copy there asks how to insert it.
		onEdt(() -> { to.setCurrentStep(4.0); return null; });
		int before = hub.received("/Data/Stack/SetStep").size();
		click("Save Copy");
		GetInsertChoicesDialog choices = find(GetInsertChoicesDialog.class, d -> true);
		find(JLabel.class, l -> "As 3.0".equals(l.getText()));
		// The choices offered are the neighbours 3.0 and 5.0 of the taken 4.0.
		find(JLabel.class, l -> "As 5.0".equals(l.getText()));
		// Cancel in the prompt saves nothing and keeps the copy dialog open
		click(choices, "Cancel");
		waitFor("the prompt to close", () -> findAll(GetInsertChoicesDialog.class, d -> true).isEmpty());
		assertEquals(before, hub.received("/Data/Stack/SetStep").size());
		click("Save Copy");
		GetInsertChoicesDialog again = find(GetInsertChoicesDialog.class, d -> true);
		click(again, "Insert After");
		waitFor("the copy to close", () -> findAll(meldeto.windows.CopyScene.class, c -> true).isEmpty());
		// Insert After stores the copy as 5.0.
		assertEquals(5.0, last("/Data/Stack/SetStep").getDouble("Step"));
		// Previous walks back from 4.0 to 2.0
		CueTextField cue = find(CueTextField.class, f -> f.isShowing() && !SwingUtilities.isDescendingFrom(f, copy));
		click("Previous");
		// From 4.0 the previous stored step is 2.0, saved in the first test.
		waitFor("cue 2.0", () -> cue.getCurrentStepAsDouble() == 2.0);
	}

	@Test
	@Order(4)
	void cueOrderPreviewFollowsTheRunningCueAndKeepsItsFields() throws Exception
	{
		preview("Cue Order", MainScreen.AsPreview.class);
		synchronized (hub)
		{
			// A running stack with InStep 4.0 makes the Cue Order preview aim its edit at 4.0, and
			// the Save button shows that number.
			hub.state().put("StackRun", new JSONObject().put("IsOn", true).put("InStep", 4.0).put("OutStep", 0));
		}
		AbstractButton save = button("Save 4.0");
		assertEquals(4.0, last("/Edit/SetTarget").getJSONObject("Target").getDouble("StackStep"));
		int before = hub.received("/Data/Stack/SetStep").size();
		// The click is queued on the EDT so the test thread can wait on the hub for the result.
		SwingUtilities.invokeLater(save::doClick);
		waitFor("Stack/SetStep", () -> hub.received("/Data/Stack/SetStep").size() == before + 1);
		JSONObject sent = last("/Data/Stack/SetStep");
		assertEquals(4.0, sent.getDouble("Step"));
		assertEquals("Four", sent.getString("Title"));
		// The save keeps the title and NextStep stored with 4.0 before the preview opened.
		assertEquals(1.0, sent.getDouble("NextStep"));
		find(JLabel.class, l -> "Saved".equals(l.getText()) && l.isShowing());
		// the stack stops: the preview leaves the edit
		synchronized (hub)
		{
			// Setting IsOn false stops the stack; the preview then sends Edit/Exit and hides its
			// Save button.
			hub.state().put("StackRun", new JSONObject().put("IsOn", false));
		}
		waitFor("Edit/Exit", () -> !hub.received("/Edit/Exit").isEmpty() && !save.isShowing());
		click("Exit Preview");
		waitFor("RUN", () -> Application.getMode() == Application.Mode.RUN);
		find(MainScreen.AsNonPreview.class, s -> true);
	}
}
