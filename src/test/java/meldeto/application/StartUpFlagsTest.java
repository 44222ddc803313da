/*
 * Before start-up, the hub gets a capabilities file with three encoders, the CHASE submode and
 * channel 5 parked at 255. The program is then started with three flags. The tests run in order
 * and share that one start. They check the start-up queries and the Run/Chase screen, what the
 * flags change on screen and for encoder hints, and the Park icon from both Run and Setup.
 */
package meldeto.application;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import hub.HubStandIn;
import meldeto.encoders.EncoderDispatcher;
import meldeto.subscreens.chase.RunScreen;
import meldeto.subscreens.setup.ParkScreen;

/**
 * Start-up against a hub that is already in RUN / CHASE with a parked channel, with the flags
 * -DEVELOP -embedded -OfflineEditor.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartUpFlagsTest
{
	/**
	 * Held here rather than in AppFixture.hub because this class starts the hub itself with its
	 * own capabilities file.
	 */
	private static HubStandIn hub;

	@BeforeAll
	static void start() throws Exception
	{
		// Writes a copy of the shared capabilities with EncoderCount set to 3 under target,
		// leaving the shared file unchanged.
		JSONObject caps = new JSONObject(Files.readString(Path.of("stubs/hub/capabilities.json"))).put("EncoderCount", 3);
		Path file = Path.of("target/startup-flags-capabilities.json");
		Files.writeString(file, caps.toString());
		hub = HubStandIn.start(5000, 4031, file.toString());
		// The hub state is changed under the hub's lock before main starts reading it.
		synchronized(hub)
		{
			hub.state().put("SubMode", "CHASE");
			hub.state().getJSONObject("Park").getJSONArray("Channels").put(new JSONObject().put("Channel", 5).put("Level", 255));
		}
		Application.main(new String[] {"-DEVELOP", "-embedded", "-OfflineEditor"});
		// An empty task on the event dispatch thread returns only after every task queued before
		// it has run.
		onEdt(() -> null);
	}

	@Test
	@Order(1)
	void opensOnTheScreenOfTheHubsModeAndSubmode() throws Exception
	{
		// The first capabilities request must not ask for a full reload.
		assertFalse(hub.received("/System/GetCapabilities").get(0).getBoolean("FullReload"));
		for(String path : List.of("/Lcd/GetSize", "/System/GetMode", "/System/GetSubMode"))
			assertEquals(1, hub.received(path).size(), path);
		find(RunScreen.class, s -> true);
		// Both buttons are selected, matching the mode and submode the hub was put in.
		assertTrue(onEdt(button("Run")::isSelected));
		assertTrue(onEdt(button("Chase")::isSelected));
		waitFor("real-time polling", () -> !hub.received("/System/GetInputEvents").isEmpty());
	}

	@Test
	@Order(2)
	void flagsShowTheDevButtonFillTheScreenAndHoldBackEncoderHints() throws Exception
	{
		// button() waits until a showing Development button exists, so the lookup alone is the
		// check.
		button("Development");
		assertTrue(Application.isDevelopmentMode());
		assertTrue(findAll(AbstractButton.class, b -> "Minimize".equals(b.getToolTipText())).isEmpty());
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration().getBounds(),
			onEdt(Application.getWindow()::getBounds));
		assertFalse(encoderHintsShown());
		// Turning an encoder shows the hints.
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "ENCODER").put("InstanceID", 1).put("Delta", 1)));
		waitFor("encoder hints", StartUpFlagsTest::encoderHintsShown);
	}

	@Test
	@Order(3)
	void parkIconOpensTheParkList() throws Exception
	{
		AbstractButton park = find(AbstractButton.class, b -> "Park".equals(b.getToolTipText()));
		onEdt(() -> { park.doClick(); return null; });
		// The Park icon switches the hub into SETUP. The wait reads the hub's own Mode under its
		// lock.
		waitFor("SETUP at the hub", () -> { synchronized(hub) { return "SETUP".equals(hub.state().getString("Mode")); } });
		find(ParkScreen.class, s -> true);
		// The one parked entry shows channel 5 at level 255 as 5 @ 100%.
		find(JList.class, l -> l.getModel().getSize() == 1 && "5 @ 100%".equals(l.getModel().getElementAt(0).toString()));
		// Already in Setup: the icon switches the sub-screen.
		click("Settings");
		waitFor("the settings screen", () -> findAll(ParkScreen.class, s -> true).isEmpty());
		onEdt(() -> { park.doClick(); return null; });
		find(ParkScreen.class, s -> true);
	}

	/**
	 * Hints count as shown while an EncoderDispatcher listens for permanentFocusOwner changes on
	 * the current keyboard focus manager.
	 */
	private static boolean encoderHintsShown()
	{
		return Arrays.stream(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPropertyChangeListeners("permanentFocusOwner"))
			.anyMatch(l -> l instanceof EncoderDispatcher);
	}
}
