/*
 * Exercises the Development menu items against the running application: real-time polling rate and
 * suspend, the log window, the moving light database import and leaving development mode. Polling
 * is measured by counting the GetInputEvents requests the hub received during a sleep. The tests
 * run in @Order on one started application. The first leaves the update rate at 150 ms, and the
 * last turns development mode off.
 */
package meldeto.windows;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.mldb.MovingLightDatabase;
import meldeto.realtime.RealTimeUpdates;
import meldeto.util.ListItem;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevMenuTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	/** Opens the Development menu (shown by Ctrl+Alt+` the first time) and picks an item. */
	private static void devMenu(String item) throws Exception
	{
		// If there is no Development button yet, a Ctrl+Alt+` key press is queued on the main
		// window's root pane with invokeLater, and then the button is clicked.
		if(!onEdt(() -> !AppFixture.findAll(javax.swing.JButton.class, b -> "Development".equals(b.getText())).isEmpty()))
			SwingUtilities.invokeLater(() ->
			{
				JRootPane root = ((MainWindow)Application.getWindow()).getRootPane();
				root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_BACK_QUOTE, KeyEvent.CHAR_UNDEFINED));
			});
		click("Development");
		click(item);
	}

	private static int pollsIn(long ms) throws Exception
	{
		// The result is the difference in the request list's length, so only requests made during
		// the sleep count.
		int before = hub.received("/System/GetInputEvents").size();
		Thread.sleep(ms);
		return hub.received("/System/GetInputEvents").size() - before;
	}

	@Test
	@Order(1)
	void setRateSlowsPollingAndSuspendStopsIt() throws Exception
	{
		devMenu("Set RT Update Rate");
		JTextField rate = find(JTextField.class, f -> SwingUtilities.getAncestorOfClass(JOptionPane.class, f) != null);
		onEdt(() -> { rate.setText("1000"); return null; });
		click("OK");
		waitFor("rate set", () -> RealTimeUpdates.getUpdateRateMS() == 1000);
		// Discards the first 1.1 s, which can still hold polls made at the old rate.
		pollsIn(1100);
		int slow = pollsIn(2500);
		// At one poll per 1000 ms, 2.5 s gives about two polls; the range of 1 to 4 allows for
		// timer jitter.
		assertTrue(slow >= 1 && slow <= 4, "polls in 2.5 s at 1000 ms: " + slow);
		assertTrue(onEdt(Application::isDevelopmentMode));

		devMenu("Suspend All RT Updates");
		// Skips 300 ms so that a poll already under way when suspending isn't counted.
		pollsIn(300);
		assertEquals(0, pollsIn(1500));
		// Picking the same item again resumes polling, and the rate is then set straight to 150
		// ms.
		devMenu("Suspend All RT Updates");
		RealTimeUpdates.setUpdateRateMS(150);
		assertTrue(pollsIn(1000) > 2);
	}

	@Test
	@Order(2)
	void logDisplayShowsFocusChangesAndRestoresTheLevel() throws Exception
	{
		devMenu("Show Log");
		LogDisplay log = find(LogDisplay.class, w -> true);
		click("Log Focus Changes");
		// Log Focus Changes sets the LPC logger to FINE, and closing the log window must set it
		// back to WARNING.
		waitFor("level FINE", () -> Logger.getLogger("LPC").getLevel() == Level.FINE);
		// Opening the page entry moves focus, which gives the log a focus change to record.
		hardwareClick("PAGE");
		find(meldeto.controls.IntegerField.class, f -> "Page".equals(f.getName()));
		JTextArea text = find(JTextArea.class, t -> SwingUtilities.getWindowAncestor(t) == log);
		waitFor("focus change logged", () -> text.getText().contains("New focus owner"));
		click("Cancel");
		waitFor("page dialog closed", () -> !PanelDialogBase.hasOpenDialogs());
		click("Close");
		waitFor("level back to WARNING", () -> !log.isDisplayable() && Logger.getLogger("LPC").getLevel() == Level.WARNING);
	}

	@Test
	@Order(3)
	void movingLightDbImportsTheChosenTypeAndShowsTheResults() throws Exception
	{
		devMenu("Moving Light DB");
		MovingLightDatabase db = find(MovingLightDatabase.class, w -> true);
		JComboBox<?> types = find(JComboBox.class, c -> SwingUtilities.getWindowAncestor(c) == db);
		waitFor("show types listed", () -> types.getItemCount() > 0);
		JTextField path = find(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) == db);
		onEdt(() -> { path.setText("/tmp/lib.mdb"); return null; });
		click("Import Fixture");
		click("Yes");
		JTextArea results = find(JTextArea.class, t -> SwingUtilities.getWindowAncestor(t) == db);
		waitFor("the hub's Results shown", () -> results.getText().contains("nothing imported"));
		JSONObject sent = hub.received("/MLDB/ImportFixtureType").get(0);
		assertEquals("/tmp/lib.mdb", sent.getString("MLDB_Path"));
		// The TypeName sent must equal the value of the list item selected in the combo box.
		assertEquals(onEdt(() -> ((ListItem<?>)types.getSelectedItem()).getValue()), sent.getString("TypeName"));
		click("Exit");
	}

	@Test
	@Order(4)
	void exitDevModeHidesTheButton() throws Exception
	{
		devMenu("Exit Dev Mode");
		// Both must hold: the mode flag is off and no Development button remains.
		waitFor("button hidden, development mode off", () -> !Application.isDevelopmentMode()
			&& AppFixture.findAll(javax.swing.JButton.class, b -> "Development".equals(b.getText())).isEmpty());
	}
}
