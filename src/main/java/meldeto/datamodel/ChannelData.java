package meldeto.datamodel;

import java.util.TreeSet;

import meldeto.application.Capabilities;
import meldeto.datamodel.scene.SceneData;
import meldeto.util.Level;

/**
 * Provides access to the conventional channel data.
 *
 * <p>Most of this class is kept public so both the UI and the real time background process can
 * access the data.
 */
public class ChannelData {
    
    private byte[]              _DisplayLevels;
    private SceneData           _CurrentScene;  // instance set by Controller
    private boolean[]           _IsSelected;
    private final DirtyTracking _DirtyTracking;
    private final TheModel      _ParentModel;
    private final int           _ChannelCount;
    
    // A property for components to scan, not the Controller
    // TODO: make synchronized, ensure no thread read issues.
    private boolean _conventionalsActive = true;

    /**
     * Arrays are sized from the channel count; channel N is stored at index N-1. No scene is set
     * here, so anything that reads edit levels throws NullPointerException until setScene has been
     * called.
     */
    ChannelData(TheModel ParentModel, DirtyTracking Tracking) {
        _ChannelCount  = Capabilities.getNumberOfChannels();
        _DisplayLevels = new byte[_ChannelCount];
        _IsSelected    = new boolean[_ChannelCount];
        _ParentModel   = ParentModel;
        _DirtyTracking = Tracking;
    }
    
    public boolean isConventionalsActive() {
        return _conventionalsActive;
    }
    
    void setScene(SceneData Scene) {
        if (Scene == null) throw new IllegalArgumentException("Null Scene");
        // The scene array may be longer than the channel count but not shorter, so indexing it by
        // channel never overruns.
        if (Scene.getChannelLevels().length < _IsSelected.length) throw new IllegalArgumentException("Scene channel array is too short");
        _CurrentScene = Scene;
    }
    
    public void setConventionalsActive(boolean Active) {
        // assert: only called by Controller when appearance changes.
        if (_conventionalsActive != Active) {
            _conventionalsActive = Active;
            _DirtyTracking.SetChangeFlag(ChangeAreas.HtpSelectionOrVisibility);
        }
    }

    /* Method to return the channel count.
     */
    public int getChannelCount() {
        return _ChannelCount;
    }
    
    /**
     * Indicate whether a single channel is selected.
     * <p><i>Use: Foreground Only: components</i>
     * @param Channel The channel (1 based)
     * @return True for selected; false otherwise.
     */
    public boolean isSelected(int Channel) {
        // Channel is 1 based; 0 or a value above the channel count throws
        // ArrayIndexOutOfBoundsException.
        return _IsSelected[Channel-1];
    }
    
    /**
     * Indicate whether a channel is effectively dowsed.
     * @param Channel The channel number (1 based)
     * @return Always false; dowsing is not evaluated for channels.
     */
    public boolean isDowsed(int Channel) {
        return false;
    }
    
    /**
     * Set selection for a channel.
     * <p><i>Use: Background Only: Controller</i>
     * @param Channel The channel number, 1 based
     * @param Selected True to mark selected; false to unmark.
     * @return True if updated; false for no change.
     */
    public boolean setSelection(int Channel, boolean Selected) {
        boolean changed = false;
        // Both the channel's State flag and the HTP area flag are set only on a real change; the
        // return value reports whether that happened.
        if (_IsSelected[Channel-1] != Selected) {
            changed = true;
            _IsSelected[Channel-1] = Selected;
            _DirtyTracking.AppendDirtyFlagForChannel(Channel, DirtyTracking.DirtyFlag_State);
            _DirtyTracking.SetChangeFlag(ChangeAreas.HtpSelectionOrVisibility);
        }
        return changed;
    }
    
    /**
     * Return a copy of the current selection set as Integers (1 based)
     * <p><i>Use: Foreground Only: components, others.</i>
     * @return Set of selected channels; empty set for none.
     */
    public TreeSet<Integer> getSelection() {
        TreeSet<Integer> rv = new TreeSet<>();
        int MaxIndex = _IsSelected.length - 1;
        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                rv.add(Index+1);
            }
        }
        return rv;
    }
    
    public boolean hasSelection() {
        boolean rv = false;
        int MaxIndex = _IsSelected.length - 1;
        // Stops at the first selected channel.
        for(int Index = 0; !rv && Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                rv = true;
            }
        }
        return rv;
    }
    
    /**
     * Release all selected channels.
     * <p><i>Use: Background Only: Controller</i>
     */
    public void releaseSelection() {
        int MaxIndex = _IsSelected.length - 1;
        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                _IsSelected[Index] = false;
                // Only channels that were selected are flagged; with nothing selected, nothing is
                // marked.
                _DirtyTracking.AppendDirtyFlagForChannel(Index+1, DirtyTracking.DirtyFlag_State);
                _DirtyTracking.SetChangeFlag(ChangeAreas.HtpSelectionOrVisibility);
            }
        }
    }
    
    /**
     * Return the effective display level for the selected levels.
     * <p><i>Use: Foreground Only: components, others.</i>
     * @return HTP of the selected channels; 0 if none selected.
     */
    public Level getSelectedDisplayLevel() {
        // UI only
        int MaxIndex = _IsSelected.length - 1;
        Level rv = Level.ZERO;
        
        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                rv = Level.Htp(rv, Level.fromValue(_DisplayLevels[Index]));
                // Once the result reaches MAX no later channel can raise it, so the scan stops.
                if (rv == Level.MAX) break; // ensure short circuit
            }            
        }
        return rv;
    }
    
    /**
     * Return the effective unmastered level for the selected levels.
     * <p><i>Use: Foreground Only: components, others.</i>
     * @return HTP of the selected channels; 0 if none selected.
     */
    public Level getSelectedUnmasteredLevel() {
        // UI only
        int MaxIndex = _IsSelected.length - 1;
        Level rv = Level.ZERO;
        byte[] EditLevels = getEditLevels();
        
        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                // A channel's unmastered level is the higher of its display and edit levels, and
                // the HTP is taken across all selected channels.
                rv = Level.Htp(rv, Level.fromValue(_DisplayLevels[Index]), Level.fromValue(EditLevels[Index]));
                if (rv == Level.MAX) break; // ensure short circuit
            }            
        }
        return rv;
    }

    /**
     * Set the level for all selected entries.
     * <p><i>Use: Background Only: Controller</i>
     * @param Value The value to set.
     * @param sourceIsUI True if the source is the UI; false otherwise.
     */
    public void setSelectedLevel(Level Value, boolean sourceIsUI) {
        int MaxIndex = _IsSelected.length - 1;
        byte NewValue = Value.getValueAsByte();
        byte[] EditLevels = getEditLevels();
        
        for(int Index = 0; Index<= MaxIndex; Index++) {
            // Compares against the scene's edit levels, not display levels. Display levels and
            // their dirty flags change only through updateDisplayLevels.
            if (_IsSelected[Index] && (EditLevels[Index] != NewValue)) {
                EditLevels[Index] = NewValue;
                _DirtyTracking.onChannelChange(sourceIsUI);
            }            
        }
    }

    /**
     * Adjusts the levels of all the selected channels by the given percent.
     * This directly changes the non-mastered levels.
     * 
     * @return The HTP of channels affected.
     */
    public Level adjustSelectedLevels(int amountInPercents) {
        Level rv = Level.ZERO;
        int MaxIndex = _IsSelected.length - 1;
        byte[] EditLevels = getEditLevels();
        
        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_IsSelected[Index]) {
                // Starts from the higher of display and edit level, so the adjustment applies to
                // what is currently seen. Every selected channel counts as a UI change, even if
                // its value ends up unchanged.
                byte currentLevel = Level.Max(_DisplayLevels[Index], EditLevels[Index]);
                EditLevels[Index] = Level.adjustValue(currentLevel, amountInPercents);
                rv = Level.Htp(rv, EditLevels[Index]);
                _DirtyTracking.onChannelChange(true);
            }
        }        
        return rv;
    }
    
    /**
     * Returns the outgoing channel output levels;
     * <p><i>Use: Foreground Only:</i> IPCHandler
     * @return Output levels array.
     */
    public byte[] getDisplayLevels() {
        // Returns the live array; writes through it bypass dirty tracking.
        return _DisplayLevels;
    }
    
    /**
     * Returns the outgoing level for the specified channel
     * <p><i>Use: Foreground Only:</i> IPCHandler
     * @param Channel The channel number; 1 based
     * @return Hardware level
     */
    public byte getDisplayLevel(int Channel) {
        return _DisplayLevels[Channel-1];
    }
    
    public byte getUnmasteredLevel(int channel) {
        byte[] EditLevels = getEditLevels();
        int Index = channel - 1;
        // Same higher-of-edit-and-display rule as getSelectedUnmasteredLevel.
        return Level.Max(EditLevels[Index], _DisplayLevels[Index]);
    }
    
    /**
     * Set channel level entry
     * <p><i>Use: Background Only: Controller.</i>
     * @param Channel the channel (1 based)
     * @param level The level
     * @param sourceIsUI True if the source is the UI; false otherwise.
     * @return True if a change is made
     */
    public boolean setLevel(int Channel, Level level, boolean sourceIsUI) {
        int Index         = Channel-1;
        byte Value        = level.getValueAsByte();
        byte[] EditLevels = getEditLevels();
        boolean changed   = false;
        // Unlike the other per-channel setters, an out-of-range channel returns false instead of
        // throwing.
        if ((Index >= 0) && (Index < EditLevels.length) && (EditLevels[Index] != Value)) {
            EditLevels[Index] = Value;
            _DirtyTracking.onChannelChange(sourceIsUI);
            changed = true;
        }
        return changed;
    }
    
    public boolean setDisplayLevel(int Channel, Level level) {
        boolean rv  = false;
        int Index   = Channel-1;
        byte Value  = level.getValueAsByte();

        // Besides the channel itself, every fixture on that channel gets a Level flag so its
        // output is recomputed.
        if (_DisplayLevels[Index] != Value) {
            _DisplayLevels[Index] = Value;
            _DirtyTracking.AppendDirtyFlagForChannel(Channel, DirtyTracking.DirtyFlag_Level);
            for(FixtureState FS : _ParentModel.getFixturesForChannel(Channel)) {
                _DirtyTracking.AppendDirtyFlagForIndex(FS.getDirtyTrackingIndex(), DirtyTracking.DirtyFlag_Level);
            }
            rv = true;
        }
        return rv;
    }
    
    /**
     * Extracts the Edit levels from the current scene.
     * <p><i>Use: Background Only:</i>
     * @return EditLevels array.
     */
    private byte[] getEditLevels() {
        // Returns the scene's own array, so writes through it change the scene.
        return _CurrentScene.getChannelLevels();
    }
    
    /**
     * Replace the EditLevels array contents with the provided array contents (or partial).  Entries
     * beyond the end of the provided array are set to zero.
     * <p><i>Use: Background Only</i>
     * @param Levels The Levels array.
     */
    void setEditLevels(byte[] Levels) {
        byte[] EditLevels = getEditLevels();
        // Example: 512 channels and 100 levels copies indices 0..99 and zeroes 100..511. A longer
        // input is truncated to 512.
        System.arraycopy(Levels, 0, EditLevels, 0, Math.min(EditLevels.length, Levels.length));
        if (Levels.length < EditLevels.length) {
            for(int Index = Levels.length;Index<EditLevels.length;Index++) {
                EditLevels[Index] = 0;
            }
        }
    }

    /**
     * Set the display level to match the current Edit level.
     * <p><i>Use: Background Only:</i>
     */
    void pushEditLevelsToDisplay() {
        updateDisplayLevels(getEditLevels());
    }

    /**
     * Update the outgoing values with incoming values, updating outgoing values for respective
     * downstream fixtures.
     * <p><i>Use: Foreground Only: called by IPCHandler</i>
     * @param ChannelValues The incoming channel values
     */
    public void processRealTimeUpdates(byte[] ChannelValues) {
        updateDisplayLevels(ChannelValues);
    }

    /**
     * Update the displayed levels.
     * If there is a change, the outgoing channel is marked dirty as well as the affected fixtures.
     * @param ChannelValues The incoming channel values
     */
    private void updateDisplayLevels(byte[] ChannelValues) {
        // Uses the shorter of the two arrays; extra incoming values are ignored, and channels past
        // the incoming length keep their level.
        int MaxIndex = Math.min(_DisplayLevels.length - 1, ChannelValues.length - 1);

        for(int Index = 0; Index<= MaxIndex; Index++) {
            if (_DisplayLevels[Index] != ChannelValues[Index]) {
                _DisplayLevels[Index] = ChannelValues[Index];
                int Channel = Index + 1;
                // Fixture flags use the fixture's own tracking index, which lies above the channel
                // range.
                _DirtyTracking.AppendDirtyFlagForChannel(Channel, DirtyTracking.DirtyFlag_Level);
                for(FixtureState FS : _ParentModel.getFixturesForChannel(Channel)) {
                    _DirtyTracking.AppendDirtyFlagForIndex(FS.getDirtyTrackingIndex(), DirtyTracking.DirtyFlag_Level);
                }
            }
        }

    }
}
