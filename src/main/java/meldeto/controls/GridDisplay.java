package meldeto.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import meldeto.styles.Styles;
import meldeto.util.IntegerRange;

/**
 * A abstract controls which paints via pagination to a window.
 *
 */
@SuppressWarnings("serial")
public abstract class GridDisplay extends JComponent implements Pageable
{
    /**
     * Two releases on the same cell count as a double click when the second comes within this many
     * milliseconds of the first.
     */
    private static final int DOUBLE_CLICK_TIME_MS = 500;
    private int _PageIndex = 0;
    /**
     * Fixed at construction. Drag overlays and ContextData in refreshCell only work when this is
     * true.
     */
    private final boolean _BufferedDrawing;
    protected final FlowDirection _Direction;
    /**
     * Set whenever the buffer content is stale. Cleared only after paintComponent regenerates the
     * whole buffer.
     */
    private boolean _NeedsFullRedraw;
    /**
     * Sized to the component. Dropped in setBounds so the next paint recreates it at the new size.
     */
    private BufferedImage _DisplayBuffer;

    protected enum FlowDirection {
        Horizontal,
        Vertical
    }

    /**
     * Constructor
     * @param BufferedDrawing Specifies whether the draw operations are performed to a backing
     *                        buffer or performed directly to screen.  Buffered drawing is more
     *                        efficient but uses more memory.
     */
    protected GridDisplay(boolean BufferedDrawing, FlowDirection Direction) {
        _BufferedDrawing = BufferedDrawing;
        _Direction = Direction;

        this.setOpaque(true);
        this.setFocusable(false);
        // Enabling these events lets processMouseEvent and processMouseMotionEvent receive clicks
        // and drags even when no listener is registered.
        this.enableEvents(MouseEvent.MOUSE_EVENT_MASK | MouseEvent.MOUSE_MOTION_EVENT_MASK);
    }

    protected abstract GridResizeStrategy getResizeStrategy();

    protected void recalculateSizes() {
        getResizeStrategy().recalculateForSize(getModelCount(), getWidth(), getHeight());
        updatePageCalculations();
    }

    public int getRowCount() {
        return getResizeStrategy().getRowCount();
    }

    /**
     * Sets the preferred rows count for this control.
     * <p>Note that the actual height of the control may not match the requested
     * size due to models with a small item count.
     */
    public void setPreferredRows(int rows) {
        Dimension pref = this.getPreferredSize();
        pref.height = this.getHeightForRowCount(rows);
        this.setPreferredSize(pref);
    }

    public void setPreferredColumns(int columns) {
        Dimension pref = this.getPreferredSize();
        pref.width = this.getWidthForColumnCount(columns);
        this.setPreferredSize(pref);
    }

    /**
     * Get the preferred size of the control for a given height. This will always
     * be an exact number of rows based on the given height and the number of
     * rows specified in the current resize model strategy.
     */
    public Dimension getPreferredSizeForHeight(int Height) {
        int Rows = getResizeStrategy().getRowCountForHeight(Height);
        // With zero rows there is no division, and the column count is zero. For example, 10 items
        // in 3 rows need ceil(10/3) = 4 columns.
        int PreferredColumns = (Rows > 0) ? (int) Math.ceil((double) getModelCount() / Rows) : 0;
        return new Dimension(getWidthForColumnCount(PreferredColumns),
                getHeightForRowCount(Rows));
    }

    /**
     * Get the preferred size of the control for a given width. This will always
     * be an exact number of rows based on the given width and the number of
     * columns specified in the current resize model strategy.
     */
    public Dimension getPreferredSizeForWidth(int Width) {
        int Columns = getResizeStrategy().getColumnCountForWidth(Width);
        // With zero columns there is no division, and the row count is zero. For example, 10 items
        // in 4 columns need ceil(10/4) = 3 rows.
        int PreferredRows = (Columns > 0) ? (int) Math.ceil((double) getModelCount() / Columns) : 0;
        return new Dimension(getWidthForColumnCount(Columns),
                getHeightForRowCount(PreferredRows));
    }

    public int getCellHeight() {
        return getResizeStrategy().getCellHeight();
    }

    public int getCellWidth() {
        return getResizeStrategy().getCellWidth();
    }

    public int getColumnCount() {
        return getResizeStrategy().getColumnCount();
    }

    @Override
    public Dimension getMinimumSize() {
        return getResizeStrategy().getCellSize();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The strategy is recalculated before the bounds are applied, so the component takes the
        // strategy's size rather than the requested width and height.
        getResizeStrategy().recalculateForSize(getModelCount(), width, height);
        _DisplayBuffer = null;
        super.setBounds(x, y, getResizeStrategy().getWidth(), getResizeStrategy().getHeight());
        updatePageCalculations();
    }

    /**
     * Calculates the maximum size the control should be limited to based on the model size
     * and the given width and height.  This function is typically used when a paging mode is
     * used and the control can't expand to fill available space.
     */
    public Dimension calculateRestrictedDimensions(int width, int height) {
        return getResizeStrategy().calculateMaxSize(getModelCount(), width, height);
    }

    /**
     * Updates page index after a resize operation to keep the same content on
     * screen as before.
     */
    private void updatePageCalculations() {
        // Uses the current page index with the just-recalculated items per page.
        int FirstVisibleIndex = getFirstVisibleIndex();

        // A grid with no cells has no pages to map onto.
        if (getItemsPerPage() > 0) {
            // Adjust page index to keep the same first index visible as before
            int NewPage = getPageForIndex(FirstVisibleIndex);
            // The refresh is forced, so listeners and a full redraw happen even when the page
            // number is unchanged.
            this.setPageIndex(NewPage, true);
        }

        // Configuration listeners are notified only once the strategy reports values.
        if (getResizeStrategy().hasValues()) {
            checkForPageConfigurationChanged();
        }
    }

    public int getWidthForColumnCount(int ColumnCount) {
        return getResizeStrategy().getWidthForColumnCount(ColumnCount);
    }

    public int getHeightForRowCount(int RowCount) {
        return getResizeStrategy().getHeightForRowCount(RowCount);
    }

    protected void invalidateModel() {
        setNeedsFullRedraw();

        // The component must have a parent here, because relayout is delegated to the container.
        if (getResizeStrategy().isResizingNeeded(getModelCount())) {
            // Something major has changed and we need to resize to re-layout.
            // Also a repaint will occur after resize to ensure the component
            // is totally redrawn.
            this.getParent().invalidate();
            this.getParent().validate();
        } else {
            checkForPageConfigurationChanged();
        }
    }

    protected void generateDisplay(Graphics g) {
        // Fill entire background in base background color
        g.setColor(getBackground());
        Dimension Size = this.getSize();
        g.fillRect(0, 0, Size.width, Size.height);

        int FirstIndex = getFirstVisibleIndex();
        int LastIndex = getLastVisibleIndex();
        int Column = 0;
        int Row = 0;
        Rectangle Rect = new Rectangle();
        int Index;
        // Cells are placed by their offset on the page. Row and column advance in the same order
        // as calcCellRectangle, so painting and hit areas agree.
        for (Index = FirstIndex; Index <= LastIndex; Index++) {
            calcCellRectangle(Column, Row, Rect);
            // Determine if the portion of the cell to be drawn should be visible
            if (g.hitClip(Rect.x, Rect.y, Rect.width, Rect.height)) {
                Graphics2D SubG = (Graphics2D) g.create(Rect.x, Rect.y, Rect.width, Rect.height);
                try {
                    paintCell(SubG, Index, Rect.getSize(), null);
                } finally {
                    SubG.dispose();
                }
            }
            if (_Direction == FlowDirection.Horizontal) {
                Column++;
                if (Column == getColumnCount()) {
                    Column = 0;
                    Row++;
                }
            } else {
                Row++;
                if (Row == getRowCount()) {
                    Row = 0;
                    Column++;
                }
            }
        }
    }

    protected void setNeedsFullRedraw() {
        _NeedsFullRedraw = true;
        this.repaint();
    }

    protected Image getDisplayBufferImage() {
        // Callers reach this only when buffering is enabled.
        if (!_BufferedDrawing) {
            throw new UnsupportedOperationException("Control doesn't support buffered drawing");
        }
        if (_DisplayBuffer == null) {
            // Created lazily at the current size.
            _DisplayBuffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        return _DisplayBuffer;
    }

    protected Graphics getDisplayBuffer() {
        // Each call returns a new Graphics, which the caller must dispose.
        return getDisplayBufferImage().getGraphics();
    }

    protected Graphics getCellGraphics(Graphics Full, int ModelIndex) {
        Rectangle Rect = new Rectangle();
        this.calcCellRectangle(ModelIndex, Rect);
        Graphics rv = null;
        // Null means the cell is not on the current page, so callers must check for it.
        if (!Rect.isEmpty()) {
            rv = Full.create(Rect.x, Rect.y, Rect.width, Rect.height);
        }
        return rv;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (_BufferedDrawing) {
            // The cells are regenerated only when flagged or after the buffer was dropped.
            // Otherwise only the clip region is copied from the buffer.
            if (_NeedsFullRedraw || _DisplayBuffer == null) {
                generateDisplay(getDisplayBuffer());
                _NeedsFullRedraw = false;
            }
            Rectangle Clip = g.getClipBounds();
            g.drawImage(_DisplayBuffer,
                    Clip.x, Clip.y,
                    (int) Clip.getMaxX(), (int) Clip.getMaxY(),
                    Clip.x, Clip.y,
                    (int) Clip.getMaxX(), (int) Clip.getMaxY(),
                    null);
        } else {
            generateDisplay(g);
        }
        // The drag overlay is drawn after the content on every paint, so repaints do not erase it.
        showDragEffects(g);
    }

    protected abstract void paintCell(Graphics2D g, int ModelIndex, Dimension Size, Object ContextData);

    protected void refreshCell(int ModelIndex, Object ContextData) {
        Rectangle Rect = new Rectangle();
        calcCellRectangle(ModelIndex, Rect);
        if (!Rect.isEmpty()) {
            // repaint only queues a paint, so the buffer update below is still shown.
            this.repaint(Rect);

            // Only this cell is redrawn into the buffer, with its ContextData. Unbuffered painting
            // goes through paintCell with null context, so ContextData is rejected there.
            if (_BufferedDrawing) {
                Graphics full = getDisplayBuffer();
                Graphics2D subG = null;
                try {
                    subG = (Graphics2D) full.create(Rect.x, Rect.y, Rect.width, Rect.height);
                    paintCell(subG, ModelIndex, Rect.getSize(), ContextData);
                } finally {
                    if (subG != null) {
                        subG.dispose();
                    }
                    full.dispose();
                }
            } else if (ContextData != null) {
                throw new UnsupportedOperationException("ContextData is only supported if display buffering is enabled.");
            }
        }
    }

    protected void calcCellRectangle(int ModelIndex, Rectangle outRect) {
        calcCellRectangle(ModelIndex, outRect, false);
    }

    /**
     * Get the bounding rectangle (in control coordinates) for a Model index by Model coordinate (ignoring page). If this function
     * is given a Model index by Control index, then the data for a wrong Model index would be found as soon as paging has
     * occurred.
     */
    protected void calcCellRectangle(int ModelIndex, Rectangle outRect, boolean returnNonVisible) {
        int Offset = ModelIndex - this.getFirstVisibleIndex();
        // Indices off the current page give an empty rectangle unless returnNonVisible is set, and
        // callers test isEmpty.
        if (!returnNonVisible && (Offset < 0 || ModelIndex > this.getLastVisibleIndex())) {
            outRect.setSize(0, 0);
        } else {
            int Row;
            int Column;
            if (_Direction == FlowDirection.Horizontal) {
                // Usual left-to-right and top-to-bottom order
                Row = Offset / this.getColumnCount();
                Column = Offset % this.getColumnCount();
            } else {
                // Order is top-to-bottom and left-to-right
                Column = Offset / this.getRowCount();
                Row = Offset % this.getRowCount();
            }
            calcCellRectangle(Column, Row, outRect);
        }
    }

    /**
     * Calculate a rectangle for a cell regardless of whether the cell is visible due to paging.
     */
    protected void calcCellRectangle(int Column, int Row, Rectangle outRect) {
        getResizeStrategy().calcCellRectangle(Column, Row, outRect);
    }

    protected int calculateIndexFromLocation(int x, int y) {
        Dimension cellSize = getResizeStrategy().getCellSizeWithSeparators();
        // Integer division truncates. For example, with 50x40 cells, the point (120, 90) is row 2,
        // column 2.
        int row = y / cellSize.height;
        int column = x / cellSize.width;
        int cellOffset;

        if (_Direction == FlowDirection.Horizontal) {
            cellOffset = row * this.getColumnCount() + column;
        } else {
            // Order is top-to-bottom and left-to-right
            cellOffset = column * this.getRowCount() + row;
        }
        int rv = getFirstVisibleIndex() + cellOffset;

        // Points left of or above the grid, or past its last column or row, are outside it too.
        if (x < 0 || y < 0 || column >= this.getColumnCount() || row >= this.getRowCount() || rv > this.getLastIndex()) {
            // firstIndex - 1 lies below every valid index, and callers reject it by testing >=
            // getFirstIndex.
            rv = this.getFirstIndex() - 1;  // Indicate invalid input
        }
        return rv;
    }

    /**
     * Change paging to show the given Model index
     */
    public void ensureIndexVisible(int Index) {
        setPageIndex(getPageForIndex(Index));
    }

    public boolean isFirstPage() {
        return (_PageIndex == 0);
    }

    public int getPageIndex() {
        return _PageIndex;
    }

    public void setPageIndex(int PageIndex) {
        setPageIndex(PageIndex, false);
    }

    protected void setPageIndex(int PageIndex, boolean forceRefresh) {
        // The index is clamped into range. With no pages (an empty model), only the lower bound
        // applies.
        if (PageIndex < 0) {
            PageIndex = 0;
        }
        if (PageIndex >= this.getPageCount() && this.getPageCount() > 0) {
            PageIndex = this.getPageCount() - 1;
        }
        // forceRefresh notifies listeners even when the old and new values are equal.
        if (PageIndex != _PageIndex || forceRefresh) {
            int Old = _PageIndex;
            _PageIndex = PageIndex;

            firePageValueChanged(Old, _PageIndex);

            setNeedsFullRedraw();
        }
    }

    public boolean isLastPage() {
        return (this.getPageIndex() == this.getPageCount() - 1);
    }

    public boolean hasPages() {
        return (this.getPageCount() > 1);
    }

    public void pageUp() {
        if (!isFirstPage()) {
            setPageIndex(getPageIndex() - 1);
        }
    }

    public void pageDown() {
        if (!isLastPage()) {
            setPageIndex(getPageIndex() + 1);
        }
    }

    protected int getItemsPerPage() {
        return this.getColumnCount() * this.getRowCount();
    }

    public int getPageCount() {
        // For example, 25 items at 12 per page give ceil(25/12) = 3 pages.
        return (int) Math.ceil((float) this.getModelCount() / this.getItemsPerPage());
    }

    public int getPageCountForSize(Dimension Size) {
        return getResizeStrategy().getPageCountForSize(getModelCount(), Size);
    }

    @Override
    public boolean IsPagingRequired(Dimension Size) {
        return this.getPageCountForSize(Size) > 1;
    }

    protected int getPageForIndex(int Index) {
        // Leaves _PageIndex unchanged after method exits
        int Page = 0;

        // The index is made relative to the model start. An index below the start maps to page 0.
        Index -= getFirstIndex();
        int PerPage = this.getItemsPerPage();
        // With zero items per page the loop never runs and the result is page 0. For example, with
        // 12 per page, offset 30 gives page 2.
        while (Index >= PerPage && PerPage > 0) {
            // Subtract model size for every page until we reach the last page with our index on it
            Page++;
            Index -= PerPage;
        }
        return Page;
    }

    protected int getFirstIndexOnPage(int PageIndex) {
        int rv = this.getFirstIndex() + (PageIndex * this.getItemsPerPage());
        // Clamped so that a page past the end still yields a valid model index.
        return Math.min(rv, this.getLastIndex());
    }

    protected int getLastIndexOnPage(int PageIndex) {
        int rv = this.getFirstIndex() + ((PageIndex + 1) * this.getItemsPerPage()) - 1;
        return Math.min(rv, this.getLastIndex());
    }

    @Override
    public ArrayList<Pageable.ButtonConfiguration> getButtonConfiguration() {
        ArrayList<Pageable.ButtonConfiguration> rv = new ArrayList<>();
        if (getItemsPerPage() > 0) {
            for (int PageIndex = 0; PageIndex < this.getPageCount(); PageIndex++) {
                Pageable.ButtonConfiguration item = new Pageable.ButtonConfiguration();
                item.PageValue = PageIndex;
                item.Text = Integer.toString(PageIndex + 1);
                rv.add(item);
            }
        }
        return rv;
    }

    @Override
    public int getPageValue() {
        return this.getPageIndex();
    }

    @Override
    public void setPageValue(int Value) {
        this.setPageIndex(Value);
    }

    protected EventListenerList _pageChangeListeners = new EventListenerList();

    @Override
    public void addPageChangeListener(PageChangeListener listener) {
        _pageChangeListeners.add(PageChangeListener.class, listener);
    }

    @Override
    public void removePageChangeListener(PageChangeListener listener) {
        _pageChangeListeners.remove(PageChangeListener.class, listener);
    }

    protected void firePageValueChanged(int oldPageValue, int newPageValue) {
        PageChangeListener.PageValueChangedEventObject evt = new PageChangeListener.PageValueChangedEventObject(this, oldPageValue, newPageValue);
        // getListeners returns an array copy, so a listener may add or remove listeners during
        // dispatch.
        for (PageChangeListener listener : _pageChangeListeners.getListeners(PageChangeListener.class)) {
            listener.pageValueChanged(evt);
        }
    }

    /**
     * The -1 sentinels make the first check always report a change.
     */
    private int _LastPageConfig_RowCount = -1;
    private int _LastPageConfig_ColumnCount = -1;
    private int _LastPageConfig_ModelCount = -1;

    protected void checkForPageConfigurationChanged() {
        if (_LastPageConfig_ColumnCount != getResizeStrategy().getColumnCount()
                || _LastPageConfig_RowCount != getResizeStrategy().getRowCount()
                || _LastPageConfig_ModelCount != getModelCount()) {

            _LastPageConfig_ColumnCount = getResizeStrategy().getColumnCount();
            _LastPageConfig_RowCount = getResizeStrategy().getRowCount();
            _LastPageConfig_ModelCount = getModelCount();

            for (PageChangeListener listener : _pageChangeListeners.getListeners(PageChangeListener.class)) {
                listener.pageConfigurationChanged(new EventObject(this));
            }
        }
    }

    /**
     * Gets the first Model index visible by page data.
     */
    protected int getFirstVisibleIndex() {
        // For example, at 12 per page on page 2 with first index 1, the first visible index is 25.
        return this.getItemsPerPage() * _PageIndex + this.getFirstIndex();
    }

    /**
     * Gets the last Model index visible by page data.
     */
    protected int getLastVisibleIndex() {
        int Max = this.getFirstVisibleIndex() + this.getItemsPerPage() - 1;
        return Math.min(Max, this.getLastIndex());
    }

    protected int getModelCount() {
        return (this.getLastIndex() - this.getFirstIndex() + 1);
    }

    /**
     * Gets the first available index of the model regardless of the size of the visible window.
     */
    protected abstract int getFirstIndex();

    /**
     * Gets the last available index of the model regardless of the size of the visible window.
     */
    protected abstract int getLastIndex();

    public boolean isModelEmpty() {
        return this.getModelCount() <= 0;
    }

    private int _LastCellClickModelIndex;
    private long _LastCellClickTimeMS;

    /**
     * Hook for subclasses. It does nothing by default.
     */
    protected void onCellClick(int ModelIndex, boolean isDoubleClick) {
    }

    protected void onCellRangeClick(int PressedModelIndex, int ReleasedModelIndex) {
    }


    private Point _mouseDownPos;

    private boolean _isDragging = false;
    private Integer _StartDragIndex;
    private Integer _EndDragIndex;

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Only the primary button is handled, and all events still reach super.
        if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                _mouseDownPos = e.getPoint();
                // This may be the below-range sentinel when the press lands outside the model.
                _StartDragIndex = calculateIndexFromLocation(_mouseDownPos.x, _mouseDownPos.y);
                _EndDragIndex = null;
                _isDragging = true;
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                // The overlay is cleared before dragging ends. Once _isDragging is false, later
                // paints no longer draw it.
                clearDragEffects();
                _isDragging = false;
                int ReleasedIndex = calculateIndexFromLocation(e.getX(), e.getY());
                // Releases outside the model are ignored.
                if (ReleasedIndex >= this.getFirstIndex()) {
                    int PressedIndex = calculateIndexFromLocation(_mouseDownPos.x, _mouseDownPos.y);
                    if (ReleasedIndex == PressedIndex) {
                        boolean isDoubleClick = false;
                        if (_LastCellClickModelIndex == PressedIndex) {
                            // The click time is recorded on every single-cell click, so a third
                            // quick click on the same cell also counts as a double click.
                            if (_LastCellClickTimeMS + DOUBLE_CLICK_TIME_MS >= System.currentTimeMillis()) {
                                isDoubleClick = true;
                            }
                        }
                        _LastCellClickTimeMS = System.currentTimeMillis();
                        _LastCellClickModelIndex = PressedIndex;
                        onCellClick(PressedIndex, isDoubleClick);
                    } else {
                        onCellRangeClick(PressedIndex, ReleasedIndex);
                    }
                }
            }
        }

        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (_isDragging && _BufferedDrawing) {
            int CurrentIndex = calculateIndexFromLocation(e.getX(), e.getY());
            // Redraws only when the hovered cell changes. Hovering the start cell with no range
            // yet, or the current end cell, does nothing.
            if ((_EndDragIndex != null || CurrentIndex != _StartDragIndex)
                    && !(_EndDragIndex != null && _EndDragIndex == CurrentIndex)) {
                // Paints directly, outside the paint cycle. The buffer supplies the underlying
                // cells when the old overlay is erased.
                Graphics g = getGraphics();
                try {
                    if (_EndDragIndex != null) {
                        clearDragEffects(g);
                    }
                    // Returning to the start cell drops the range, so no overlay is drawn.
                    if (CurrentIndex == _StartDragIndex) {
                        _EndDragIndex = null;
                    } else {
                        _EndDragIndex = CurrentIndex;
                        showDragEffects(g);
                    }
                } finally {
                    g.dispose();
                }
            }
        }

        super.processMouseMotionEvent(e);
    }

    private void clearDragEffects() {
        if (_BufferedDrawing && _EndDragIndex != null) {
            Graphics g = getGraphics();
            try {
                clearDragEffects(g);
            } finally {
                g.dispose();
            }
        }
    }

    private void clearDragEffects(Graphics g) {
        Rectangle damagedArea = new Rectangle();
        Rectangle r = new Rectangle();

        // The cells of the dragged range are restored from the buffer, which erases the overlay
        // without calling paintCell.
        for (int Cell : new IntegerRange(_StartDragIndex, _EndDragIndex)) {
            calcCellRectangle(Cell, r);
            damagedArea = damagedArea.union(r);
        }

        g.drawImage(_DisplayBuffer,
                damagedArea.x, damagedArea.y,
                (int) damagedArea.getMaxX(), (int) damagedArea.getMaxY(),
                damagedArea.x, damagedArea.y,
                (int) damagedArea.getMaxX(), (int) damagedArea.getMaxY(),
                null);
    }

    private void showDragEffects(Graphics g) {
        if (_isDragging && _BufferedDrawing && _EndDragIndex != null) {
            Rectangle r = new Rectangle();
            g.setColor(Styles.dragOverlayColor);
            for (int Cell : new IntegerRange(_StartDragIndex, _EndDragIndex)) {
                calcCellRectangle(Cell, r);
                // Cells of the range that are off the current page are skipped.
                if (!r.isEmpty()) {
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
            }
        }
    }

    protected static boolean doesRangeOverlap(int AMin, int AMax, int BMin, int BMax) {
        boolean rv = false;

        // Both ranges are inclusive. [1,3] and [3,5] overlap, while [1,2] and [3,5] do not.
        if ((AMin >= BMin && AMin <= BMax) || (BMin >= AMin && BMin <= AMax)) {
            rv = true;
        }
        return rv;
    }
}
