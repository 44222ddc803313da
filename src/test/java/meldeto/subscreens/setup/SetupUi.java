package meldeto.subscreens.setup;

import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import meldeto.AppFixture;
import meldeto.application.Application;

/** Ways into the Setup screens and their dialogs, shared by the setup tests. */
final class SetupUi
{
	private SetupUi()
	{
	}

	/** Starts the program if needed and shows the given Setup menu screen (null for the main one). */
	static <T extends Component> T open(String menu, Class<T> screen) throws Exception
	{
		go(menu, screen);
		return find(screen, s -> true);
	}

	/** Asks for the menu screen without waiting for it, as leaving a screen may first ask a question. */
	static void go(String menu, Class<? extends Component> screen) throws Exception
	{
		AppFixture.start();
		if(onEdt(() -> Application.getMode() != Application.Mode.SETUP))
			AppFixture.click("Setup");
		SetupScreen setup = find(SetupScreen.class, s -> true);
		// A second click on the selected menu button goes back to the main screen; a screen opened from a menu screen
		// (Set Defaults) keeps its menu button selected, so there too the first click goes back to main.
		List<AbstractButton> selected = onEdt(() -> !findAll(screen, s -> true).isEmpty() ? List.<AbstractButton>of()
			: findAll(AbstractButton.class, b -> b.isSelected() && (menu == null || menu.equals(b.getText())) && SwingUtilities.isDescendingFrom(b, setup)));
		for(AbstractButton b : selected)
			SwingUtilities.invokeLater(b::doClick);
		if(menu != null)
			SwingUtilities.invokeLater(() -> setup.setMenuScreen(menu));
	}

	/** Waits for a showing dialog with that title. */
	static JDialog dialog(String title) throws Exception
	{
		return find(JDialog.class, d -> title.equals(d.getTitle()));
	}

	/** All label and text component texts below the container, one per line. */
	static String texts(Container in) throws Exception
	{
		return onEdt(() -> textsNow(in));
	}

	private static String textsNow(Container in)
	{
		StringBuilder all = new StringBuilder();
		for(Component c : findAll(Component.class, c -> SwingUtilities.isDescendingFrom(c, in)))
			if(c instanceof JLabel)
				all.append(((JLabel)c).getText()).append('\n');
			else if(c instanceof JTextComponent)
				all.append(((JTextComponent)c).getText()).append('\n');
			else if(c instanceof JList)
				for(int i = 0; i < ((JList<?>)c).getModel().getSize(); i++)
					all.append(((JList<?>)c).getModel().getElementAt(i)).append('\n');
		return all.toString();
	}

	static void waitForText(Container in, String part) throws Exception
	{
		waitFor("text \"" + part + "\"", () -> textsNow(in).contains(part));
	}
}
