/*
 * Shows one line of DMX addresses as a grid of numbered cells, with ranges painted over the
 * addresses they occupy and a preview of a range under the pointer or during a drop. Ranges are
 * kept in a sorted set. generateDisplay draws each visible range into a wide off-screen strip
 * indexed by address and copies its slice onto the grid, wrapping across rows. Mouse and drag-over
 * handlers turn cell positions into event objects for DmxGridEventListener instances. A listener
 * can answer a hover with a range to preview, which is drawn into its own buffer and overlaid in
 * paintComponent.
 */
package meldeto.controls.dmxgrid;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import meldeto.application.Capabilities;
import meldeto.controls.GridDisplay;
import meldeto.controls.GridResizeShrinkToFit;
import meldeto.controls.GridResizeStrategy;
import meldeto.controls.Pageable;
import meldeto.controls.dmxgrid.DmxGridEventListener.CellEventObject;
import meldeto.controls.dmxgrid.DmxGridEventListener.CellHoverEventObject;
import meldeto.styles.Styles;
import meldeto.uielements.DrawString;

public class DmxGrid extends GridDisplay implements ChangeListener {
    private static final int RIGHT_BORDER_SIZE = 1;
    private static final int BOTTOM_BORDER_SIZE = 1;

    /**
     * Sorted by Range.compareTo, start address first; generateDisplay relies on this to stop early
     * and FindNearestRange relies on it to find the next range.
     */
    private TreeSet<Range> _Ranges
            = new TreeSet<Range>();

    public DmxGrid() {
        super(true, FlowDirection.Horizontal);
        setOpaque(true);
        setDoubleBuffered(true);
        // Enabling motion events lets processMouseMotionEvent see moves and drags even when no
        // motion listener is registered.
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    private GridResizeStrategy _resizeStrategy;

    /**
     * Built once on first use: 38 by 38 pixel cells with no gaps and one pixel of padding, flowing
     * along the grid's direction.
     */
    @Override
    protected GridResizeStrategy getResizeStrategy() {
        if (_resizeStrategy == null) {
            _resizeStrategy = new GridResizeShrinkToFit(_Direction == FlowDirection.Horizontal);
            _resizeStrategy.setCellSize(38, 38);
            _resizeStrategy.setHorizontalSeparation(0);
            _resizeStrategy.setVerticalSeparation(0);
            _resizeStrategy.setHorizontalPadding(1);
            _resizeStrategy.setVerticalPadding(1);
        }

        return _resizeStrategy;
    }

    /**
     * Listeners are moved from the old ranges to the new ones, so that only held ranges can
     * trigger redraws. A null collection just clears the grid. Ranges that compare equal (same
     * start, channel count and ID) are kept once.
     */
    public void setRanges(Collection<? extends Range> values) {
        for (Range R : _Ranges) {
            R.removeChangeListener(this);
        }
        _Ranges.clear();
        if (values != null) {
            _Ranges.addAll(values);
        }
        for (Range R : _Ranges) {
            R.addChangeListener(this);
        }

        super.setNeedsFullRedraw();
    }

    /**
     * Addresses are numbered from 1 up to the per-line address count.
     */
    @Override
    protected int getFirstIndex() {
        return 1;
    }

    @Override
    protected int getLastIndex() {
        return Capabilities.ADDRESSES_PER_LINE;
    }

    /**
     * One pixel less in each direction, so the last grid line sits at the edge that copied range
     * slices wrap against.
     */
    private Dimension getInnerGridSize() {
        Dimension rv = new Dimension();
        getSize(rv);
        rv.width--;
        rv.height--;
        return rv;
    }

    public int getAddressForPoint(Point P) {
        return calculateIndexFromLocation(P.x, P.y);
    }

    /**
     * Paints the full page in layers: background, grid lines, the address digit in each visible
     * cell, then every range that overlaps the visible span.
     */
    @Override
    protected void generateDisplay(Graphics G) {
        // Draw our background
        G.setColor(getBackground());
        Dimension Size = getSize();
        G.fillRect(0, 0, Size.width, Size.height);

        // Make the grid
        Dimension cellSize = getResizeStrategy().getCellSize();
        paintGrid((Graphics2D) G, Size, cellSize);

        int FirstIndex = getFirstVisibleIndex();
        int LastIndex = getLastVisibleIndex();

        // Create background digits
        int Column = 0, Row = 0;
        Rectangle Rect = new Rectangle();
        G.setColor(Color.BLACK);
        G.setFont(Styles.dmxGridFont);
        // Cells are filled row by row; the column wraps to 0 when it reaches the column count.
        for (int Index = FirstIndex; Index <= LastIndex; Index++) {
            calcCellRectangle(Column, Row, Rect);
            DrawString.draw((Graphics2D) G, Integer.toString(Index), Rect, DrawString.TextAlign.Center,
                    DrawString.VerticalAlign.Middle);

            Column++;
            if (Column == getColumnCount()) {
                Column = 0;
                Row++;
            }
        }

        // Draw any ranges that we have
        BufferedImage HorizontalBuffer;
        // The strip has one cell per address from 0 to the last index, so a range is drawn at X =
        // start × cell width, where it would sit on an unbroken line; range 20 with 38-pixel cells
        // starts at x 760.
        int BufferCells = getLastIndex() + 1;
        HorizontalBuffer = new BufferedImage(BufferCells * cellSize.width,
                cellSize.height,
                BufferedImage.TYPE_INT_ARGB);

        Dimension OurSize = getInnerGridSize();
        for (Range R : _Ranges) {
            if (doesRangeOverlap(FirstIndex, LastIndex, R.getLineStartAddress(),
                    R.getLineEndAddress())) {
                int Width = R.getChannelCount() * cellSize.width;
                int X = R.getLineStartAddress() * cellSize.width;
                int Y = 0;

                // Clipping to the range's own span and translating to its start lets Draw work in
                // local coordinates and stops one range from drawing over another's part of the
                // strip.
                Graphics2D subG = (Graphics2D) HorizontalBuffer.createGraphics();
                try {
                    subG.setClip(X, Y, Width, cellSize.height);
                    subG.translate(X, Y);
                    subG.setFont(Styles.dmxGridFont);
                    R.Draw(subG, getBackground(), Width, cellSize);
                } finally {
                    subG.dispose();
                }
                Rectangle Dest = new Rectangle();
                // Dest is the on-screen cell of the range's first address; the slice is copied
                // from there and wraps onto later rows when it runs past the right edge.
                calcCellRectangle(R.getLineStartAddress(), Dest, true);
                CopyHorizontalSliceWithWrapping(HorizontalBuffer, X, Width,
                        (Graphics2D) G, Dest.x, Dest.y,
                        OurSize);
            } else {
                // Ranges come in start order, so once one starts past the last visible address no
                // later range can overlap.
                if (R.getLineStartAddress() > LastIndex) {
                    break; // Performance tweak. Ranges are sorted so we don't need to process any more.
                }
            }
        }
    }

    /**
     * Copies TotalWidth pixels of one buffer row onto the grid. It fills the rest of the current
     * row, then continues at x 0 one cell-row lower. With DestSize width 379, DestX 304 and
     * TotalWidth 190, 75 pixels go on the first row and 115 on the next. The loop stops once DestY
     * passes the bottom of DestSize, so slices that run off the page are cut short.
     */
    private void CopyHorizontalSliceWithWrapping(Image Source, int SourceX,
            int TotalWidth,
            Graphics2D Dest, int DestX, int DestY,
            Dimension DestSize) {

        int Height = Source.getHeight(null);
        while (TotalWidth > 0) {
            int ThisWidth = Math.min(DestSize.width - DestX, TotalWidth);
            Dest.drawImage(Source, DestX, DestY, DestX + ThisWidth + 1, DestY + Height + 1,
                    SourceX, 0, SourceX + ThisWidth + 1, Height + 1, null);
            TotalWidth -= ThisWidth;
            SourceX += ThisWidth;
            DestX = 0; // force us to the next line.
            DestY += Height;
            if (DestY > DestSize.height) {
                break;
            }
        }
    }

    /**
     * Draws vertical and horizontal lines every cell width and height, from 0 up to one pixel
     * inside the given size. It is used for the whole grid and again for the hover buffer, which
     * starts blank.
     */
    private static void paintGrid(Graphics2D g, Dimension GridSize, Dimension CellSize) {
        int MaxX = GridSize.width - 1; // Don't go outside of the parent size
        int MaxY = GridSize.height - 1;
        int XIncrement = CellSize.width;
        int YIncrement = CellSize.height;

        g.setColor(Styles.dmxGrid_GridLineColor);
        for (int x = 0; x <= MaxX; x += XIncrement) {
            g.drawLine(x, 0, x, MaxY);
        }
        for (int y = 0; y <= MaxY; y += YIncrement) {
            g.drawLine(0, y, MaxX, y);
        }
    }

    @Override
    protected void paintCell(Graphics2D g, int ModelIndex, Dimension size,
            Object refreshContextData) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The preview is drawn over the finished grid. It starts at the first visible cell of the
     * hovered range and skips the part of the buffer before it, so the preview wraps just like a
     * painted range.
     */
    @Override
    protected void paintComponent(Graphics G) {
        super.paintComponent(G);
        if ((_HoverBoundingRect != null) && (_HoverHorizontalBuffer != null)) {
            CopyHorizontalSliceWithWrapping(_HoverHorizontalBuffer,
                    _HoverBufferSourceX,
                    _HoverHorizontalBuffer.getWidth() - _HoverBufferSourceX,
                    (Graphics2D) G,
                    _HoverBufferDestinationX.x, _HoverBufferDestinationX.y,
                    getInnerGridSize());
        }
    }

    /**
     * _MouseDownIndex holds the cell pressed with button 1, or -1 when none, until a drag ends.
     * The _Hover fields describe the current preview: the screen area to repaint, its buffer, the
     * buffer x where the visible part starts, and the screen point where it is drawn.
     */
    private int _MouseDownIndex = -1;
    private boolean _IsDragging = false;
    private Rectangle _HoverBoundingRect;
    private BufferedImage _HoverHorizontalBuffer;
    private int _HoverBufferSourceX;
    private Point _HoverBufferDestinationX;

    /*
     * Mouse events
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Leaving the component drops any preview. A button-1 release fires a click here only when
        // a drag was in progress, reporting the release cell and then resetting drag state; the
        // event is still passed on to the superclass.
        if (e.getID() == MouseEvent.MOUSE_EXITED) {
            endHover();
        } else if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                _MouseDownIndex = calculateIndexFromLocation(e.getX(), e.getY());
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                if (_IsDragging) {
                    int ReleaseIndex = calculateIndexFromLocation(e.getX(), e.getY());
                    onCellClick(ReleaseIndex, false);

                    _MouseDownIndex = -1;
                    _IsDragging = false;
                }
            }
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // A drag with button 1 held fires one click for the cell where the button went down, at
        // the moment the drag starts; later drag events only update the hover.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
                if (!_IsDragging) {
                    _IsDragging = true;
                    if (_MouseDownIndex > -1) {
                        onCellClick(_MouseDownIndex, false);
                    }
                }
            }
        }

        // Indices outside the visible page count as no cell (-1), so moving over them ends the
        // preview.
        int CurrentHoverIndex = calculateIndexFromLocation(e.getX(), e.getY());
        if ((CurrentHoverIndex < getFirstVisibleIndex())
                || (CurrentHoverIndex > getLastVisibleIndex())) {
            CurrentHoverIndex = -1;
        }

        // Hover work runs only when the cell under the pointer changes, not on every move.
        if (_MouseHoverIndex != CurrentHoverIndex) {
            if (CurrentHoverIndex > -1) {
                startHover(CurrentHoverIndex);
            } else {
                endHover();
            }
        }
    }

    /**
     * Cell that the current hover state belongs to; -1 after endHover.
     */
    private int _MouseHoverIndex;

    /**
     * Asks listeners what to show for the cell. A range set on the returned event is previewed;
     * otherwise any old preview is cleared. The index is stored in both cases, so listeners aren't
     * asked again until the pointer reaches another cell. With no listeners, fireHoverEvent
     * returns null and nothing is shown.
     */
    private void startHover(int newHoverIndex) {
        CellHoverEventObject evt = fireHoverEvent(newHoverIndex, null);
        if ((evt != null) && (evt.getHoverRangeDisplay() != null)) {
            paintHoverRange(evt.getHoverRangeDisplay());
        } else {
            endHover();
        }

        _MouseHoverIndex = newHoverIndex;
    }

    /**
     * Renders the range on its own background and grid into a buffer exactly its channel count
     * wide, then works out which part of it is on the page.
     */
    private void paintHoverRange(Range HoverRange) {
        Dimension cellSize = getResizeStrategy().getCellSize();

        // Create the offscreen buffer
        _HoverHorizontalBuffer = new BufferedImage(HoverRange.getChannelCount() * cellSize.width,
                cellSize.height,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D bufferG = (Graphics2D) _HoverHorizontalBuffer.createGraphics();
        try {
            // Clear the background
            bufferG.setColor(getBackground());
            bufferG.fillRect(0, 0, _HoverHorizontalBuffer.getWidth(), _HoverHorizontalBuffer.getHeight());

            // Draw the grid again since we cleared it out
            paintGrid(bufferG, new Dimension(_HoverHorizontalBuffer.getWidth(),
                    _HoverHorizontalBuffer.getHeight()),
                    cellSize);

            bufferG.setFont(Styles.dmxGridFont);
            HoverRange.Draw(bufferG, getBackground(), _HoverHorizontalBuffer.getWidth(), cellSize);

            // Figure out how much overlap we have
            CellRange VisibleRange = CalculateVisibleRange(HoverRange.getLineStartAddress(),
                    HoverRange.getChannelCount());
            Rectangle FirstVisibleCellRect = new Rectangle();
            calcCellRectangle(VisibleRange.StartIndex, FirstVisibleCellRect, true);
            _HoverBufferDestinationX = FirstVisibleCellRect.getLocation();

            // Skip the part of the buffer that lies before the first visible cell
            _HoverBufferSourceX = 0;
            if (HoverRange.getLineStartAddress() != VisibleRange.StartIndex) {
                int ChannelOffset = VisibleRange.StartIndex - HoverRange.getLineStartAddress();
                _HoverBufferSourceX = getCellWidth() * ChannelOffset;
            }

            // Finally, show the bubble
            if (_HoverBoundingRect != null) {
                // Repainting the old area as well as the new one removes a previous preview where
                // the two don't overlap; paintComponent draws the new buffer during the repaint.
                repaint(_HoverBoundingRect); // Clear the previous hover area
            }
            _HoverBoundingRect = CalculateBoundingRectangle(VisibleRange);
            repaint(_HoverBoundingRect);
        } finally {
            bufferG.dispose();
        }
    }

    /**
     * Only schedules a repaint of the old area; since _HoverBoundingRect is null by the time
     * paintComponent runs, the preview isn't drawn again.
     */
    private void endHover() {
        restoreHoverAreaDisplay();
        _HoverBoundingRect = null;
        _MouseHoverIndex = -1;
    }

    private void restoreHoverAreaDisplay() {
        if (_HoverBoundingRect != null) {
            repaint(_HoverBoundingRect);
        }
    }

    /**
     * Drag-over check for a drop at Location. It returns the allowed flag that listeners leave on
     * the hover event, which starts true, and returns false when the point is off the visible page
     * or no listener is registered. The preview is redrawn only when the cell changes, and a
     * missing preview range clears it.
     */
    public boolean testDropAndShowHover(Point Location, Transferable DropData) {
        int CellIndex = calculateIndexFromLocation(Location.x, Location.y);
        boolean allowed = false;
        if ((CellIndex >= getFirstVisibleIndex())
                && (CellIndex <= getLastVisibleIndex())) {
            CellHoverEventObject evt = fireHoverEvent(CellIndex, DropData);
            if (evt != null) {
                allowed = evt.isAllowed();

                if (evt.getHoverRangeDisplay() != null) {
                    if (CellIndex != _MouseHoverIndex) {
                        paintHoverRange(evt.getHoverRangeDisplay());
                        _MouseHoverIndex = CellIndex;
                    }
                } else {
                    endHover();
                }
            }

        }
        return allowed;
    }

    /**
     * Clears any drop preview left by testDropAndShowHover.
     */
    public void cancelDrag() {
        endHover();
    }

    /**
     * Screen area covered by a run of cells. If the run fits on the first cell's row, the
     * rectangle is just that long; otherwise it spans the full width from x 0 for as many rows as
     * the run needs. With cell x 304, 5 cells of 38 (190 pixels) and inner width 379: 75 pixels
     * fit, ceil(115/379) = 1 more row, so 2 rows.
     */
    private Rectangle CalculateBoundingRectangle(CellRange cellRange) {
        Rectangle FirstCellRect = new Rectangle();
        calcCellRectangle(cellRange.StartIndex, FirstCellRect, true);

        int TotalWidth = cellRange.Count * getCellWidth();

        Rectangle rv = new Rectangle(FirstCellRect);
        if (rv.x + TotalWidth < getWidth()) {
            rv.width = TotalWidth;
        } else {
            int FirstRowWidth = getInnerGridSize().width - rv.x;
            int Rows = (int) Math.ceil((double) (TotalWidth - FirstRowWidth)
                    / (double) getInnerGridSize().width) + 1;

            rv.x = 0;
            rv.width = getWidth();
            rv.height = Rows * getCellHeight();
        }

        return rv;
    }

    private class CellRange {

        public int StartIndex;
        public int Count;
    }

    /**
     * Clips a run of Count cells starting at StartIndex to the visible page. StartIndex stays -1
     * when no part is visible, and Count is then left at 0.
     */
    private CellRange CalculateVisibleRange(int StartIndex, int Count) {
        CellRange rv = new CellRange();
        rv.StartIndex = -1;
        if (StartIndex < getFirstVisibleIndex()) {
            if (StartIndex + Count > getFirstVisibleIndex()) {
                rv.StartIndex = getFirstVisibleIndex();
            }
        } else {
            if (StartIndex <= getLastVisibleIndex()) {
                rv.StartIndex = StartIndex;
            }
        }

        if (rv.StartIndex > -1) {
            rv.Count = Count - (rv.StartIndex - StartIndex);

        }
        return rv;
    }

    /**
     * The preview is cleared and the clicked cell is marked as hovered, so hovering doesn't
     * restart until the pointer moves to another cell.
     */
    @Override
    protected void onCellClick(int ModelIndex, boolean isDoubleClick) {
        endHover();

        _MouseHoverIndex = ModelIndex;
        fireCellClick(ModelIndex);
    }

    /**
     * Page buttons are labelled with their first and last address, zero-padded to three digits; a
     * page from 1 to 64 reads 001-064.
     */
    @Override
    public ArrayList<Pageable.ButtonConfiguration> getButtonConfiguration() {
        ArrayList<Pageable.ButtonConfiguration> rv = super.getButtonConfiguration();
        for (Pageable.ButtonConfiguration Config : rv) {
            Config.Text = String.format("%03d-%03d", getFirstIndexOnPage(Config.PageValue),
                    getLastIndexOnPage(Config.PageValue));
        }

        return rv;
    }

    /*
     * Event Handling and Firing
     */
    protected EventListenerList _changeListeners
            = new EventListenerList();

    public void addChangeListener(DmxGridEventListener listener) {
        _changeListeners.add(DmxGridEventListener.class, listener);
    }

    public void removeChangeListener(DmxGridEventListener listener) {
        _changeListeners.remove(DmxGridEventListener.class, listener);
    }

    /**
     * Describes a cell for listeners: the range containing it, or, for an empty cell, how many
     * free cells run from it up to the next range or the line's last index. A range at 10 and cell
     * 5 give 5 free cells (5 to 9). With no later range, cell 500 and a last index of 510 give 11.
     * A cell inside a range gives 0.
     */
    private CellEventObject CreateEvent(int CellIndex) {
        Range Nearest = FindNearestRange(CellIndex);

        int EmptyCellCount = 0;
        int MaxEmptyCellIndex = -1;
        if (Nearest == null) {
            MaxEmptyCellIndex = getLastIndex();
        } else {
            if (!Nearest.ContainsAddress(CellIndex)) {
                MaxEmptyCellIndex = Nearest.getLineStartAddress() - 1;
                Nearest = null;
            }
        }

        if (MaxEmptyCellIndex > 0) {
            EmptyCellCount = (MaxEmptyCellIndex - CellIndex) + 1;
        }

        return new CellEventObject(this, CellIndex, Nearest, EmptyCellCount);
    }

    private void fireCellClick(int CellIndex) {
        CellEventObject evt = CreateEvent(CellIndex);

        for (DmxGridEventListener listener
                : _changeListeners.getListeners(DmxGridEventListener.class)) {
            listener.cellClicked(evt);
        }
    }

    /**
     * All listeners share one event object, so a preview range or allowed flag set by one can be
     * overwritten by a later one. Returns null when no listener is registered.
     */
    private CellHoverEventObject fireHoverEvent(int CellIndex,
            Transferable CurrentDrag) {
        CellHoverEventObject evt = null;
        if (_changeListeners.getListenerCount() > 0) {
            CellEventObject Basic = CreateEvent(CellIndex);
            evt = new CellHoverEventObject(this, Basic.getCellIndex(), Basic.getActiveRange(),
                    Basic.getEmptyCellCount());
            evt.setTransferrable(CurrentDrag);
            for (DmxGridEventListener listener
                    : _changeListeners.getListeners(DmxGridEventListener.class)) {
                listener.cellHovered(evt);
            }
        }
        return evt;
    }

    /**
     * Returns the last range containing Address, otherwise the first range starting after it, or
     * null. Because ranges are sorted by start, a containing range comes before any later-starting
     * one and is never replaced by it.
     */
    private Range FindNearestRange(int Address) {
        Range rv = null;
        for (Range R : _Ranges) {
            if (R.ContainsAddress(Address)) {
                rv = R;
            } else {
                if (R.getLineStartAddress() > Address) {
                    if (rv == null) {
                        rv = R;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Called by held ranges when they change, such as a new color group on a bubble.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        super.setNeedsFullRedraw();
    }
}
