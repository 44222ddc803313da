package meldeto.datamodel;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Provides methods for tracking changes to the data model which require subsequent processing, both
 * for computing a new HTP output, and sending IPC commands to server processes.
 * 
 * <p><strong>Threading:</strong>Note that data model updates occur in the background, and communications with the various 
 * server processes occurs in the foreground.
 * <p>Thus:
 * <ul>
 * <li>A background process must obtain, extract, and then clear a dirty item from the list.  Note that dirty status
 * must only be cleared after the scene has been downloaded otherwise a dirty HTP will result.
 * <li>A foreground process must obtain the list of dirty items, process them, and then commands queued to <code>IPCHandler</code>.
 * </ul>
 */
public class DirtyTracking {

    /**
     * Bit flags combined with OR; All is Level | State | Data (0x01 | 0x02 | 0x04 = 0x07).
     */
    public static final byte DirtyFlag_None  = 0x00;
    public static final byte DirtyFlag_Level = 0x01;
    public static final byte DirtyFlag_State = 0x02;
    public static final byte DirtyFlag_Data  = 0x04;
    public static final byte DirtyFlag_All   = 0x07;

    private int   _HighestUsedIndex;
    private byte[]_DirtyValues;

    private Set<ChangeAreas> _ChangeFlags = Sets.newHashSet();

    // True if need to download current/next scenes
    private boolean sceneDownloadNeeded = false;
    
    // Whether there has been a change to a channel by the UI (as opposed to the console)
    private boolean _HasChannelChangeFromUI = false;
    
    // Whether there has been a change to any channel (by either the UI or the console)
    private boolean _HasChannelChange = false;

    /**
     * Returns true if there are any change flags.
     * <i>Use: Background Only - Controller</i>
     * @return True if any scene flags are set.
     */
    boolean hasAnyChangeFlag() {
        return !_ChangeFlags.isEmpty();
    }
    
    /**
     * Mark a flag to indicate a change in the scene.
     * <i>Use: Background Only - TheModel</i>
     * @param Area The area of the model that has changed.
     */
    void SetChangeFlag(ChangeAreas Area) {
        // WARNING: private to Model to prevent Model.Controller from setting
        _ChangeFlags.add(Area);
    }

    /**
     * Mark a flag to indicate a change in the scene.
     * <i>Use: Background Only - Controller</i>
     * @param Area The area of the model that has changed.
     */
    public void Controller_SetChangeFlag(ChangeAreas Area) {
        _ChangeFlags.add(Area);
    }

    /**
     * Return the current scene change flag state.
     * <i>Use: Background Only - Controller</i>
     * @param Area The area of the model to test for change.
     * @return True if updated; false otherwise.
     */
    public boolean IsChanged(ChangeAreas Area) {
        return _ChangeFlags.contains(Area);
    }
    
    public boolean needsProcessing() {
        // True while any scene download, channel change or change-area flag is still pending.
        return sceneDownloadNeeded || _HasChannelChange || !_ChangeFlags.isEmpty();
    }
    
    public void onChannelChange(boolean sourceIsUI) {
        _HasChannelChange = true;
        if (sourceIsUI) {
            _HasChannelChangeFromUI = true;
            // Only UI changes request a scene download; console changes just mark a channel
            // change.
            SetSceneDownloadNeeded();
        }
    }
    
    boolean hasChannelChangeFromUI() {
        return _HasChannelChangeFromUI;
    }

    boolean hasChannelChange() {
        return _HasChannelChange;
    }

	public void SetSceneDownloadNeeded() {
		sceneDownloadNeeded = true;
	}

	void ClearSceneDownloadNeeded() {
		sceneDownloadNeeded = false;
	}

	boolean IsSceneDownloadNeeded() {
		return sceneDownloadNeeded;
	}

	void ResetTracking(int ChannelCount) {
        // Array is twice the channel count. Indices 1..ChannelCount are channels, since channel
        // numbers are used directly and index 0 is unused. Fixture indices are then assigned
        // upward from ChannelCount+1. Example: 512 channels gives 1024 entries, and fixture
        // indices run 513..1023.
        _DirtyValues      = new byte[ChannelCount * 2];
        _HighestUsedIndex = ChannelCount;
    }

	/**
	 * Set all channels/fixtures as being not dirty, and all change flags are reset.
	 * 
	 * <i>Use: Background Only:</i>
	 */
	void AllClean() {
		// Requires ResetTracking first. Also clears the scene download and channel-change state,
		// not just the flags.
		int Count = _DirtyValues.length;

		for (int Index = 0; Index < Count; Index++) {
			_DirtyValues[Index] = DirtyFlag_None;
		}

		_ChangeFlags.clear();

		sceneDownloadNeeded = false;
		_HasChannelChangeFromUI = false;
		_HasChannelChange = false;
	}

    /**
     * Set all channels/fixtures as being dirty; all change flags set.
     * <i>Use: Background Only:</i>
     */
    void AllCompletelyDirty() {
        // Does nothing before ResetTracking. Of the change areas, only DirtyFlags and
        // SelectedEffectList are set.
        if (_DirtyValues != null) {
            int Count = _DirtyValues.length;
            for (int Index = 0; Index < Count; Index++) {
                _DirtyValues[Index] = DirtyFlag_All;
            }
            SetChangeFlag(ChangeAreas.DirtyFlags);
        	SetChangeFlag(ChangeAreas.SelectedEffectList);
        }
    }

	/**
	 * Method to obtain an index for tracking dirty state of a fixture. Thread Synchronized. <i>Use: Background Only</i>
	 * 
	 * @return The index of the fixture.
	 */
	synchronized int AssignDirtyTrackingIndex() {
		// Synchronized so concurrent callers get distinct indices; indices are not reused until
		// ResetTracking.
		_HighestUsedIndex++;
		return _HighestUsedIndex;
	}

	public static boolean IsFlagSet(byte ValueToTest, byte Flags) {
		// True only if every bit in Flags is set; testing DirtyFlag_All needs all three bits.
		return (ValueToTest & Flags) == Flags;
	}

	/**
	 * Return the current dirty state of the named channel.
	 * 
	 * <i>Use: Foreground Only: IPCHandler or Main:</i>
	 * 
	 * @param Channel
	 *            The channel index (1 based)
	 * @return the current DirtyState, encoded flag-wise.
	 */
	public byte GetDirtyFlagForChannel(int Channel) {
		// The channel number is used directly as the index, so channel 1 is index 1.
		return GetDirtyFlagForIndex(Channel);
	}

	/**
	 * Sets the dirty state of the named channel. Mark the associated parts of the model as changed.
	 * 
	 * <i>Use: Foreground Only: Main</i>
	 * 
	 * @param Channel
	 *            The channel index (1 based)
	 * @param DirtyFlag
	 *            The new state, encoded flag-wise.
	 */
	public void SetDirtyFlagForChannel(int Channel, byte DirtyFlag) {
		SetDirtyFlagForIndex(Channel, DirtyFlag);
	}

	/**
	 * OR's a state flag with the dirty state. Will mark the associated parts of the model as changed.
	 * 
	 * <i>Use: Foreground Only: Main</i>
	 * 
	 * @param DirtyFlag
	 *            State to add, encoded flag-wise
	 */
	public void AppendDirtyFlagForChannel(int Channel, byte DirtyFlag) {
		AppendDirtyFlagForIndex(Channel, DirtyFlag);
	}

	/**
	 * Return the current state assigned to the identified item.
	 * 
	 * @param Index
	 *            The index of the object.; ** assumed to be in range **
	 * @return The dirty flags set
	 */
	public byte GetDirtyFlagForIndex(int Index) {
		return _DirtyValues[Index];
	}

	/**
	 * Sets the dirty state of the identified item. Mark the associated parts of the model as changed.
	 * 
	 * @param Index
	 *            The index of the object.; ** assumed to be in range **
	 * @param DirtyFlag
	 *            The new state, encoded flag-wise.
	 */
	public void SetDirtyFlagForIndex(int Index, byte DirtyFlag) {
		// Replaces rather than ORs; passing DirtyFlag_None clears the entry but still raises the
		// DirtyFlags area.
		SetChangeFlag(ChangeAreas.DirtyFlags);
		_DirtyValues[Index] = DirtyFlag;
	}

	/**
	 * OR's a state flag with the dirty state of the identified item. Mark the associated parts of the model as changed.
	 * 
	 * @param Index
	 *            The index of the object.; ** assumed to be in range **
	 * @param DirtyFlag
	 *            State to add, encoded flag-wise.
	 */
	public void AppendDirtyFlagForIndex(int Index, byte DirtyFlag) {
		SetChangeFlag(ChangeAreas.DirtyFlags);
		_DirtyValues[Index] |= DirtyFlag;
	}
}
