package meldeto.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.networking.RequestTimedOutException;
import meldeto.sysio.SystemIO;
import meldeto.util.Iterables2;
import meldeto.util.Level;
import meldeto.util.ListenerList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TheModel
{
    // Define property change event names
    public enum Properties
    {
        TIMING
    }

    /**
     * Created during class initialization; every caller shares this one model.
     */
    private static final TheModel s_Instance = new TheModel();

    // The current scene, cached here
    private SceneData _CurrentScene;
    // The timing for the current scene
    private Timing _CurrentTiming;
    // The current temporary effect, null if none
    private Effect _CurrentTemporaryEffect;
    private EffectGroup _TemporaryEffectGroup;
    // Cache of labels
    private final LabelCache _LabelCache;
    // The edit mode state
    private boolean _IsEditMode = false;

    // The fixture types and fixtures in the model
    private TreeSet<FixtureTypeState> _FixtureTypes = Sets.newTreeSet();
    /**
     * Keyed by board channel. Several fixtures may share a channel, and fixtures without one sit
     * under the null key.
     */
    private Multimap<Integer, FixtureState> _FixturesByChannel = ArrayListMultimap.create();
    // The current cache of active fixtures
    private TreeSet<FixtureState> _ActiveSelectedFixtures = Sets.newTreeSet();
    private TreeSet<Integer> _ActiveSelectedFixtureIDs = Sets.newTreeSet();
    private HashMap<Integer, FixtureState> _AllFixtures = Maps.newHashMap();
    /**
     * Fixture IDs in selection order, newest last. Entries for fixtures no longer selected may
     * remain until they are pruned.
     */
    private final List<Integer> _fixtureSelectionOrder = Lists.newArrayList();
    // The fixture type that is currently active in the GUI
    private FixtureTypeState _ActiveFixtureType;
    // Set whenever the fixtures should be reloaded from sysio
    private boolean _NeedsRefresh = true;
    private final DirtyTracking _DirtyTracking = new DirtyTracking();
    private final List<ModelChangeListener> _ChangeListeners = new ListenerList<ModelChangeListener>();
    private final List<SelectionChangeListener> _SelectionListeners = new ListenerList<SelectionChangeListener>();
    private final List<PropertyChangeListener> _PropertyChangeListeners = new ListenerList<PropertyChangeListener>();
    private final ChannelData _ChannelData;
    
    private EnumSet<Properties> _ChangedProperties = EnumSet.noneOf(Properties.class);

    /**
     * Incremented on each fixture reload; see getFixtureRevisionNumber.
     */
    private int _FixtureRevisionNumber = 0;

    private FixtureState.DisplayIntensityProvider _displayIntensityProvider;

    // --------------------------------------------------------------------
    // GENERAL

    private TheModel()
    {
        // ChannelData must exist before Controller_setCurrentScene below hands it the initial
        // scene. _DirtyTracking and defaultIntensityProvider are already set by their field
        // initializers.
        _displayIntensityProvider = defaultIntensityProvider;
        _ChannelData = new ChannelData(this, _DirtyTracking);
        _LabelCache = new LabelCache(this, _DirtyTracking);
        Controller_setCurrentScene(new SceneData(), false, false);
    }

    public static TheModel getInstance()
    {
        return s_Instance;
    }
    
    public final void Controller_setCurrentScene(SceneData Scene, boolean IsEdit, boolean NeedsDownload)
    {
        _IsEditMode = IsEdit;
        _CurrentScene = Scene;
        _ChannelData.setScene(_CurrentScene);
        _DirtyTracking.onChannelChange(true);
        if (!NeedsDownload)
        {
            _DirtyTracking.ClearSceneDownloadNeeded();
        }
        _DirtyTracking.AllCompletelyDirty();
    }

    /**
     * Returns the current scene, responsibility of caller to not modify the data
     * @return the current scene, null if none
     */
    public SceneData getCurrentScene()
    {
        return _CurrentScene;
    }

    public Timing getCurrentTiming()
    {
        return _CurrentTiming;
    }

    public void setCurrentTiming(Timing timing)
    {
        _CurrentTiming = timing;
        // Listeners are not called here; the event is sent by the next Controller_processChanges.
        _ChangedProperties.add(Properties.TIMING);
    }

    /**
     * The group and effect go out with the next scene download, which is flagged here.
     */
    public void Controller_SetCurrentTemporaryEffect(EffectGroup group, Effect effect)
    {
        _TemporaryEffectGroup = group;
        _CurrentTemporaryEffect = effect;
        _DirtyTracking.SetSceneDownloadNeeded();
    }

    public Effect Controller_GetCurrentTemporaryEffect()
    {
        return _CurrentTemporaryEffect;
    }

    public boolean isEditMode()
    {
        return _IsEditMode;
    }

    public DirtyTracking getDirtyTracking()
    {
        return _DirtyTracking;
    }

    public ChannelData getChannelData()
    {
        return _ChannelData;
    }
    
    public LabelCache getLabelCache()
    {
        return _LabelCache;
    }

    // --------------------------------------------------------------------
    // FIXTURES
    /**
     * Sets the active fixture type to use, null if no fixtures are active
     *
     * @param Type
     */
    public void Controller_setActiveFixtureType(FixtureTypeState Type)
    {
        // A change is flagged only when the reference differs, so setting the same type again
        // triggers no selection pass.
        if (_ActiveFixtureType != Type)
        {
            _ActiveFixtureType = Type;
            _DirtyTracking.SetChangeFlag(ChangeAreas.LtpSelectionOrVisibility);
        }
    }

    /**
     * Returns the active fixture type or null if no active fixture type
     */
    public FixtureTypeState getActiveFixtureType(boolean required)
    {
        if (required && _ActiveFixtureType == null)
        {
            throw new RuntimeException("No fixture type is currently active!");
        }
        return _ActiveFixtureType;
    }

    /**
     * Returns the active fixture type or the only selected fixture type if one selected 
     * @return the fixture type the user is currently editing - or - the only fixture type that has any selected fixtures
     */
    public FixtureTypeState getActiveOrSingleFixtureType()
    {
        // With no active type, a type is returned only when all selected fixtures belong to one
        // type; otherwise the result is null.
        FixtureTypeState rv = _ActiveFixtureType;
        if (rv == null)
        {
            SortedSet<FixtureTypeState> types = getActiveSelectedFixtureTypes();
            if (types.size() == 1)
            {
                rv = types.first();
            }
        }
        return rv;
    }

    public void clearFixtureCache()
    {
        _NeedsRefresh = true;
    }

    FixtureState.DisplayIntensityProvider getDisplayIntensityProvider()
    {
        return _displayIntensityProvider;
    }

    public void Controller_setDisplayIntensityProvider(FixtureState.DisplayIntensityProvider displayIntensityProvider)
    {
        _displayIntensityProvider = displayIntensityProvider;
    }

    public void Controller_removeDisplayIntensityProvider(FixtureState.DisplayIntensityProvider displayIntensityProvider)
    {
        // Only the provider currently installed can be removed. Removing one that was already
        // replaced leaves the newer provider in place.
        if( _displayIntensityProvider == displayIntensityProvider )
        {
            _displayIntensityProvider = defaultIntensityProvider;
        }
    }

    private FixtureState.DisplayIntensityProvider defaultIntensityProvider = new DefaultDisplayIntensityProvider();

    private class DefaultDisplayIntensityProvider implements FixtureState.DisplayIntensityProvider
    {
        @Override
        public Level getDisplayIntensity(FixtureState fixture)
        {
            Level rv = Level.ZERO;
            // Fixtures with a board channel read the channel level. Others read the intensity
            // stored for them in the current scene, or Level.ZERO if the scene has none.
            if( fixture.Channel != null )
            {
                rv = Level.fromValue(getChannelData().getDisplayLevel(fixture.Channel));
            }
            else
            {
                FixtureData FD = TheModel.this.getCurrentScene().getLtpFixture(fixture.FixtureID);
                if( FD != null )
                {
                    rv = FD.getIntensity();
                }
            }
            return rv;
        }

        @Override
        public Level getUnmasteredIntensity(FixtureState fixture)
        {
            if (fixture.Channel != null)
            {
                return Level.fromValue(getChannelData().getUnmasteredLevel(fixture.Channel));
            }
            // Without a channel there is no separate unmastered level, so the display intensity is
            // used.
            return getDisplayIntensity(fixture);
        }
    }

    public int getFixtureRevisionNumber()
    {
        // While a reload is pending, this reports the number the reload will produce. A caller
        // comparing revisions therefore sees the change before GetFixtureTypes runs.
        return _NeedsRefresh ? _FixtureRevisionNumber + 1 : _FixtureRevisionNumber;
    }
    
    /**
     * Returns the sorted set of fixture types and all of the fixtures therein
     *
     * @return the sorted set of fixture types, never null
     */
    public SortedSet<FixtureTypeState> GetFixtureTypes()
    {
        if (_NeedsRefresh)
        {
            // Incremented before loading, so the revision changes even when the load fails.
            ++_FixtureRevisionNumber;
            _FixtureTypes.clear();
            _FixturesByChannel.clear();
            _AllFixtures.clear();
            _DirtyTracking.ResetTracking(Capabilities.getNumberOfChannels());
            _LabelCache.clearCache();
            _ActiveSelectedFixtureIDs.clear();
            _ActiveSelectedFixtures.clear();
            // The old FixtureTypeState objects are discarded, so an active type pointing at one of
            // them cannot be kept.
            _ActiveFixtureType = null;

            JSONObject data = null;
            int Attempt = 0;

            try
            {
                // Only a timeout is retried; any other exception ends the load at once.
                while (data == null)
                {
                    try
                    {
                        Attempt++;
                        data = SystemIO.Current.Fixture_GetList(false);
                    }
                    catch (RequestTimedOutException rto)
                    {
                        if (Attempt >= 4)
                        {
                            throw rto;
                        }
                        // Waits 500, 1000, then 1500 ms between timed-out attempts. The fourth
                        // timeout is rethrown to the outer catch.
                        Thread.sleep(500 * Attempt);
                    }
                }

                // Add all the LTP fixtures to data structures
                JSONArray Ltp = data.getJSONArray("Fixtures_Ltp");
                for (int index = 0; index < Ltp.length(); ++index)
                {
                    JSONObject fixture = Ltp.getJSONObject(index);
                    String TypeName = fixture.getString("TypeName");
                    // Matched case-insensitively, so type names that differ only in case share one
                    // FixtureTypeState. Its display name comes from the first fixture seen.
                    FixtureTypeState Type = Iterables2.firstOrDefault(_FixtureTypes, FindByTypeName(TypeName));
                    if (Type == null)
                    {
                        String TypeDisplayName = fixture.getString("TypeDisplayName");

                        Type = new FixtureTypeState(TypeName, TypeDisplayName);

                        _FixtureTypes.add(Type);
                    }

                    int FixtureID = fixture.getInt("FixtureID");
                    // This may be null for fixtures without a board channel. ArrayListMultimap
                    // accepts a null key, so those fixtures are grouped under null in
                    // _FixturesByChannel.
                    Integer Channel = fixture.optIntegerObject("BoardChannel", null);
                    String Name = fixture.optString("Name");
                    int DirtyIndex = _DirtyTracking.AssignDirtyTrackingIndex();
                    FixtureState Fixture = new FixtureState(FixtureID, Name, Channel, Type, this, DirtyIndex);
                    Type.Fixtures.add(Fixture);
                    _FixturesByChannel.put(Channel, Fixture);
                    _AllFixtures.put(Fixture.FixtureID, Fixture);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
            // This is cleared even when loading failed. The partly filled or empty structures then
            // stay until clearFixtureCache is called again.
            _NeedsRefresh = false;
        }

        return _FixtureTypes;

    }

    public FixtureTypeState GetFixtureType(String TypeName)
    {
        FixtureTypeState rv = Iterables2.firstOrDefault(_FixtureTypes, FindByTypeName(TypeName));
        if (rv == null)
            throw new RuntimeException("Missing FixtureTypeState: " + TypeName);
        return rv;
    }

    public FixtureTypeState GetFixtureTypeForFixtureID(int FixtureID)
    {
        FixtureState FS = _AllFixtures.get(FixtureID);
        if (FS == null)
            throw new RuntimeException("Missing FixtureID: " + FixtureID);
        return FS.Type;
    }

    public static Predicate<FixtureTypeState> FindByTypeName(final String TypeName)
    {
        return new Predicate<FixtureTypeState>()
        {
            @Override
            public boolean apply(FixtureTypeState input)
            {
                return input.TypeName.equalsIgnoreCase(TypeName);
            }
        };
    }

    /**
     * Returns fixtures that control the indicated channel, or an empty
     * collection if not controlled by any fixtures
     *
     * @param Channel
     * @return return fixtures that control the indicated channel, or an empty collection if not controlled by any fixtures
     */
    public Iterable<FixtureState> getFixturesForChannel(Integer Channel)
    {
        // Returns the live multimap view, which is empty for a channel without fixtures. Passing
        // null gives the fixtures that have no board channel.
        return _FixturesByChannel.get(Channel);
    }

    void Model_NotifyFixtureSelectionState(int fixtureID, boolean selected)
    {
        // Walks backward so that removing an entry does not shift the indexes still to be visited.
        // The int index selects List.remove(int), which removes by position rather than by value.
        for (int index = _fixtureSelectionOrder.size() - 1; index >= 0; --index)
        {
            if (_fixtureSelectionOrder.get(index) == fixtureID)
            {
                _fixtureSelectionOrder.remove(index);
            }
        }
        if (selected)
        {
            // Each ID appears at most once, with the most recent selection at the end.
            _fixtureSelectionOrder.add(fixtureID);
        }
    }

    public FixtureState getMostRecentlySelectedFixture()
    {
        FixtureState rv = null;
        // Entries for unknown or deselected fixtures are pruned on the way down. The scan stops at
        // the first fixture that is still selected.
        for (int index = _fixtureSelectionOrder.size() - 1; rv == null && index >= 0; --index)
        {
            rv = _AllFixtures.get(_fixtureSelectionOrder.get(index));
            if (rv == null || !rv.isSelected())
            {
                _fixtureSelectionOrder.remove(index);
                rv = null;
            }
        }
        return rv;
    }

    /**
     * Returns the currently active set of selected fixtures (may be empty set)
     *
     * @return the currently active set of selected fixtures (may be empty set)
     */
    public SortedSet<FixtureState> getActiveSelectedFixtures()
    {
        // This is the internal set, rebuilt in place by Controller_processChanges, so later
        // rebuilds show through it.
        return _ActiveSelectedFixtures;
    }

    /**
     * Returns the IDs of the currently active set of selected fixtures (may be empty set)
     *
     * @return the IDs of the currently active set of selected fixtures (may be empty set)
     */
    public SortedSet<Integer> getActiveSelectedFixtureIDs()
    {
        // Filled lazily from _ActiveSelectedFixtures. Both sets are cleared together when the
        // selection is rebuilt, so an empty ID set alongside selected fixtures means it has not
        // been built yet.
        if (_ActiveSelectedFixtureIDs.isEmpty() && !_ActiveSelectedFixtures.isEmpty())
        {
            Iterables.addAll(_ActiveSelectedFixtureIDs, FixtureState.toFixtureIDs(_ActiveSelectedFixtures));
        }
        return _ActiveSelectedFixtureIDs;
    }

    /**
     * Returns the currently active set of selected fixtures of a certain type (may be empty set)
     *
     * @return the currently active set of selected fixtures of a certain type (may be empty set)
     */
    public SortedSet<FixtureState> getActiveSelectedFixturesOfType(final FixtureTypeState Type)
    {
        SortedSet<FixtureState> rv = Sets.newTreeSet();
        if (!_ActiveSelectedFixtures.isEmpty())
        {
            Iterable<FixtureState> ofType = Collections2.filter(_ActiveSelectedFixtures, new Predicate<FixtureState>()
            {
                @Override
                public boolean apply(FixtureState FS)
                {
                    return FS.Type == Type;
                }
            });
            Iterables.addAll(rv, ofType);
        }
        return rv;
    }

    /**
     * Returns the currently active set of selected fixture types (may be empty set)
     *
     * @return the currently active set of selected fixture types (may be empty set)
     */
    public SortedSet<FixtureTypeState> getActiveSelectedFixtureTypes()
    {
        SortedSet<FixtureTypeState> rv = Sets.newTreeSet();
        if (_ActiveFixtureType != null)
        {
            rv.add(_ActiveFixtureType);
        }
        else
        {
            rv.addAll(Collections2.transform(_ActiveSelectedFixtures, new Function<FixtureState, FixtureTypeState>()
            {
                @Override
                public FixtureTypeState apply(FixtureState FS)
                {
                    return FS.Type;
                }
            }));
        }
        return rv;
    }

    /**
     * Returns the complete list of fixtures, mapped by fixture ID
     *
     * @return the complete list of fixtures, mapped by fixture ID
     */
    public Map<Integer, FixtureState> getAllFixtures()
    {
        // This is the internal map, whose contents are replaced on each fixture reload.
        return _AllFixtures;
    }

    // --------------------------------------------------------------------
    // EVENTS

    public void addModelChangeListener(ModelChangeListener listener)
    {
        _ChangeListeners.add(listener);
    }
    
    public void removeModelChangeListener(ModelChangeListener listener)
    {
        _ChangeListeners.remove(listener);
    }

    public void addSelectionChangeListener(SelectionChangeListener listener)
    {
        _SelectionListeners.add(listener);
    }

    public void removeSelectionChangeListener(SelectionChangeListener listener)
    {
        _SelectionListeners.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        _PropertyChangeListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        _PropertyChangeListeners.remove(listener);
    }

    /**
     * Fires property, model and selection change events, downloads the scene to SystemIO if needed,
     * and then clears the change flags
     */
    public void Controller_processChanges()
    {
        // Track if we should reset the change objects
        boolean NeedsClean = false;

        // Process simple property event list
        if( ! _ChangedProperties.isEmpty() )
        {
            for (PropertyChangeListener listener : _PropertyChangeListeners)
            {
                for (Properties p: _ChangedProperties)
                {
                    // Old and new values are always null. Listeners must read the current value
                    // back from the model, for example getCurrentTiming for TIMING.
                    listener.propertyChange(new PropertyChangeEvent(this, p.name(),null, null));
                }
            }
            _ChangedProperties.clear();
        }

        // If anything is changed
        if (_DirtyTracking.needsProcessing())
        {
            // Push edit levels to the display when channels changed in edit mode
            if (_DirtyTracking.hasChannelChange() && isEditMode())
            {
                // Runs before any listener is notified, so listeners see the pushed edit levels.
                _ChannelData.pushEditLevelsToDisplay();
            }

            // Any changes at all
            if (_DirtyTracking.hasAnyChangeFlag())
            {
                // Notify listeners of model change
                ModelEventObject evt = new ModelEventObject(this);
                // Model listeners run before the selection cache below is rebuilt. During
                // modelChanged, getActiveSelectedFixtures may still show the previous selection.
                for (ModelChangeListener listener : _ChangeListeners)
                {
                    listener.modelChanged(evt);
                }
                NeedsClean = true;
            }

            // Selection/Visibility was changed?
            if (_DirtyTracking.IsChanged(ChangeAreas.HtpSelectionOrVisibility) || _DirtyTracking.IsChanged(ChangeAreas.LtpSelectionOrVisibility))
            {
                // Update the cached list of selected fixtures if LTP has change
                if (_DirtyTracking.IsChanged(ChangeAreas.LtpSelectionOrVisibility))
                {
                    // Rebuild from selected fixtures of the active type, or of all displayed types
                    _ActiveSelectedFixtures.clear();
                    // The ID set is emptied as well, so getActiveSelectedFixtureIDs rebuilds it
                    // from the new selection.
                    _ActiveSelectedFixtureIDs.clear();
                    if (_ActiveFixtureType != null)
                    {
                        for (FixtureState Fixture : _ActiveFixtureType.Fixtures)
                        {
                            if (Fixture.isSelected())
                            {
                                _ActiveSelectedFixtures.add(Fixture);
                            }
                        }
                    }
                    else
                    {
                        for (FixtureTypeState Type : _FixtureTypes)
                        {
                            if (Type.isDisplaying())
                            {
                                for (FixtureState Fixture : Type.Fixtures)
                                {
                                    if (Fixture.isSelected())
                                    {
                                        _ActiveSelectedFixtures.add(Fixture);
                                    }
                                }
                            }
                        }
                    }
                }

                // Notify selection listeners of all changes
                ModelEventObject evt = new ModelEventObject(this);
                // Selection listeners also run when only the HTP selection or visibility changed.
                // In that case the cached LTP selection is left as it was.
                for (SelectionChangeListener listener : _SelectionListeners)
                {
                    listener.selectionOrVisibilityChanged(evt);
                }

                NeedsClean = true;
            }

            // If control data was changed and needs downloading
            if (_DirtyTracking.IsSceneDownloadNeeded())
            {
                // The download runs after all listeners, so scene changes they make while being
                // notified are included.
                downloadChanges();
                NeedsClean = true;
            }

            // If we need to clean, do so
            if (NeedsClean)
            {
                // Runs only if a listener pass or the download happened; otherwise the dirty state
                // is left for a later call.
                _DirtyTracking.AllClean();
            }
        }
    }

    private void downloadChanges()
    {
        // If controlling from UI (page, etc.) do not merge channel levels, otherwise set channel levels to null to force them to be merged from current scene
        byte[] savedChannelData = null;
        if (!_DirtyTracking.hasChannelChangeFromUI())
        {
            savedChannelData = _CurrentScene.getChannelLevels();
            _CurrentScene.setChannelLevels(null);
        }

        // Send the scene as the manual scene, or as the edit scene in edit mode
        try
        {
            if (!_IsEditMode)
            {
                SystemIO.Current.System_SetManualScene(_CurrentScene, _TemporaryEffectGroup, _CurrentTemporaryEffect);
            }
            else
            {
                SystemIO.Current.Edit_SetScene(_CurrentScene, _TemporaryEffectGroup, _CurrentTemporaryEffect);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        // Restores the levels removed above. The send's exceptions are caught, so this also runs
        // after a failed send. A scene whose levels were already null stays null.
        if (savedChannelData != null)
        {
            _CurrentScene.setChannelLevels(savedChannelData);
        }
    }

}
