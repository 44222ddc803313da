/*
 * Starts the console user interface and holds its global state in static fields. main reads
 * command-line flags, shows a boot splash, builds the main window and logging, then polls a local
 * HTTP SystemIO until the capabilities and the current mode and submode have been read, and only
 * after that shows the window. Mode and submode changes are sent to SystemIO.Current first and
 * then passed to the main window through updateUIForMode. Show defaults, user-interface
 * preferences and the patched-channel list are fetched lazily from SystemIO.Current and cached
 * until showDataReset or a clear method drops them, while dialogs go through startSystemModal and
 * endSystemModal to pause real-time input and restore focus.
 */
package meldeto.application;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.Timing;
import meldeto.encoders.EncoderDispatcher;
import meldeto.osk.OnScreenKeyboard;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.Styles;
import meldeto.sysio.HttpIO;
import meldeto.sysio.LedState;
import meldeto.sysio.PatchMappingByChannel;
import meldeto.sysio.SystemIO;
import meldeto.windows.BootSplash;
import meldeto.windows.MainWindow;
import meldeto.windows.TopLevelWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//This is the Main executable for the application.  It is a container window that
// houses the Current mode
public class Application
{
	/**
	 * Top-level operating modes; ChangeMode sends the constant name to System_SetMode and
	 * establishCommunication parses System_GetMode with Enum.valueOf, so the names must match the
	 * strings SystemIO uses.
	 */
	public enum Mode
	{
		RUN,
		RECORD,
		SETUP,
		PREVIEW
	}

	/**
	 * Submodes, sent and parsed by name like Mode; STAGE is what a repeated hardware press toggles
	 * to in RUN, and STAGE is never accepted while in RECORD or PREVIEW.
	 */
	public enum SubMode
	{
		STAGE,
		STACK,
		SUBMASTER,
		CHASE,
		SUPERFADER
	}

	public enum ChannelDisplayMode
	{
		All,		// all the channels that the patch hardware will allow, even ones that aren't mapped to actual fixtures
		Patched		// only the channels which are patched to one or more parameters
	}

	/**
	 * Chase and timing defaults are filled by ensureDefaultsAndSettings; until that first succeeds
	 * the getters return these initial values or null.
	 */
	private static int defaultChaseRateBpm = 0;
	private static int defaultChaseBlend = 0;
	private static Timing.Immutable s_defaultStackTiming;
	private static Timing.Immutable s_defaultSubmasterTiming;
	/**
	 * Guards the lazy load of defaults and settings; clearCachedDefaults resets it so the next
	 * getter fetches again from SystemIO.
	 */
	private static boolean _defaultsLoaded = false;

	private static TopLevelWindow s_MainWindow;

	private static final String s_productName = "LPC";
	private static String s_ModelNumber;
	/**
	 * Maps a model number to its display string; getProductAndModel falls back to an "LPC-" prefix
	 * for unmapped models.
	 */
	private static final Map<String, String> s_productDisplayStrings = Maps.newHashMap();
	static
	{
		s_productDisplayStrings.put("12LW", "24S");
		s_productDisplayStrings.put("24XC", "XC 350");
	}

	private static boolean s_AutoSuggestLtpBoardChannels;
	private static boolean s_IsConnectedToHardware;
	private static boolean s_IsEmbedded;
	private static boolean s_DevelopmentMode;
	private static boolean s_IsOfflineEditor;
	private static JSONObject s_userInterfaceData;
	private static BootSplash _Boot;
	private static final int HUB_PORT = 5000;
	private static ToStringHandler s_LogHandler;
	private static MemoryHandler s_MemoryHandler;
	/**
	 * Null means not yet computed; getBoardChannelsToDisplay fills it in Patched mode and
	 * clearCachedPatchInfo resets it.
	 */
	private static SortedSet<Integer> _cachedPatchedChannels;
	private static EventListenerList s_parkStatusChangedListeners;
	/**
	 * A hardware press of the same submode as the last accepted one within this many milliseconds
	 * is ignored by ChangeSubMode.
	 */
	private static final long MIN_HARDWARE_CLICK_TIME = 800; // milliseconds
	/**
	 * Focus owner captured by startSystemModal; there is a single slot, so a nested modal call
	 * overwrites the earlier saved owner.
	 */
	private static Component s_SavedFocusOwner;
	private static long s_lastHardwareSubmodeClickTime;
	private static SubMode s_lastHardwareSubmodeClick;
	/**
	 * Property groups without an entry here yield a null LED in setSoftMenuArea, which turns every
	 * soft-menu LED off.
	 */
	private static final Map<PropertyGroup, SoftMenuLEDs> s_softMenuLEDs;
	private static Mode s_mode;
	private static SubMode s_subMode;
	private static boolean s_isPreview;
	private static PropertyGroup s_softMenuArea;

	static
	{
		s_IsEmbedded = false;
		s_DevelopmentMode = false;
		s_IsOfflineEditor = false;
		s_userInterfaceData = new JSONObject();
		s_parkStatusChangedListeners = new EventListenerList();
		s_lastHardwareSubmodeClickTime = 0;
		s_lastHardwareSubmodeClick  =  SubMode.STAGE;
		s_softMenuLEDs = Maps.newEnumMap(PropertyGroup.class);
		s_softMenuLEDs.put(PropertyGroup.Beam, SoftMenuLEDs.BEAM);
		s_softMenuLEDs.put(PropertyGroup.Color, SoftMenuLEDs.COLOR);
		s_softMenuLEDs.put(PropertyGroup.Position, SoftMenuLEDs.POSITION);
	}

	public enum KeyboardIndicatorMode
	{
		None,
		FunctionKeys,
		SoftMenu
	}

	// Return the Keyboard indicator mode that's appropriate for the current mode.
	public static KeyboardIndicatorMode getKeyboardIndicatorMode()
	{
		// Embedded builds show soft-menu indicators only when the capabilities report at least one
		// soft-menu key; otherwise no indicator is shown.
		if(s_IsEmbedded)
		{
			return Capabilities.getSoftMenuKeyCount() > 0 ? KeyboardIndicatorMode.SoftMenu : KeyboardIndicatorMode.None;
		}
		else
		{
			return KeyboardIndicatorMode.FunctionKeys;
		}
	}

	public static void main(String[] args)
	{
		// The custom focus manager is installed before any window is created.
		CustomKeyboardFocusManager.Initialize();
		// Flags are matched case-insensitively and unrecognised arguments are silently skipped.
		for(String arg : args)
		{
			if("-DEVELOP".equalsIgnoreCase(arg))
			{
				s_DevelopmentMode = true;
			}
			else if("-embedded".equalsIgnoreCase(arg))
			{
				s_IsEmbedded = true;
			}
			else if("-OfflineEditor".equalsIgnoreCase(arg))
			{
				s_IsOfflineEditor = true;
			}
		}
		try
		{
			// The splash is created on the event dispatch thread and main waits for it, so it is
			// already visible during the slow window construction and connection loop below.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					_Boot = new BootSplash();
					_Boot.setVisible(true);
				}
			});
		}
		catch(Exception Ex)
		{
			// Ignore
		}

		boolean Abort = false;
		try
		{
			// If building the window or initialize throws, an error dialog appears, Abort is set
			// and the connection loop never runs.
			s_MainWindow = new MainWindow();
			initialize();
		}
		catch(Exception Ex)
		{
			meldeto.application.ExceptionHandling.Log(Ex);
			JOptionPane.showMessageDialog(_Boot, "Failed to initialize the windowing system." + "\n\nDetails: \n" + Ex.toString(), "Failed to Initialize", JOptionPane.ERROR_MESSAGE);
			Abort = true;
		}

		//Communicate with the system.  retry up until our overall timeout
		long MaxWait = 15000;
		long StartTime = System.currentTimeMillis();
		// Polls once per 300 ms; each attempt builds a fresh HttpIO, so a hub that starts late is
		// picked up on a later pass.
		while(!Abort && !establishCommunication())
		{
			// After 15000 ms of failures the user is asked; OK restarts the timer for another 15
			// seconds, Cancel aborts.
			if(StartTime + MaxWait < System.currentTimeMillis())
			{
				int Option = JOptionPane.showConfirmDialog(_Boot, "Failed to establish communication with the system.\n\nClick OK to retry or Cancel to exit the application", "Failed to connect", JOptionPane.OK_CANCEL_OPTION);
				if(Option == JOptionPane.CANCEL_OPTION)
				{
					Abort = true;
					break;
				}
				StartTime = System.currentTimeMillis();
			}
			try
			{
				Thread.sleep(300);
			}
			catch(InterruptedException ex)
			{
			}
			// Closing the splash window during the wait is treated as a request to abort startup.
			if(!_Boot.isVisible())
			{
				Abort = true;
			}
		}

		// The window is shown only after establishCommunication has read s_mode and s_subMode,
		// which updateUIForMode passes to the window.
		if(!Abort)
		{
			try
			{
				// Show the GUI
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						updateUIForMode();
						s_MainWindow.setVisible(true);
					}
				});
			}
			catch(Exception Ex)
			{
				//Ignore
			}

		}
		else
		{
			// On abort the partly built window is hidden and released so no frame is left behind.
			if(s_MainWindow != null)
			{
				s_MainWindow.setVisible(false);
				s_MainWindow.dispose();
				s_MainWindow = null;
			}
		}
		// The splash is hidden and disposed on both the success and abort paths.
		_Boot.setVisible(false);
		_Boot.dispose();
		_Boot = null;
	}

	public static TopLevelWindow getWindow()
	{
		return s_MainWindow;
	}

	/**
	 * Collects formatted log records into one string buffer that getLogOutput drains.
	 */
	private static class ToStringHandler extends Handler
	{
		private StringBuilder _Builder = new StringBuilder();

		@Override
		public void close() throws SecurityException
		{
			// Do Nothing
		}

		@Override
		public void flush()
		{
			// Do Nothing
		}

		@Override
		public synchronized void publish(LogRecord record)
		{
			// Once more than 100000 characters pile up undrained, the buffer is emptied before the
			// next record, so older text is dropped rather than kept.
			if(_Builder.length() > 100000)
			{
				_Builder.setLength(0);
			}
			SimpleFormatter formatter = new SimpleFormatter();
			_Builder.append(formatter.format(record));
			_Builder.append('\n');

		}

		/**
		 * Returns everything buffered and empties it, or null when nothing was logged since the
		 * last drain.
		 */
		public synchronized String getLog()
		{
			String rv = null;
			if(_Builder.length() > 0)
			{
				rv = _Builder.toString();
				_Builder.setLength(0);
			}
			return rv;
		}
	}

	/**
	 * The memory handler keeps the last 100 records and pushes them to the string handler on its
	 * own only when a SEVERE record arrives; the WARNING level means the INFO logging in
	 * ChangeSubMode is dropped unless the level is changed.
	 */
	public static void initialize()
	{
		Logger MainLog = Logger.getLogger(Application.getProductName());

		s_LogHandler = new ToStringHandler();
		s_MemoryHandler = new MemoryHandler(s_LogHandler, 100, Level.SEVERE);
		MainLog.addHandler(s_MemoryHandler);
		MainLog.setLevel(Level.WARNING);

		RealTimeUpdates.initialize(false);
		Styles.initializeLookAndFeel();
	}

	public static boolean isEmbedded()
	{
		return s_IsEmbedded;
	}

	public static boolean isDevelopmentMode()
	{
		return s_DevelopmentMode;
	}

	public static void setDevelopmentMode(boolean enabled)
	{
		s_DevelopmentMode = enabled;
	}

	public static boolean isConnectedToHardware()
	{
		return s_IsConnectedToHardware;
	}

	public static String getLogOutput()
	{
		// push forces the memory handler's buffered records into the string handler before it is
		// drained; initialize must have run first.
		s_MemoryHandler.push();
		return s_LogHandler.getLog();
	}

	public static String getProductName()
	{
		return s_productName;
	}

	public static String getProductAndModel()
	{
		// For example model "12LW" gives "24S", while model "48V" has no entry and gives
		// "LPC-48V".
		String rv = s_productDisplayStrings.get(s_ModelNumber);
		if (rv == null)
		{
			rv = "LPC-" + s_ModelNumber;
		}
		return rv;
	}

	public static String getVersion()
	{
		StringBuilder rv = new StringBuilder();
		// With versionMajor 3, versionMinor 1, versionBuild 7 and a date, this yields "3.1.7
		// Build: <date>"; an empty build or comment adds nothing, and a load failure returns
		// whatever was appended so far.
		try (InputStream versionStream = ResourceManager.getStream("/version.properties"))
		{
			Properties versionProperties = new Properties();
			versionProperties.load(versionStream);
			rv.append(versionProperties.getProperty("versionMajor", "0")).append('.');
			rv.append(versionProperties.getProperty("versionMinor", "0"));
			String Build = versionProperties.getProperty("versionBuild");
			if(Build != null && Build.length() > 0)
			{
				rv.append('.').append(Build);
			}
			rv.append(" Build: ").append(versionProperties.getProperty("versionDate"));
			String Comment = versionProperties.getProperty("versionComment");
			if(Comment != null && Comment.length() > 0)
			{
				rv.append(" -").append(Comment);
			}
		}
		catch(Exception ex)
		{
			meldeto.application.ExceptionHandling.Log(ex);
		}
		return rv.toString();
	}

	/**
	 * Returns the channels to display in user interface lists. Depending on the user preferences,
	 * this will be either every channel that the hardware is capable of addressing, or just the
	 * channels that are currently mapped to a parameter in the patch map.
	 */
	public static SortedSet<Integer> getBoardChannelsToDisplay()
	{
		SortedSet<Integer> rv;
		ChannelDisplayMode channelDisplayMode = getChannelDisplayMode();
		switch(channelDisplayMode)
		{
			case Patched:
				// The cached set itself is returned, so every caller shares the same instance
				// until clearCachedPatchInfo drops it.
				if (_cachedPatchedChannels == null)
				{
					_cachedPatchedChannels = getCurrentlyPatchedChannels();
				}
				rv = _cachedPatchedChannels;
				break;

			case All:
			default:
				rv = new TreeSet<Integer>();
				// 204 is used when capabilities are not initialised yet or the SystemIO call
				// fails.
				int Highest = 204;
				if (Capabilities.isInitialized())
				{
					try
					{
						Highest = SystemIO.Current.System_GetHighestActiveBoardChannel();
					}
					catch(Exception ex)
					{
						ExceptionHandling.ProcessSysIo(ex, false);
					}
				}
				// Builds the contiguous range 1..Highest, for example Highest 3 gives {1, 2, 3},
				// and Highest 0 or less gives an empty set.
				for(int Index = 1; Index <= Highest; ++Index)
				{
					rv.add(Index);
				}
				break;
		}
		return rv;
	}

	public static void addParkStatusChangedListener(ActionListener listener)
	{
		s_parkStatusChangedListeners.add(ActionListener.class, listener);
	}

	public static void removeParkStatusChangedListener(ActionListener listener)
	{
		s_parkStatusChangedListeners.remove(ActionListener.class, listener);
	}

	// Notify listeners that their status has changed
	public static void refreshParkStatus()
	{
		// Off the event dispatch thread the call reposts itself with invokeLater and returns at
		// once, so listeners run later rather than before this method returns.
		final boolean IsEventDispatchThread = SwingUtilities.isEventDispatchThread();
		if (!IsEventDispatchThread)
		{
			// When called outside the event dispatch thread, re-run on it so that all
			// listeners are called on the event dispatch thread, which is where Swing
			// listeners expect to be called.
			SwingUtilities.invokeLater(new Runnable() { public void run() { refreshParkStatus(); } });
			return;
		}

		// Every listener gets the same event with a fresh Object source, id 0 and no command, so
		// listeners can only react to the fact of a change.
		ActionEvent actionEvent = new ActionEvent(new Object(), 0, null);
		ActionListener[] listeners = s_parkStatusChangedListeners.getListeners(ActionListener.class);
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(actionEvent);
		}
	}

	public static void showDataReset()
	{
		// Listeners are notified first, then cached defaults, fixtures and patch info are dropped
		// so the next getters refetch from SystemIO.
		refreshParkStatus();
		clearCachedDefaults();
		clearCachedFixtures();
		clearCachedPatchInfo();
	}

	public static void clearCachedPatchInfo()
	{
		_cachedPatchedChannels = null;
	}

	// Enter a new mode and update the UI for it
	public static void ChangeMode(Mode New)
	{
		//Unedit any edits
		if(SystemIO.isInEdit() && New != Mode.PREVIEW)
		{
			// An open edit is exited on any mode change except entering PREVIEW; an exit failure
			// is reported and the mode change still goes ahead.
			try
			{
				SystemIO.Current.Edit_Exit();
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, false);
			}
		}
		// The local mode is set before SystemIO is told, so a failing System_SetMode still leaves
		// s_mode changed.
		s_mode = New;
		try
		{
			SystemIO.Current.System_SetMode(s_mode.name());
		}
		catch(Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
		}
		// STAGE is not allowed in RECORD or PREVIEW, so the submode is moved to STACK through
		// ChangeSubMode, which also refreshes the UI; other cases refresh the UI directly.
		if(s_subMode == SubMode.STAGE && (s_mode == Mode.RECORD || s_mode == Mode.PREVIEW))
		{
			//Treat this as a submode change.  It will notify for main
			ChangeSubMode(SubMode.STACK, false);
		}
		else
		{
			updateUIForMode();
		}
	}

	public static boolean ConfirmOperation(String title, String Message, boolean YesNo)
	{
		// JOptionPane's YES_OPTION and OK_OPTION share a value, and closing the dialog returns
		// CLOSED_OPTION, which maps to false.
		int Option = ConfirmOperation(title, Message, (YesNo ? JOptionPane.YES_NO_OPTION : JOptionPane.OK_CANCEL_OPTION), JOptionPane.QUESTION_MESSAGE);
		return Option == JOptionPane.YES_OPTION || Option == JOptionPane.OK_OPTION;
	}

	public static int ConfirmOperation(String title, String Message, int Options, int MessageType)
	{
		// The finally block re-enables input dispatch and restores focus even if showing the
		// dialog throws.
		try
		{
			startSystemModal();
			return JOptionPane.showConfirmDialog(s_MainWindow, Message, title, Options, MessageType);
		}
		finally
		{
			endSystemModal();
		}
	}

	public static void ShowMessageBox(String Title, String Message, int Options)
	{
		ShowMessageBox(s_MainWindow, Title, Message, Options);
	}

	public static void ShowMessageBox(Component Parent, String Title, String Message, int Options)
	{
		try
		{
			startSystemModal();
			JOptionPane.showMessageDialog(Parent, Message, Title, Options);
		}
		finally
		{
			endSystemModal();
		}
	}

	private static void saveFocus()
	{
		KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		s_SavedFocusOwner = KFM.getFocusOwner();
	}

	private static void restoreFocus()
	{
		if (s_SavedFocusOwner != null)
		{
			s_SavedFocusOwner.requestFocus();
		}
	}

	/**
	 * Pairs with endSystemModal; input events are stopped from reaching RealTimeUpdates and the
	 * current focus owner is saved while a dialog is up.
	 */
	public static void startSystemModal()
	{
		RealTimeUpdates.DisableInputEventDispatch();
		saveFocus();
	}

	public static void endSystemModal()
	{
		RealTimeUpdates.EnableInputEventDispatch();
		restoreFocus();
	}

	// Enter a new submode and update the UI for it
	public static void ChangeSubMode(SubMode New, boolean fromHardware)
	{
		// A hardware submode press can be one of two actions.
		// 1) Cause a particular submode to be selected. This will happen when a mode is not active.
		// 2) Toggle the state of a mode to none. This will happen when a mode is already active,
		// i.e. a second press of the same submode while in run mode will toggle the
		// state of that submode to be none, essentially turning that mode off.
		// Repeated hardware clicks of the same submode within a short time are blocked.
		boolean AllowModeChange = true;
		Logger Log = Logger.getLogger(Application.getProductName());
		// We cannot change the submode if in Setup or if in Record or Preview and the desired new
		// submode is Stage.
		if (s_mode == Mode.SETUP || (New == SubMode.STAGE && (s_mode == Mode.RECORD || s_mode == Mode.PREVIEW)))
		{
			AllowModeChange = false;
			if(Log.isLoggable(Level.INFO))
			{
				Log.log(Level.INFO, String.format("Ignoring submode press due to mode being in %s. SubMode: %s", s_mode, New.toString()));
			}
		}
		else if(fromHardware)
		{
			if(Log.isLoggable(Level.INFO))
			{
				Log.log(Level.INFO, "Processing ChangeSubMode from hardware press. SubMode: {0}", New.toString());
			}
			// Timestamp and submode are recorded only for accepted hardware presses; for example a
			// CHASE press at 0 ms toggles to STAGE, CHASE again at 500 ms is blocked, and at 900
			// ms it is accepted and selects CHASE.
			boolean isFastClick = s_lastHardwareSubmodeClickTime + MIN_HARDWARE_CLICK_TIME > System.currentTimeMillis();
			if (isFastClick && (New == s_lastHardwareSubmodeClick))
			{
				AllowModeChange = false;
				Log.warning("blocking submode press, due to being a fast click");
			}
			else
			{
				s_lastHardwareSubmodeClickTime = System.currentTimeMillis();
				// The pressed submode is stored before a toggle replaces New with STAGE, so the
				// debounce compares against the button pressed, not the resulting submode.
				s_lastHardwareSubmodeClick = New;
				// In RUN a press of the already active submode toggles to STAGE; software calls
				// with fromHardware false never toggle or debounce.
				if (New == s_subMode && s_mode == Mode.RUN)
				{
					New = SubMode.STAGE;
					if(Log.isLoggable(Level.INFO))
					{
						Log.info("Hardware SubMode press is a toggle to Submode.None");
					}
				}
				else
				{
					if(Log.isLoggable(Level.INFO))
					{
						Log.info("Hardware SubMode press is a normal press");
					}
				}
			}
		}
		if (AllowModeChange)
		{
			s_subMode = New;

			try
			{
				// As with modes, the local submode is already changed when System_SetSubMode
				// fails, and the UI is still updated.
				SystemIO.Current.System_SetSubMode(s_subMode.name());
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, true);
			}

			updateUIForMode();
		}
	}

	public static Mode getMode()
	{
		return s_mode;
	}

	public static SubMode getSubMode()
	{
		return s_subMode;
	}

	public static void ChangePreview(boolean isPreview)
	{
		// Leaving preview always returns to RUN, whatever mode was active before preview.
		if(isPreview)
		{
			ChangeMode(Mode.PREVIEW);
		}
		else
		{
			Application.ChangeMode(Application.Mode.RUN);
		}
	}

	// Updates the main window for the current mode and submode
	private static void updateUIForMode()
	{
		// Needs s_MainWindow to be set, which main does before any mode change reaches here.
		s_MainWindow.updateForModeChange(s_mode, s_subMode);
	}

	private static boolean establishCommunication()
	{
		boolean rv = false;

		//See if we can talk with the hardware
		JSONObject capabilities = null;
		// SystemIO.Current is replaced only after the capabilities call succeeds on this new
		// connection, so a failed attempt leaves any earlier connection in place.
		SystemIO Temp = new HttpIO("localhost", HUB_PORT);
		try
		{
			capabilities = Temp.System_GetCapabilities(false);
			SystemIO.Current = Temp;
		}
		catch(Exception ex)
		{
			// Ignore, the caller retries
		}

		if(capabilities != null)
		{
			try
			{
				updateCapabilities(capabilities);
				//Ask for our initial mode
				String mode = SystemIO.Current.System_GetMode();
				String subMode = SystemIO.Current.System_GetSubMode();
				// Mode strings are trimmed and parsed by name; an unknown name throws, is
				// processed below, and returns false, so main keeps retrying.
				s_mode = Enum.valueOf(Mode.class, mode.trim());
				s_subMode = Enum.valueOf(SubMode.class, subMode.trim());
				rv = true;
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, true);
			}
		}
		return rv;
	}

	private static boolean updateCapabilities(JSONObject capabilities) throws JSONException
	{
		String oldModel = s_ModelNumber;
		// A missing "Offline" key counts as connected, and a missing model defaults to "48V".
		s_ModelNumber = capabilities.optString("ModelNumber", "48V");
		boolean wasConnected = s_IsConnectedToHardware;
		s_IsConnectedToHardware = !capabilities.optBoolean("Offline", false);
		int EncoderCount = capabilities.optInt("EncoderCount", 0);

		Dimension lcdSize;
		// The LCD size is queried only when connected; offline or on a failed query the encoders
		// get a 0 by 0 size.
		if(s_IsConnectedToHardware)
		{
			try
			{
				lcdSize = SystemIO.Current.Lcd_GetSize();
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, false);
				lcdSize = new Dimension(0, 0);
			}
		}
		else
		{
			lcdSize = new Dimension(0, 0);
		}

		// Encoders are initialised before Capabilities.Update runs.
		EncoderDispatcher.initialize(EncoderCount, lcdSize);

		if(!s_IsOfflineEditor && EncoderCount > 0)
		{
			// Show encoder hints for appropriate mode
			EncoderDispatcher.showUiHints();
		}

		// see if we have to reset user interface stuff...
		Capabilities.Update(capabilities);
		// True when the connection state or the model changed, ignoring case; on the first call
		// oldModel is null, so the result is true.
		return wasConnected != s_IsConnectedToHardware || !s_ModelNumber.equalsIgnoreCase(oldModel);
	}

	public static boolean updateCapabilities() throws Exception
	{
		// Fetches capabilities with true rather than the false used during startup, then applies
		// them like establishCommunication does.
		return updateCapabilities(SystemIO.Current.System_GetCapabilities(true));
	}

	public static KeyStroke getDebugKeyStroke()
	{
		// Ctrl+Alt+back quote.
		return KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
	}

	public static Timing.Immutable getDefaultStackTiming()
	{
		ensureDefaultsAndSettings();
		return s_defaultStackTiming;
	}

	public static Timing.Immutable getDefaultSubmasterAndSnapshotTiming()
	{
		ensureDefaultsAndSettings();
		return s_defaultSubmasterTiming;
	}

	public static int getDefaultChaseBlend()
	{
		ensureDefaultsAndSettings();
		return defaultChaseBlend;
	}
	
	public static int getDefaultChaseRateBpm()
	{
		ensureDefaultsAndSettings();
		return defaultChaseRateBpm;
	}
	
	public static boolean getAutoSuggestLtpBoardChannels()
	{
		ensureDefaultsAndSettings();
		return s_AutoSuggestLtpBoardChannels;
	}

	public static ChannelDisplayMode getChannelDisplayMode()
	{
		ensureDefaultsAndSettings();
		// Missing preference means All; a stored string that is not a constant name makes valueOf
		// throw.
		return ChannelDisplayMode.valueOf(s_userInterfaceData.optString("ChannelDisplay", ChannelDisplayMode.All.name()));
	}

	public static void setChannelDisplayMode(ChannelDisplayMode mode)
	{
		ensureDefaultsAndSettings();
		// The whole user-interface object is sent back to SystemIO after each change, not only the
		// changed key.
		s_userInterfaceData.put("ChannelDisplay", mode.name());
		saveUserInterfaceData();
	}

	private static void ensureDefaultsAndSettings()
	{
		// On any failure _defaultsLoaded stays false, so every later getter retries the fetch;
		// fields set before the failure keep their new values.
		if(!_defaultsLoaded)
		{
			try
			{
				JSONObject defaults = SystemIO.Current.Show_GetDefaults();
				// getJSONObject throws when either timing object is missing, which aborts the
				// whole load, while chase values fall back to 120 BPM and blend 0.
				Timing Temp = new Timing(defaults.getJSONObject("SubmasterTiming"));
				s_defaultSubmasterTiming = Temp.createImmutable();
				Temp = new Timing(defaults.getJSONObject("StackTiming"));
				s_defaultStackTiming = Temp.createImmutable();

				defaultChaseRateBpm = defaults.optInt("ChaseRateBPM", 120);
				defaultChaseBlend = defaults.optInt("ChaseBlend", 0);

				s_AutoSuggestLtpBoardChannels = SystemIO.Current.System_GetAutoSuggestLtpBoardChannels();

				s_userInterfaceData = SystemIO.Current.System_GetUserIntefaceData();
				// A null reply is replaced with an empty object so later optString and put calls
				// have an object to work on.
				if (s_userInterfaceData == null)
				{
					s_userInterfaceData = new JSONObject();
				}
				_defaultsLoaded = true;
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, false);
			}
		}
	}

	private static void saveUserInterfaceData()
	{
		try
		{
			SystemIO.Current.System_SetUserIntefaceData(s_userInterfaceData);
		}
		catch(Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, false);
		}
	}

	public static void clearCachedDefaults()
	{
		_defaultsLoaded = false;
	}

	/**
	 * Clears the model's fixture cache and the cached patch info.
	 */
	public static void clearCachedFixtures()
	{
		// Also drops the patched-channel cache, since the channel list is read through the same
		// SystemIO state.
		TheModel.getInstance().clearFixtureCache();
		clearCachedPatchInfo();
	}

	public static void NotifyPaintedDirectly(Component Component, Rectangle ComponentArea)
	{
		// Needs the main window to exist; when the window has no on-screen keyboard the call does
		// nothing.
		OnScreenKeyboard OSK = Application.getWindow().getOnScreenKeyboard();
		if(OSK != null)
		{
			OSK.NotifyPaintedDirectly(Component, ComponentArea);
		}
	}

	public static void ToggleOnScreenKeyboard()
	{
		OnScreenKeyboard OSK = Application.getWindow().getOnScreenKeyboard();
		if(OSK != null)
		{
			OSK.toggleVisible();
		}
	}

	/**
	 * Constant names are the LED identifiers sent to System_SetLeds by setRadioLEDs.
	 */
	private enum SoftMenuLEDs
	{
		BEAM,
		COLOR,
		POSITION
	}

	public static PropertyGroup getSoftMenuArea()
	{
		return s_softMenuArea;
	}

	public static void setSoftMenuArea(PropertyGroup propertyGroup)
	{
		s_softMenuArea = propertyGroup;
		// A null group, or one missing from s_softMenuLEDs, passes null and turns all soft-menu
		// LEDs off.
		setRadioLEDs(SoftMenuLEDs.class, propertyGroup != null ? s_softMenuLEDs.get(propertyGroup) : null, LedState.ON);
	}

	/**
	 * Sends one LED map for the whole enum; for example active COLOR with ON gives BEAM OFF, COLOR
	 * ON, POSITION OFF, and a null active turns every listed LED off.
	 */
	public static <T extends Enum<T>> void setRadioLEDs(Class<T> type, T active, LedState state)
	{
		Map<String, LedState> modeLeds = Maps.newHashMap();
		for(T e : type.getEnumConstants())
		{
			modeLeds.put(e.toString(), LedState.OFF);
		}

		if(active != null)
		{
			modeLeds.put(active.toString(), state);
		}

		try
		{
			// Failures are reported but not rethrown, so callers cannot tell whether the LEDs
			// changed.
			SystemIO.Current.System_SetLeds(modeLeds);
		}
		catch(Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, false);
		}
	}

	public static void beep()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Gets the channel list for the currently active patch.
	 * 
	 * @return the channels that are included in the currently active patch, or an empty set if the
	 * currently active patch could not be determined
	 */
	private static SortedSet<Integer> getCurrentlyPatchedChannels()
	{
		SortedSet<Integer> rv = new TreeSet<>();
		try
		{
			// If no patch is marked active, patch ID 0 is queried; if several are, the last one in
			// the list wins.
			int activePatchID = 0;
			JSONArray patches = SystemIO.Current.Patch_GetList();
			for (int i = 0; i < patches.length(); ++i)
			{
				JSONObject Data = patches.getJSONObject(i);
				if (Data.getBoolean("IsActive"))
				{
					activePatchID = Data.getInt("PatchID");
				}
			}
			// Each mapping contributes its channel once, since the TreeSet drops duplicates and
			// keeps the channels sorted.
			for (PatchMappingByChannel map : SystemIO.Current.Patch_GetMappingsByChannel(activePatchID))
			{
				rv.add(map.getChannel());
			}
		}
		catch(Exception ex)
		{
			// On failure the set built so far is returned and, in Patched mode, cached until
			// cleared.
			ExceptionHandling.ProcessSysIo(ex, false);
		}
		return rv;
	}
}
