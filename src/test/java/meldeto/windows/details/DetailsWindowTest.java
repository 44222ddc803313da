/*
 * Ordered tests that drive the Details window and its label dialogs against the hub, sharing one
 * application that only test 1 starts. Later tests rely on what earlier ones leave behind: test 4
 * deletes the "Color 01" label saved in test 3, test 5 renames "Blue" to "Azure", and test 7
 * applies "Azure". Input goes in as clicks, as hardware events queued on the hub, or as direct
 * edits on the EDT. Results are checked mostly through fixtures 2 and 3 of the last manual scene
 * the hub received. Helpers at the end decode a fixture's flat attribute array, locate a label's
 * row through the LabelList's private provider, and read LED values from the last SetLEDs body.
 */
package meldeto.windows.details;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.fixture;
import static meldeto.AppFixture.hardwareClick;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.last;
import static meldeto.AppFixture.lastScene;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static meldeto.datacontroller.UserInput.clickCell;
import static meldeto.datacontroller.UserInput.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.controls.ColorWheel;
import meldeto.controls.IntegerField;
import meldeto.controls.PositionGrid;
import meldeto.controls.TextField;
import meldeto.controls.labellist.LabelList;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.datamodel.scene.Label;
import meldeto.subscreens.run.ManualScreen;
import meldeto.windows.TextInputDialog;
import meldeto.windows.details.labelmange.ManageLabels;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DetailsWindowTest
{
	@Test
	@Order(1)
	void softMenuBeamOpensDetailsOnBeamAndCloseSwitchesLedsOff() throws Exception
	{
		// The only start() in this class; every later test continues in this application.
		AppFixture.start();
		find(ManualScreen.class, s -> true);
		// The soft-menu key both opens the window and selects its Beam tab.
		hardwareClick("SOFTMENU_BEAM");
		find(DetailsWindow.class, w -> true);
		waitFor("Beam tab selected", () -> !findAll(AbstractButton.class, b -> "Beam".equals(b.getName()) && b.isSelected()).isEmpty());
		assertEquals("ON", led("BEAM"));
		click("Close");
		waitFor("details closed", () -> findAll(DetailsWindow.class, w -> true).isEmpty());
		// Closing turns all three soft-menu LEDs off; the LED update comes later, so this polls.
		waitFor("soft-menu LEDs off", () -> "OFF".equals(led("BEAM")) && "OFF".equals(led("COLOR")) && "OFF".equals(led("POSITION")));
	}

	@Test
	@Order(2)
	void clickingALabelAppliesItAndHoldingASoftMenuKeyAssignsIt() throws Exception
	{
		openDetails("COLOR");
		// Selects both movers, fixtures 2 and 3, so one label click reaches both.
		click("Select All");
		clickLabel("Red");
		waitFor("Red sent for both movers", () -> "Red".equals(fixture(lastScene(), 2).optString("Color"))
			&& "Red".equals(fixture(lastScene(), 3).optString("Color")));
		// Holding soft-menu key 2 while Red is the applied label stores Menu 2 on Red.
		hub.queueInputEvents(new JSONArray("[{Type:BUTTON_PRESSED,ID:SOFTMENU,InstanceID:2}]"));
		waitFor("menu number 2 stored", () -> hub.received("/Data/Label/SetProperties").stream()
			.anyMatch(b -> "Red".equals(b.getString("Name")) && b.getJSONObject("Properties").optInt("Menu") == 2));
		hub.queueInputEvents(new JSONArray("[{Type:BUTTON_RELEASED,ID:SOFTMENU,InstanceID:2}]"));
		clickLabel("Blue");
		waitFor("Blue sent", () -> "Blue".equals(fixture(lastScene(), 2).optString("Color")));
		// After Blue was applied, a plain click on key 2 recalls Red.
		hub.queueInputEvents(new JSONArray("[{Type:BUTTON_CLICK,ID:SOFTMENU,InstanceID:2}]"));
		waitFor("slot 2 recalls Red", () -> "Red".equals(fixture(lastScene(), 2).optString("Color")));
		int before = hub.received("/Data/Label/SetProperties").size();
		// With CLEAR held, the key-2 click removes the Menu property. skip(before) ignores the
		// SetProperties bodies sent earlier.
		hub.queueInputEvents(new JSONArray("[{Type:BUTTON_PRESSED,ID:CLEAR},{Type:BUTTON_CLICK,ID:SOFTMENU,InstanceID:2},{Type:BUTTON_RELEASED,ID:CLEAR}]"));
		waitFor("slot 2 unassigned", () -> hub.received("/Data/Label/SetProperties").stream().skip(before)
			.anyMatch(b -> "Red".equals(b.getString("Name")) && !b.getJSONObject("Properties").has("Menu")));
		click("Close");
		waitFor("details closed", () -> findAll(DetailsWindow.class, w -> true).isEmpty());
	}

	@Test
	@Order(3)
	void saveAsLabelForAllRefusesReservedNamesThenSaves() throws Exception
	{
		openDetails("COLOR");
		click("Select All");
		click("Save as Label...");
		SaveLabelWindow dialog = find(SaveLabelWindow.class, w -> true);
		TextField name = find(TextField.class, t -> SwingUtilities.isDescendingFrom(t, dialog));
		// The dialog proposes the next free default name, Color 01.
		assertEquals("Color 01", onEdt(name::getText));
		AbstractButton forAll = button("Save for All: LED Moving Head");
		AbstractButton forEach = button("Save for each selected fixture");
		// Each reserved name, the empty string included, disables both save buttons.
		for(String reserved : new String[] {"Defaults", "no change", ""})
		{
			onEdt(() -> { name.setText(reserved); return null; });
			assertFalse(onEdt(forAll::isEnabled), reserved);
			assertFalse(onEdt(forEach::isEnabled), reserved);
		}
		onEdt(() -> { name.setText("Color 01"); return null; });
		click("Save for All: LED Moving Head");
		waitFor("label saved", () -> hub.received("/Data/Label/Save").size() == 1);
		JSONObject saved = hub.received("/Data/Label/Save").get(0);
		assertEquals("Generic.LedMover", saved.getString("TypeName"));
		assertEquals("Color", saved.getString("Group"));
		assertEquals("Color 01", saved.getString("Name"));
		// Values are flat pairs of attribute number and value; [2,255,3,0,4,0] is the pure red
		// that test 6 also sends for Red, Green and Blue.
		assertEquals("[2,255,3,0,4,0]", saved.getJSONArray("Values").getJSONObject(0).getJSONArray("Attributes").toString());
		waitFor("label applied", () -> "Color 01".equals(fixture(lastScene(), 2).optString("Color")));
	}

	@Test
	@Order(4)
	void deleteLabelForAllAndNoDeleteOfReservedNames() throws Exception
	{
		// No openDetails here: the Details window from test 3 is still open, with Color 01
		// applied.
		click("Delete Label...");
		find(DeleteLabelWindow.class, w -> true);
		click("Delete for All: LED Moving Head");
		waitFor("label deleted", () -> hub.received("/Data/Label/Delete").size() == 1);
		assertEquals("Color 01", hub.received("/Data/Label/Delete").get(0).getString("Name"));
		click("Apply Defaults");
		waitFor("Defaults sent", () -> "Defaults".equals(fixture(lastScene(), 2).optString("Color")));
		// After Defaults is applied, Delete Label is disabled, so a reserved name cannot be
		// deleted.
		waitFor("Delete Label disabled", () -> !findAll(AbstractButton.class, b -> "Delete Label...".equals(b.getText()) && !b.isEnabled()).isEmpty());
	}

	@Test
	@Order(5)
	void manageLabelsRenamesMovesAndResetsSwatch() throws Exception
	{
		click("Manage Labels...");
		ManageLabels manage = find(ManageLabels.class, w -> true);
		// Blue is clicked in the Manage Labels list, not in the Details list behind it.
		clickLabel(manage, "Blue");
		click("Rename");
		TextInputDialog input = find(TextInputDialog.class, w -> true);
		TextField text = find(TextField.class, t -> SwingUtilities.isDescendingFrom(t, input));
		onEdt(() -> { text.setText("Defaults"); return null; });
		click("Save");
		// OK dismisses the error raised by the reserved name Defaults; no Rename request follows.
		click("OK");
		waitFor("error closed", () -> findAll(JOptionPane.class, o -> true).isEmpty());
		assertTrue(hub.received("/Data/Label/Rename").isEmpty());
		click("Rename");
		TextInputDialog again = find(TextInputDialog.class, w -> true);
		TextField text2 = find(TextField.class, t -> SwingUtilities.isDescendingFrom(t, again));
		onEdt(() -> { text2.setText("Azure"); return null; });
		click("Save");
		waitFor("rename sent", () -> hub.received("/Data/Label/Rename").size() == 1);
		JSONObject rename = hub.received("/Data/Label/Rename").get(0);
		assertEquals("Blue", rename.getString("OldName"));
		assertEquals("Azure", rename.getString("NewName"));
		clickLabel(manage, "Azure");
		int before = hub.received("/Data/Label/SetProperties").size();
		// The move-up button is found by its action command within this dialog; after one move,
		// Azure's Order is 1.
		AbstractButton up = find(AbstractButton.class, b -> "UP".equals(b.getActionCommand()) && SwingUtilities.isDescendingFrom(b, manage));
		onEdt(() -> { up.doClick(); return null; });
		waitFor("sort order stored", () -> hub.received("/Data/Label/SetProperties").stream().skip(before)
			.anyMatch(b -> "Azure".equals(b.getString("Name")) && b.getJSONObject("Properties").optInt("Order") == 1));
		int moved = hub.received("/Data/Label/SetProperties").size();
		click("Reset Swatch");
		// Reset Swatch stores the label without a Color property.
		waitFor("swatch cleared", () -> hub.received("/Data/Label/SetProperties").stream().skip(moved)
			.anyMatch(b -> "Azure".equals(b.getString("Name")) && !b.getJSONObject("Properties").has("Color")));
		click("Close");
		waitFor("manage closed", () -> findAll(ManageLabels.class, w -> true).isEmpty());
	}

	@Test
	@Order(6)
	void colourMixerPositionGridAndMultiEditWriteOverrides() throws Exception
	{
		openDetails("COLOR");
		click("Select All");
		click("Color Mixer");
		ColorWheel wheel = find(ColorWheel.class, w -> true);
		int sent = hub.received("/System/SetManualScene").size();
		// Presses near the top centre of the wheel: x is half the width, y is 3 pixels down.
		onEdt(() -> { press(wheel, wheel.getWidth() / 2, 3); return null; });
		waitFor("wheel overrides sent", () -> hub.received("/System/SetManualScene").size() > sent
			&& attributes(fixture(lastScene(), 3)).keySet().containsAll(List.of(2, 3, 4)));
		// Each pair is a field name and its value, typed at the end of the text through
		// replaceSelection rather than setText.
		for(String[] box : new String[][] {{"Red", "255"}, {"Green", "0"}, {"Blue", "0"}})
		{
			IntegerField field = find(IntegerField.class, f -> box[0].equals(f.getName())
				&& SwingUtilities.getAncestorOfClass(ColorControls.class, f) != null);
			onEdt(() ->
			{
				field.setCaretPosition(field.getDocument().getLength());
				field.replaceSelection(box[1]);
				return null;
			});
		}
		// Red 255, Green 0 and Blue 0 appear as attributes 2, 3 and 4 on both fixtures.
		waitFor("pure red sent", () -> Map.of(2, 255, 3, 0, 4, 0).equals(attributes(fixture(lastScene(), 2)))
			&& Map.of(2, 255, 3, 0, 4, 0).equals(attributes(fixture(lastScene(), 3))));
		click("Clear Attributes");
		waitFor("overrides removed", () -> attributes(fixture(lastScene(), 2)).isEmpty() && attributes(fixture(lastScene(), 3)).isEmpty());

		click("Labels");
		click("Edit Values");
		// The Min button has HTML text, so it is matched by the ">Min<" fragment.
		AbstractButton min = find(AbstractButton.class, b -> b.getText().contains(">Min<"));
		onEdt(() -> { min.doClick(); return null; });
		// Min sets attribute 2, Red, to 0 for fixture 2.
		waitFor("Red attribute at min", () -> Integer.valueOf(0).equals(attributes(fixture(lastScene(), 2)).get(2)));
		click("Clear Attributes");
		waitFor("overrides removed", () -> attributes(fixture(lastScene(), 2)).isEmpty());

		click("Position");
		click("Position Grid");
		// A width above zero picks the grid that has been laid out.
		PositionGrid grid = find(PositionGrid.class, g -> g.getWidth() > 0);
		onEdt(() ->
		{
			// A synthetic click at the grid centre gives pan 127 and tilt 128 as attributes 5 and
			// 6.
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, grid.getWidth() / 2, grid.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		waitFor("centre click sends pan 127 / tilt 128", () -> Map.of(5, 127, 6, 128).equals(attributes(fixture(lastScene(), 2))));
		onEdt(() ->
		{
			// A click at the top-left corner gives pan 0 but tilt 255, so tilt grows towards the
			// top.
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		waitFor("pan 0 / tilt 255 sent", () -> Map.of(5, 0, 6, 255).equals(attributes(fixture(lastScene(), 2))));
		AttributeMultiEditOverlay overlay = find(AttributeMultiEditOverlay.class, o -> true);
		// The overlay's first child is the button that closes it.
		onEdt(() -> { ((AbstractButton)overlay.getComponent(0)).doClick(); return null; });
		waitFor("overlay closed", () -> findAll(AttributeMultiEditOverlay.class, o -> true).isEmpty());
		click("Close");
		waitFor("details closed", () -> findAll(DetailsWindow.class, w -> true).isEmpty());
	}

	@Test
	@Order(7)
	void sceneCarriesLabelNamesWithOverridesAndTheListShowsTheMerge() throws Exception
	{
		openDetails("COLOR");
		click("Select All");
		clickLabel("Red");
		AttributeValueField red = find(AttributeValueField.class, f -> "Red".equals(f.getName()));
		AttributeValueField green = find(AttributeValueField.class, f -> "Green".equals(f.getName()));
		// With a label applied, the field shows the label's name instead of a number.
		waitFor("Red shown from the label", () -> "Red".equals(red.getText()));
		onEdt(() ->
		{
			green.setCaretPosition(green.getDocument().getLength());
			green.replaceSelection("128");
			// commitEdit pushes the typed value at once instead of waiting for focus loss.
			green.commitEdit();
			return null;
		});
		// Pan 0 and tilt 255 are left over from test 6's grid click; the scene keeps the Red label
		// name alongside the new Green override on attribute 3.
		waitFor("label plus override sent", () -> "Red".equals(fixture(lastScene(), 2).optString("Color"))
			&& Map.of(3, 128, 5, 0, 6, 255).equals(attributes(fixture(lastScene(), 2)))
			&& Map.of(3, 128, 5, 0, 6, 255).equals(attributes(fixture(lastScene(), 3))));
		assertEquals("Red", onEdt(red::getText));
		onEdt(() -> green.requestFocusInWindow());
		waitFor("Green focused", green::isFocusOwner);
		// With Green focused, the dot key sets it to N/C and drops only attribute 3.
		hardwareClick("KEY_DOT");
		waitFor("dot key sets N/C", () -> "N/C".equals(green.getText()) && Map.of(5, 0, 6, 255).equals(attributes(fixture(lastScene(), 2))));
		onEdt(() ->
		{
			green.setCaretPosition(green.getDocument().getLength());
			green.replaceSelection("128");
			green.commitEdit();
			return null;
		});
		waitFor("override back", () -> Integer.valueOf(128).equals(attributes(fixture(lastScene(), 2)).get(3)));

		// Applying Red again removes the Green override on attribute 3, which Red's values cover,
		// but keeps pan and tilt.
		clickLabel("Red");
		waitFor("only the conflicting override removed", () -> "Red".equals(fixture(lastScene(), 2).optString("Color"))
			&& Map.of(5, 0, 6, 255).equals(attributes(fixture(lastScene(), 2))));

		click("Release All");
		// Only fixture 3 is selected, so Azure goes to it while fixture 2 keeps Red.
		clickFixture(3);
		clickLabel("Azure");
		waitFor("Azure sent for fixture 3", () -> "Azure".equals(fixture(lastScene(), 3).optString("Color"))
			&& "Red".equals(fixture(lastScene(), 2).optString("Color")));
		click("Select All");
		// With both fixtures selected under different labels, Red shows MIX; Green is checked for
		// 0 with padding trimmed.
		waitFor("Red attribute mixed", () -> "MIX".equals(red.getText()));
		assertEquals("0", onEdt(() -> green.getText().trim()));
		click("Close");
		waitFor("details closed", () -> findAll(DetailsWindow.class, w -> true).isEmpty());
	}

	/** Clicks the fixture's tile in the Details window. */
	static void clickFixture(int fixtureID) throws Exception
	{
		FixtureDisplay tile = find(FixtureDisplay.class, d -> d.getFixtureState().FixtureID == fixtureID);
		onEdt(() ->
		{
			// The press goes to the parent at the tile's centre, because the tile's x and y are in
			// the parent's coordinates.
			press(tile.getParent(), tile.getX() + tile.getWidth() / 2, tile.getY() + tile.getHeight() / 2);
			return null;
		});
		waitFor("fixture " + fixtureID + " selected", () -> tile.getFixtureState().isSelected());
	}

	static Map<Integer, Integer> attributes(JSONObject fixture)
	{
		Map<Integer, Integer> rv = new TreeMap<>();
		JSONArray a = fixture.optJSONArray("Attributes");
		// Reads the flat array as number/value pairs, e.g. [5,0,6,255] gives {5=0, 6=255}. A
		// missing array gives an empty map, and an odd trailing element is skipped by the i + 1
		// bound.
		for(int i = 0; a != null && i + 1 < a.length(); i += 2)
			rv.put(a.getInt(i), a.getInt(i + 1));
		return rv;
	}

	static void openDetails(String softMenu) throws Exception
	{
		// The name is the soft-menu key suffix, e.g. COLOR sends SOFTMENU_COLOR.
		hardwareClick("SOFTMENU_" + softMenu);
		find(DetailsWindow.class, w -> true);
	}

	/** Clicks the named label in the showing label list. */
	static void clickLabel(String name) throws Exception
	{
		clickLabel(null, name);
	}

	static void clickLabel(Component in, String name) throws Exception
	{
		// With in null, any showing LabelList is accepted; otherwise only one inside in.
		LabelList list = find(LabelList.class, l -> in == null || SwingUtilities.isDescendingFrom(l, in));
		// The provider is read reflectively to get the model's row index, which clickCell needs.
		Field f = LabelList.class.getDeclaredField("_provider");
		f.setAccessible(true);
		AtomicInteger index = new AtomicInteger(-1);
		// Polls until the name appears in the model; if the name occurs more than once, the last
		// index found is used.
		waitFor("label " + name, () ->
		{
			List<Label> labels;
			try
			{
				labels = ((LabelListProvider)f.get(list)).getModel();
			}
			catch(IllegalAccessException ex)
			{
				// The lambda cannot throw a checked exception, so the failure is rethrown as
				// AssertionError.
				throw new AssertionError(ex);
			}
			for(int i = 0; i < labels.size(); i++)
				if(labels.get(i).getName().equals(name))
					index.set(i);
			return index.get() >= 0;
		});
		clickCell(list, index.get());
	}

	/** The value the last SetLEDs body gave the LED. */
	static String led(String id)
	{
		// Null when the LED is absent from the last body or the body has no Array.
		JSONArray leds = last("/System/SetLEDs").optJSONArray("Array");
		for(int i = 0; leds != null && i < leds.length(); i++)
			if(id.equals(leds.getJSONObject(i).getString("ID")))
				return leds.getJSONObject(i).getString("Value");
		return null;
	}
}
