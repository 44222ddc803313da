/*
 * A grid of fixture cells flowing horizontally in fixed-size cells, each a name strip above a
 * channel image. Model indexes are positions in the sorted fixture set. Channel state and dirty
 * flags come from a replaceable provider, and the grid subscribes to it only while displayable,
 * between addNotify and removeNotify. On each model change it repaints only the visible cells
 * whose fixtures are dirty, passing the dirty byte so that 1 repaints just the level. Single
 * clicks and drag ranges are handed to a controller.
 */
package meldeto.fixtureselectview;

import com.google.common.collect.Iterables;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.SortedSet;

import meldeto.controls.GridDisplay;
import meldeto.controls.GridResizeShrinkToFit;
import meldeto.controls.GridResizeStrategy;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.styles.Styles;
import meldeto.uielements.ChannelSelect;
import meldeto.uielements.DrawString;

/**
 * Grid view of Fixtures
 */

public class LtpFixtureGrid extends GridDisplay implements ModelChangeListener


{
    /**
     * Height in pixels of the name strip; it is added to the cell height and used as the paint
     * offset for the channel image.
     */
    private final int TitleHeight = 18;
    private final SortedSet<FixtureState> _Fixtures;
    private Controller _Controller;
    private final ChannelSelect.ChannelType _ChannelType;
    /**
     * The default reads dirty flags and selection or scene data from the fixtures and listens to
     * the global model.
     */
    private FixtureStateProvider _fixtureStateProvider = DefaultFixtureStateProvider.INSTANCE;
    private GridResizeShrinkToFit _resizingStrategy;
    /**
     * True only between addNotify and removeNotify; prevents double registration and tells the
     * provider setter whether to move the subscription.
     */
    private boolean isListening;

    public interface Controller
    {
        public void CellClicked(LtpFixtureGrid Sender, int ModelIndex, Integer RangeReleasedModelIndex);
    }
    
    public LtpFixtureGrid(SortedSet<FixtureState> Fixtures, Controller controller, ChannelSelect.ChannelType channelType)
    {
        super(true, GridDisplay.FlowDirection.Horizontal);
        _Fixtures = Fixtures;
        _ChannelType = channelType;
        _Controller = controller;
    }

    @Override
    protected GridResizeStrategy getResizeStrategy()
    {
        // Built once and reused: 2-pixel gaps, and cells exactly the channel image size plus the
        // title strip.
        if(_resizingStrategy == null)
        {
            _resizingStrategy = new GridResizeShrinkToFit(_Direction == GridDisplay.FlowDirection.Horizontal );
            _resizingStrategy.setVerticalSeparation(2);
            _resizingStrategy.setHorizontalSeparation(2);
            java.awt.Dimension D = ChannelSelect.getSize(_ChannelType);
            D.height += TitleHeight; // Make a tight fit.
            _resizingStrategy.setCellSize(D.width, D.height);
        }
        return _resizingStrategy;
    }

    public void setFixtureStateProvider(FixtureStateProvider fixtureStateProvider)
    {
        if(fixtureStateProvider == null)
        {
            throw new IllegalArgumentException("Null argument");
        }

        // The subscription moves to the new provider only while listening, so the grid stays
        // registered with one provider at a time.
        if(isListening) this._fixtureStateProvider.removeModelChangeListener(this);
        this._fixtureStateProvider = fixtureStateProvider;
        if(isListening) this._fixtureStateProvider.addModelChangeListener(this);
    }

    public void setController(Controller controller)
    {
        if(controller == null)
        {
            throw new IllegalArgumentException("Null argument");
        }
        this._Controller = controller;
    }

    

    @Override
    public void addNotify()
    {
        if(!isListening)
        {
            _fixtureStateProvider.addModelChangeListener(this);
            isListening = true;
        }
        super.addNotify();
    }

    

    @Override
    public void removeNotify()
    {
        if(isListening)
        {
            _fixtureStateProvider.removeModelChangeListener(this);
            isListening = false;
        }
        super.removeNotify();
    }
    
    @Override
    protected int getFirstIndex()
    {
        return 0;
    }

    @Override
    protected int getLastIndex()
    {
        // An empty set gives -1, so the last index falls before the first and no cells exist.
        return _Fixtures.size() - 1;
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Worked example for the cap: with 6 fixtures the width is that of 6 columns, with 40 it
        // is that of 15.
        int Width = getWidth();

        // Without a width yet, limit the preferred size to at most 15 columns.
        if(Width == 0) Width = getWidthForColumnCount(Math.min(15, getModelCount()));

        Dimension rv = getPreferredSizeForWidth(Width);
        return rv;
    }

    @Override
    protected void paintCell(Graphics2D g, int ModelIndex, Dimension size, Object refreshContextData)
    {
        // Iterables.get walks the sorted set up to the index, so the cost grows with the index.
        FixtureState Fixture = Iterables.get(_Fixtures, ModelIndex);
        boolean PaintLevelOnly = false;
        // A dirty byte of 1 means only the level changed; null or any other value repaints the
        // whole cell.
        if(refreshContextData != null && refreshContextData instanceof Byte)
        {
            byte DirtyFlag = (Byte)refreshContextData;
            if(DirtyFlag == 1)
            {
                PaintLevelOnly = true;
            }
        }

        // Fetched before the branch because both the full paint and the level-only paint need it.
        ChannelSelect.ChannelState CState = _fixtureStateProvider.getFixtureState(Fixture);
        if(!PaintLevelOnly)
        {
            if(Fixture.Name != null && Fixture.Name.length() > 0)
            {
                // Draw the label at the top.
                g.setColor(Styles.labelblack);
                g.setFont(Styles.fixtureSelectLtpName);
                java.awt.Rectangle TitleBounds = new java.awt.Rectangle(0,0, size.width, TitleHeight);
                DrawString.draw(g, Fixture.Name, TitleBounds, DrawString.TextAlign.Center, DrawString.VerticalAlign.Top);
            }
            // Shift the ChannelSelect image below the title.
            g.translate(0, TitleHeight);
            // Drawn after the translation so the channel image keeps its own origin at the cell's
            // top-left below the title.
            ChannelSelect.paint(g, _ChannelType, CState, this.getBackground(), Fixture.Channel, Fixture.getDisplayIntensity(), Fixture.isDowsed());
        }
        else
        {
            // Only the level changed: repaint just the level, if this channel type shows one.
            if(_ChannelType.hasLevel())
            {
                // Same offset as the full paint, so the level lands exactly where it was first
                // drawn.
                g.translate(0, TitleHeight);
                ChannelSelect.paintLevel(g, _ChannelType, CState, Fixture.getDisplayIntensity(), Fixture.isDowsed());
            }
        }
    }

    @Override
    protected void onCellClick(int ModelIndex, boolean isDoubleClick)
    {
        // Single and double clicks are treated alike; a null range end marks a single cell.
        _Controller.CellClicked(this, ModelIndex, null);
    }
    
    @Override
    protected void onCellRangeClick(int PressedModelIndex, int ReleasedModelIndex)
    {
        // Passes both ends of a drag; the controller decides how to treat the range.
        _Controller.CellClicked(this, PressedModelIndex, ReleasedModelIndex);
    }
    
    public FixtureState getFixtureFromModelIndex(int ModelIndex)
    {
        FixtureState Fixture;
        // An out-of-range index yields null instead of throwing.
        if(ModelIndex >= getFirstIndex() && ModelIndex <= getLastIndex())
        {
            Fixture = Iterables.get(_Fixtures, ModelIndex);
        }
        else Fixture = null;
        return Fixture;
    }

    @Override
    public void modelChanged(ModelEventObject evt)
    {
        // Refresh only the visible cells whose fixtures are dirty.
        int OurModelIndex = 0;
        // Walks the set in order, counting indexes, skipping those before First and stopping once
        // past Last.
        int First = getFirstVisibleIndex();
        int Last = getLastVisibleIndex();
        for (FixtureState Fixture : _Fixtures)
        {
            if(OurModelIndex >= First && OurModelIndex <= Last )
            {
                byte Dirty = _fixtureStateProvider.getDirtyState(Fixture);
                if(Dirty != 0)
                {
                    // Level-only changes are skipped for channel types without a level, matching
                    // paintCell, which would draw nothing there; for example dirty 1 without a
                    // level refreshes nothing, dirty 2 always refreshes.
                    if(Dirty != 1 || _ChannelType.hasLevel())
                    {
                        refreshCell(OurModelIndex, Dirty);
                    }
                }
            }
            else if(OurModelIndex > Last) break;
            OurModelIndex++;
        }
    }

    /**
     * Supplies listener registration, dirty flags and channel state per fixture, so the grid can
     * be fed from a source other than the global model.
     */
    public static interface FixtureStateProvider {
        void addModelChangeListener(ModelChangeListener listener);
        void removeModelChangeListener(ModelChangeListener listener);

        byte getDirtyState(FixtureState fixture);
        ChannelSelect.ChannelState getFixtureState(FixtureState fixture);
    }

    private static enum DefaultFixtureStateProvider implements FixtureStateProvider {

        INSTANCE;

        @Override
        public void addModelChangeListener(ModelChangeListener listener) {
            TheModel.getInstance().addModelChangeListener(listener);
        }

        @Override
        public void removeModelChangeListener(ModelChangeListener listener) {
            TheModel.getInstance().removeModelChangeListener(listener);
        }

        @Override
        public byte getDirtyState(FixtureState Fixture) {
            return Fixture.getDirtyState();
        }

        @Override
        public ChannelSelect.ChannelState getFixtureState(FixtureState Fixture) {
            ChannelSelect.ChannelState rv;
            // Selection takes precedence: a selected fixture with scene data is still shown as
            // Selected.
            if(Fixture.isSelected())
            {
                rv = ChannelSelect.ChannelState.Selected;
            }
            else if(Fixture.hasSceneData()) rv = ChannelSelect.ChannelState.Unselected_InScene;
            else rv = ChannelSelect.ChannelState.Unselected_NotInScene;
            return rv;
        }
    }
}
