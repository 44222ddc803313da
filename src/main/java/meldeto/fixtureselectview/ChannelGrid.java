/*
 * Shows a fixed, sorted list of channel numbers as grid cells and draws each cell with that
 * channel's selection state, display level and dowsed flag from the model's channel data. Grid
 * positions map to channels by index into a snapshot array, and clicks are turned into channel
 * numbers for the Controller. While the grid is on screen it listens for model changes and
 * repaints only visible cells whose dirty flag is set. Page buttons are relabelled with the first
 * and last channel on each page. The resize strategy is built lazily on first use and shared by
 * sizing and setters.
 */
package meldeto.fixtureselectview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.SortedSet;

import meldeto.controls.GridDisplay;
import meldeto.controls.GridResizeShrinkToFit;
import meldeto.controls.GridResizeStrategy;
import meldeto.controls.Pageable;
import meldeto.datamodel.ChannelData;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.uielements.ChannelSelect;
import meldeto.util.Level;
import meldeto.util.Utilities;

public class ChannelGrid extends GridDisplay implements ModelChangeListener
{
	public interface Controller
	{
		void ChannelClicked(ChannelGrid sender, int chan, Integer endChan);
	}


	private final ChannelData _Data;
	private final Controller _Controller;
	private final TheModel _Model;
	private final Integer[] _channels;
	private ChannelSelect.ChannelType _Type;
	private GridResizeStrategy _resizeStrategy;

	public ChannelGrid(TheModel Model, Controller Controller, SortedSet<Integer> channels)
	{
		super(true, GridDisplay.FlowDirection.Horizontal);

		_Model = Model;
		_Data = Model.getChannelData();
		_Controller = Controller;
		// Copy of the set taken at construction, so later changes to the set are not seen, and
		// cell index i always shows _channels[i].
		_channels = channels.toArray(new Integer[channels.size()]);
		_Type = ChannelSelect.ChannelType.Normal;

		super.setPreferredColumns(12);
		// Integer division, so 30 channels gives 2 rows and fewer than 12 channels gives 0.
		super.setPreferredRows(_channels.length / 12);
	}

	@Override
	protected GridResizeStrategy getResizeStrategy()
	{
		// The field is assigned before the setCellSize call below, so that nested
		// getResizeStrategy call returns this new instance instead of building another one.
		if (_resizeStrategy == null)
		{
			_resizeStrategy = new GridResizeShrinkToFit(_Direction == GridDisplay.FlowDirection.Horizontal);
			Dimension D = ChannelSelect.getSize(_Type);
			getResizeStrategy().setCellSize(D.width, D.height);
			_resizeStrategy.setVerticalSeparation(11);
			_resizeStrategy.setHorizontalSeparation(2);
			// Only restrict columns to multiples of 6 when channels run contiguously from 1
			int columnMultiplesOf = 6;
			// Channels 1,2,3,... keep multiples of 6, while a set like 1,2,5 breaks at index 2 and
			// allows any column count.
			for (int index = 0; index < _channels.length; index++)
			{
				if (_channels[index] != index + 1)
				{
					columnMultiplesOf = 1;
					break;
				}
			}
			_resizeStrategy.setRestrictColumnsToMultipleOf(columnMultiplesOf);
		}
		return _resizeStrategy;
	}

	public ChannelSelect.ChannelType getChannelType() { return _Type; }

	/// Number of channels we can display
	public int getChannelCount() { return _channels.length; }

	public void setChannelType(ChannelSelect.ChannelType Type)
	{
		_Type = Type;
		Dimension D = ChannelSelect.getSize(Type);
		// The cell size follows the channel type, so the layout must be recalculated after each
		// change.
		getResizeStrategy().setCellSize(D.width, D.height);
		recalculateSizes();
	}

	public void setVerticalSeparation(int pixels)
	{
		getResizeStrategy().setVerticalSeparation(pixels);
	}


	@Override
	public void addNotify()
	{
		// The listener is registered while the grid is on screen and removed again in
		// removeNotify, so the model holds no listener for a grid that is not shown.
		_Model.addModelChangeListener(this);
		super.addNotify();
	}

	@Override
	public void removeNotify()
	{
		_Model.removeModelChangeListener(this);
		super.removeNotify();
	}


	@Override
	protected int getFirstIndex() { return 0; }

	@Override
	protected int getLastIndex() { return _channels.length - 1; }

	@Override
	protected void paintCell(Graphics2D Graphics, int index, Dimension size, Object refreshContextData)
	{
		boolean PaintLevelOnly = false;    // Assume we want to paint it all, like if this came from a resize

		int Channel = _channels[index];

		byte DirtyFlag = 0;
		// Context data is the dirty byte that modelChanged passes to refreshCell; null (such as
		// from a resize) or any byte other than 1 repaints the whole cell.
		if (refreshContextData != null)
		{
			if ((refreshContextData instanceof Byte))
			{
				DirtyFlag = (Byte) refreshContextData;
				if (DirtyFlag == 1)
				{
					// Only the light level has changed
					// Draw the light level as needed
					PaintLevelOnly = true;
				}
			}
		}


		// Determine the chan state
		ChannelSelect.ChannelState State = (_Data.isSelected(Channel) ? ChannelSelect.ChannelState.Selected : ChannelSelect.ChannelState.Unselected_Neutral);

		// Determine the light level
		Level level = Level.fromValue(_Data.getDisplayLevel(Channel));

		boolean IsDowsed = _Data.isDowsed(Channel);

		if (!PaintLevelOnly)
		{
			ChannelSelect.paint(Graphics, _Type, State, getBackground(), Integer.valueOf(Channel), level, IsDowsed);
		}
		else
		{
			ChannelSelect.paintLevel(Graphics, _Type, State, level, IsDowsed);
		}
	}

	public boolean hasHiddenSelectionBefore()
	{
		// Scans backwards from the cell before the first visible one, so a selected channel on an
		// earlier page makes this true.
		return hasSelection(getFirstVisibleIndex() - 1, -1);
	}

	public boolean hasHiddenSelectionAfter()
	{
		return hasSelection(getLastVisibleIndex() + 1, 1);
	}

	/**
	 * If startIndex is already outside the index range, the loop does not run and the result is
	 * false.
	 */
	private boolean hasSelection(int startIndex, int direction)
	{
		boolean rv = false;

		// Assume there are no hidden areas except before or after the current view area
		// Loop through either before or after looking for a selected channel
		// Channels are presently fed in sorted order if not 1-n/1-m so no need to sort here
		for (int index = startIndex; (index >= getFirstIndex()) && (index <= getLastIndex()); index += direction)
		{
			if (_Data.isSelected(_channels[index]))
			{
				rv = true;
				break;
			}
		}

		return rv;
	}


	@Override
	protected void onCellClick(int ReleasedIndex, boolean isDoubleClick)
	{
		// Clamped because the reported index can fall outside the channel array.
		ReleasedIndex = Utilities.RangeLimit(ReleasedIndex, 0, _channels.length - 1);
		_Controller.ChannelClicked(this, _channels[ReleasedIndex], null);
	}

	@Override
	protected void onCellRangeClick(int PressedIndex, int ReleasedIndex)
	{
		PressedIndex = Utilities.RangeLimit(PressedIndex, 0, _channels.length - 1);
		ReleasedIndex = Utilities.RangeLimit(ReleasedIndex, 0, _channels.length - 1);
		// Passes both ends as channel numbers, so the end channel can be lower than the start
		// channel if the drag went backwards.
		_Controller.ChannelClicked(this, _channels[PressedIndex], _channels[ReleasedIndex]);
	}

	@Override
	public ArrayList<Pageable.ButtonConfiguration> getButtonConfiguration()
	{
		// Need to do slightly different from base to keep ranges consistent
		ArrayList<Pageable.ButtonConfiguration> rv = super.getButtonConfiguration();

		for (Pageable.ButtonConfiguration Config : rv)
		{
			// Labels use real channel numbers, not indexes; a page from channel 1 to 12 gives
			// "001-012".
			Config.Text = String.format("%03d-%03d", _channels[getFirstIndexOnPage(Config.PageValue)], _channels[getLastIndexOnPage(Config.PageValue)]);
		}

		return rv;
	}

	@Override
	public void modelChanged(ModelEventObject evt)
	{
		DirtyTracking DT = evt.getModel().getDirtyTracking();
		int LastVisible = getLastVisibleIndex();
		// Only visible cells are checked, and each non-zero dirty flag becomes the refresh context
		// that paintCell reads.
		for (int index = getFirstVisibleIndex(); index <= LastVisible; index++)
		{
			byte Dirty = DT.GetDirtyFlagForChannel(_channels[index]);
			if (Dirty != 0)
			{
				refreshCell(index, Dirty);
			}
		}
	}
}
