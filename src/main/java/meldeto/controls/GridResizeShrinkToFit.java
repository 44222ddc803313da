package meldeto.controls;

import java.awt.Dimension;

/**
 * Resize strategy that shrinks the grid to fit the model exactly when all
 * items fit on a single page, keeping either the column count (favoring
 * horizontal growth) or the row count (favoring vertical growth).
 */
public class GridResizeShrinkToFit extends GridResizeStrategy
{
    /**
     * Updated only by real resizes. It records that the last resize shrank the grid to fit the
     * model.
     */
    private boolean _isSizeLimitedByModel;
    private final boolean _favorHorizontalGrowth;

    /**
     * Constructor
     * @param favorHorizontalGrowth true to favor growing the number of columns when the component is resized while keeping the number of rows constant.
     */
    public GridResizeShrinkToFit(boolean favorHorizontalGrowth) {
        _favorHorizontalGrowth = favorHorizontalGrowth;
    }

    @Override
    public boolean isResizingNeeded(int modelCount) {
        // Relayout is needed while the grid is shrunk (the model may have grown) or when the model
        // now fits on one page (the grid can shrink).
        return _isSizeLimitedByModel || (this.getPageCountForSize(modelCount, new Dimension(getWidth(), getHeight())) == 1);
    }

    @Override
    public Dimension calculateMaxSize(int modelCount, int width, int height, boolean actuallyResizing) {
        // The requested size is first snapped to whole cells.
        int Columns = getColumnCountForWidth(width);
        int Rows = getRowCountForHeight(height);
        width = getWidthForColumnCount(Columns);
        height = getHeightForRowCount(Rows);

        if (getPageCountForSize(modelCount, new Dimension(width, height)) == 1) {
            // The custom size is large enough to fit the model data.  Shrink
            // the component to fit exact cell data while keeping the same width or height.
            if (_favorHorizontalGrowth) {
                // For example, 10 items in 4 columns need ceil(10/4) = 3 rows.
                Rows = (int) Math.ceil((double) modelCount / this.getColumnCountForWidth(width));
                //Don't call getRowCountForHeight here, as the calculated height may round up and cause a loss of a cell
                //being shown
                height = getHeightForRowCount(Rows);
            } else {
                // When favoring vertical growth, shrink the width to the
                // number of columns needed by the model.
                Columns = (int) Math.ceil((double) modelCount / this.getRowCountForHeight(height));
                //Don't call getColumnCountForWidth here, as the calculated width may round up and cause a loss of a cell
                //being shown
                width = getWidthForColumnCount(Columns);
            }
            // Size queries leave the state unchanged. Only a real resize records the shrink.
            if (actuallyResizing) {
                _isSizeLimitedByModel = true;
            }
        } else {
            if (actuallyResizing) {
                _isSizeLimitedByModel = false;
            }
        }
        return new Dimension(width, height);
    }
}
