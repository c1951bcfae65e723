/*
 * Keeps a digit grid in step with bitmasks per row, column and, when the board has boxes, per box,
 * so candidates for a cell take one mask operation. Cells should change only through place and
 * remove, which update grid and masks together.
 */
package com.brivivik.shudu.engine

/** Grid with per-row, per-column and per-box digit masks for fast candidate lookup. */
class Scratch(
    board: Board,
    givens: List<Int>? = null
) {
    val order = board.order
    private val boxRows = board.boxRows
    private val boxCols = board.boxCols
    private val mask = board.mask
    private val hasBoxes = board.hasBoxes
    val grid = IntArray(board.cells) { Board.EMPTY }
    private val row = IntArray(board.order)
    private val column = IntArray(board.order)
    private val box = IntArray(board.boxes.size)

    init {
        if (givens != null) {
            for (index in 0 until minOf(board.cells, givens.size)) {
                if (givens[index] != Board.EMPTY) place(index, givens[index])
            }
        }
    }

    /**
     * Expects an empty cell; placing over a digit leaves the old digit's bit set in its masks.
     */
    fun place(index: Int, digit: Int) {
        val bit = 1 shl digit
        grid[index] = digit
        row[index / order] = row[index / order] or bit
        column[index % order] = column[index % order] or bit
        if (hasBoxes) box[boxAt(index)] = box[boxAt(index)] or bit
    }

    fun remove(index: Int) {
        val digit = grid[index]
        if (digit == Board.EMPTY) return
        grid[index] = Board.EMPTY
        val bit = (1 shl digit).inv()
        row[index / order] = row[index / order] and bit
        column[index % order] = column[index % order] and bit
        if (hasBoxes) box[boxAt(index)] = box[boxAt(index)] and bit
    }

    /**
     * Bit d stands for digit d; the result keeps only the bits in mask that are absent from the
     * cell's row, column and box.
     */
    fun candidates(index: Int): Int =
        mask and (row[index / order] or column[index % order] or if (hasBoxes) box[boxAt(index)] else 0).inv()

    private fun boxAt(index: Int): Int {
        val cellRow = index / order
        val cellColumn = index % order
        // On 9x9 with 3x3 boxes, index 40 is row 4, column 4, box (4/3)*(9/3)+4/3 = 4.
        return (cellRow / boxRows) * (order / boxCols) + cellColumn / boxCols
    }
}
