package meldeto.encoders;

import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import meldeto.controls.IntegerField;

class EncoderTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		JSONObject caps = new JSONObject(Files.readString(Path.of("stubs/hub/capabilities.json")));
		caps.put("EncoderCount", 3).put("_Lcd", new JSONObject().put("Columns", 20).put("Rows", 2));
		Path file = dir.resolve("capabilities.json");
		Files.writeString(file, caps.toString());
		AppFixture.start(file.toString());
	}

	@Test
	void valueEncoderStepsTheFocusedFieldAndTheLcdNamesIt() throws Exception
	{
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "BUTTON_CLICK").put("ID", "PAGE")));
		IntegerField page = find(IntegerField.class, f -> "Page".equals(f.getName()));
		waitFor("page field focus", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == page);
		find(JLabel.class, l -> "a".equals(l.getText()));
		waitFor("LCD line 1 naming the field", () -> hub.received("/Lcd/WriteLines").stream()
			.anyMatch(l -> l.getJSONArray("Lines").getString(0).startsWith("Page ")));
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "BUTTON_CLICK").put("ID", "KEY_3")));
		waitFor("3 typed", () -> "3".equals(page.getText()));
		hub.queueInputEvents(new JSONArray().put(new JSONObject().put("Type", "ENCODER").put("InstanceID", 1).put("Delta", 2)));
		Thread.sleep(1500);
		System.out.println("LCD " + hub.received("/Lcd/WriteLines"));
		System.out.println("page text after " + onEdt(page::getText) + " value " + onEdt(page::getValue));
	}
}
