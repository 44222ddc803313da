package meldeto.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import meldeto.datamodel.scene.FixtureData;
import meldeto.util.Comparison;
import meldeto.util.Level;

/**
 * Represents the state information of a fixture.
 */
public class FixtureState implements Comparable<FixtureState> {
	/**
	 * Intensities come from the model's provider; with no provider both getters return ZERO.
	 */
	public interface DisplayIntensityProvider {
		public Level getDisplayIntensity(FixtureState fixture);

		public Level getUnmasteredIntensity(FixtureState fixture);
	}

	public final int FixtureID;
	public final String Name;
	public final Integer Channel;
	public final FixtureTypeState Type;
	private final TheModel _Model;
	/**
	 * Assigned by DirtyTracking above the channel range, so fixture flags never share an entry
	 * with a channel.
	 */
	private final int _DirtyTrackingIndex; // used to index into the dirty tracking array
	private boolean _IsSelected;

	/**
	 * Construct with bean properties. <i>Use: Background Only:</i>
	 * 
	 * @param FixtureID
	 *            Add internal ID for references
	 * @param Name
	 *            The display name
	 * @param Channel
	 *            The channel number, or null if none
	 * @param Type
	 *            The fixture's type.
	 * @param Model
	 *            The parent model object.
	 * @param DirtyTrackingIndex
	 *            The index into the dirty tracking array.
	 */
	FixtureState(int FixtureID, String Name, Integer Channel, FixtureTypeState Type, TheModel Model,
			int DirtyTrackingIndex) {
		this.FixtureID = FixtureID;
		this.Name = Name;
		this.Channel = Channel;
		this.Type = Type;
		_Model = Model;
		_DirtyTrackingIndex = DirtyTrackingIndex;
	}

	/**
	 * Returns the index of this fixture in the dirty tracking array.
	 */
	int getDirtyTrackingIndex() {
		return _DirtyTrackingIndex;
	}

	public boolean isDowsed() {
		return false;
	}

	public boolean hasSceneData() {
		// Counts as having data only if the current scene holds a non-empty entry for this
		// fixture.
		FixtureData fd = _Model.getCurrentScene().getLtpFixture(FixtureID);
		return (fd != null) && (!fd.IsEmpty());
	}

	public Level getDisplayIntensity() {
		DisplayIntensityProvider dip = _Model.getDisplayIntensityProvider();
		return (dip != null) ? dip.getDisplayIntensity(this) : Level.ZERO;
	}

	public Level getUnmasteredIntensity() {
		DisplayIntensityProvider dip = _Model.getDisplayIntensityProvider();
		return (dip != null) ? dip.getUnmasteredIntensity(this) : Level.ZERO;
	}

	/**
	 * Append command flags
	 * <i>Use: Background Only:</i>
	 * 
	 * @param DirtyFlag
	 *            The flags
	 */
	public void appendDirtyState(byte DirtyFlag) {
		DirtyTracking DT = _Model.getDirtyTracking();
		DT.AppendDirtyFlagForIndex(_DirtyTrackingIndex, DirtyFlag);
	}

	/**
	 * Return the current command flags
	 * <i>Use: Background Only:</i>
	 * 
	 * @return The flags of this fixture combined with the level flag of its underlying channel.
	 */
	public byte getDirtyState() {
		DirtyTracking DT = _Model.getDirtyTracking();
		byte rv = DT.GetDirtyFlagForIndex(_DirtyTrackingIndex);
		if (Channel != null) {
			// Only the channel's Level bit is merged. Example: fixture 0x02 and channel 0x05 give
			// 0x03.
			rv |= (DT.GetDirtyFlagForChannel(Channel) & DirtyTracking.DirtyFlag_Level);
		}
		return rv;
	}

	public boolean isSelected() {
		return _IsSelected;
	}

	/**
	 * Set a selected change state for the fixture
	 * 
	 * <i>Use: Background Only:</i>Controller
	 * 
	 * @param selected
	 *            True for selected; false otherwise
	 * @return True for changed; false otherwise.
	 */
	public boolean Controller_setSelected(boolean selected) {
		boolean changed = false;
		if (_IsSelected != selected) {
			_IsSelected = selected;
			// Returns false without notifying or flagging when the state is unchanged.
			_Model.Model_NotifyFixtureSelectionState(FixtureID, selected);
			DirtyTracking DT = _Model.getDirtyTracking();
			DT.AppendDirtyFlagForIndex(_DirtyTrackingIndex, DirtyTracking.DirtyFlag_State);
			DT.SetChangeFlag(ChangeAreas.LtpSelectionOrVisibility);
			changed = true;
		}
		return changed;
	}

	@Override
	public int compareTo(FixtureState o) {
		// Orders by channel with fixtures that have no channel last, then by FixtureID, so
		// fixtures sharing a channel stay distinct in a TreeSet.
		int rv = Comparison.CompareNullsLast(Channel, o.Channel);
		if (rv == 0) {
			rv = Comparison.Compare(FixtureID, o.FixtureID);
		}
		return rv;
	}

	private enum ExtractFixtureID implements Function<FixtureState, Integer> {
		INSTANCE;

		@Override
		public Integer apply(FixtureState FS) {
			return FS.FixtureID;
		}
	}

	public static Iterable<Integer> toFixtureIDs(Iterable<FixtureState> list) {
		// Returns a lazy Guava view that reflects later changes to the list; nothing is copied.
		return Iterables.transform(list, ExtractFixtureID.INSTANCE);
	}
}
