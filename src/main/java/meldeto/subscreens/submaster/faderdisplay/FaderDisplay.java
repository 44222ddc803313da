/*
 * Shows one fader area as a grid of cells, each painted from an item in a FaderModel that this
 * display creates and listens to. setDisplayArea replaces the model, points the page lock manager
 * at the new area, sets the fixed column count for that area and resets to page 0. The constructor
 * calls it with SUBMASTERS, so a model exists before any painting. processUpdate passes JSON to
 * the model, and the model's change events come back through FaderModelChanged, which queues
 * repaints only for visible cells that are dirty. paintCell clears each item's dirty flag after
 * drawing it.
 */
package meldeto.subscreens.submaster.faderdisplay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.RepaintManager;

import meldeto.application.Capabilities;
import meldeto.application.PageLockManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.GridDisplay;
import meldeto.controls.GridStrategyResizeCells;
import meldeto.sysio.Area;

import org.json.JSONObject;

public class FaderDisplay extends GridDisplay implements FaderModel.ModelChangeListener {

    private final int SUBMASTER_COLUMNS = 4;
    private final int SNAPSHOT_COLUMNS = 3;
    /**
     * FaderModel uses this as the title for items whose update has IsEmpty set to true.
     */
    static final String emptyTitle = "--empty--";


    /**
     * Fader data being displayed
     */
    private FaderModel _Model;

    /**
     * Fader Area being displayed ( submasters, quicklook, superfader )
     */
    private Area _Area;

    /**
     * Mgr to lock a submaster to a page.
     */
    private final PageLockManager _pageLockManager = new PageLockManager();

    public FaderDisplay() {
        super(false, FlowDirection.Horizontal);
        super.setPreferredRows(3);
        // Builds the first model here because getLastIndex and paintCell dereference _Model
        // without a null check.
        setDisplayArea(Area.SUBMASTERS);

    }

    /**
     * Created on first use rather than at declaration, so it exists whenever getResizeStrategy
     * runs, including from setDisplayArea during construction.
     */
    private GridStrategyResizeCells _resizeStrategy;

    @Override
    protected GridStrategyResizeCells getResizeStrategy() {
        if (_resizeStrategy == null) {
            _resizeStrategy = new GridStrategyResizeCells();
            _resizeStrategy.setCellSize(0, 42);
            _resizeStrategy.setVerticalSeparation(8);
            _resizeStrategy.setHorizontalSeparation(14);
        }
        return _resizeStrategy;
    }

    /**
     * Set the area of faders to display.
     *
     * @param area Area to display
     */
    public final void setDisplayArea(Area area) {
        // Detaches this display from the old model so that model's events stop reaching it once it
        // is replaced.
        destroyModel();
        // The area is set before the model is built because the model gets this same manager and
        // asks it for locked pages during updates.
        _pageLockManager.setArea(area);
        _Model = new FaderModel(Capabilities.getCount(area), _pageLockManager);
        _Model.addModelChangeListener(this);

        int columns;
        switch (area) {
            case SUBMASTERS:
                columns = SUBMASTER_COLUMNS;
                break;
            case QUICKLOOK:
                columns = SNAPSHOT_COLUMNS;
                break;
            case SUPERFADER:
                columns = SUBMASTER_COLUMNS;
                break;
            default:
                // By this point the new model is already installed and listening, and the columns
                // and _Area are left unchanged.
                throw new UnexpectedEnumerationException(area);
        }
        setPreferredColumns(columns);
        // The same count goes to the preferred layout and to the resize strategy, so both lay out
        // the same number of columns.
        getResizeStrategy().setFixedColumnCount(columns);

        _Area = area;
        // Returns to the first page because the new area may have fewer faders than the page that
        // was showing.
        setPageIndex(0);
        repaint();
    }

    /**
     * Gets the page lock manager for this display.
     *
     * @return page lock manager.
     */
    public PageLockManager getPageLockManager() {
        return _pageLockManager;
    }

    /**
     * Get the area of faders being displayed.
     *
     * @return area of faders
     */
    public Area getDisplayArea() {
        return _Area;
    }

    /**
     * Dispose the data model
     */
    private void destroyModel() {
        if (_Model != null) {
            _Model.removeModelChangeListener(this);
            _Model = null;
        }
    }


    @Override
    protected int getFirstIndex() {
        // Fader numbers start at 1 because slot 0 of the model is empty; a model with 24 faders
        // gives cell indices 1 to 24.
        return 1;
    }

    @Override
    protected int getLastIndex() {
        return _Model.getFaderCount();
    }

    @Override
    protected void paintCell(Graphics2D Graphics, int Fader, Dimension size, Object refreshContextData) {
        FaderItem Data = _Model.getFaderItem(Fader);
        // The model returns null for numbers past its array.
        if (Data != null) {
            FaderRenderer.paint(Graphics, Data, size, _Area);
            // Clears the dirty flag after drawing, so later change events skip this cell until the
            // item changes again.
            Data.MarkClean();
        }
    }


    @Override
    public void FaderModelChanged(int minChangedNumber, int maxChangedNumber) {
        int LastVisible = super.getLastVisibleIndex();
        int FirstVisible = super.getFirstVisibleIndex();
        // Change events for faders on pages that are not showing are ignored.
        if (doesRangeOverlap(FirstVisible, LastVisible, minChangedNumber, maxChangedNumber)) {
            RepaintManager rm = RepaintManager.currentManager(this);
            // Clamps to the visible part; visible 13..24 and changed 10..16 leave 13..16 to check.
            minChangedNumber = Math.max(minChangedNumber, FirstVisible);
            maxChangedNumber = Math.min(maxChangedNumber, LastVisible);
            Rectangle r = new Rectangle();
            for (int Number = minChangedNumber; Number <= maxChangedNumber; Number++) {
                FaderItem Data = _Model.getFaderItem(Number);
                // A batched event reports a min..max span that may include unchanged items, so
                // only dirty ones are invalidated.
                if (Data.isDirty()) {
                    super.calcCellRectangle(Number, r);
                    rm.addDirtyRegion(this, r.x, r.y, r.width, r.height);
                }
            }
        }
    }

    /**
     * JSON data for all faders received.  Given to the Fader model to process
     *
     * @param Data JSON data for all the faders
     */
    public void processUpdate(JSONObject Data) {
        // clearMissing is true, so faders left out of this update are reset to defaults, keeping
        // their locked page if they have one.
        _Model.processUpdate(Data, true);
    }

}
