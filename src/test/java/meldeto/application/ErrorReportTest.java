/*
 * Runs the error flow through the UI. The hub fails one SetPage request, and a page change from
 * the console then brings up the error pane. Save Error Report writes a file chosen in a file
 * chooser. The test checks the file's text and counts the echo and GetErrors requests the hub
 * received.
 */
package meldeto.application;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import meldeto.AppFixture;
import meldeto.windows.PanelDialogBase;

class ErrorReportTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	@Test
	void failedSetPageOffersTheReportWhichProbesTheHubOverHttpAndUdp() throws Exception
	{
		// Makes the hub answer the next SetPage request with status 500 and this message body.
		hub.failNext("/System/SetPage", 500, new JSONObject().put("Message", "page store broken"));
		hardwareClick("PAGE");
		click("Page 3");
		JOptionPane error = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("page store broken"));
		assertTrue(String.valueOf(error.getMessage()).startsWith("An unexpected error ocurred."));
		click("Save Error Report");
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		Path report = dir.resolve("report.log");
		// Setting the file and approving it on the event dispatch thread closes the chooser as a
		// user's confirmation would.
		onEdt(() -> { chooser.setSelectedFile(report.toFile()); chooser.approveSelection(); return null; });
		find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(report.toString()));
		click("OK");
		// The file is read only once every panel dialog and option pane has closed, so the whole
		// flow has finished.
		waitFor("dialogs closed", () -> !PanelDialogBase.hasOpenDialogs() && AppFixture.findAll(JOptionPane.class, p -> true).isEmpty());
		String text = Files.readString(report);
		assertTrue(text.contains("Hub Echo Succeeded."), text);
		assertTrue(text.contains("RT Echo Succeeded."), text);
		assertTrue(text.contains("page store broken"), text);
		// Both echo probes arrive on the hub's /Echo path, and the report fetched the hub's errors
		// exactly once.
		assertEquals(2, hub.received("/Echo").size());
		assertEquals(1, hub.received("/System/GetErrors").size());
	}
}
