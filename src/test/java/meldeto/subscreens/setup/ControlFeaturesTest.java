/*
 * Checks the Control Features setup screen. Choosing a fixture type asks the hub for its feature
 * list, Activate For All sends every fixture of that type after a confirmation, and a click on one
 * fixture in the grid sends just that fixture; requests are read back from the hub in the order
 * they were sent.
 */
package meldeto.subscreens.setup;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.indexOf;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.received;
import static meldeto.AppFixture.waitFor;
import static meldeto.subscreens.setup.SetupUi.dialog;
import static meldeto.subscreens.setup.SetupUi.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.fixtureselectview.LtpFixtureGrid;

class ControlFeaturesTest
{
	@Test
	void activatesAFeatureForAllFixturesOfTheTypeOrForOne() throws Exception
	{
		ControlFeatures screen = open("Control Features", ControlFeatures.class);
		JList<?> types = find(JList.class, l -> indexOf(l, "LED Moving Head") >= 0 && SwingUtilities.isDescendingFrom(l, screen));
		onEdt(() -> { types.setSelectedIndex(indexOf(types, "LED Moving Head")); return null; });
		// The list shows the type by its display name, while the request carries the internal type
		// name.
		assertEquals("Generic.LedMover", received("/Data/ControlFeature/GetList", 1).getString("TypeName"));
		JList<?> features = find(JList.class, l -> indexOf(l, "Lamp On") >= 0 && SwingUtilities.isDescendingFrom(l, screen));
		onEdt(() -> { features.setSelectedIndex(indexOf(features, "Lamp On")); return null; });
		click(screen, "Activate For All");
		click(dialog("Activate for All?"), "Yes");
		JSONObject all = received("/Data/ControlFeature/Activate", 1);
		assertEquals("Generic.LedMover", all.getString("TypeName"));
		assertEquals("Lamp On", all.getString("Name"));
		// Fixtures 2 and 3 are the two LED movers of the example show.
		assertEquals(List.of(2, 3), all.getJSONArray("FixtureIDs").toList());

		LtpFixtureGrid grid = find(LtpFixtureGrid.class, g -> SwingUtilities.isDescendingFrom(g, screen));
		// The press, release and click are posted to the event thread in that order at (5, 5),
		// inside the first grid cell, without the test thread waiting on them.
		SwingUtilities.invokeLater(() ->
		{
			long now = System.currentTimeMillis();
			for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				grid.dispatchEvent(new MouseEvent(grid, id, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		JSONObject one = received("/Data/ControlFeature/Activate", 2);
		assertEquals(List.of(2), one.getJSONArray("FixtureIDs").toList());
		// Waiting for exactly two Activate requests checks that the single-fixture click sent no
		// further ones.
		waitFor("the flash over", () -> AppFixture.hub.received("/Data/ControlFeature/Activate").size() == 2);
	}
}
