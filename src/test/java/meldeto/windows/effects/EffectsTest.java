/*
 * Ordered tests share one application started in test 1. Test 1 saves the effect "Wave" through
 * the programmer, test 2 relies on that name to check that a name in use is refused, and test 3
 * works the saved-effects list and finally deletes Wave. Results are read from the hub's Effect
 * requests and from the Effects array of the last scene.
 */
package meldeto.windows.effects;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.lastScene;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static meldeto.datacontroller.UserInput.clickCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.controls.ListBox;
import meldeto.controls.TextField;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.subscreens.run.ManualScreen;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EffectsTest
{
	@Test
	@Order(1)
	void programmerRefusesAnEmptyNameThenSavesAndAddsTheEffect() throws Exception
	{
		AppFixture.start();
		find(ManualScreen.class, s -> true);
		click("Effects");
		find(JLabel.class, l -> "Current Stage Effects:".equals(l.getText()));
		// Waits until the Position group has been listed before a new effect is picked.
		waitFor("position effects listed", () -> hub.received("/Data/Effect/GetList").stream().anyMatch(b -> "Position".equals(b.optString("Group"))));
		EffectProgrammer programmer = newEffect();
		LtpFixtureGrid grid = find(LtpFixtureGrid.class, g -> SwingUtilities.isDescendingFrom(g, programmer));
		// Selecting the first fixture in the programmer's grid makes the scene carry a
		// TemporaryEffect.
		clickCell(grid, 0);
		waitFor("temporary effect sent", () -> lastScene().optJSONObject("TemporaryEffect") != null);
		setName(programmer, "");
		click("Save");
		find(JOptionPane.class, o -> "Please enter a name for this effect.".equals(o.getMessage()));
		click("OK");
		waitFor("message closed", () -> findAll(JOptionPane.class, o -> true).isEmpty());
		// The empty name was refused, so no Save request went out.
		assertTrue(hub.received("/Data/Effect/Save").isEmpty());
		setName(programmer, "Wave");
		click("Save");
		waitFor("effect saved", () -> hub.received("/Data/Effect/Save").size() == 1);
		JSONObject saved = hub.received("/Data/Effect/Save").get(0);
		assertEquals("Position", saved.getString("Group"));
		assertEquals("Wave", saved.getString("Name"));
		waitFor("programmer closed", () -> findAll(EffectProgrammer.class, p -> true).isEmpty());
		// String.valueOf turns the JSONArray into its JSON text, and a missing array into "null".
		waitFor("Wave in the scene", () -> "[\"Wave\"]".equals(String.valueOf(lastScene().optJSONArray("Effects"))));
		// The Effects header button gains an icon once an effect is in the scene.
		waitFor("running icon", () -> !findAll(AbstractButton.class, b -> "Effects".equals(b.getText()) && b.getIcon() != null).isEmpty());
	}

	@Test
	@Order(2)
	void programmerRefusesANameInUse() throws Exception
	{
		EffectProgrammer programmer = newEffect();
		// Lower-case wave is refused against the saved Wave, so the name check ignores case.
		setName(programmer, "wave");
		click("Save");
		find(JOptionPane.class, o -> String.valueOf(o.getMessage()).startsWith("Another effect has already been created"));
		click("OK");
		waitFor("message closed", () -> findAll(JOptionPane.class, o -> true).isEmpty());
		click("Cancel");
		waitFor("programmer closed", () -> findAll(EffectProgrammer.class, p -> true).isEmpty());
		// Still only the single save from test 1.
		assertEquals(1, hub.received("/Data/Effect/Save").size());
	}

	@Test
	@Order(3)
	void savedEffectsAreAddedRemovedAndDeleted() throws Exception
	{
		ListBox saved = find(ListBox.class, l -> "Effects".equals(l.getName()));
		waitFor("Wave listed", () -> saved.getModel().getSize() == 1 && "Wave".equals(saved.getModel().getElementAt(0)));
		onEdt(() -> { saved.setSelectedIndex(0); return null; });
		// Selecting Wave asks the hub for its details.
		waitFor("details asked", () -> hub.received("/Data/Effect/GetDetails").stream().anyMatch(b -> "Wave".equals(b.getString("Name"))));
		click("Remove From Scene");
		// After the last effect is removed, the scene carries no Effects array.
		waitFor("Wave removed", () -> lastScene().optJSONArray("Effects") == null);
		click("Add To Scene");
		waitFor("Wave added", () -> "[\"Wave\"]".equals(String.valueOf(lastScene().optJSONArray("Effects"))));
		click("Remove All");
		waitFor("all removed", () -> lastScene().optJSONArray("Effects") == null);
		click("Delete Effect");
		// Yes confirms the delete prompt.
		click("Yes");
		waitFor("effect deleted", () -> hub.received("/Data/Effect/Delete").size() == 1);
		assertEquals("Wave", hub.received("/Data/Effect/Delete").get(0).getString("Name"));
		waitFor("list empty", () -> saved.getModel().getSize() == 0);
		click("Close");
		waitFor("effects closed", () -> findAll(SelectEffects.class, w -> true).isEmpty());
	}

	/** Picks the first new effect type, which opens the programmer. */
	static EffectProgrammer newEffect() throws Exception
	{
		ListBox types = find(ListBox.class, l -> "New Effect".equals(l.getName()));
		// Posted with invokeLater rather than onEdt, so the test thread does not wait for the
		// selection to finish; find then waits for the programmer to appear.
		SwingUtilities.invokeLater(() -> types.setSelectedIndex(0));
		return find(EffectProgrammer.class, p -> true);
	}

	static void setName(EffectProgrammer programmer, String name) throws Exception
	{
		// Only the name field inside this programmer matches.
		TextField field = find(TextField.class, t -> SwingUtilities.isDescendingFrom(t, programmer));
		onEdt(() -> { field.setText(name); return null; });
	}
}
