/*
 * Connects intensity controls to the model. Control edits, encoder scrolls and hardware faders
 * become levels written to channel data and to each fixture's scene data, and selection or model
 * changes push the resulting level back to the controls. It also supplies each fixture's display
 * and unmastered intensity, using real-time updates from the intensity data source when one
 * exists. Activate registers it with the controls, the model, RealTimeUpdates and
 * EncoderDispatcher, and Deactivate undoes those registrations. A guard flag keeps levels the
 * class writes into its own controls from being treated as user input.
 */
package meldeto.datacontroller;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import meldeto.controls.LevelSlider;
import meldeto.datamodel.ChannelData;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.IntensityData;
import meldeto.encoders.EncoderDispatcher;
import meldeto.encoders.IntensityScrollListener;
import meldeto.realtime.HardwareFaderProcessor;
import meldeto.realtime.IntensityUpdateListener;
import meldeto.realtime.RealTimeUpdates;
import meldeto.util.Level;

public class UiIntensity extends Base 
    implements 
        IntensityControl.IntensityControlListener, 
        SelectionChangeListener, 
        IntensityUpdateListener, 
        HardwareFaderProcessor, 
        FixtureState.DisplayIntensityProvider,
        ModelChangeListener,
        IntensityScrollListener
{
    /**
     * Controls stay in this list while inactive, but their listeners are attached only while
     * active.
     */
    private final List<IntensityControl> _Controls = Lists.newArrayList();
    /**
     * Last real-time intensity seen for each unpatched fixture. It is created only in Activate
     * when a data source exists, so null also means that display intensity is read from the scene
     * instead.
     */
    private Map<FixtureState, Level> _unpatchedFixtureDisplayIntensities;
    
    UiIntensity(DataController parent) {
        super(parent);
    }

    @Override
    void Activate() {
        for (IntensityControl c : _Controls) {
           c.addIntensityControlListener(this);
        }
        
        getModel().addSelectionChangeListener(this);
        if (_Parent.getIntensityDataSource() != null) {
            RealTimeUpdates.addIntensityUpdateListener(_Parent.getIntensityDataSource(), this);
            // A fresh map on each activation discards values from earlier sessions.
            _unpatchedFixtureDisplayIntensities = Maps.newHashMap();
        }
        
        // Bring the controls up to date, since selection changes made while inactive were not
        // heard.
        setScrollerLevelFromCurrentSelection();
        
        getModel().addModelChangeListener(this);
        getModel().Controller_setDisplayIntensityProvider(this);
        
        RealTimeUpdates.addFaderEventListener(this);
        
        EncoderDispatcher.addIntensityScrollListener(this);
        super.Activate();
    }

    @Override
    void Deactivate() {
        for (IntensityControl c : _Controls) {
           c.removeIntensityControlListener(this);
        }
        
        getModel().removeSelectionChangeListener(this);
        if (_Parent.getIntensityDataSource() != null) {
            RealTimeUpdates.removeIntensityUpdateListener(_Parent.getIntensityDataSource(), this);
        }
        EncoderDispatcher.removeIntensityScrollListener(this);
        RealTimeUpdates.removeFaderEventListener(this);
        
        getModel().removeModelChangeListener(this);
        getModel().Controller_removeDisplayIntensityProvider(this);
        super.Deactivate();
    }
    
    
    public void addIntensityControl(IntensityControl control) {
        // Removing first prevents a duplicate list entry and a double listener registration when
        // the same control is added twice.
        removeIntensityControl(control);
        _Controls.add(control);
        // When inactive, the listener is attached later by Activate.
        if (isActive()) {
            control.addIntensityControlListener(this);
            setScrollerLevelFromCurrentSelection();
        }
    }
    
    public void removeIntensityControl(IntensityControl control) {
        control.removeIntensityControlListener(this);
        _Controls.remove(control);
    }

    public void addIntensitySlider(LevelSlider slider, boolean activeFixtureSubsetOnly) {
        removeIntensitySlider(slider);
        addIntensityControl(new SliderAdapter(slider, activeFixtureSubsetOnly));
    }
    
    public void removeIntensitySlider(LevelSlider slider) {
        // Iterates over a copy because removeIntensityControl edits _Controls. dispose detaches
        // the discarded adapter from its slider so it stops receiving level changes.
        for(SliderAdapter adapter: Lists.newArrayList(Iterables.filter(_Controls, SliderAdapter.class))) {
            if (adapter.slider == slider) {
                removeIntensityControl(adapter);
                adapter.dispose();
            }
        }
    }
    
    @Override
    void setReadOnly(boolean isReadOnly) {
        super.setReadOnly(isReadOnly);
        for (IntensityControl c : _Controls) {
            c.setReadOnly(isReadOnly);
        }
    }
    
    // UI methods
    public void setLevel(Level newValue) {
        TheModel model = getModel();
        ChannelData channelData = model.getChannelData();
        
        // set conventional levels
        if (channelData.isConventionalsActive()) {
            // Conventional channels are set only when conventionals are active.
            channelData.setSelectedLevel(newValue, true);
        }
        
        // set intensity for fixtures in active selection
        for (FixtureState fixture : model.getActiveSelectedFixtures()) {
            setLtpIntensity(channelData, fixture, newValue);
        }
        
        // processChanges runs once after all fixtures rather than once per fixture.
        _Parent.processChanges();
    }
    
    // UI methods
    public void setLevel(FixtureState fixture, Level newValue) {
        TheModel model = getModel();
        ChannelData channelData = model.getChannelData();
        
        setLtpIntensity(channelData, fixture, newValue);
        
        _Parent.processChanges();
    }
    
    private boolean _ignoreLevelChangedEvents = false;
    @Override
    public void levelChanged(IntensityControl sender, Level newValue) {
        // The flag is set while setScrollerLevelFromCurrentSelection writes levels into the
        // controls, so those writes are not applied to the model again.
        if (!_ignoreLevelChangedEvents) {
            // Subset-only controls change just the active selected fixtures and leave conventional
            // channels alone. Other controls go through setLevel, which also sets conventionals.
            if (sender.IsActiveFixtureSubsetOnly()) {
                // notify all fixtures in active selection
                ChannelData channelData = getModel().getChannelData();
                for (FixtureState fixture : getModel().getActiveSelectedFixtures()) {
                    setLtpIntensity(channelData, fixture, newValue);
                }
                _Parent.processChanges();
            } else {
                setLevel(newValue);
            }
        }
    }
    
    public void incrementalAdjustment(int adjustmentAmount) {
        TheModel model = getModel();
        
        // intensity of what? if there's an active fixture type, use its selected fixtures.
        // otherwise, use active fixture selection + conventionals
        FixtureTypeState activeFixtureType = model.getActiveFixtureType(false);
        ChannelData channelData = model.getChannelData();
        
        Set<FixtureState> fixtureSelection;
        // With an active fixture type, only that type's selected fixtures change and conventionals
        // are untouched. Otherwise active conventionals and the whole active fixture selection are
        // adjusted.
        if (activeFixtureType == null) {
            // use active fixture selection
            
            if (channelData.isConventionalsActive()) {
                channelData.adjustSelectedLevels(adjustmentAmount);
            }
            
            fixtureSelection = model.getActiveSelectedFixtures();
        } else {
            // use only active fixture type subset
            fixtureSelection = model.getActiveSelectedFixturesOfType(activeFixtureType);
        }
        
        for(FixtureState fixture: fixtureSelection) {
            // Each fixture is adjusted relative to its own unmastered intensity rather than being
            // set to one shared value.
            Level value = Level.adjustValue(fixture.getUnmasteredIntensity(), adjustmentAmount);
            setLtpIntensity(channelData, fixture, value);
        }
        
        _Parent.processChanges();
    }
    
    @Override
    public void incrementalAdjustment(IntensityControl sender, int adjustmentAmount) {
        incrementalAdjustment(adjustmentAmount);
    }

    private void setScrollerLevelFromCurrentSelection() {
        try 
        {
            _ignoreLevelChangedEvents = true;
            
            Level currentLevel = getSelectedLevel();
            // The subset level is computed at most once, and only if some control needs it.
            Level subsetLevel = null; 
            
            for(IntensityControl ic: _Controls) {
                if (ic.IsActiveFixtureSubsetOnly()) {
                    // Unlike getSelectedLevel, this combines fixtures only and leaves conventional
                    // levels out.
                    if (subsetLevel == null) {
                        // compute level for fixtures in fixture selection
                        subsetLevel = Level.ZERO;
                        for(FixtureState fixture: getModel().getActiveSelectedFixtures())  {
                            subsetLevel = Level.Htp(subsetLevel, fixture.getUnmasteredIntensity());
                            // Stop early once the maximum is reached, since no later fixture can
                            // raise it.
                            if (subsetLevel == Level.MAX) {
                                break;
                            }
                        }
                    }
                    
                    ic.setLevel(subsetLevel);
                } else {
                    ic.setLevel(currentLevel);
                }
            }
            
        } finally {
            _ignoreLevelChangedEvents = false;
        }
    }

    /**
     * Core logic for getting current level. Checks conventionals and active fixture selection.
     */
    Level getSelectedLevel() {
        TheModel model = getModel(); 
        
        // current level is the highest value encountered in all active fixtures or conventionals
        Level currentLevel = Level.ZERO;
        
        // For example, a conventional level at half and one selected fixture at full give full,
        // because each step keeps the higher value.
        if (model.getChannelData().isConventionalsActive()) {
            currentLevel = Level.Htp(currentLevel, model.getChannelData().getSelectedUnmasteredLevel());
        }
        
        for(FixtureState fixture: model.getActiveSelectedFixtures())  {
            currentLevel = Level.Htp(currentLevel, fixture.getUnmasteredIntensity());
            if (currentLevel == Level.MAX) {
                break;
            }
        }
        return currentLevel;
    }
    
    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt) {
        // Any selection, visibility or model change may alter the combined level, so all controls
        // are refreshed.
        setScrollerLevelFromCurrentSelection();
    }

    @Override
    public void modelChanged(ModelEventObject evt) {
        setScrollerLevelFromCurrentSelection();
    }
    
    /**
     * Applies level specified for a fixture. Sets the channel level if the fixture is patched
     * and the intensity in the fixture's scene data.
     */
    private boolean setLtpIntensity(ChannelData channelData, FixtureState fixture, Level newValue) {
        boolean changed = false;
        
        // Unpatched fixtures have no channel, so only their scene data changes.
        if (fixture.Channel != null) {
            // generate channel changes
            changed = channelData.setLevel(fixture.Channel, newValue, true);
        }
        
        // generate LTP updates
        FixtureData fixtureData = _Parent.getSceneManager().RequireFixtureData(fixture);
        // The |= keeps the channel result while the scene intensity is still always written.
        changed |= fixtureData.setIntensity(newValue);
        
        // Dirty flags and the scene download request are raised only when something changed, so
        // re-applying the same level marks nothing dirty.
        if (changed) {
            fixture.appendDirtyState(DirtyTracking.DirtyFlag_Level);
            getModel().getDirtyTracking().SetSceneDownloadNeeded();
        }
            
        return changed;
    }

    @Override
    public void intensityUpdate(IntensityData data) {
        TheModel model = getModel();
        // Patched fixtures follow these channel levels. The loop below handles fixtures with no
        // channel, which have no channel level to read.
        model.getChannelData().processRealTimeUpdates(data.getChannelLevels());
        
        // update intensity for fixtures without channel patches
        if (_unpatchedFixtureDisplayIntensities != null) {
            for(FixtureState fixture: model.getFixturesForChannel(null)) {
                Level value = data.getLtpIntensity(fixture.FixtureID);
                // A fixture absent from this update loses its stored value, and a new or different
                // Level replaces the stored one. Only these two cases mark the fixture's level
                // dirty.
                if (value == null && _unpatchedFixtureDisplayIntensities.containsKey(fixture)) {
                    // remove value
                    _unpatchedFixtureDisplayIntensities.remove(fixture);
                    fixture.appendDirtyState(DirtyTracking.DirtyFlag_Level);
                } else if (value != null && value != _unpatchedFixtureDisplayIntensities.get(fixture)) {
                    // set intensity
                    _unpatchedFixtureDisplayIntensities.put(fixture, value);
                    fixture.appendDirtyState(DirtyTracking.DirtyFlag_Level);
                }
            }
        }
        
        _Parent.processChanges();
    }

    @Override
    public Level getDisplayIntensity(FixtureState fixture) {
        Level rv = Level.ZERO;
        
        if (fixture.Channel != null) {
            rv = Level.fromValue(getModel().getChannelData().getDisplayLevel(fixture.Channel.intValue()));
        } else if (_unpatchedFixtureDisplayIntensities != null) {
            if (_unpatchedFixtureDisplayIntensities.containsKey(fixture)) {
                rv = _unpatchedFixtureDisplayIntensities.get(fixture);
            }
        } else {
            FixtureData fixtureData = getModel().getCurrentScene().getLtpFixture(fixture.FixtureID);
            if (fixtureData != null) {
                rv = fixtureData.getIntensity();
            }
        }
        return rv;
    }

    @Override
    public Level getUnmasteredIntensity(FixtureState fixture) {
        Level rv = Level.ZERO;

        // Unlike getDisplayIntensity, unpatched fixtures here always use the scene's LTP value and
        // never the real-time map.
        if (fixture.Channel != null) {
            rv = Level.fromValue(getModel().getChannelData().getUnmasteredLevel(fixture.Channel.intValue()));
        } else {
            FixtureData fixtureData = getModel().getCurrentScene().getLtpFixture(fixture.FixtureID);
            if (fixtureData != null) {
                rv = fixtureData.getIntensity();
            }
        }

        return rv;
    }

    @Override
    public void hardwareFaderChanged(HardwareFaderProcessor.HardwareFaderEvent evt) {
        TheModel model = getModel();
        ChannelData channelData = model.getChannelData();
        
        channelData.setLevel(evt.getChannel(), evt.getLevel(), false);
        
        // The channel write above does not count toward hasChanges. Only display-level,
        // fixture-data and selection changes set it.
        boolean hasChanges = false;
        
        // if no intensity data source, also update display intensity since there will be no real-time update
        if (_Parent.getIntensityDataSource() == null) {
            boolean displayIntensityOnly = channelData.setDisplayLevel(evt.getChannel(), evt.getLevel());
            hasChanges |= displayIntensityOnly;
        }
        
        for(FixtureState fixture: model.getFixturesForChannel(evt.getChannel())) {
            // A nonzero fader level creates scene data for the fixture if needed. A zero level
            // only updates data that already exists, so moving a fader to zero creates no new
            // entries.
            FixtureData fixtureData = (evt.getLevel() != Level.ZERO) ? 
                       _Parent.getSceneManager().RequireFixtureData(fixture) 
                     : _Parent.getSceneManager().GetFixtureData(fixture);
                     
            if (fixtureData != null) {
                fixtureData.setIntensity(evt.getLevel());
                hasChanges = true;
            }
            
            // Set selection state based on fader position
            if (_Parent.getSelectionState().setFixtureSelectionState(fixture, (evt.getLevel() != Level.ZERO))) {
                hasChanges = true;
            }
        }
        
        if (hasChanges) {
            // Update display of intensity panel
            setScrollerLevelFromCurrentSelection();
            
            // Control levels are refreshed immediately, while processChanges is queued to run
            // later on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _Parent.processChanges();                
                }
            });
        }
    }
    
    
    /**
     * Adapts a LevelSlider to IntensityControl. It supports a single listener, and adding a second
     * one without removing the first throws UnsupportedOperationException. Slider moves are
     * forwarded to that listener with the adapter as the sender.
     */
    private static class SliderAdapter implements IntensityControl, LevelSlider.LevelChangeListerner {
        private final LevelSlider slider;
        private final boolean _activeFixtureSubsetOnly;
        private IntensityControl.IntensityControlListener _Listener;
        
        public SliderAdapter(LevelSlider slider, boolean activeFixtureSubsetOnly) {
            this.slider = slider;
            this._activeFixtureSubsetOnly = activeFixtureSubsetOnly;
            slider.addLevelChangeListener(this);
        }
        
        public void dispose() {
            slider.removeLevelChangeListener(this);
        }
        
        @Override
        public boolean IsActiveFixtureSubsetOnly() { return _activeFixtureSubsetOnly; }

        @Override
        public void addIntensityControlListener(
                IntensityControl.IntensityControlListener listener) {
            if (_Listener != null) {
                throw new UnsupportedOperationException();
            }
            
            _Listener = listener;
        }

        @Override
        public void removeIntensityControlListener(
                IntensityControl.IntensityControlListener listener) {
            // Only the registered listener can clear the slot. Any other listener passed in is
            // ignored.
            if (_Listener == listener) {
                _Listener = null;
            }
        }

        @Override
        public void setLevel(Level current) {
            slider.setLevel(current);
        }

        @Override
        public void setReadOnly(boolean isReadOnly) {
            // Read-only mode hides the slider instead of disabling it.
            slider.setVisible(!isReadOnly);
        }

        @Override
        public void SliderLevelChanged(LevelSlider source, Level newValue) {
            if (_Listener != null) {
                _Listener.levelChanged(this, newValue);
            }
        }
    }


    @Override
    public void intensityScroll(int changeAmount) {
        // Encoder scrolls take the same path as control-driven incremental adjustment.
        incrementalAdjustment(changeAmount);
    }
}
