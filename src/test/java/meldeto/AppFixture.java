package meldeto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import hub.HubStandIn;
import meldeto.application.Application;
import meldeto.datamodel.TheModel;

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

	/** The showing button with that text inside the container. */
	public static AbstractButton button(Container in, String text) throws Exception
	{
		return find(AbstractButton.class, b -> text.equals(b.getText()) && SwingUtilities.isDescendingFrom(b, in));
	}

	public static void click(String text) throws Exception
	{
		click(button(text));
	}

	public static void click(Container in, String text) throws Exception
	{
		click(button(in, text));
	}

	/** Clicks through invokeLater, as a modal panel dialog blocks in a nested loop. */
	public static void click(AbstractButton b)
	{
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The index of the list item whose text is the given text, or -1. */
	public static int indexOf(JList<?> list, String text)
	{
		for(int i = 0; i < list.getModel().getSize(); i++)
			if(text.equals(String.valueOf(list.getModel().getElementAt(i))))
				return i;
		return -1;
	}

	/** The selected channels of the model; call on the event dispatch thread. */
	public static Set<Integer> selectedChannels()
	{
		return new TreeSet<>(TheModel.getInstance().getChannelData().getSelection());
	}

	/** A console input event of the type (BUTTON_CLICK, BUTTON_PRESSED, ...) on the button id. */
	public static JSONObject event(String type, String id)
	{
		return new JSONObject().put("Type", type).put("ID", id);
	}

	/** Queues the input events with the stand-in in one go. */
	public static void queue(JSONObject... events)
	{
		hub.queueInputEvents(new JSONArray(events));
	}

	/** Queues a click of a console button. */
	public static void hardwareClick(String id)
	{
		queue(event("BUTTON_CLICK", id));
	}

	/** The last body the stand-in received on the path. */
	public static JSONObject last(String path)
	{
		List<JSONObject> all = hub.received(path);
		return all.get(all.size() - 1);
	}

	/** Waits until the stand-in has received n requests on the path, and returns the last. */
	public static JSONObject received(String path, int n) throws Exception
	{
		waitFor(n + " request(s) on " + path, () -> hub.received(path).size() >= n);
		return last(path);
	}

	/** The last manual scene sent, or an empty one if none was. */
	public static JSONObject lastScene()
	{
		List<JSONObject> all = hub.received("/System/SetManualScene");
		return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
	}

	/** The scene's LtpData entry of the fixture, or an empty one. */
	public static JSONObject fixture(JSONObject scene, int fixtureID)
	{
		JSONArray ltp = scene.optJSONArray("LtpData");
		for(int i = 0; ltp != null && i < ltp.length(); i++)
			if(ltp.getJSONObject(i).getInt("FixtureID") == fixtureID)
				return ltp.getJSONObject(i);
		return new JSONObject();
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
