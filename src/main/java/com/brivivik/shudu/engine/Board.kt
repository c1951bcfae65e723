/*
 * Describes a square puzzle grid and precomputes its units: row, column and optional box cell
 * lists, plus every cell's peers. Cells are numbered row-major, so index = row * order + column.
 * The companion keeps one shared instance per kind, and of maps a kind to it.
 */
package com.brivivik.shudu.engine

class Board(
    val kind: BoardKind,
    val order: Int,
    val boxRows: Int,
    val boxCols: Int,
    val digits: List<Int>,
) {
    /**
     * Bit d is set for each allowed digit: 1-9 gives 1022, while 0-9 gives 1023 because ten also
     * uses bit 0.
     */
    val mask: Int = digits.fold(0) { acc, digit -> acc or (1 shl digit) }
    val cells: Int = order * order
    /**
     * The seven board passes 0 for both box sizes, so boxes stays empty and its peers come only
     * from rows and columns.
     */
    val hasBoxes: Boolean = boxRows > 0 && boxCols > 0
    val noteColumns: Int = when (kind) {
        BoardKind.six, BoardKind.nine -> 3
        BoardKind.seven, BoardKind.eight -> 4
        BoardKind.ten -> 5
    }

    val rows: List<List<Int>> = (0 until order).map { row ->
        (0 until order).map { column -> row * order + column }
    }

    val cols: List<List<Int>> = (0 until order).map { column ->
        (0 until order).map { row -> row * order + column }
    }

    val boxes: List<List<Int>> = buildList {
        if (hasBoxes) {
            for (boxRow in 0 until order / boxRows) {
                for (boxCol in 0 until order / boxCols) {
                    add(buildList {
                        for (row in 0 until boxRows) {
                            for (column in 0 until boxCols) {
                                val actualRow = boxRow * boxRows + row
                                val actualColumn = boxCol * boxCols + column
                                add(actualRow * order + actualColumn)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * The linked set drops cells shared by row, column and box before the cell itself is removed
     * and the rest sorted ascending; on nine, 8 row + 8 column + 4 extra box cells give 20 peers,
     * on seven 12.
     */
    val peers: List<List<Int>> = (0 until cells).map { index ->
        linkedSetOf<Int>().apply {
            addAll(rows[rowIndex(index)])
            addAll(cols[columnIndex(index)])
            if (hasBoxes) {
                addAll(boxes[boxIndex(index)])
            }
            remove(index)
        }.sorted()
    }

    fun rowIndex(index: Int): Int = index / order
    fun columnIndex(index: Int): Int = index % order
    /**
     * Boxes are counted row-major in box units, matching the order in which boxes is built; on
     * eight (2×4), cell 13 is row 1, column 5, giving 1 / 2 * 2 + 5 / 4 = 1. With zero box sizes
     * the division throws, so it is only called when hasBoxes holds.
     */
    fun boxIndex(index: Int): Int {
        val row = rowIndex(index)
        val column = columnIndex(index)
        return row / boxRows * (order / boxCols) + column / boxCols
    }

    companion object {
        /**
         * -1 lies outside every digit range, including ten's, where 0 is a real digit.
         */
        const val EMPTY = -1
        val six = Board(BoardKind.six, 6, 2, 3, (1..6).toList())
        val seven = Board(BoardKind.seven, 7, 0, 0, (1..7).toList())
        val eight = Board(BoardKind.eight, 8, 2, 4, (1..8).toList())
        val nine = Board(BoardKind.nine, 9, 3, 3, (1..9).toList())
        val ten = Board(BoardKind.ten, 10, 2, 5, (0..9).toList())

        fun of(kind: BoardKind): Board = when (kind) {
            BoardKind.six -> six
            BoardKind.seven -> seven
            BoardKind.eight -> eight
            BoardKind.nine -> nine
            BoardKind.ten -> ten
        }
    }
}
