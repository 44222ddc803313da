package meldeto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import hub.HubStandIn;
import meldeto.application.Application;

/**
 * Starts the hub stand-in in this JVM and the program against it, as Application.main does.
 * Surefire gives each test class its own JVM, so each class starts from a fresh program.
 */
public final class AppFixture
{
	public static HubStandIn hub;

	private AppFixture()
	{
	}

	/** Starts the stand-in with the given capabilities file (null for the default) and the program with args. */
	public static synchronized HubStandIn start(String capabilitiesFile, String... args) throws Exception
	{
		if(hub == null)
		{
			hub = HubStandIn.start(5000, 4031, capabilitiesFile);
			Application.main(args);
			onEdt(() -> null);
		}
		return hub;
	}

	public static HubStandIn start() throws Exception
	{
		return start(null);
	}

	/** Runs on the event dispatch thread and returns its result. */
	public static <T> T onEdt(Callable<T> work) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.set(work.call());
			}
			catch(Exception ex)
			{
				failure.set(ex);
			}
		});
		if(failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits up to 10 s for the condition, checked on the event dispatch thread. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!onEdt(condition::getAsBoolean))
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Every showing component of the type in all windows, in tree order. */
	public static <T extends Component> List<T> findAll(Class<T> type, Predicate<T> match)
	{
		List<T> found = new ArrayList<>();
		for(Window w : Window.getWindows())
			collect(w, type, match, found);
		return found;
	}

	public static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<>();
		waitFor("a " + type.getSimpleName(), () ->
		{
			List<T> all = findAll(type, match);
			found.set(all.isEmpty() ? null : all.get(0));
			return found.get() != null;
		});
		return found.get();
	}

	/** The showing button whose text is exactly the given text. */
	public static AbstractButton button(String text) throws Exception
	{
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	public static void click(String text) throws Exception
	{
		AbstractButton b = button(text);
		SwingUtilities.invokeLater(b::doClick);
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> found)
	{
		if(!c.isShowing())
			return;
		if(type.isInstance(c) && match.test(type.cast(c)))
			found.add(type.cast(c));
		if(c instanceof Container)
			for(Component child : ((Container)c).getComponents())
				collect(child, type, match, found);
	}
}
