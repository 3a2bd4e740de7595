package com.zalreren.cashure.ui;

import java.util.function.IntFunction;

/**
 * Cache of {@link Grid.ChartSeries} chart cells from the last build. When the shape
 * parameters are unchanged, only the edited row's cell is rebuilt; if it matches the
 * cached one, the cached cells are reused, otherwise every cell is rebuilt.
 */
final class CellCache {
    private int cachedWidth;
    private int cachedGap;
    private boolean cachedCompact;
    private boolean cachedVisible;
    private Grid.ChartSeries[] cells;

    /** Marks the cell cache invalid -- the next {@link #buildCells} rebuilds every cell. */
    void invalidateCells() {
        cells = null;
    }

    /** Returns a copy of the chart cells for {@code rowCount} rows. {@code editedRowIndex}
     *  falls back to 0 when out of range. */
    Grid.ChartSeries[] buildCells(int rowCount, int chartWidth, int valuesH, boolean scrollable,
                                  boolean singleWinner, int editedRowIndex,
                                  IntFunction<Grid.ChartSeries> rebuildCell) {
        // Example: with 5 rows, an index of -1 or 7 becomes 0.
        int editedIndex = editedRowIndex >= 0 && editedRowIndex < rowCount ? editedRowIndex : 0;
        Grid.ChartSeries editedCell = null;
        // Reuse requires the same row count and all four shape parameters unchanged since the last
        // full build.
        boolean canReuseEdited = cells != null
                && cells.length == rowCount
                && chartWidth == cachedWidth
                && valuesH == cachedGap
                && scrollable == cachedCompact
                && singleWinner == cachedVisible;
        if (canReuseEdited) {
            editedCell = rebuildCell.apply(editedIndex);
            // Only the edited row is rebuilt. If it matches the cached cell, every other cached
            // cell is kept.
            if (AccurateRowsCache.matches(editedCell, cells[editedIndex])) {
                cells[editedIndex] = editedCell;
                // Returns a copy so callers can't replace entries in the cache; the cell objects
                // themselves are shared.
                return cells.clone();
            }
        }
        Grid.ChartSeries[] built = new Grid.ChartSeries[rowCount];
        for (int i = 0; i < rowCount; i++) {
            // A mismatched edited cell is still used, so it isn't built twice.
            built[i] = (i == editedIndex && editedCell != null)
                    ? editedCell
                    : rebuildCell.apply(i);
        }
        // Shape parameters are recorded only after a full build, so they always describe the cells
        // stored here.
        cells = built;
        cachedWidth = chartWidth;
        cachedGap = valuesH;
        cachedCompact = scrollable;
        cachedVisible = singleWinner;
        return built.clone();
    }
}
