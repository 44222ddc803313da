/*
 * Covers the maintenance pages of Setup: component versions and the diagnostic log, beta tools,
 * clearing, parking, saving and loading shows, and library updates. Files go through a real
 * JFileChooser, driven by choose, inside a temporary directory. Only the import test carries an
 * @Order, so under OrderAnnotation it runs before the rest, which have no set order among
 * themselves.
 */
package meldeto.subscreens.setup;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.received;
import static meldeto.AppFixture.waitFor;
import static meldeto.subscreens.setup.SetupUi.dialog;
import static meldeto.subscreens.setup.SetupUi.open;
import static meldeto.subscreens.setup.SetupUi.texts;
import static meldeto.subscreens.setup.SetupUi.waitForText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.awt.event.MouseEvent;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.JFileChooser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import meldeto.AppFixture;
import meldeto.controls.IntegerField;
import meldeto.controls.LevelField;

// The import test runs first, while the example show still has its movers.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupMaintenanceTest
{
	/**
	 * A fresh directory is made for each test method, as the field belongs to the test instance.
	 */
	@TempDir
	Path dir;

	@Test
	void mainScreenListsTheComponentVersionsOfTheHub() throws Exception
	{
		// open is given no page name here and returns the main setup page.
		MainSubScreen main = open(null, MainSubScreen.class);
		waitForText(main, "Component: Hub stand-in (not the real hub)");
		assertTrue(texts(main).contains("Component: Video UI"));
		assertTrue(texts(main).contains("Version: 1.0"));
		Path log = dir.resolve("diagnostics.txt");
		click(main, "Save Diagnostic Log");
		choose(log);
		// The log is checked to exist and then to be non-empty, since writing may finish after the
		// file appears.
		waitFor("the diagnostic log", () -> Files.exists(log));
		waitFor("the diagnostic log written", () -> log.toFile().length() > 0);
	}

	@Test
	void betaEncoderDebuggingAppendsEachEncoderEvent() throws Exception
	{
		MainSubScreen main = open(null, MainSubScreen.class);
		JLabel betaLink = find(JLabel.class, l -> l.getText().contains("Beta") && SwingUtilities.isDescendingFrom(l, main));
		// The Beta link is a label, so a click event is dispatched to it on the event thread.
		SwingUtilities.invokeLater(() -> betaLink.dispatchEvent(new MouseEvent(betaLink, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		BetaFunctionalityScreen beta = find(BetaFunctionalityScreen.class, s -> true);
		click(beta, "Show Channel Sources");
		ShowSourcesWindow sources = find(ShowSourcesWindow.class, w -> true);
		IntegerField channel = find(IntegerField.class, f -> SwingUtilities.isDescendingFrom(f, sources));
		onEdt(() -> { channel.setIntValue(5); return null; });
		click(sources, "Show Sources");
		// The channel typed in is sent as BoardChannel.
		assertEquals(5, received("/System/GetSourceInfo", 1).getInt("BoardChannel"));
		JList<?> list = find(JList.class, l -> SwingUtilities.isDescendingFrom(l, sources));
		waitFor("the sources listed", () -> list.getModel().getSize() > 0);
		click(sources, "Close");
		waitFor("the sources window closed", () -> !sources.isShowing());
		click(beta, "Get Active Scenes");
		waitForText(beta, "Raw data:");
		received("/RT/System/GetActiveScenes", 1);
		click(beta, "Encoder Debugging");
		// An ENCODER input event queued at the hub is expected as a debug line with its instance
		// ID and delta.
		AppFixture.hub.queueInputEvents(new JSONArray("[{Type:ENCODER,InstanceID:1,Delta:3}]"));
		waitForText(beta, "Encoder ID:1 Amount: 3");
		click(beta, "Exit");
		find(MainSubScreen.class, s -> true);
	}

	@Test
	void clearAsksThenClearsTheGroups() throws Exception
	{
		ClearScreen clear = open("Clear", ClearScreen.class);
		click(clear, "Groups");
		JDialog ask = dialog("Clear groups");
		click(ask, "Yes");
		// Clearing groups sends What GROUPS; clearing the whole show sends ALL.
		assertEquals("GROUPS", received("/Data/Show/Clear", 1).getString("What"));
		waitForText(clear, "Groups cleared.");
	}

	@Test
	void parkAddsAChannelAtALevel() throws Exception
	{
		ParkScreen park = open("Park", ParkScreen.class);
		IntegerField channel = find(IntegerField.class, f -> "Channel".equals(f.getName()));
		LevelField level = find(LevelField.class, f -> SwingUtilities.isDescendingFrom(f, park));
		onEdt(() ->
		{
			channel.setIntValue(12);
			level.setIntValue(50);
			return null;
		});
		click(park, "Add");
		JSONObject add = received("/Data/Park/Add", 1);
		assertEquals(12, add.getInt("Channel"));
		// 50% is sent as level 128, 127.5 rounded up.
		assertEquals(128, add.getInt("Level"));
		waitForText(park, "12 @ 50%");

		// By DMX address: line B, address 3, full.
		JComboBox<?> line = find(JComboBox.class, c -> "Dmx Line".equals(c.getName()) && SwingUtilities.isDescendingFrom(c, park));
		IntegerField address = find(IntegerField.class, f -> "DMX".equals(f.getName()) && SwingUtilities.isDescendingFrom(f, park));
		List<LevelField> levels = onEdt(() -> AppFixture.findAll(LevelField.class, f -> SwingUtilities.isDescendingFrom(f, park)));
		List<AbstractButton> adds = onEdt(() -> AppFixture.findAll(AbstractButton.class, b -> "Add".equals(b.getText()) && SwingUtilities.isDescendingFrom(b, park)));
		onEdt(() ->
		{
			line.setSelectedIndex(1);
			address.setIntValue(3);
			levels.get(1).setIntValue(100);
			return null;
		});
		SwingUtilities.invokeLater(adds.get(1)::doClick);
		JSONObject dmx = received("/Data/Park/Add", 2);
		// Line B address 3 is sent as one flat address, 512 plus 3, or 515, and 100% as 255.
		assertEquals(515, dmx.getInt("DMXAddress"));
		assertEquals(255, dmx.getInt("Level"));
		waitForText(park, "B 003 @ 100%");

		// The channel list is found by its single entry; the first Delete button belongs to it,
		// and the list empties once the park is removed.
		JList<?> channels = find(JList.class, l -> l.getModel().getSize() == 1 && "12 @ 50%".equals(String.valueOf(l.getModel().getElementAt(0))));
		onEdt(() -> { channels.setSelectedIndex(0); return null; });
		List<AbstractButton> deletes = onEdt(() -> AppFixture.findAll(AbstractButton.class, b -> "Delete".equals(b.getText()) && SwingUtilities.isDescendingFrom(b, park)));
		SwingUtilities.invokeLater(deletes.get(0)::doClick);
		assertEquals(12, received("/Data/Park/Delete", 1).getInt("Channel"));
		waitFor("channel 12 unparked", () -> channels.getModel().getSize() == 0);
	}

	@Test
	void showIsSavedToAFileLoadedBackAndCleared() throws Exception
	{
		ShowScreen show = open("Show", ShowScreen.class);
		Path file = dir.resolve("Lpc Show 01.zip");
		click(show, "Save Show");
		choose(file);
		// The chosen path is sent to the hub, which writes the file there.
		assertEquals(file.toString(), received("/Data/Show/ExportToFile", 1).getString("Path"));
		assertTrue(Files.exists(file));
		waitForText(show, "Show saved successfully.");
		// The next default name skips the file that is there; a name without .zip gets it and asks before overwriting.
		click(show, "Save Show");
		JFileChooser chooser = find(JFileChooser.class, JFileChooser::isShowing);
		find(JTextField.class, t -> "Lpc Show 02".equals(t.getText()) && SwingUtilities.isDescendingFrom(t, chooser));
		choose(dir.resolve("Lpc Show 01"));
		click(dialog("Overwrite existing?"), "Yes");
		assertEquals(file.toString(), received("/Data/Show/ExportToFile", 2).getString("Path"));
		click(show, "Load Show");
		choose(file);
		click(dialog("Replace Current Show?"), "Yes");
		assertEquals(file.toString(), received("/Data/Show/ImportFromFile", 1).getString("Path"));
		waitForText(show, "Show loaded successfully.");
		click(show, "Clear Show");
		click(dialog("Clear Show"), "Yes");
		assertEquals("ALL", received("/Data/Show/Clear", 1).getString("What"));
	}

	@Test
	@Order(1)
	void importErrorsAndWarningsAreShown() throws Exception
	{
		ShowScreen show = open("Show", ShowScreen.class);
		// A plain text file fails to load, and the status area then names the file.
		Path notAShow = Files.writeString(dir.resolve("notes.txt"), "not a show");
		click(show, "Load Show");
		choose(notAShow);
		click(dialog("Replace Current Show?"), "Yes");
		click(dialog("Show failed to load."), "OK");
		waitForText(show, "Name: " + notAShow);

		// A show file whose fixture uses a type this console does not know loads with a warning.
		Path other = dir.resolve("Other Console.zip");
		click(show, "Save Show");
		choose(other);
		waitFor("the show saved", () -> Files.exists(other));
		// The saved show is read back as JSON text, fixture 3 is given a type the console does not
		// know, and the file is written again.
		JSONObject content = new JSONObject(Files.readString(other));
		content.getJSONObject("Fixtures").getJSONObject("3").put("TypeName", "Nowhere.Fogger");
		Files.writeString(other, content.toString());
		click(show, "Load Show");
		choose(other);
		click(dialog("Replace Current Show?"), "Yes");
		click(dialog("Load Warnings"), "OK");
		waitForText(show, "Name: LED Moving Head #2\nType: Fixture\nUnknown fixture type Nowhere.Fogger; the fixture was not loaded.");

		// failNext makes the hub answer the next import with status 500 and this message, which
		// the screen then shows.
		AppFixture.hub.failNext("/Data/Show/ImportFromFile", 500, new JSONObject().put("Message", "disk error"));
		click(show, "Load Show");
		choose(notAShow);
		click(dialog("Replace Current Show?"), "Yes");
		click(dialog("Show failed to load."), "OK");
		waitForText(show, "disk error");
	}

	@Test
	void libraryUpdateSendsTheFileAndReportsSuccess() throws Exception
	{
		UpdateScreen updates = open("Updates", UpdateScreen.class);
		AbstractButton system = AppFixture.button(updates, "System Update");
		// System Update is disabled on this page; only Library Update is used.
		assertFalse(onEdt(system::isEnabled));
		Path lib = Files.writeString(dir.resolve("library.upd"), "library");
		click(updates, "Library Update");
		choose(lib);
		assertEquals(lib.toString(), received("/System/UpdateLibrary", 1).getString("Path"));
		click(dialog("Library Update Successful"), "OK");
	}

	/**
	 * Waits for the chooser to show, then sets the file and approves it on the event thread, as
	 * pressing the approve button would.
	 */
	private static void choose(Path file) throws Exception
	{
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		waitFor("the file chooser", chooser::isShowing);
		onEdt(() ->
		{
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
			return null;
		});
	}
}
