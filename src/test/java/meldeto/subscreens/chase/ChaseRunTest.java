/*
 * Tests the chase run screen and the active chase selector in a fixed order, because each test
 * starts from the state the one before left. The rate of 90 set in test 2 is expected in test 4.
 * Test 3 clears the active chase, and test 4 picks chase 2 again. The hub is seeded once with
 * chase 2 at 120 BPM and three empty steps. rate() reads the run screen's private rate field by
 * reflection.
 */
package meldeto.subscreens.chase;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.last;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.controls.IntegerField;
import meldeto.subscreens.run.ActiveChaseSelector;

/** The chase run screen and the active chase selector. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChaseRunTest
{
	static RunScreen screen;

	@BeforeAll
	static void openChase() throws Exception
	{
		AppFixture.start();
		synchronized(hub)
		{
			// The entries are seeded under the hub's lock before "Chase" is clicked, so the run
			// screen opens on chase 2.
			hub.state().getJSONObject("Chases").put("2", new JSONObject("{Pattern:2,Title:Two,ChaseRateBPM:120,Blend:0}"));
			hub.state().getJSONObject("Looks").getJSONObject("CH").put("0/2", new JSONObject("{Number:2,Title:Two}")
				.put("Steps", new JSONArray("[{},{},{}]")));
			hub.state().put("ActiveChase", 2);
		}
		click("Chase");
		screen = find(RunScreen.class, s -> true);
	}

	@Test
	@Order(1)
	void runScreenShowsTheActiveChase() throws Exception
	{
		// The pattern field joins number and title, and the step field shows the current step over
		// the three seeded steps.
		waitFor("pattern 2", () -> "2 Two".equals(screen.patternTextField.getText()));
		assertEquals("120", onEdt(() -> rate().getText()));
		assertEquals("1 / 3", onEdt(() -> screen.stepTextField.getText()));
		assertEquals("0", onEdt(() -> screen.loopTextField.getText()));
	}

	@Test
	@Order(2)
	void rateKeyWithBpmSetsTheRateOfTheActiveChase() throws Exception
	{
		// A RATE click that carries a BPM sets chase 2's rate to 90 and opens the selector, which
		// shows it.
		hub.queueInputEvents(new JSONArray().put(new JSONObject("{Type:BUTTON_CLICK,ID:RATE,BPM:90}")));
		find(ActiveChaseSelector.class, d -> true);
		IntegerField rateField = find(IntegerField.class, f -> "Rate BPM".equals(f.getName()));
		waitFor("SetRate", () -> !hub.received("/Data/Chase/SetRate").isEmpty());
		assertEquals(Integer.valueOf(90), onEdt(rateField::getIntValue));
		// The SetRate payload holds exactly the pattern and the new rate.
		assertEquals(new JSONObject("{Pattern:2,ChaseRateBPM:90}").toMap(), hub.received("/Data/Chase/SetRate").get(0).toMap());
		click("Close");
		waitFor("the selector to close", () -> AppFixture.findAll(ActiveChaseSelector.class, d -> true).isEmpty());
		waitFor("rate 90 on the run screen", () -> "90".equals(rate().getText()));
	}

	@Test
	@Order(3)
	void setChaseListsNoneAndTheChasesAndSendsTheChoice() throws Exception
	{
		click("Set Chase");
		find(ActiveChaseSelector.class, d -> true);
		JComboBox<?> box = find(JComboBox.class, b -> "Chase".equals(b.getName()));
		// "0 None" comes first, followed by the seeded chase.
		assertEquals(List.of("0 None", "2 Two"), onEdt(() ->
		{
			List<String> items = new java.util.ArrayList<>();
			for(int i = 0; i < box.getItemCount(); i++)
				items.add(box.getItemAt(i).toString());
			return items;
		}));
		int before = hub.received("/Data/Chase/SetActive").size();
		// Choosing an item sends SetActive at once, before Close.
		onEdt(() -> { box.setSelectedIndex(0); return null; });
		waitFor("SetActive 0", () -> hub.received("/Data/Chase/SetActive").size() > before);
		assertEquals(0, last("/Data/Chase/SetActive").getInt("Pattern"));
		click("Close");
		waitFor("no active chase on the run screen", () -> "None".equals(screen.patternTextField.getText()));
	}

	/** Choosing a chase without a seeded rate shows its stored rate; a typed rate is sent on Apply. */
	@Test
	@Order(4)
	void chosenChaseShowsItsRateAndTypedRateIsSentOnApply() throws Exception
	{
		click("Set Chase");
		find(ActiveChaseSelector.class, d -> true);
		JComboBox<?> box = find(JComboBox.class, b -> "Chase".equals(b.getName()));
		IntegerField rateField = find(IntegerField.class, f -> "Rate BPM".equals(f.getName()));
		onEdt(() -> { box.setSelectedIndex(1); return null; });
		waitFor("SetActive 2", () -> last("/Data/Chase/SetActive").getInt("Pattern") == 2);
		// The field shows 90, the rate stored in test 2, not the seeded 120.
		assertEquals(Integer.valueOf(90), onEdt(rateField::getIntValue));

		int before = hub.received("/Data/Chase/SetRate").size();
		onEdt(rateField::requestFocusInWindow);
		waitFor("focus in the rate", rateField::isFocusOwner);
		onEdt(() ->
		{
			// Selecting all first makes the typed "100" replace "90" rather than add to it.
			rateField.selectAll();
			for(char c : "100".toCharArray())
				rateField.dispatchEvent(new KeyEvent(rateField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
		click("Apply");
		waitFor("SetRate 100", () -> hub.received("/Data/Chase/SetRate").size() > before);
		// get(before) picks the first SetRate sent after the count was taken.
		assertEquals(new JSONObject("{Pattern:2,ChaseRateBPM:100}").toMap(), hub.received("/Data/Chase/SetRate").get(before).toMap());
		click("Close");
		waitFor("rate 100 on the run screen", () -> "100".equals(rate().getText()));
	}

	/**
	 * The lookup happens on each call, and any reflection failure becomes an assertion failure.
	 */
	private static JTextField rate()
	{
		try
		{
			java.lang.reflect.Field f = RunScreen.class.getDeclaredField("rateTextField");
			f.setAccessible(true);
			return (JTextField)f.get(screen);
		}
		catch(ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}
}
