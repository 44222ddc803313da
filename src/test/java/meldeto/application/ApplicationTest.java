/*
 * Checks which board channels the program lists for display. At start-up the list is 1 to 14,
 * which includes the unpatched mover channels. After ChannelDisplayMode.Patched is set on the
 * event dispatch thread, the list is only 1 to 12, and the choice appears in the hub's
 * UserInterface settings.
 */
package meldeto.application;

import static meldeto.AppFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import hub.HubStandIn;
import meldeto.AppFixture;
import meldeto.application.Application.ChannelDisplayMode;

class ApplicationTest
{
	@Test
	void boardChannelsToDisplayAreAllUpToTheHighestActiveOrOnlyThePatchedOnes() throws Exception
	{
		HubStandIn hub = AppFixture.start();
		// The example show patches channels 1-12 and puts two movers on board channels 13 and 14.
		assertEquals(channels(1, 14), onEdt(Application::getBoardChannelsToDisplay));
		onEdt(() ->
		{
			Application.setChannelDisplayMode(ChannelDisplayMode.Patched);
			return null;
		});
		// The hub state is read while holding the hub's monitor, the same lock the other tests
		// take around hub.state().
		synchronized(hub)
		{
			assertEquals("Patched", hub.state().getJSONObject("Settings").getJSONObject("UserInterface").getString("ChannelDisplay"));
		}
		assertEquals(channels(1, 12), onEdt(Application::getBoardChannelsToDisplay));
	}

	/**
	 * Builds the sorted set from first to last inclusive, so (1, 3) gives {1, 2, 3}.
	 */
	private static SortedSet<Integer> channels(int first, int last)
	{
		return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toCollection(TreeSet::new));
	}
}
