/*
 * Tests how hardware button events from the hub drive the UI. Number keys type into the focused
 * field, CLEAR deletes a character or cancels a dialog, and ENTER clicks the default button unless
 * CLEAR is held. Arrows move the focus and step values, and soft menu key 6 sends a manual scene.
 * A registered listener also sees the press, click and release timing. Events are injected with
 * queue and hardwareClick, and every check waits for its effect. All tests share one running app,
 * so the dialog tests wait for their dialogs to close and the arrows test goes back to Stage.
 */
package meldeto.realtime;

import static meldeto.AppFixture.event;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.queue;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.controls.IntegerField;
import meldeto.controls.SceneTimingField;
import meldeto.windows.PanelDialogBase;
import meldeto.windows.WorkLightIntensity;

class HardwareInputTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	@Test
	void keysTypeIntoTheFocusedFieldClearDeletesAndEnterClicksTheDefaultButtonUnlessShifted() throws Exception
	{
		// PAGE opens the page dialog, whose Page field takes the focus.
		hardwareClick("PAGE");
		IntegerField page = find(IntegerField.class, f -> "Page".equals(f.getName()));
		waitFor("page field focus", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == page);
		hardwareClick("KEY_4");
		hardwareClick("KEY_2");
		waitFor("42 typed", () -> "42".equals(page.getText()));
		hardwareClick("CLEAR");
		// One CLEAR deletes only the last character, so "42" becomes "4".
		waitFor("one char deleted", () -> "4".equals(page.getText()));
		// ENTER with CLEAR held does not click Go; CLEAR's release after another button is no click.
		queue(event("BUTTON_PRESSED", "CLEAR"));
		hardwareClick("ENTER");
		queue(event("BUTTON_RELEASED", "CLEAR"));
		hardwareClick("KEY_2");
		// Getting "42" shows that CLEAR's release deleted nothing after ENTER was pressed; the
		// next line shows that ENTER left the dialog open.
		waitFor("2 typed", () -> "42".equals(page.getText()));
		assertTrue(onEdt(PanelDialogBase::hasOpenDialogs));
		hardwareClick("CLEAR");
		waitFor("one char deleted", () -> "4".equals(page.getText()));
		// Without CLEAR held, ENTER clicks the default button, which closes the dialog and sets
		// page 4 on the hub.
		hardwareClick("ENTER");
		waitFor("dialog closed", () -> !PanelDialogBase.hasOpenDialogs());
		synchronized(hub)
		{
			assertEquals(4, hub.state().getInt("Page"));
		}
	}

	@Test
	void clearCancelsADialogWithoutAFocusedTextField() throws Exception
	{
		// The lamp button is found by its tooltip; the click is queued on the EDT without waiting,
		// and find then waits for its dialog.
		AbstractButton lamp = find(AbstractButton.class, b -> "Littlite Intensity".equals(b.getToolTipText()));
		SwingUtilities.invokeLater(lamp::doClick);
		find(WorkLightIntensity.class, d -> true);
		hardwareClick("CLEAR");
		waitFor("dialog cancelled", () -> !PanelDialogBase.hasOpenDialogs());
	}

	@Test
	void arrowsMoveTheFocusAndStepNumbers() throws Exception
	{
		AppFixture.click("Playback");
		AppFixture.click("Preview");
		SceneTimingField upFade = find(SceneTimingField.class, f -> "Up Fade".equals(f.getName()));
		onEdt(upFade::requestFocusInWindow);
		waitFor("Up Fade focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == upFade);
		// RIGHT only has to move the focus somewhere else; LEFT must bring it back to Up Fade.
		hardwareClick("RIGHT");
		waitFor("focus moved right", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() != upFade);
		hardwareClick("LEFT");
		waitFor("focus back", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == upFade);
		String before = onEdt(upFade::getText);
		hardwareClick("UP");
		waitFor("UP stepped the value", () -> !before.equals(upFade.getText()));
		AppFixture.click("Exit Preview");
		// The mode must be back to RUN before Stage is clicked, so that the manual screen appears.
		waitFor("back on Stage", () -> meldeto.application.Application.getMode() == meldeto.application.Application.Mode.RUN);
		AppFixture.click("Stage");
		find(meldeto.subscreens.run.ManualScreen.class, m -> true);
	}

	@Test
	void softMenuKeySixRunsClearAll() throws Exception
	{
		// Only SetManualScene requests made after this count are proof of Clear All.
		int before = hub.received("/System/SetManualScene").size();
		queue(event("BUTTON_CLICK", "SOFTMENU").put("InstanceID", 6));
		waitFor("Clear All download", () -> hub.received("/System/SetManualScene").size() > before);
	}

	@Test
	void releaseWithinOneSecondAddsAClickAndArrowsRepeat() throws Exception
	{
		// The listener adds entries as events arrive while the test thread reads the list, so the
		// list is copy-on-write.
		List<String> seen = new CopyOnWriteArrayList<>();
		// Each entry is the event type and button, for example "PRESS KEY_5".
		HardwareButtonProcessor recorder = evt -> seen.add(evt.getEventType() + " " + evt.getButton());
		onEdt(() -> { RealTimeUpdates.addHardwareButtonListener(recorder); return null; });
		try
		{
			queue(event("BUTTON_PRESSED", "KEY_5"));
			queue(event("BUTTON_RELEASED", "KEY_5"));
			waitFor("quick release", () -> seen.size() == 3);
			// A quick release puts a CLICK between PRESS and RELEASE.
			assertEquals(List.of("PRESS KEY_5", "CLICK KEY_5", "RELEASE KEY_5"), seen);

			seen.clear();
			queue(event("BUTTON_PRESSED", "KEY_6"));
			waitFor("press", () -> seen.size() == 1);
			// Holding KEY_6 for 1100 ms, past one second, leaves out the CLICK.
			Thread.sleep(1100);
			queue(event("BUTTON_RELEASED", "KEY_6"));
			waitFor("slow release", () -> seen.size() == 2);
			assertEquals(List.of("PRESS KEY_6", "RELEASE KEY_6"), seen);

			seen.clear();
			queue(event("BUTTON_PRESSED", "DOWN"));
			// A held arrow starts repeating CLICK events; three are enough to prove it repeats.
			waitFor("repeats after 1.1 s, then every 150 ms", () -> seen.stream().filter("CLICK DOWN"::equals).count() >= 3);
			queue(event("BUTTON_RELEASED", "DOWN"));
			waitFor("release", () -> seen.contains("RELEASE DOWN"));
			long clicks = seen.stream().filter("CLICK DOWN"::equals).count();
			// After the release, 400 ms is longer than the repeat interval, so an unchanged count
			// shows the repeats stopped.
			Thread.sleep(400);
			assertEquals(clicks, seen.stream().filter("CLICK DOWN"::equals).count());
		}
		finally
		{
			// The listener is removed even on failure, so later tests see no extra recorder.
			onEdt(() -> { RealTimeUpdates.removeHardwareButtonListener(recorder); return null; });
		}
	}
}
