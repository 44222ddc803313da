/*
 * Tests the hardware encoders against the stub hub. Before the app starts, the stub's capabilities
 * are copied with the encoder count set to 3 and a 20-column, 2-row LCD, and that copy's path is
 * given to AppFixture.start. The first two tests queue encoder and button events on the hub. They
 * then wait for focus changes, for the letter markers on screen and for the LCD lines the hub has
 * recorded. The last test checks the encoder-to-instance mapping directly, with no UI involved.
 */
package meldeto.encoders;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.event;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.queue;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.KeyboardFocusManager;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import meldeto.AppFixture;
import meldeto.controls.SceneTimingField;
import meldeto.windows.PanelDialogBase;
import meldeto.windows.details.AttributeValueField;

class EncoderTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		// The stub's own capabilities are the base, so only the encoder count and the LCD size
		// differ from the other tests; the relative path resolves against the working directory.
		JSONObject caps = new JSONObject(Files.readString(Path.of("stubs/hub/capabilities.json")));
		caps.put("EncoderCount", 3).put("_Lcd", new JSONObject().put("Columns", 20).put("Rows", 2));
		Path file = dir.resolve("capabilities.json");
		Files.writeString(file, caps.toString());
		AppFixture.start(file.toString());
	}

	/**
	 * Queues one ENCODER input event; delta is the signed step count, so the first test's delta of
	 * 2 must raise Up Fade by 2.
	 */
	private static void encoder(int id, int delta)
	{
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "ENCODER").put("InstanceID", id).put("Delta", delta)));
	}

	@Test
	void valueEncodersFollowFocusStepTheirFieldAndTheLcdNamesThem() throws Exception
	{
		click("Playback");
		click("Preview");
		// The fields are told apart only by their component names.
		SceneTimingField upFade = find(SceneTimingField.class, f -> "Up Fade".equals(f.getName()));
		SceneTimingField downFade = find(SceneTimingField.class, f -> "Down Fade".equals(f.getName()));
		onEdt(upFade::requestFocusInWindow);
		// Focus is requested on the EDT but moves asynchronously, so the test polls the permanent
		// focus owner.
		waitFor("Up Fade focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == upFade);
		// Exactly one "a" label and one "b" label mark the two fields the value encoders now
		// drive.
		waitFor("markers a and b", () -> findAll(JLabel.class, l -> "a".equals(l.getText())).size() == 1
			&& findAll(JLabel.class, l -> "b".equals(l.getText())).size() == 1);
		waitFor("LCD names Up Fade (a) and Down Fade (b)", () -> hub.received("/Lcd/WriteLines").stream().map(l -> l.getJSONArray("Lines"))
			.anyMatch(l -> l.getString(0).startsWith("Up Fade ") && l.getString(1).equals("     Down Fade      ")));

		// The base value is read on the EDT before any encoder moves, so the later check is
		// against a known start.
		float before = onEdt(() -> ((Number)upFade.getValue()).floatValue());
		encoder(1, 2);
		waitFor("Up Fade stepped and committed", () -> upFade.getValue() != null && ((Number)upFade.getValue()).floatValue() == before + 2);

		// With fewer than 5 encoders, encoder 4 moves the focus.
		encoder(4, 1);
		waitFor("focus moved on", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == downFade);
		click("Exit Preview");
	}

	/**
	 * Pan and Tilt share one encoder pair, so only markers a and c appear and encoder b stays
	 * unassigned.
	 */
	@Test
	void panAndTiltLeaveTheMiddleEncoderFree() throws Exception
	{
		hardwareClick("SOFTMENU_POSITION");
		click("Select All");
		AttributeValueField pan = find(AttributeValueField.class, f -> "Pan".equals(f.getName()));
		onEdt(pan::requestFocusInWindow);
		waitFor("Pan focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == pan);
		waitFor("markers a and c only", () -> findAll(JLabel.class, l -> "a".equals(l.getText())).size() == 1
			&& findAll(JLabel.class, l -> "b".equals(l.getText())).isEmpty() && findAll(JLabel.class, l -> "c".equals(l.getText())).size() == 1);
		waitFor("LCD: Pan left, Tilt right, line 2 blank", () -> hub.received("/Lcd/WriteLines").stream().map(l -> l.getJSONArray("Lines"))
			.anyMatch(l -> l.getString(0).equals("Pan" + " ".repeat(13) + "Tilt") && l.getString(1).isBlank()));
		// The encoder button sets the attribute to its default.
		queue(event("BUTTON_CLICK", "ENCODER_BUTTON").put("InstanceID", 1));
		waitFor("Pan at its default", () -> "128".equals(pan.getText()));
		click("Close");
		// Waiting until no panel dialog is open lets later tests start from the main screen.
		waitFor("Details closed", () -> !PanelDialogBase.hasOpenDialogs());
	}

	@Test
	void fewerThanFiveEncodersAreThreeValuesThenFocusFiveOrMoreAddIntensity()
	{
		Mapping lpc = Mapping.Create(4);
		// With 4 encoders, ids 1 to 3 are value encoders and ids 4 and 5 move the focus.
		assertEquals("Value1 Value2 Value3 EncoderFocus1 EncoderFocus2", map(lpc, 5));
		Mapping xc = Mapping.Create(5);
		// With 5 encoders, intensity encoders are interleaved at ids 3, 6 and 7, yet the
		// value-encoder count stays 3, as the next lines check.
		assertEquals("Value1 Value2 Intensity1 Value3 EncoderFocus1 Intensity2 Intensity3", map(xc, 7));
		assertEquals(3, lpc.GetValueEncoderCount());
		assertEquals(3, xc.GetValueEncoderCount());
	}

	/**
	 * Builds the mapping for ids 1 to ids as space-separated Type and Number pairs, for example
	 * "Value1 Value2 Value3" for the first three.
	 */
	private static String map(Mapping m, int ids)
	{
		StringBuilder b = new StringBuilder();
		for(int id = 1; id <= ids; id++)
		{
			EncoderInstance i = m.MapToInstance(id);
			b.append(id > 1 ? " " : "").append(i.Type).append(i.Number);
		}
		return b.toString();
	}
}
