/*
 * Computes a grid of equally sized cells for a given area. It works out how many columns and rows
 * fit, the pixel size a given count needs, how many pages a number of items fills, and the
 * rectangle of each cell. Callers set the cell size, separations, padding and an optional column
 * multiple, then call recalculateForSize. That method stores the area and, when both sides are
 * positive, runs recalculate to cache the column and row counts. Subclasses hook in through the
 * protected calculateMaxSize and recalculate. The base calculateMaxSize returns the given size
 * unchanged, and isResizingNeeded always answers false.
 */
package meldeto.controls;

import java.awt.Dimension;
import java.awt.Rectangle;

public class GridResizeStrategy {
	
	private int _CellWidth;
	private int _CellHeight;
	private int _VerticalSeparation = 5;
	private int _HorizontalSeparation = 5;
	private int _verticalPadding = 0;
	private int _horizontalPadding = 0;
	/**
	 * The counts and the area below are cached results. _width and _height hold the last area
	 * given to recalculateForSize, replaced by the calculateMaxSize result when recalculate runs,
	 * and the counts are derived from that area.
	 */
	private int _columnCount;
	private int _rowCount;
	private int _width;
	private int _height;
	
	// You can use this variable to limit the column count to a multiple of the set value
	private Integer restrictColumnsToMultipleOf;

	public int getCellHeight() {
		return _CellHeight;

	}

	public void setCellHeight(int _cellHeight) {
		_CellHeight = _cellHeight;
	}

	public int getCellWidth() {
		return _CellWidth;
	}

	public void setCellWidth(int _cellWidth) {
		_CellWidth = _cellWidth;
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		this.setCellWidth(cellWidth);
		this.setCellHeight(cellHeight);
	}

	public int getHeight() {
		return _height;
	}

	protected void setHeight(int height) {
		_height = height;
	}

	public int getHorizontalSeparation() {
		return _HorizontalSeparation;
	}

	public void setHorizontalSeparation(int _horizontalSeparation) {
		_HorizontalSeparation = _horizontalSeparation;
	}

	public int getVerticalSeparation() {
		return _VerticalSeparation;
	}

	public void setVerticalSeparation(int _verticalSeparation) {
		_VerticalSeparation = _verticalSeparation;
	}

	public int getWidth() {
		return _width;
	}

	protected void setWidth(int width) {
		_width = width;
	}

	public Integer getRestrictColumnsToMultipleOf() {
		return restrictColumnsToMultipleOf;
	}

	public void setRestrictColumnsToMultipleOf(Integer restrictColumnsToMultipleOf) {
		this.restrictColumnsToMultipleOf = restrictColumnsToMultipleOf;
	}	

	public int getHorizontalPadding() {
		return _horizontalPadding;
	}

	public void setHorizontalPadding(int _horizontalPadding) {
		this._horizontalPadding = _horizontalPadding;
	}

	public int getVerticalPadding() {
		return _verticalPadding;
	}

	public void setVerticalPadding(int _verticalPadding) {
		this._verticalPadding = _verticalPadding;
	}

	/**
	 * n rows need n*cell + (n-1)*separation + padding, so adding one separation before dividing by
	 * cell+separation solves for n. Example: height 100, cell 20, separation 5 and no padding give
	 * 105/25 = 4 rows, which use 95 px.
	 */
	protected int getRowCountForHeight(int Height) {
		return (Height - this.getVerticalPadding() + _VerticalSeparation)
				/ (_CellHeight + _VerticalSeparation);
	}

	/**
	 * Uses the same formula as rows, then rounds down to the restriction multiple when one is set;
	 * null means no restriction. Example: width 200, cell 30 and separation 5 give 205/35 = 5,
	 * which a multiple of 3 cuts to 3.
	 */
	protected int getColumnCountForWidth(int Width) {
		int rv = (Width - this.getHorizontalPadding() + _HorizontalSeparation)
				/ (_CellWidth + _HorizontalSeparation);
		if (restrictColumnsToMultipleOf != null) {
			rv = (rv / restrictColumnsToMultipleOf) * restrictColumnsToMultipleOf;
		}
		return rv;
	}

	/**
	 * Inverse of getColumnCountForWidth, with padding counted once rather than per side: 3 columns
	 * of 30 with separation 5 and no padding need 90 + 10 = 100 px.
	 */
	public int getWidthForColumnCount(int ColumnCount) {
		return (_HorizontalSeparation * (ColumnCount - 1))
				+ (_CellWidth * ColumnCount) + this.getHorizontalPadding();
	}

	public int getHeightForRowCount(int RowCount) {
		return (_VerticalSeparation * (RowCount - 1))
				+ (_CellHeight * RowCount) + this.getVerticalPadding();
	}

	public int getColumnCount() {
		return _columnCount;
	}

	protected void setColumnCount(int columnCount) {
		this._columnCount = columnCount;
	}

	public int getRowCount() {
		return _rowCount;
	}

	protected void setRowCount(int rowCount) {
		this._rowCount = rowCount;
	}

	public boolean isResizingNeeded(int modelCount) {
		return false;
	}
	
	public final Dimension calculateMaxSize(int modelCount, int width, int height) {
		return this.calculateMaxSize(modelCount, width, height, false);
	}
	
	protected Dimension calculateMaxSize(int modelCount, int width, int height, boolean actuallyResizing) {
		return new Dimension (width, height);
	}

	/**
	 * Items per page come from the same fit formulas, and the float ceiling counts a partly filled
	 * last page: 10 items on a 2x2 grid give ceil(2.5) = 3 pages.
	 */
	public int getPageCountForSize(int modelCount, Dimension Size) {
		int Columns = this.getColumnCountForWidth(Size.width);
		int Rows = this.getRowCountForHeight(Size.height);
		int ItemsPerPage = Columns * Rows;

		return (int) Math.ceil((float) modelCount / (float) ItemsPerPage);
	}
	
	/**
	 * Width and height are stored even when not positive, but the counts are refreshed only for a
	 * positive area, so the earlier counts stay otherwise.
	 */
	public final void recalculateForSize(int modelCount, int width, int height) {
		this._width = width;
		this._height = height;
		
		if (this._width > 0 && this._height > 0)
			this.recalculate(modelCount);
	}

	/**
	 * Nothing is recomputed until both cell sides are positive. calculateMaxSize is called with
	 * actuallyResizing true so an override can change the area before the counts are taken from
	 * it.
	 */
	protected void recalculate(int modelCount) {
		if (this._CellWidth <= 0 || this._CellHeight <= 0)
			return;

		Dimension d = this.calculateMaxSize(modelCount, this._width, this._height, true);
		this._width = d.width;
		this._height = d.height;
		this._columnCount = this.getColumnCountForWidth(this._width);
		this._rowCount = this.getRowCountForHeight(this._height);
	}

	/**
	 * Positions are relative to the grid origin, without padding: x =
	 * Column*(cellWidth+separation), so column 2 with cell 30 and separation 5 starts at 70. The
	 * caller's Rectangle is overwritten in place.
	 */
	public void calcCellRectangle(int Column, int Row, Rectangle outRect) {

		outRect.x = Column * _CellWidth;
		if (Column > 0)
			outRect.x += Column * _HorizontalSeparation;
		outRect.y = Row * _CellHeight;
		if (Row > 0)
			outRect.y += Row * _VerticalSeparation;
		outRect.width = _CellWidth;
		outRect.height = _CellHeight;
	}

	public boolean hasValues() {
		return this._rowCount > 0 && this._columnCount > 0;
	}

	/**
	 * getCellSize returns a fresh Dimension, so adding the separations to it leaves the stored
	 * cell size untouched.
	 */
	public Dimension getCellSizeWithSeparators() {
		Dimension rv = this.getCellSize();
		rv.width += this._HorizontalSeparation;
		rv.height += this._VerticalSeparation;
		
		return rv;
	}

	public Dimension getCellSize() {
		return new Dimension(this._CellWidth, this._CellHeight);
	}

}
