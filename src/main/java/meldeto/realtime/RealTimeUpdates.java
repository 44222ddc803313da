/*
 * Polls the running LPC program on a background daemon thread and hands each result to listeners
 * on the Swing event dispatch thread. Each getUpdates pass queries scene status for every watched
 * area, then stack, chase and the two intensity outputs, but only for sources that have listeners;
 * it then always drains input events. Each fetch has its own try, so one failure is reported and
 * the later fetches still run. Every fire method called off the event thread re-posts itself with
 * invokeLater, so listener lists are iterated and listeners run only on that thread. Input events
 * are routed by their Type field to fader, encoder or reconfiguration listeners, or to the button
 * dispatcher.
 */
package meldeto.realtime;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.datamodel.scene.IntensityData;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.util.Iterables2;
import meldeto.util.ListenerList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides high-level services for receiving real-time updates from
 * the running LPC program
 *
 */
public class RealTimeUpdates {

    /**
     * Pause after each poll completes, so the real period is this plus the poll's own duration;
     * the thread reads it on every loop, so a change applies at the next sleep.
     */
    private static int s_updateRateMS = 150;
    /**
     * Null while no poll thread runs; only SuspendUpdates and ResumeUpdates change it.
     */
    private static Thread s_updateThread;
    private static final Logger s_Log = Logger.getLogger("LPC");

    public static int getUpdateRateMS() {
        return s_updateRateMS;
    }

    /**
     * Not checked here; the value goes straight to Thread.sleep, which throws
     * IllegalArgumentException for a negative argument.
     */
    public static void setUpdateRateMS(int newValue) {
        s_updateRateMS = newValue;
    }
    
    /**
     * The one dispatcher that DispatchInputEvent hands button events to.
     */
    public static ButtonDispatcher getButtonDispatcher() {
        return s_buttonDispatcher;
    }

    /**
     * Initialize the real-time update system.
     *
     */
    public static void initialize(boolean StartUpdates) {
        // When false, nothing polls until ResumeUpdates is called later.
        if( StartUpdates ) {
            ResumeUpdates();
        }
    }

    /**
     * Loops poll then sleep until interrupted; an interrupt that lands during getUpdates leaves
     * the interrupt flag set, so the following sleep throws at once and the thread exits after
     * finishing that poll.
     */
    private static class RealTimeUpdateThread extends Thread {
        @Override
        public void run() {
            long StartUpdateTime=0;
            long UpdateCompleteTime=0;
            long SleepDuration = 0;
            ArrayList<Long> DurationTracking = new ArrayList<Long>();

            while (true) {
                // Timing is taken only with FINEST logging on, so normal runs skip the nanoTime
                // calls and the list.
                if( !s_Log.isLoggable(Level.FINEST)) {
                    getUpdates();
                    
                } else {
                    StartUpdateTime = System.nanoTime();
                    // Gap between the previous poll's end and this one's start; only the value
                    // from the tenth pass of each batch is logged.
                    SleepDuration = StartUpdateTime - UpdateCompleteTime;
                    getUpdates();
                    UpdateCompleteTime = System.nanoTime();
                    // Integer division truncates, so a 2.7 ms poll is recorded as 2.
                    DurationTracking.add( (UpdateCompleteTime-StartUpdateTime)/NanosecondsPerMillisecond );
                    // Every 10 timed polls the average is logged and the batch restarts; durations
                    // summing to 47 ms log an average of 4 ms.
                    if( DurationTracking.size() >= 10 ) {
                        long Sum = 0;
                        for( Long duration : DurationTracking ) {
                            Sum += duration;
                        }
                        s_Log.finest(String.format("Update Run. Avg Elapsed Time (%d iterations): %,d ms This Sleep Time %,d ms", DurationTracking.size(), Sum/DurationTracking.size(), SleepDuration/NanosecondsPerMillisecond) );
                        DurationTracking.clear();
                    }
                }

                try {
                    sleep(s_updateRateMS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * The dispatcher is told before the thread is interrupted and joined, so once join returns no
     * new poll from that thread starts, though fire calls it already queued on the event thread
     * may still run; if join itself is interrupted the field is cleared without waiting.
     */
    public static void SuspendUpdates() {
        if (s_updateThread != null) {
            s_buttonDispatcher.suspendingUpdates();
            s_updateThread.interrupt();
            try {
                s_updateThread.join();
            } catch (InterruptedException ie) {
            }
            s_updateThread = null;
        }
    }
    
    public static void ResumeUpdates() {
        // Stopping any existing thread first keeps at most one poller started by this class;
        // calling this twice simply restarts it.
        SuspendUpdates();
        s_updateThread = new RealTimeUpdateThread();
        s_updateThread.setName("RealTimeUpdates");
        // Daemon, so the JVM can exit without SuspendUpdates being called.
        s_updateThread.setDaemon(true);
        s_updateThread.start();
    }

    /**
     * When false, events are still fetched each poll, so they are consumed and logged rather than
     * kept for later.
     */
    private static boolean s_InputEventDispatchEnabled = true;
    
    /**
     * Disable Input Event Dispatching.
     */
    public static void DisableInputEventDispatch() {
        s_InputEventDispatchEnabled = false;
    }
    
    public static void EnableInputEventDispatch() {
        s_InputEventDispatchEnabled = true;
    }

    /**
     * Runs only on the poll thread; results reach listeners later, through the fire methods
     * posting to the event thread.
     */
    private static void getUpdates() {
        try {
            if (!s_SceneStatusListeners.isEmpty()) {
                // The loop walks a copied list rather than the live multimap. keySet() yields
                // each area once, so an area is queried once per poll.
                List<Area> Areas;
                // The lock keeps add and remove on other threads from changing the multimap during
                // the copy.
                synchronized (s_SceneStatusListeners) {
                    Areas = Lists.newArrayList(s_SceneStatusListeners.keySet());
                }
                for (Area area : Areas) {
                    // One query per watched area per poll, so three listeners on two areas cause
                    // two queries.
                    JSONObject Data = SystemIO.Current.Scenes_GetCurrentStatus(area);
                    fireSceneUpdate(Data, area);
                }
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        try {
            // Stack and chase status are requested only while someone listens, so an idle UI
            // causes no such requests.
            if (!s_stackStatusListeners.isEmpty()) {
                JSONObject Data = SystemIO.Current.Stack_GetStatus();
                fireStackUpdate(Data);
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        try {
            if (!s_chaseStatusListeners.isEmpty()) {
                JSONObject Data = SystemIO.Current.Chase_GetActiveStatus();
                fireChaseUpdate(Data);
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        // intensity output is only fetched when there are listeners for it
        try {
            if( !s_Intensity_ManualScene_Listeners.isEmpty() ) {
                // The boolean selects the output: false feeds MANUAL_SCENE listeners, true feeds
                // MASKED_RECORD.
                fireIntensityUpdate(IntensityDataSource.MANUAL_SCENE, SystemIO.Current.System_GetIntensityOutput(false));
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        try {
            if( !s_Intensity_MaskedRecord_Listeners.isEmpty() ) {
                fireIntensityUpdate(IntensityDataSource.MASKED_RECORD, SystemIO.Current.System_GetIntensityOutput(true));
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }        
        
        // fetch all push events regardless of listeners.
        try {
            
            // Drained every poll even with no listeners or with dispatch disabled.
            JSONArray events = SystemIO.Current.System_GetInputEvents();
            for( int i=0; i<events.length(); i++ ) {
                JSONObject event = events.getJSONObject(i);
                try {
                    if(s_Log.isLoggable(Level.FINE)) s_Log.fine(String.format("Input Event received from RT @ %,d ms", System.nanoTime()/NanosecondsPerMillisecond));
                    // Because this thread is never the event thread, this call only checks the
                    // enable flag and queues the real dispatch; a bad event's JSON errors surface
                    // later inside the queued Runnable, not in this catch.
                    DispatchInputEvent(event);
                } catch (Exception ex) {
                    ExceptionHandling.ProcessSysIo(ex, false);
                }
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }        
        
    }

    // <editor-fold defaultstate="collapsed" desc="Listeners">

    private static final Multimap<Area, UpdateListener> s_SceneStatusListeners = HashMultimap.create();  // hold an interest in the currently updated areas
    /**
     * Stack and chase listeners share one status object per poll; an empty list skips the fetch
     * entirely.
     */
    private static final List<UpdateListener> s_stackStatusListeners = new ListenerList<UpdateListener>();
    private static final List<UpdateListener> s_chaseStatusListeners = new ListenerList<UpdateListener>();

    private static final List<HardwareFaderProcessor> s_faderEventListeners = new ListenerList<HardwareFaderProcessor>();

    /**
     * s_buttonDispatcher, declared at the end of the class, is given this same list; static fields
     * initialize in textual order, so that declaration must stay below this one or it would
     * receive null.
     */
    private static final List<HardwareEncoderListener> s_encoderEventListeners = new ListenerList<HardwareEncoderListener>();

    /**
     * getUpdates tests the two lists below directly while registration goes through this map, so
     * both must refer to the same list objects.
     */
    private static final Map<IntensityDataSource, List<IntensityUpdateListener>> s_intensityUpdateListeners = Maps.newHashMap();
    private static final List<IntensityUpdateListener> s_Intensity_ManualScene_Listeners = new ListenerList<IntensityUpdateListener>();
    private static final List<IntensityUpdateListener> s_Intensity_MaskedRecord_Listeners = new ListenerList<IntensityUpdateListener>();
    static {
        s_intensityUpdateListeners.put(IntensityDataSource.MANUAL_SCENE, s_Intensity_ManualScene_Listeners);
        s_intensityUpdateListeners.put(IntensityDataSource.MASKED_RECORD, s_Intensity_MaskedRecord_Listeners);
    }

    private static List<ActionListener> s_SystemReconfiguredListeners = new ListenerList<ActionListener>();

    /**
     * A source with no entry in the map, null included, makes get return null and the add throw
     * NullPointerException.
     */
    public static void addIntensityUpdateListener(IntensityDataSource DataSource, IntensityUpdateListener listener) {
        s_intensityUpdateListeners.get(DataSource).add(listener);
    }

    public static void removeIntensityUpdateListener(IntensityDataSource DataSource, IntensityUpdateListener listener) {
        s_intensityUpdateListeners.get(DataSource).remove(listener);
    }

    /**
     * Called on the poll thread it re-posts itself with the same arguments; the second call, now
     * on the event thread, takes the else branch. The list is read at delivery time, so a listener
     * added between fetch and delivery still gets that data.
     */
    private static void fireIntensityUpdate(final IntensityDataSource DataSource, final IntensityData Data) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireIntensityUpdate(DataSource, Data);
                }
            });
        } else {
            for (IntensityUpdateListener listener : s_intensityUpdateListeners.get(DataSource)) {
                listener.intensityUpdate(Data);
            }
        }
    }

    /**
     * Remove then put under one lock moves a re-registered listener to the new Area instead of
     * leaving it under two; HashMultimap also ignores a repeated identical pair.
     */
    public static void addSceneStatusListener(UpdateListener listener, Area Area) {
        synchronized (s_SceneStatusListeners) {
            removeSceneStatusListener(listener);        // a listener watches only one Area
            s_SceneStatusListeners.put(Area, listener);
        }
    }

    public static void removeSceneStatusListener(final UpdateListener listener) {
        synchronized (s_SceneStatusListeners) {
            // Matches by identity (==), not equals, so only that exact instance is removed, from
            // every Area it sat under.
            Iterables2.removeIf(s_SceneStatusListeners.entries(), new Predicate<Map.Entry<Area, UpdateListener>>(){
                @Override public boolean apply(Map.Entry<Area, UpdateListener> t) { return t.getValue() == listener; }
            });
        }
    }

    private static void fireSceneUpdate(final JSONObject Data, final Area Area) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireSceneUpdate(Data, Area);
                }
            });
        } else {
            // An area whose listeners were all removed after the fetch yields an empty collection,
            // so its data is dropped.
            for (UpdateListener listener : s_SceneStatusListeners.get(Area)) {
                listener.update(Data);
            }
        }
    }

    public static void addStackStatusListener(UpdateListener listener) {
        s_stackStatusListeners.add(listener);
    }

    public static void removeStackStatusListener(UpdateListener listener) {
        s_stackStatusListeners.remove(listener);
    }

    private static void fireStackUpdate(final JSONObject Data) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireStackUpdate(Data);
                }
            });
        } else {
            // Each listener receives the same JSONObject instance.
            for (UpdateListener listener : s_stackStatusListeners) {
                listener.update(Data);
            }
        }
    }

    public static void addChaseStatusListener(UpdateListener listener) {
        s_chaseStatusListeners.add(listener);
    }

    public static void removeChaseStatusListener(UpdateListener listener) {
        s_chaseStatusListeners.remove(listener);
    }

    private static void fireChaseUpdate(final JSONObject Data) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireChaseUpdate(Data);
                }
            });
        } else {
            for (UpdateListener listener : s_chaseStatusListeners) {
                listener.update(Data);
            }
        }
    }

    /**
     * Button listeners are kept by the dispatcher, not by this class.
     */
    public static void addHardwareButtonListener(HardwareButtonProcessor listener) {
        s_buttonDispatcher.addHardwareButtonListener(listener);
    }
    
    public static void removeHardwareButtonListener(HardwareButtonProcessor listener) {
        s_buttonDispatcher.removeHardwareButtonListener(listener);
    }
    
    public static void addFaderEventListener(HardwareFaderProcessor listener) {
        s_faderEventListeners.add(listener);
    }

    public static void removeFaderEventListener(HardwareFaderProcessor listener) {
        s_faderEventListeners.remove(listener);
        // fader events received while no listener is present are discarded on dispatch
    }

    public static void addEncoderEventListener(HardwareEncoderListener listener) {
        s_encoderEventListeners.add(listener);
    }

    public static void removeEncoderEventListener(HardwareEncoderListener listener) {
        s_encoderEventListeners.remove(listener);
    }

    /**
     * Fired when a WING event is dispatched.
     */
    public static void addSystemReconfiguredListener(ActionListener listener) {
        s_SystemReconfiguredListeners.add(listener);
    }

    public static void removeSystemReconfiguredListener(ActionListener listener) {
        s_SystemReconfiguredListeners.remove(listener);
    }

    /**
     * Divisions by this truncate, turning nanoTime differences into whole milliseconds.
     */
    private final static long NanosecondsPerMillisecond = 1000000;
    
    /**
     * Runs twice per event: on the poll thread it only checks the flag and queues itself, then on
     * the event thread it reads Type and routes. The flag is checked again there, so disabling
     * dispatch drops events already queued.
     */
    private static void DispatchInputEvent(final JSONObject event) throws JSONException {
        if (!s_InputEventDispatchEnabled) {
            s_Log.log(Level.INFO, "Discarding Input Event. Details:{0}", event.toString());
            
        } else if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        DispatchInputEvent(event);
                    } catch (JSONException ex) {
                        ExceptionHandling.ProcessSysIo(ex, false);
                    }
                }
            });
            
        } else {
            // Stays 0 unless FINER logging is on; the check at the end uses that to skip the
            // duration log.
            long DispatchStart=0;
            
            if(s_Log.isLoggable(Level.FINER)) {
                DispatchStart = System.nanoTime();
                s_Log.finer(String.format("Begin Actual Event Dispatch @ %,d ms", System.nanoTime()/NanosecondsPerMillisecond));
            }

            // getString throws JSONException when Type is absent; the queued Runnable passes it to
            // ExceptionHandling.
            String rtEventType = event.getString("Type");
            if (rtEventType.equals("FADER")) {
                if( !s_faderEventListeners.isEmpty() ) {
                    int channel = event.getInt("Channel");
                    // Channels are 1-based; with 48 channels, 0 and 49 are dropped without a log.
                    if( channel>=1 && channel<=Capabilities.getNumberOfChannels() ) {
                        // This Level is meldeto.util.Level, not the java.util.logging.Level
                        // imported above.
                        HardwareFaderProcessor.HardwareFaderEvent evt = new HardwareFaderProcessor.HardwareFaderEvent(channel, meldeto.util.Level.fromValue(event.getInt("Level")));
                        for( HardwareFaderProcessor listener: s_faderEventListeners ) {
                            listener.hardwareFaderChanged(evt);
                        }
                    }
                }

            } else if (rtEventType.equals("ENCODER")) {
                if( !s_encoderEventListeners.isEmpty() ) {
                    // A missing InstanceID or Delta throws JSONException before any listener is
                    // called.
                    HardwareEncoderListener.HardwareEncoderEvent evt = new HardwareEncoderListener.HardwareEncoderEvent(event.getInt("InstanceID"), event.getInt("Delta"));
                    for( HardwareEncoderListener listener: s_encoderEventListeners ) {
                        listener.hardwareEncoderChanged(evt);
                    }
                }

            } else if (rtEventType.equals("WING")) {
                // The event carries no payload: source is the class object, id 0, empty command.
                ActionEvent evt = new ActionEvent(RealTimeUpdates.class, 0, "");
                for( ActionListener listener: s_SystemReconfiguredListeners ) {
                    listener.actionPerformed(evt);
                }
                
            } else if( rtEventType.equals("PAGE_ENCODER") ) {
                // ignored
                
            } else {
                // Any other Type goes to the button dispatcher; a false return means it did not
                // handle it, and that is logged as a warning.
                if( !s_buttonDispatcher.processInputEvent(rtEventType, event) ) {
                    s_Log.log(Level.WARNING, "Unknown event Type: {0}", rtEventType);
                }
            }

            // Only true when FINER timing began above.
            if( DispatchStart > 0) 
            {
                long DispatchDuration = System.nanoTime()-DispatchStart;
                s_Log.finer( String.format("Dispatching Completed. Elapsed dispatch duration: %,d ms", DispatchDuration/NanosecondsPerMillisecond) );
            }
        }
    }
    
    /**
     * Dispatcher for Hardware Buttons
     */
    private static final ButtonDispatcher s_buttonDispatcher = new ButtonDispatcher( s_Log, s_encoderEventListeners );   

    // </editor-fold>
}
