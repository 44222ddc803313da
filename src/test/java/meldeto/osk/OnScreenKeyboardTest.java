/*
 * Tests the on-screen keyboard, both in the main window and in the OSK_ProtoType frame. The
 * keyboard's current view is never read directly: view() infers it from which key captions exist
 * among the window's buttons. press() clicks a key by its exact caption. The first test opens the
 * keyboard with F10 on a focused title field. The second test opens it from the frame's icon
 * button and checks which view each focused control gets.
 */
package meldeto.osk;

import static meldeto.AppFixture.button;
import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.application.Application;
import meldeto.controls.ComboBox;
import meldeto.controls.SceneTimingField;
import meldeto.controls.TextField;
import meldeto.subscreens.submaster.PreviewScreen;
import meldeto.windows.details.AttributeValueField;

class OnScreenKeyboardTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	/** The view that shows (Text, Numeric, Attribute or None), told apart by their keys; call on the EDT. */
	private static String view(Window w)
	{
		// "N/C" is tested first; "backspace" then marks the text view, and the two-line HTML
		// caption marks the numeric view.
		if(!key(w, "N/C").isEmpty())
			return "Attribute";
		if(!key(w, "backspace").isEmpty())
			return "Text";
		return key(w, "<html>back-<br />space</html>").isEmpty() ? "None" : "Numeric";
	}

	private static java.util.List<AbstractButton> key(Window w, String text)
	{
		// A key matches either its plain caption or the same caption wrapped in html tags.
		return findAll(AbstractButton.class, b -> SwingUtilities.getWindowAncestor(b) == w && (text.equals(b.getText()) || ("<html>" + text + "</html>").equals(b.getText())));
	}

	private static void press(Window w, String text) throws Exception
	{
		// Unlike key(), this needs the exact caption, so wrapped captions cannot be pressed this
		// way.
		AbstractButton b = find(AbstractButton.class, k -> SwingUtilities.getWindowAncestor(k) == w && text.equals(k.getText()));
		onEdt(() -> { b.doClick(); return null; });
	}

	private static void focus(Component c) throws Exception
	{
		onEdt(() -> c.requestFocusInWindow());
		// requestFocusInWindow only asks for focus, so the helper waits until the permanent focus
		// owner changes.
		waitFor("focus", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == c);
	}

	@Test
	void keyboardTypesIntoTheTitleAndSwitchesToNumbersOnATimingField() throws Exception
	{
		Window main = onEdt(Application::getWindow);
		click("Playback");
		click("Preview");
		PreviewScreen screen = find(PreviewScreen.class, s -> true);
		// The exact class check skips subclasses of TextField, leaving the preview's plain title
		// field.
		TextField title = find(TextField.class, f -> f.getClass() == TextField.class && SwingUtilities.isDescendingFrom(f, screen));
		focus(title);
		// F10 is posted on the EDT without waiting; the wait below checks that it opened the text
		// view.
		SwingUtilities.invokeLater(() -> title.dispatchEvent(new KeyEvent(title, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED)));
		waitFor("text view", () -> "Text".equals(view(main)));
		press(main, "a");
		press(main, "b");
		waitFor("ab typed", () -> "ab".equals(title.getText()));
		// The "< <" key moves the focus back to a timing field, and the keyboard then switches to
		// the numeric view.
		press(main, "< <");
		waitFor("focus back on Down Fade", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() instanceof SceneTimingField);
		waitFor("numeric view", () -> "Numeric".equals(view(main)));
		press(main, "X");
		waitFor("closed", () -> "None".equals(view(main)));
		click("Exit Preview");
	}

	@Test
	void prototypeOpensTheNumericViewForTheListAndTheAttributeViewForTheAttributeField() throws Exception
	{
		// The frame is built and shown on the EDT, and the finally block disposes it so later
		// tests cannot find its components.
		OSK_ProtoType frame = onEdt(() ->
		{
			OSK_ProtoType f = new OSK_ProtoType();
			f.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			f.setVisible(true);
			return f;
		});
		try
		{
			ComboBox list = find(ComboBox.class, c -> SwingUtilities.getWindowAncestor(c) == frame);
			focus(list);
			// The keyboard opener is the icon button placed directly on the frame's layered pane.
			JButton open = find(JButton.class, b -> b.getParent() == frame.getLayeredPane() && b.getIcon() != null);
			onEdt(() -> { open.doClick(); return null; });
			waitFor("numeric view", () -> "Numeric".equals(view(frame)));
			press(frame, "1");
			press(frame, "2");
			// Keys 1 then 2 select the list item "12".
			waitFor("item 12", () -> "12".equals(list.getSelectedItem()));
			focus(find(AttributeValueField.class, a -> SwingUtilities.getWindowAncestor(a) == frame));
			waitFor("attribute view", () -> "Attribute".equals(view(frame)));
		}
		finally
		{
			onEdt(() -> { frame.dispose(); return null; });
		}
	}
}
