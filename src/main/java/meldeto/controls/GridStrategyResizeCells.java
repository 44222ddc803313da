/*
 * Grid strategy whose cell size follows the area when the column or row count is pinned. A pinned
 * axis keeps its count and derives the cell size from the space available. A free axis keeps its
 * cell size and derives its count with the inherited fit formulas.
 */
package meldeto.controls;

import java.awt.Dimension;

public class GridStrategyResizeCells extends GridResizeShrinkToFit {
	
	private boolean _fixedColumns;
	
	private boolean _fixedRows;
	
	public GridStrategyResizeCells() {
		super(true);
	}
	
	/**
	 * Passing null unpins the columns but leaves the previously stored count in place.
	 */
	public void setFixedColumnCount(Integer value) {
		if (value != null) {
			_fixedColumns = true; 
			setColumnCount(value);
		} else {
			_fixedColumns = false;
		}
	}
	
	public void setFixedRowCount(Integer value) {
		if (value != null) {
			_fixedRows = true; 
			setRowCount(value);
		} else {
			_fixedRows = false;
		}
	}

	@Override
	protected void recalculate(int modelCount) {
		if (_fixedColumns) {
			// Determine the cell width so we fit exactly the exact number of columns
			int width = this.getWidth() - this.getHorizontalPadding();
			// Example: width 200, no padding, separation 5 and 4 columns leave 185, so each cell
			// gets 46 px; integer division drops the remainder.
			width -= this.getHorizontalSeparation() * (this.getColumnCount() - 1);
			this.setCellWidth(width / this.getColumnCount());
		} else {
			this.setColumnCount(this.getColumnCountForWidth(this.getWidth()));
		}
		if (_fixedRows) {
			// Determine the cell height so we fit exactly the exact number of rows
			int height = this.getHeight() - this.getVerticalPadding();
			height -= this.getVerticalSeparation() * (this.getRowCount() - 1);
			this.setCellHeight(height / this.getRowCount());
		} else {
			this.setRowCount(this.getRowCountForHeight(this.getHeight()));
		}
		
		Dimension d = this.calculateMaxSize(modelCount, this.getWidth(), this.getHeight(), true);
		this.setWidth(d.width);
		this.setHeight(d.height);
		// Counts for the free axes are taken again because calculateMaxSize may have changed the
		// area.
		if (!_fixedColumns) {
			this.setColumnCount(this.getColumnCountForWidth(this.getWidth()));
		}
		if (!_fixedRows) {
			this.setRowCount(this.getRowCountForHeight(this.getHeight()));
		}
	}

}
