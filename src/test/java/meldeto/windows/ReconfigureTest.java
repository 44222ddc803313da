package meldeto.windows;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hub.HubStandIn;
import meldeto.AppFixture;
import meldeto.application.Capabilities;
import meldeto.subscreens.SubScreen;

/** Header state from the capabilities and the reconfigure on a WING event. */
class ReconfigureTest
{
	private static final Path CAPS = Path.of("target/reconfigure-capabilities.json");
	private HubStandIn hub;

	@BeforeEach
	void start() throws Exception
	{
		writeCapabilities(c -> { });
		hub = AppFixture.start(CAPS.toString());
	}

	@Test
	void headerFollowsTheCapabilitiesOnReconfigure() throws Exception
	{
		wing();
		int downloads = hub.received("/System/DownloadAll").size();
		find(JLabel.class, l -> "LPC-48V".equals(l.getText()));
		assertTrue(findAll(JLabel.class, l -> "*Offline*".equals(l.getText())).isEmpty());
		assertTrue(findAll(AbstractButton.class, b -> "Subs".equals(b.getText())).isEmpty());
		button("Cue");
		button("Playback");

		// The hub goes offline: reconfigure downloads everything again.
		writeCapabilities(c -> c.put("Offline", true));
		wing();
		find(JLabel.class, l -> "*Offline*".equals(l.getText()));
		assertEquals(downloads + 1, hub.received("/System/DownloadAll").size());

		// Another model, with the Littlite dialog open: the dialog is cancelled and the screen rebuilt.
		writeCapabilities(c -> c.put("ModelNumber", "24XC").put("Offline", false));
		SubScreen before = find(SubScreen.class, s -> true);
		SwingUtilities.invokeLater(find(AbstractButton.class, b -> "Littlite Intensity".equals(b.getToolTipText()))::doClick);
		find(WorkLightIntensity.class, d -> true);
		wing();
		find(JLabel.class, l -> "XC 350".equals(l.getText()));
		button("Stack");
		assertEquals(downloads + 2, hub.received("/System/DownloadAll").size());
		waitFor("the dialog to close", () -> findAll(WorkLightIntensity.class, d -> true).isEmpty());
		SubScreen after = find(SubScreen.class, s -> true);
		assertTrue(before != after && before.getClass() == after.getClass());

		// Nothing changed: no download.
		wing();
		assertEquals(downloads + 2, hub.received("/System/DownloadAll").size());
	}

	@Test
	void missingCapabilityIsReportedAndKeepsTheOldValues() throws Exception
	{
		writeCapabilities(c -> c.put("ChannelCount", 64).remove("MaximumTiming"));
		int reloads = fullReloads();
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "WING")));
		click("Ok");
		waitFor("the error to close", () -> findAll(AbstractButton.class, b -> "Ok".equals(b.getText())).isEmpty());
		assertEquals(reloads + 1, fullReloads());
		// ChannelCount comes before the missing key and is taken; the rest keeps the old values.
		assertEquals(64, Capabilities.getNumberOfChannels());
		writeCapabilities(c -> { });
		wing();
		assertEquals(48, Capabilities.getNumberOfChannels());
	}

	/** Queues a WING event and waits until its reconfigure has run. */
	private void wing() throws Exception
	{
		int reloads = fullReloads();
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "WING")));
		waitFor("the reload", () -> fullReloads() > reloads);
		onEdt(() -> null);
	}

	private int fullReloads()
	{
		return (int)hub.received("/System/GetCapabilities").stream().filter(b -> b.optBoolean("FullReload")).count();
	}

	private static void areaCount(JSONObject caps, String area, int count)
	{
		for(Object a : caps.getJSONArray("Areas"))
			if(area.equals(((JSONObject)a).getString("Area")))
				((JSONObject)a).put("Count", count);
	}

	/** Writes the capabilities the stand-in reads on start and on a full reload: the default file, changed. */
	private static void writeCapabilities(Consumer<JSONObject> change) throws Exception
	{
		JSONObject caps = new JSONObject(Files.readString(Path.of("stubs/hub/capabilities.json")));
		areaCount(caps, "SF", 0);
		change.accept(caps);
		Files.writeString(CAPS, caps.toString(2));
	}
}
