/*
 * Starts the program with no hub and polls the event dispatch thread for the Failed to connect
 * dialog. The dialog must appear between 15 s and 40 s after start. Its Cancel must end main
 * within 10 s, with no application window and no showing window left.
 */
package meldeto.application;

import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** Start-up with no hub answering: after 15 s the user is asked, and Cancel exits. */
class NoHubTest
{
	@Test
	void failedToConnectPromptCancelExits() throws Exception
	{
		long start = System.currentTimeMillis();
		// main runs on its own thread so this thread can keep polling while main waits for the
		// hub.
		Thread main = new Thread(() -> Application.main(new String[0]));
		main.start();
		while(onEdt(() -> findAll(JDialog.class, d -> "Failed to connect".equals(d.getTitle())).isEmpty()))
		{
			assertTrue(System.currentTimeMillis() - start < 40000, "no prompt after 40 s");
			Thread.sleep(200);
		}
		assertTrue(System.currentTimeMillis() - start >= 15000);
		AbstractButton cancel = onEdt(() -> findAll(AbstractButton.class, b -> "Cancel".equals(b.getText())).get(0));
		onEdt(() -> { cancel.doClick(); return null; });
		main.join(10000);
		assertFalse(main.isAlive());
		assertNull(Application.getWindow());
		assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing)));
	}
}
