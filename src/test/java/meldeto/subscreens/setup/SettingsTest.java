/*
 * Checks the Settings screen and its defaults page against the hub: what Save sends, the prompt
 * for unsaved changes on leaving, and how defaults reach new cues. Results are checked both in the
 * requests the hub received and in the settings it holds, which setting reads under the hub's
 * lock.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.controls.ComboBox;
import meldeto.controls.SceneTimingField;
import meldeto.datamodel.scene.TimingType;
import meldeto.util.FixedDecimal;

class SettingsTest
{
	@Test
	void saveSendsEachSettingInItsOwnCall() throws Exception
	{
		SettingsScreen settings = open("Settings", SettingsScreen.class);
		// Earlier SetSettings requests may come from other tests, so only those after this count
		// are examined.
		int before = AppFixture.hub.received("/System/SetSettings").size();
		click(settings, "Two Scene Preset");
		// The note appearing confirms the radio button took effect before saving.
		find(JLabel.class, l -> l.getText().startsWith("Note: Switching to two scene preset") && SwingUtilities.isDescendingFrom(l, settings));
		click(settings, "Save");
		// Save sends seven SetSettings calls, each body with a single key, and the set of keys
		// must match exactly.
		received("/System/SetSettings", before + 7);
		List<JSONObject> sent = AppFixture.hub.received("/System/SetSettings");
		Set<String> keys = new TreeSet<>();
		for(JSONObject body : sent.subList(before, sent.size()))
		{
			assertEquals(1, body.length(), body.toString());
			keys.addAll(body.keySet());
		}
		assertEquals(Set.of("ManualModeOperation", "DMXOperation", "WorkLampIntensity", "BlackOutEnabled", "AutoSuggestLtpBoardChannels",
			"ArtNetConfiguration", "UserInterface"), keys);
		synchronized(AppFixture.hub)
		{
			JSONObject held = AppFixture.hub.state().getJSONObject("Settings");
			// Two Scene Preset is held as CROSSFADE and Wide as WIDE, while the channel display
			// stays All.
			assertEquals("CROSSFADE", held.getString("ManualModeOperation"));
			assertEquals("All", held.getJSONObject("UserInterface").getString("ChannelDisplay"));
		}
		click(settings, "Wide");
		click(settings, "Save");
		waitFor("Wide saved", () -> "WIDE".equals(setting("ManualModeOperation")));
	}

	@Test
	void leavingWithUnsavedChangesAsksToSave() throws Exception
	{
		SettingsScreen settings = open("Settings", SettingsScreen.class);
		// Leaving with a change brings up Unsaved changes, and Yes saves before moving on.
		click(settings, "Disabled");
		SetupUi.go("Clear", ClearScreen.class);
		click(dialog("Unsaved changes"), "Yes");
		find(ClearScreen.class, s -> true);
		waitFor("black out saved as disabled", () -> Boolean.FALSE.equals(setting("BlackOutEnabled")));

		settings = open("Settings", SettingsScreen.class);
		int before = AppFixture.hub.received("/System/SetSettings").size();
		click(settings, "Enabled");
		SetupUi.go("Clear", ClearScreen.class);
		click(dialog("Unsaved changes"), "No");
		find(ClearScreen.class, s -> true);
		// No discards the change, so no request is sent and the earlier disabled value stays.
		assertEquals(before, AppFixture.hub.received("/System/SetSettings").size());
		assertEquals(Boolean.FALSE, setting("BlackOutEnabled"));
	}

	@Test
	void artNetSubnetChangeAsksToSaveOnLeaving() throws Exception
	{
		SettingsScreen settings = open("Settings", SettingsScreen.class);
		// The subnet box is recognised by its 17 items; index 6 is saved as subnet 5, so one entry
		// comes before subnet 0.
		ComboBox subnet = find(ComboBox.class, c -> c.getItemCount() == 17 && SwingUtilities.isDescendingFrom(c, settings));
		waitFor("the stored subnet loaded", () -> "0".equals(String.valueOf(subnet.getSelectedItem())));
		onEdt(() -> { subnet.setSelectedIndex(6); return null; });
		SetupUi.go("Clear", ClearScreen.class);
		click(dialog("Unsaved changes"), "Yes");
		find(ClearScreen.class, s -> true);
		waitFor("subnet 5 saved", () -> ((JSONObject)setting("ArtNetConfiguration")).optInt("Subnet") == 5);
	}

	@Test
	void defaultsAreSavedAndUsedForNewCues() throws Exception
	{
		SettingsScreen settings = open("Settings", SettingsScreen.class);
		click(settings, "Set Defaults");
		DefaultsScreen defaults = find(DefaultsScreen.class, s -> true);
		SceneTimingField stackUpFade = find(SceneTimingField.class, f -> SwingUtilities.isDescendingFrom(f, defaults));
		// The stored stack up fade of 3 seconds shows as 00:03; only it is changed, so the
		// submaster up fade is still saved as 3.0 beside the chase rate of 120 BPM.
		waitFor("the defaults loaded", () -> "00:03".equals(stackUpFade.getText()));
		onEdt(() -> { stackUpFade.setValue(new FixedDecimal(5.0)); return null; });
		click(defaults, "Save");
		JSONObject saved = received("/Data/Show/SetDefaults", 1);
		assertEquals(5.0, saved.getJSONObject("StackTiming").getDouble("UpFade"));
		assertEquals(3.0, saved.getJSONObject("SubmasterTiming").getDouble("UpFade"));
		assertEquals(120, saved.getInt("ChaseRateBPM"));
		assertTrue(saved.has("ChaseBlend"));
		// The application's own default stack timing takes the new value too, and GetDefaults was
		// requested at least once.
		assertEquals(5.0, onEdt(() -> Application.getDefaultStackTiming().getValue(TimingType.INTENSITY_UP_FADE).floatValue()), 0.001);
		assertFalse(AppFixture.hub.received("/Data/Show/GetDefaults").isEmpty());
	}

	/**
	 * Reads one key of the hub's held settings under its lock; opt returns null for a key that is
	 * not there.
	 */
	private static Object setting(String key)
	{
		synchronized(AppFixture.hub)
		{
			return AppFixture.hub.state().getJSONObject("Settings").opt(key);
		}
	}
}
