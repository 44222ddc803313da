/*
 * Drives the Stage screen of the running application through its Swing components and checks the
 * results in the shared TheModel and in the scenes the hub receives. The four tests share one
 * application, started by the first, and run in @Order sequence, so later tests rely on the
 * selections and display mode that earlier ones leave behind. Changes made from the test thread go
 * through onEdt or a UI helper, and each expected effect is awaited with waitFor because the model
 * and hub update asynchronously.
 */
package meldeto.subscreens.run;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.fixture;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.lastScene;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static meldeto.datacontroller.UserInput.clickCell;
import static meldeto.datacontroller.UserInput.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.application.Application.ChannelDisplayMode;
import meldeto.controls.IntensityControls;
import meldeto.controls.LevelSlider;
import meldeto.datamodel.TheModel;
import meldeto.fixtureselectview.ChannelGrid;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.util.Level;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StageScreenTest
{
	@Test
	@Order(1)
	void stageShowsTheManualSceneLevels() throws Exception
	{
		// Only this first test starts the application; the later tests find components in the same
		// instance.
		AppFixture.start();
		find(ManualScreen.class, s -> true);
		// Hub state is edited under the hub's lock, the same lock the other tests take to read it.
		synchronized(hub)
		{
			hub.state().getJSONObject("ManualScene").put("ChannelData", "/w==");
		}
		// Leaving for Cue and waiting until no ManualScreen remains, then returning to Stage,
		// builds the screen again so it reads the manual scene just written.
		click("Cue");
		waitFor("stack screen", () -> AppFixture.findAll(ManualScreen.class, s -> true).isEmpty());
		click("Stage");
		find(ManualScreen.class, s -> true);
		waitFor("channel 1 at 100%", () -> TheModel.getInstance().getChannelData().getDisplayLevel(1) == (byte)255);
	}

	@Test
	@Order(2)
	void clickingAFixtureTogglesItsSelection() throws Exception
	{
		LtpFixtureGrid grid = find(LtpFixtureGrid.class, g -> true);
		// A second click on the same cell clears the selection again, so each click toggles it.
		clickCell(grid, 0);
		waitFor("fixture selected", () -> grid.getFixtureFromModelIndex(0).isSelected());
		clickCell(grid, 0);
		waitFor("fixture deselected", () -> !grid.getFixtureFromModelIndex(0).isSelected());
		ChannelGrid channels = find(ChannelGrid.class, g -> true);
		// Grid cells are zero-based while channel numbers start at 1, so cell 2 is channel 3.
		clickCell(channels, 2);
		waitFor("channel 3 selected", () -> TheModel.getInstance().getChannelData().isSelected(3));
		clickCell(channels, 2);
		waitFor("channel 3 deselected", () -> !TheModel.getInstance().getChannelData().isSelected(3));
	}

	@Test
	@Order(3)
	void stepButtonsAndFadersSetIntensity() throws Exception
	{
		LtpFixtureGrid grid = find(LtpFixtureGrid.class, g -> true);
		clickCell(grid, 0);
		waitFor("fixture selected", () -> grid.getFixtureFromModelIndex(0).isSelected());
		AbstractButton plus10 = find(AbstractButton.class, b -> "10".equals(b.getActionCommand()));
		// The fixture in cell 0 is fixture ID 2 in the sent scene; three presses of the step
		// button with action command 10 take it to 30%, and 30% of 255 is 76.5, sent as 77.
		for(int i = 0; i < 3; i++)
			onEdt(() -> { press(plus10, 1, 1); return null; });
		waitFor("fixture 2 at 30% sent", () -> fixtureIntensity(lastScene(), 2) == 77);
		IntensityControls controls = find(IntensityControls.class, c -> true);
		LevelSlider slider = find(LevelSlider.class, l -> SwingUtilities.isDescendingFrom(l, controls));
		onEdt(() -> { slider.setValue(50); return null; });
		waitFor("fixture 2 at 50% sent", () -> fixtureIntensity(lastScene(), 2) == Level.fromPercent(50).getValue());
		// A FADER input event queued at the hub sets channel 2 to 255, checked against (byte)255
		// like the display level in the first test.
		hub.queueInputEvents(new JSONArray("[{Type:FADER,Channel:2,Level:255}]"));
		waitFor("channel 2 at 100%", () -> TheModel.getInstance().getChannelData().getDisplayLevel(2) == (byte)255);
	}

	@Test
	@Order(4)
	void channelGridCanShowOnlyPatchedChannels() throws Exception
	{
		ChannelGrid all = find(ChannelGrid.class, g -> true);
		// All 14 board channels are shown by default; in Patched mode only the 12 patched ones
		// remain, and the grid changes only after leaving Stage and coming back.
		assertEquals(14, onEdt(all::getChannelCount));
		onEdt(() -> { Application.setChannelDisplayMode(ChannelDisplayMode.Patched); return null; });
		click("Cue");
		waitFor("stack screen", () -> AppFixture.findAll(ManualScreen.class, s -> true).isEmpty());
		click("Stage");
		waitFor("12 patched channels", () -> AppFixture.findAll(ChannelGrid.class, g -> g.getChannelCount() == 12).size() == 1);
	}

	/**
	 * Returns -1 when the scene has no entry for the fixture, so a waitFor condition stays false
	 * instead of throwing before the expected scene arrives.
	 */
	static int fixtureIntensity(JSONObject scene, int fixtureID)
	{
		JSONObject fixture = fixture(scene, fixtureID);
		return fixture.isEmpty() ? -1 : fixture.getInt("Intensity");
	}
}
