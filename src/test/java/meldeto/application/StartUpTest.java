/*
 * Starts the program against the hub with default capabilities. It checks that the window shows,
 * that the mode is RUN with submode STAGE on the ManualScreen, and that 48 channels are reported.
 */
package meldeto.application;

import static meldeto.AppFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.subscreens.run.ManualScreen;

class StartUpTest
{
	@Test
	void connectsToTheHubAndOpensOnTheStageScreen() throws Exception
	{
		AppFixture.start();
		assertTrue(onEdt(() -> Application.getWindow().isShowing()));
		assertEquals(Application.Mode.RUN, onEdt(Application::getMode));
		assertEquals(Application.SubMode.STAGE, onEdt(Application::getSubMode));
		AppFixture.find(ManualScreen.class, s -> true);
		assertEquals(48, Capabilities.getNumberOfChannels());
	}
}
