/*
 * Drives the running Swing application through AppFixture helpers and checks both the window and
 * the requests and state recorded by HubStandIn. Each test starts from a fresh start() with RUN
 * mode and the STAGE submode set on the event-dispatch thread. Input goes in as clicks or as
 * hardware events queued on the hub. Tests then wait for the expected screen class and read the
 * hub's Mode and SubMode strings under its lock. The shutdown test carries the highest @Order so
 * that it runs after every other test, because confirming it closes the application window.
 */
package meldeto.windows;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.event;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.queue;
import static meldeto.AppFixture.received;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import hub.HubStandIn;
import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.application.Application.Mode;
import meldeto.application.Application.SubMode;
import meldeto.controls.LevelSlider;
import meldeto.subscreens.chase.RunScreen;
import meldeto.subscreens.run.ManualScreen;
import meldeto.subscreens.setup.MainSubScreen;
import meldeto.subscreens.stack.MainScreen;
import meldeto.subscreens.superfaders.Run;

/** Header, mode tabs, submode buttons, preview and the hardware mode keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest
{
	/**
	 * Hub returned by this test's start(); received() counts and hubState() read from it.
	 */
	private HubStandIn hub;

	@BeforeEach
	void runStage() throws Exception
	{
		hub = AppFixture.start();
		onEdt(() ->
		{
			// The mode is set before the submode: recordModeFromStageMovesToTheStack shows that a
			// mode change can replace the submode, so STAGE must come second to stick.
			Application.ChangeMode(Mode.RUN);
			Application.ChangeSubMode(SubMode.STAGE, false);
			// onEdt runs a value-returning callable; null because only the side effect matters.
			return null;
		});
	}

	@Test
	void setupTabDisablesTheHeaderAndRunReturnsToTheSubmodeScreen() throws Exception
	{
		// Chase is chosen first so that leaving Setup must bring back the Chase screen, not the
		// Stage screen set in runStage.
		click("Chase");
		find(RunScreen.class, s -> true);
		click("Setup");
		// The hub learns the mode asynchronously, so this polls instead of asserting at once.
		waitFor("SETUP at the hub", () -> "SETUP".equals(hubState("Mode")));
		find(MainSubScreen.class, s -> true);
		find(JLabel.class, l -> "Component: Hub stand-in (not the real hub)".equals(l.getText()));
		// In Setup every submode button in the header is disabled.
		for(String b : new String[] {"Record", "Effects", "Stage", "Cue", "Subs", "Playback", "Chase"})
			assertFalse(onEdt(button(b)::isEnabled), b);
		click("Run");
		waitFor("RUN at the hub", () -> "RUN".equals(hubState("Mode")));
		find(RunScreen.class, s -> true);
		// Chase is still selected after Setup, so the submode survived the trip.
		assertTrue(onEdt(button("Chase")::isSelected));
		assertTrue(onEdt(button("Run")::isSelected));
	}

	@Test
	void submodeButtonsShowTheirScreens() throws Exception
	{
		click("Subs");
		find(Run.class, s -> true);
		// The Subs button maps to the hub's SUPERFADER submode name.
		assertEquals("SUPERFADER", hubState("SubMode"));
		assertTrue(onEdt(button("Subs")::isSelected));
		assertFalse(onEdt(button("Stage")::isSelected));
		click("Stage");
		find(ManualScreen.class, s -> true);
		assertEquals("STAGE", hubState("SubMode"));
	}

	@Test
	void previewAndExitPreview() throws Exception
	{
		click("Playback");
		// Qualified in full because the imported RunScreen is the chase one.
		find(meldeto.subscreens.submaster.RunScreen.class, s -> true);
		click("Preview");
		find(meldeto.subscreens.submaster.PreviewScreen.class, s -> true);
		assertEquals("PREVIEW", hubState("Mode"));
		assertFalse(onEdt(button("Stage")::isEnabled));
		// The baseline for /Edit/Exit is taken only after preview has set its edit target, so the
		// assertion below counts just the exit caused by Exit Preview.
		waitFor("the edit target", () -> !hub.received("/Edit/SetTarget").isEmpty());
		int exits = hub.received("/Edit/Exit").size();
		click("Exit Preview");
		find(meldeto.subscreens.submaster.RunScreen.class, s -> true);
		assertEquals("RUN", hubState("Mode"));
		// Leaving preview also leaves the edit.
		assertEquals(exits + 1, hub.received("/Edit/Exit").size());
		button("Preview");
	}

	@Test
	void recordModeFromStageMovesToTheStack() throws Exception
	{
		onEdt(() ->
		{
			Application.ChangeMode(Mode.RECORD);
			return null;
		});
		// Starting from STAGE, entering RECORD moved the submode to STACK, and the non-preview
		// stack screen is shown.
		assertEquals(SubMode.STACK, onEdt(Application::getSubMode));
		assertEquals("RECORD", hubState("Mode"));
		assertEquals("STACK", hubState("SubMode"));
		find(MainScreen.AsNonPreview.class, s -> true);
	}

	@Test
	void hardwareSubmodeKeyTogglesToStageAndRepeatsWithin800msAreDropped() throws Exception
	{
		// Both clicks come in one poll: the second is a repeat within 800 ms and is dropped.
		queue(event("BUTTON_CLICK", "CHASE"), event("BUTTON_CLICK", "CHASE"));
		// The first CHASE click toggles from STAGE to CHASE.
		find(RunScreen.class, s -> true);
		int polls = hub.received("/System/GetInputEvents").size();
		// Two further polls guarantee the queued batch was consumed. If the repeated click had not
		// been dropped, it would have toggled back to STAGE, as the later click shows.
		waitFor("two more polls", () -> hub.received("/System/GetInputEvents").size() >= polls + 2);
		assertEquals(SubMode.CHASE, onEdt(Application::getSubMode));
		assertEquals("CHASE", hubState("SubMode"));
		// 900 ms is past the 800 ms repeat window, so this click counts and toggles CHASE back to
		// STAGE.
		Thread.sleep(900);
		hardwareClick("CHASE");
		find(ManualScreen.class, s -> true);
		assertEquals("STAGE", hubState("SubMode"));
	}

	@Test
	void hardwareModeKeys() throws Exception
	{
		// KEY_SHAMROCK is held while RUN is clicked; press, click and release arrive in one batch
		// and give PREVIEW.
		queue(event("BUTTON_PRESSED", "KEY_SHAMROCK"), event("BUTTON_CLICK", "RUN"), event("BUTTON_RELEASED", "KEY_SHAMROCK"));
		waitFor("PREVIEW", () -> Application.getMode() == Mode.PREVIEW);
		assertEquals("PREVIEW", hubState("Mode"));
		// PREVIEW has no Stage screen, so the submode moved to the stack.
		assertEquals("STACK", hubState("SubMode"));
		// Compares classes exactly so that only the preview variant of MainScreen matches.
		find(MainScreen.class, s -> s.getClass() == MainScreen.getPreviewClass());
		hardwareClick("RUN");
		waitFor("RUN", () -> Application.getMode() == Mode.RUN);
		hardwareClick("PREVIEW");
		waitFor("PREVIEW", () -> Application.getMode() == Mode.PREVIEW);
		click("Exit Preview");
		waitFor("RUN", () -> Application.getMode() == Mode.RUN);
		// A mode key closes an open panel dialog first.
		openWorkLamp();
		hardwareClick("SETUP");
		waitFor("SETUP", () -> Application.getMode() == Mode.SETUP);
		waitFor("the dialog to close", () -> findAll(WorkLightIntensity.class, d -> true).isEmpty());
		assertEquals("SETUP", hubState("Mode"));
		// Submode keys are refused in Setup.
		hardwareClick("CHASE");
		// The baseline is taken after the CHASE click; two more polls make sure it was handled
		// before the submode is checked.
		int polls = hub.received("/System/GetInputEvents").size();
		waitFor("two more polls", () -> hub.received("/System/GetInputEvents").size() >= polls + 2);
		assertEquals(SubMode.STACK, onEdt(Application::getSubMode));
		assertEquals("STACK", hubState("SubMode"));
	}

	@Test
	void stopwatchLeavesOutThePausedTimeAndResets() throws Exception
	{
		// The stopwatch is the toggle button whose text looks like mm:ss.
		AbstractButton watch = find(JToggleButton.class, b -> b.getText().matches("\\d\\d:\\d\\d"));
		assertEquals("00:00", onEdt(watch::getText));
		onEdt(() -> { watch.doClick(); return null; });
		waitFor("a second", () -> "00:01".equals(watch.getText()));
		onEdt(() -> { watch.doClick(); return null; });
		// RESET is looked up while the watch is stopped; it shows only while stopped, as the
		// isShowing checks below confirm.
		AbstractButton reset = button("RESET");
		// This pause must not be added to the count.
		Thread.sleep(2000);
		assertEquals("00:01", onEdt(watch::getText));
		onEdt(() -> { watch.doClick(); return null; });
		assertFalse(onEdt(reset::isShowing));
		waitFor("the next second", () -> !"00:01".equals(watch.getText()));
		// About 0.6 s were counted before the stop and the ticks add 0.1 s, then 0.5 s each, so the
		// first change shows 00:02; counting the 2 s pause would give 00:03.
		assertEquals("00:02", onEdt(watch::getText));
		onEdt(() -> { watch.doClick(); return null; });
		assertTrue(onEdt(reset::isShowing));
		click("RESET");
		waitFor("00:00", () -> "00:00".equals(watch.getText()) && !reset.isShowing());
	}

	@Test
	void workLampSliderSetsTheIntensityAndBlocksPreview() throws Exception
	{
		click("Chase");
		find(RunScreen.class, s -> true);
		// Baseline so the assertion can prove that opening the dialog reads the settings again.
		int reads = hub.received("/System/GetSettings").size();
		LevelSlider slider = openWorkLamp();
		assertTrue(hub.received("/System/GetSettings").size() > reads);
		onEdt(() -> { slider.setValue(50); return null; });
		// Slider value 50 must arrive as 128, both in the last SetSettings body and in the hub's
		// stored Settings.
		assertEquals(128, received("/System/SetSettings", 1).getInt("WorkLampIntensity"));
		// The hub's state is read under its monitor, as in hubState.
		synchronized(hub)
		{
			assertEquals(128, hub.state().getJSONObject("Settings").getInt("WorkLampIntensity"));
		}
		// Preview is ignored while a panel dialog is open.
		AbstractButton preview = button("Preview");
		onEdt(() -> { preview.doClick(); return null; });
		// The doClick ran, yet the mode is still RUN.
		assertEquals(Mode.RUN, onEdt(Application::getMode));
		click("Close");
		waitFor("the dialog to close", () -> findAll(WorkLightIntensity.class, d -> true).isEmpty());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitIconAsksAndShutsTheSystemDown() throws Exception
	{
		AbstractButton exit = find(AbstractButton.class, b -> "Shutdown the system".equals(b.getToolTipText()));
		click(exit);
		click("No");
		waitFor("the prompt to close", () -> findAll(AbstractButton.class, b -> "No".equals(b.getText())).isEmpty());
		// Answering No sent no shutdown request.
		assertTrue(hub.received("/System/ShutDown").isEmpty());
		click(exit);
		click("Yes");
		// Answering Yes disposes the main window and sends exactly one ShutDown.
		waitFor("the window to close", () -> !Application.getWindow().isDisplayable());
		assertEquals(1, hub.received("/System/ShutDown").size());
	}

	private LevelSlider openWorkLamp() throws Exception
	{
		click(find(AbstractButton.class, b -> "Littlite Intensity".equals(b.getToolTipText())));
		// Restricted to sliders inside the WorkLightIntensity dialog so that no other LevelSlider
		// on screen matches.
		return find(LevelSlider.class, s -> SwingUtilities.getAncestorOfClass(WorkLightIntensity.class, s) != null);
	}

	/**
	 * Reads one top-level string of the hub's state under its lock; org.json's getString throws if
	 * the key is missing.
	 */
	private String hubState(String key)
	{
		synchronized(hub)
		{
			return hub.state().getString(key);
		}
	}
}
