/*
 * Callback contract between DmxGrid and its users, with the event data it passes: a cell index,
 * the range at that cell or null, and the count of free cells from there to the next range or the
 * line's end.
 */
package meldeto.controls.dmxgrid;

import java.awt.datatransfer.Transferable;
import java.util.EventListener;
import java.util.EventObject;

public interface DmxGridEventListener extends EventListener {
    public void cellHovered(CellHoverEventObject evt);

    public void cellClicked(CellEventObject evt);

    static class CellEventObject extends EventObject {

        private final int _CellIndex;
        private final Range _ActiveRange;
        private final int _EmptyCellCount;

        public int getCellIndex() {
            return _CellIndex;
        }

        /**
         * True for a cell outside every range; getEmptyCellCount then counts free cells from this
         * cell onward.
         */
        public boolean isEmptyRange() {
            return _ActiveRange == null;
        }

        public Range getActiveRange() {
            return _ActiveRange;
        }

        public int getEmptyCellCount() {
            return _EmptyCellCount;
        }

        CellEventObject(Object source, int CellIndex, Range ActiveRange, int EmptyCellCount) {
            super(source);
            _CellIndex = CellIndex;
            _ActiveRange = ActiveRange;
            _EmptyCellCount = EmptyCellCount;
        }
    }

    /**
     * Hover and drag-over event that listeners write back into. A range set as hover display is
     * previewed by the grid, and the allowed flag, true unless changed, becomes the drop answer.
     */
    static class CellHoverEventObject extends CellEventObject {

        private boolean _isAllowed = true;

        /**
         * Data of the drag in progress, or null for a plain mouse hover.
         */
        private Transferable _transferrable;
        private Range _HoverRangeDisplay;

        public Range getHoverRangeDisplay() {
            return _HoverRangeDisplay;
        }

        public void setHoverRangeDisplay(Range HoverRangeDisplay) {
            this._HoverRangeDisplay = HoverRangeDisplay;
        }

        CellHoverEventObject(Object source, int CellIndex, Range ActiveRange, int EmptyCellCount) {
            super(source, CellIndex, ActiveRange, EmptyCellCount);
        }

        public boolean isAllowed() {
            return _isAllowed;
        }

        public void setAllowed(boolean Allowed) {
            _isAllowed = Allowed;
        }

        public Transferable getTransferrable() {
            return _transferrable;
        }

        public void setTransferrable(Transferable transferrable) {
            this._transferrable = transferrable;
        }
    }

}
