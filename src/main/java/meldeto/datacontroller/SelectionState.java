/*
 * Central controller for fixture selection, conventional channel selection and the active fixture
 * type, acting as the click handler for both the fixture grid and the channel grid. Each fixture
 * selection change goes through setFixtureSelectionState, which offers a cancellable before-event
 * to the static listeners, applies the change, then sends an after-event. Batch operations end
 * with fireChangeComplete and usually call the parent's processChanges only when something
 * changed. Grid clicks first pass through validateSelection, which turns a click into a single
 * index or a range using MenuHandler's thru flag and the remembered last source and index, and
 * refuses the click when read-only.
 */
package meldeto.datacontroller;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import meldeto.datamodel.ChannelData;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.fixtureselectview.ChannelGrid;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.util.Level;
import meldeto.util.ListenerList;

/**
 * Provides centralized management for fixture selection and channel level
 * changing to ensure that changes and commands are consistently
 * implemented and available throughout the software.
 */
public class SelectionState extends Base implements LtpFixtureGrid.Controller, ChannelGrid.Controller
{
	SelectionState(DataController parent)
	{
		super(parent);
	}

	public void clearActiveFixtureType()
	{
		// The cast picks the FixtureTypeState overload for the null argument.
		setActiveFixtureType((FixtureTypeState) null);
	}

	public void setActiveFixtureType(String TypeName)
	{
		TheModel Model = getModel();
		setActiveFixtureType(Model.GetFixtureType(TypeName));
	}

	/**
	 * Listeners get fixtureTypeChanging in order, and the first one to cancel stops the rest and
	 * leaves the model unchanged. With no listeners, evt stays null and the change goes through.
	 * After the change, each listener receives a fresh event through fixtureTypeChanged.
	 * fireChangeComplete runs even when the change was cancelled.
	 */
	public void setActiveFixtureType(FixtureTypeState TypeState)
	{
		SelectionStateListener.FixtureTypeEvent evt = null;

		if (!s_Listeners.isEmpty())
		{
			evt = new SelectionStateListener.FixtureTypeEvent(this, TypeState);
			for (SelectionStateListener listener : s_Listeners)
			{
				listener.fixtureTypeChanging(evt);
				if (evt.isCancelled())
					break;
			}
		}
		if (evt == null || !evt.isCancelled())
		{
			TheModel Model = getModel();
			Model.Controller_setActiveFixtureType(TypeState);
			_Parent.processChanges();

			if (!s_Listeners.isEmpty())
			{
				evt = new SelectionStateListener.FixtureTypeEvent(this, TypeState);
				for (SelectionStateListener listener : s_Listeners)
					listener.fixtureTypeChanged(evt);
			}
		}

		fireChangeComplete();
	}

	public void deselectAllNotOfType(FixtureTypeState Type)
	{
		boolean hasChanges = false;
		TheModel Model = getModel();
		for (FixtureState Fixture : Model.getAllFixtures().values())
		{
			// Types are compared by reference; every fixture of another type is deselected unless
			// a listener cancels it.
			if (Fixture.Type != Type)
			{
				if (setFixtureSelectionState(Fixture, false))
					hasChanges = true;
			}
		}
		fireChangeComplete();
		if (hasChanges)
			_Parent.processChanges();
	}

	/**
	 * Deselects every active selected fixture, and releases the channel selection only while
	 * conventionals are active. processChanges always runs.
	 */
	public void release()
	{
		TheModel Model = getModel();
		for (FixtureState Fixture : Model.getActiveSelectedFixtures())
		{
			setFixtureSelectionState(Fixture, false);
		}
		if (Model.getChannelData().isConventionalsActive())
		{
			Model.getChannelData().releaseSelection();
		}
		// Forgets the last clicked source, so the next thru-mode click cannot extend from a
		// selection that was released.
		_LastSelectionSource = null;
		fireChangeComplete();
		_Parent.processChanges();
	}

	/**
	 * Null arguments count as empty. A fixture is selected if its channel is in Channels or its ID
	 * is in FixtureIDs, and every other fixture is deselected. For example, Channels {5} and
	 * FixtureIDs {12} select the fixture on channel 5 and fixture 12. The channel selection is
	 * then cleared and rebuilt from Channels alone.
	 */
	public void replaceSelection(Iterable<Integer> Channels, Iterable<Integer> FixtureIDs)
	{
		TreeSet<Integer> ChannelsSet;
		if (Channels != null)
			ChannelsSet = Sets.newTreeSet(Channels);
		else
			ChannelsSet = Sets.newTreeSet();
		TreeSet<Integer> FixturesSet;
		if (FixtureIDs != null)
			FixturesSet = Sets.newTreeSet(FixtureIDs);
		else
			FixturesSet = Sets.newTreeSet();
		TheModel Model = getModel();
		for (FixtureState Fixture : Model.getAllFixtures().values())
		{
			boolean isSelected = Fixture.Channel != null && ChannelsSet.contains(Fixture.Channel) ||
					FixturesSet.contains(Fixture.FixtureID);
			setFixtureSelectionState(Fixture, isSelected);
		}
		ChannelData channelData = Model.getChannelData();
		channelData.releaseSelection();
		for (Integer Channel : ChannelsSet)
		{
			channelData.setSelection(Channel, true);
		}
		fireChangeComplete();
		_Parent.processChanges();
	}

	/**
	 * Adds to the caller's sets without clearing them first; null sets are rejected.
	 */
	public void getSelection(Set<Integer> outChannels, Set<Integer> outFixtureIDs)
	{
		if (outChannels == null || outFixtureIDs == null)
			throw new IllegalArgumentException("Null object passed for out parameter");
		outChannels.addAll(getModel().getChannelData().getSelection());
		for (FixtureState FS : getModel().getAllFixtures().values())
		{
			if (FS.isSelected())
				outFixtureIDs.add(FS.FixtureID);
		}
	}

	public void release(Set<Integer> Channels, Set<Integer> FixtureIDs)
	{
		selectOrRelease(Channels, FixtureIDs, false, null);
	}

	public void select(Set<Integer> Channels, Set<Integer> FixtureIDs, Level atLevel)
	{
		selectOrRelease(Channels, FixtureIDs, true, atLevel);
	}

	/**
	 * Both sets must be non-null. Change processing is resumed in finally, so an exception cannot
	 * leave it suspended. Unknown fixture IDs are skipped, and a null atLevel changes selection
	 * only.
	 */
	private void selectOrRelease(Set<Integer> Channels, Set<Integer> FixtureIDs, boolean select, Level atLevel)
	{
		try
		{
			_Parent.suspendChangeProcessing();
			ChannelData CD = getModel().getChannelData();
			for (int Channel : Channels)
			{
				CD.setSelection(Channel, select);
				if (atLevel != null)
					CD.setLevel(Channel, atLevel, true);
			}
			for (Integer FixtureID : FixtureIDs)
			{
				FixtureState fixture = getModel().getAllFixtures().get(FixtureID);
				if (fixture != null)
				{
					setFixtureSelectionState(fixture, select);
					if (atLevel != null)
						_Parent.getIntensity().setLevel(fixture, atLevel);
				}
			}
			fireChangeComplete();
		}
		finally
		{
			_Parent.resumeChangeProcessing();
		}
	}

	@Override
	public void CellClicked(LtpFixtureGrid Grid, int ModelIndex, Integer RangeReleasedModelIndex)
	{
		ChannelSelectionData cs = validateSelection(Grid, ModelIndex, RangeReleasedModelIndex);
		if (cs.IsAllowed())
		{
			List<FixtureState> All = Lists.newArrayList();
			// Indexes in the range with no fixture are dropped before the group toggle.
			for (int selectIndex : cs.getSelectionIndexes())
			{
				FixtureState Fixture = Grid.getFixtureFromModelIndex(selectIndex);
				if (Fixture != null)
					All.add(Fixture);
			}
			fixturesClicked(All.toArray(new FixtureState[All.size()]));
		}
	}

	/**
	 * Toggles the fixtures as a group: if any is unselected, only the unselected ones are
	 * selected; only when all were already selected are all of them deselected. With A selected
	 * and B not, one click selects both and the next deselects both. An empty array takes the
	 * deselect branch, changes nothing and skips processChanges.
	 */
	public void fixturesClicked(FixtureState... fixtures)
	{
		boolean HasChanges = false;
		boolean AllWereSelected = true;
		for (FixtureState fixture : fixtures)
		{
			if (!fixture.isSelected())
			{
				AllWereSelected = false;
				if (setFixtureSelectionState(fixture, true))
					HasChanges = true;
			}
		}
		if (AllWereSelected)
		{
			for (FixtureState fixture : fixtures)
			{
				if (setFixtureSelectionState(fixture, false))
					HasChanges = true;
			}
		}
		fireChangeComplete();
		if (HasChanges)
			_Parent.processChanges();
	}

	public void setSelected(Iterable<FixtureState> fixtures, boolean selected)
	{
		boolean HasChanges = false;
		for (FixtureState Fixture : fixtures)
		{
			if (setFixtureSelectionState(Fixture, selected))
				HasChanges = true;
		}
		fireChangeComplete();
		if (HasChanges)
			_Parent.processChanges();
	}

	/**
	 * Channel selection sends no listener events, and processChanges runs only when setSelection
	 * reports a change.
	 */
	public void setSelected(int Channel, boolean selected)
	{
		ChannelData Data = getModel().getChannelData();
		if (Data.setSelection(Channel, selected))
			_Parent.processChanges();
	}

	/**
	 * Does nothing and sends no events when the fixture is already in the requested state. The
	 * after-events reuse the before-event object, and the result is whatever
	 * Controller_setSelected reports.
	 */
	boolean setFixtureSelectionState(FixtureState fixture, boolean selected)
	{
		boolean changed = false;

		if (fixture.isSelected() != selected)
		{
			SelectionStateListener.FixtureSelectionEvent evt = null;

			if (!s_Listeners.isEmpty())
			{
				evt = new SelectionStateListener.FixtureSelectionEvent(this, fixture, selected);
				for (SelectionStateListener listener : s_Listeners)
				{
					if (selected)
						listener.fixtureSelecting(evt);
					else
						listener.fixtureDeselecting(evt);
					if (evt.isCancelled())
						break;
				}
			}

			if (evt == null || !evt.isCancelled())
			{
				changed = fixture.Controller_setSelected(selected);

				if (!s_Listeners.isEmpty())
				{
					for (SelectionStateListener listener : s_Listeners)
					{
						if (selected)
							listener.fixtureSelected(evt);
						else
							listener.fixtureDeselected(evt);
					}
				}
			}
		}
		return changed;
	}

	@Override
	public void ChannelClicked(ChannelGrid Source, int Channel, Integer RangeReleasedChannel)
	{
		ChannelSelectionData cs = validateSelection(Source, Channel, RangeReleasedChannel);
		if (cs.IsAllowed())
		{
			ChannelData Data = getModel().getChannelData();
			// In a thru range, allSelected stays true only if every setSelection(true) returned
			// false, which means the whole range was already selected; the range is then
			// deselected, and otherwise a mixed range ends fully selected.
			if (cs.IsThru())
			{
				//If mix, set all, after then desel all
				boolean allSelected = true;
				for (int SelectedChannel : cs.getSelectionIndexes())
				{
					if (Data.setSelection(SelectedChannel, true))
						allSelected = false;
				}
				if (allSelected)
				{
					for (int SelectedChannel : cs.getSelectionIndexes())
						Data.setSelection(SelectedChannel, false);
				}
			}
			else
				//Toggle state
				Data.setSelection(cs.getStartSelectionIndex(), !Data.isSelected(cs.getStartSelectionIndex()));
			// Runs after any allowed click, whether or not a channel's state changed.
			_Parent.processChanges();
		}
	}

	public void setSelectionForActiveType(boolean selected)
	{
		// Nothing happens when the model reports no active type.
		FixtureTypeState type = _Parent._Model.getActiveFixtureType(false);
		if (type != null)
		{
			boolean hasChanges = false;
			for (FixtureState FS : type.Fixtures)
			{
				if (setFixtureSelectionState(FS, selected))
					hasChanges = true;
			}
			fireChangeComplete();
			if (hasChanges)
				_Parent.processChanges();
		}
	}

	/**
	 * The source and index of the last accepted click, used as the start of a thru-mode range.
	 */
	private Object _LastSelectionSource;
	private Integer _LastSelectedIndex;

	private ChannelSelectionData validateSelection(Object Source, int ModelIndexA, Integer ModelIndexB)
	{
		// With thru on, a last click of 3 on the same grid and a new plain click on 8, this
		// recurses with (3, 8), which gives a range from 3 to 8, turns thru mode off and remembers
		// 8. A different source or no remembered index is treated as a single click.
		if (ModelIndexB == null && _Parent.getMenuHandler().isThruModeToggled()
				&& Source == _LastSelectionSource && _LastSelectedIndex != null)
		{
			//Replace & Process
			return validateSelection(Source, _LastSelectedIndex, ModelIndexA);
		}

		ChannelSelectionData rv = new ChannelSelectionData(ModelIndexA);
		if (!_Parent.isReadOnly())
		{
			if (ModelIndexB != null)
			{
				rv.setStartSelectionIndex(Math.min(ModelIndexA, ModelIndexB));
				rv.setEndSelectionIndex(Math.max(ModelIndexA, ModelIndexB));
				if (_Parent.getMenuHandler().isThruModeToggled())
					_Parent.getMenuHandler().thruModeOff();
			}
			_LastSelectionSource = Source;
			_LastSelectedIndex = ModelIndexB != null ? ModelIndexB : ModelIndexA;
		}
		else
			rv.Disallow();

		return rv;
	}

	private void fireChangeComplete()
	{
		if (!s_Listeners.isEmpty())
		{
			for (SelectionStateListener listener : s_Listeners)
			{
				listener.fixtureSelectionStateComplete();
			}
		}
	}

	/**
	 * Static, so every SelectionState instance shares the same listeners.
	 */
	private static List<SelectionStateListener> s_Listeners = new ListenerList<SelectionStateListener>();

	public static void addSelectionStateListener(SelectionStateListener listener)
	{
		s_Listeners.add(listener);
	}

	public static void removeSelectionStateListener(SelectionStateListener listener)
	{
		s_Listeners.remove(listener);
	}
}
