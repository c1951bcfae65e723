/*
 * Solves, checks, generates and rates square Sudoku grids held as flat row-major lists, for any
 * board described by Board. A filled grid is made by shuffling a fixed Latin template and
 * relabelling its digits. Uniqueness is checked by a limited backtracking count. Puzzles are rated
 * by replaying naked and hidden singles. Hints come from the same single, pair and pointing
 * searches, all reading candidates from a Scratch built on the current grid. Nearly every function
 * takes a Board and indexes its rows, cols and boxes lists, so grids must have exactly board.cells
 * entries.
 */
package com.brivivik.shudu.engine

import com.brivivik.shudu.engine.Teaching.Reason
import kotlin.math.abs

object SudokuRules {
    /**
     * Used as the nine-board template in filledGrid; each row is the row above shifted left by
     * three, or by one across band boundaries.
     */
    val sampleSolution: List<Int> = listOf(
        1, 2, 3, 4, 5, 6, 7, 8, 9,
        4, 5, 6, 7, 8, 9, 1, 2, 3,
        7, 8, 9, 1, 2, 3, 4, 5, 6,
        2, 3, 4, 5, 6, 7, 8, 9, 1,
        5, 6, 7, 8, 9, 1, 2, 3, 4,
        8, 9, 1, 2, 3, 4, 5, 6, 7,
        3, 4, 5, 6, 7, 8, 9, 1, 2,
        6, 7, 8, 9, 1, 2, 3, 4, 5,
        9, 1, 2, 3, 4, 5, 6, 7, 8,
    )

    /**
     * Each house is scanned with a bit set: bit d marks digit d as seen. A repeat or out-of-range
     * value fails at once, and the final seen must equal board.mask, so every house holds each
     * digit exactly once.
     */
    fun isSolved(grid: List<Int>, board: Board = Board.nine): Boolean {
        if (grid.size != board.cells) return false
        val houses: Sequence<List<Int>> = (board.rows + board.cols + board.boxes).asSequence()
        for (house in houses) {
            var seen = 0
            for (index in house) {
                val value = grid[index]
                if (value !in board.digits) return false
                val bit = 1 shl value
                if ((seen and bit) != 0) return false
                seen = seen or bit
            }
            if (seen != board.mask) return false
        }
        return true
    }

    /**
     * Counts every non-empty entry; it does not check the list's size or values.
     */
    fun clueCount(grid: List<Int>): Int = grid.count { it != Board.EMPTY }

    /**
     * Starts from a valid template, then shuffles rows and columns and renames digits, none of
     * which can break a row, column or box constraint.
     */
    fun filledGrid(board: Board = Board.nine, rng: SplitMix64): List<Int> {
        val order = board.order
        val template = template(board)
        // Row groups are bands; column groups are stacks. Mixing these in a
        // Latin template preserves every house constraint before relabelling.
        val bands = (0 until order).map { group ->
            template.subList(group * order, (group + 1) * order).toMutableList()
        }
        // Boxed boards shuffle only within and between bands of boxRows rows. Boards without boxes
        // use group 1, so every row is its own block and all rows are shuffled freely.
        val rowPermuted = mix(bands, board.boxRows.takeIf { board.hasBoxes } ?: 1, rng)
        // Column mixing reuses the row routine by transposing, mixing, then transposing back.
        val columns = transposed(rowPermuted)
        val columnPermuted = mix(columns, board.boxCols.takeIf { board.hasBoxes } ?: 1, rng)
        val grid = transposed(columnPermuted)
        val digits = board.digits.toMutableList().also { it.shuffle(rng) }
        // Maps each original digit to its shuffled partner; for example if 1 maps to 7, every 1 in
        // the grid becomes 7.
        val relabel = board.digits.zip(digits).toMap()
        return grid.flatMap { row ->
            row.map { relabel.getValue(it) }
        }
    }

    /**
     * Callers choose limit: with 2, the search stops after a second solution, enough to tell
     * unique from ambiguous. A result equal to limit can also mean the node budget ran out.
     */
    fun countSolutions(grid: List<Int>, limit: Int, board: Board = Board.nine): Int {
        val scratch = Scratch(board, grid)
        val tally = Tally()
        count(scratch, tally, limit)
        return tally.found
    }

    fun techniqueRating(givens: List<Int>, board: Board = Board.nine): TechniqueLevel {
        return solveShape(givens, board).level
    }

    /**
     * Replays the puzzle, always preferring a naked single and counting only hidden-single
     * placements. All filled with no hidden singles gives naked, some give hidden, and a stall
     * gives deeper with the hidden count so far.
     */
    fun solveShape(givens: List<Int>, board: Board = Board.nine): SolveShape {
        if (givens.size != board.cells) return SolveShape(0, TechniqueLevel.deeper)
        val scratch = Scratch(board, givens)
        var hidden = 0
        // Each pass places one digit or returns, so board.cells passes are enough to fill any
        // grid.
        repeat(board.cells) {
            if (scratch.grid.none { it == Board.EMPTY }) {
                val level = if (hidden == 0) TechniqueLevel.naked else TechniqueLevel.hidden
                return SolveShape(hidden, level)
            }
            val naked = nakedSingle(scratch)
            if (naked != null) {
                scratch.place(naked.first, naked.second)
                return@repeat
            }
            // With no naked or hidden single available, the puzzle needs stronger techniques and
            // rating stops here.
            val single = hiddenSingle(scratch, board) ?: return SolveShape(hidden, TechniqueLevel.deeper)
            scratch.place(single.first, single.second)
            hidden += 1
        }
        return SolveShape(hidden, TechniqueLevel.deeper)
    }

    /**
     * Bit d is set when digit d clashes with nothing in the cell's houses. Filled cells,
     * wrong-sized grids and out-of-range indices give 0.
     */
    fun candidateMask(values: List<Int>, index: Int, board: Board = Board.nine): Int {
        if (values.size != board.cells || index !in 0 until board.cells || values[index] != Board.EMPTY) return 0
        var mask = 0
        for (digit in board.digits) {
            if (conflictHouse(values, index, digit, board) == null) mask = mask or (1 shl digit)
        }
        return mask
    }

    /**
     * Boards without boxes have no box house, so that case yields an empty list.
     */
    fun houseCells(kind: HouseKind, index: Int, board: Board = Board.nine): List<Int> {
        return when (kind) {
            HouseKind.row -> board.rows[board.rowIndex(index)]
            HouseKind.column -> board.cols[board.columnIndex(index)]
            HouseKind.box -> if (board.hasBoxes) board.boxes[board.boxIndex(index)] else emptyList()
        }
    }

    /**
     * Finds the easiest hint: a naked single, then a hidden single, a pair, a pointing lock, and
     * finally the solution digit itself. Within each tier the move closest to preferred wins.
     */
    fun bestMove(
        values: List<Int>,
        givens: List<Int>,
        solution: List<Int>,
        preferred: Int,
        board: Board = Board.nine,
    ): Teaching? {
        if (values.size != board.cells || givens.size != board.cells || solution.size != board.cells) return null
        // Manhattan distance on the grid; on a nine-board, cells 10 (row 1, col 1) and 30 (row 3,
        // col 3) are 2 + 2 = 4 apart.
        fun nearer(index: Int): Int = distance(index, preferred, board)

        // Keeps givens and correct entries only. Wrong user entries are treated as empty, so hints
        // never build on mistakes.
        val fixed = IntArray(board.cells) { Board.EMPTY }
        for (index in 0 until board.cells) {
            when {
                givens[index] != Board.EMPTY -> fixed[index] = givens[index]
                values[index] == solution[index] -> fixed[index] = values[index]
            }
        }

        val empties = (0 until board.cells).filter { fixed[it] == Board.EMPTY }
        // Nothing left to hint once every cell is given or correct.
        if (empties.isEmpty()) return null
        val scratch = Scratch(board, fixed.toList())

        empties.map { index ->
            val mask = scratch.candidates(index)
            // A single set bit means one candidate; its trailing-zero count is the digit, e.g.
            // mask 0b1000 gives 3.
            if (mask.countOneBits() == 1) Teaching(index, mask.countTrailingZeroBits(), Reason.Naked(mask.countTrailingZeroBits())) else null
        }.filterNotNull().minByOrNull { nearer(it.index) }?.let { return it }

        hiddenMoves(scratch, board).minByOrNull { nearer(it.index) }?.let { return it }
        pairMoves(scratch, board).minByOrNull { nearer(it.index) }?.let { return it }
        pointMoves(scratch, board).minByOrNull { nearer(it.index) }?.let { return it }

        // Fallback when no technique applies: the nearest empty cell is given its solution digit,
        // marked as a Script reason.
        return empties.minByOrNull { nearer(it) }?.let {
            Teaching(it, solution[it], Reason.Script(solution[it]))
        }
    }

    /**
     * Reports the row, column and, on boxed boards, the box through around whose cells all hold
     * their solution digits.
     */
    fun completedHouses(
        values: List<Int>,
        solution: List<Int>,
        around: Int,
        board: Board = Board.nine,
    ): List<Pair<HouseKind, List<Int>>> {
        fun complete(house: List<Int>): Boolean {
            return house.all { values[it] != Board.EMPTY && values[it] == solution[it] }
        }
        val result = mutableListOf<Pair<HouseKind, List<Int>>>()
        val row = board.rows[board.rowIndex(around)]
        val column = board.cols[board.columnIndex(around)]
        if (complete(row)) result += HouseKind.row to row
        if (complete(column)) result += HouseKind.column to column
        if (board.hasBoxes) {
            val box = board.boxes[board.boxIndex(around)]
            if (complete(box)) result += HouseKind.box to box
        }
        return result
    }

    /**
     * Houses are checked row, column, box, and the first clash found is returned, so a digit
     * clashing in several houses reports only the row.
     */
    fun conflictHouse(values: List<Int>, index: Int, digit: Int, board: Board = Board.nine): HouseKind? {
        val row = board.rows[board.rowIndex(index)]
        val column = board.cols[board.columnIndex(index)]
        if (row.any { it != index && values[it] == digit }) return HouseKind.row
        if (column.any { it != index && values[it] == digit }) return HouseKind.column
        if (board.hasBoxes && board.boxes[board.boxIndex(index)].any { it != index && values[it] == digit }) return HouseKind.box
        return null
    }

    /**
     * Each template is a valid filled grid for its board kind. The seven-board one is built by
     * cyclic shifting, where cell (r, c) holds (r + c) mod 7 + 1.
     */
    private fun template(board: Board): MutableList<Int> {
        return when (board.kind) {
            BoardKind.six -> listOf(
                1, 2, 3, 4, 5, 6,
                4, 5, 6, 1, 2, 3,
                2, 3, 1, 5, 6, 4,
                5, 6, 4, 2, 3, 1,
                3, 1, 2, 6, 4, 5,
                6, 4, 5, 3, 1, 2,
            ).toMutableList()
            BoardKind.seven -> MutableList(49) { ((it / 7 + it % 7) % 7) + 1 }
            BoardKind.eight -> listOf(
                 1,  2,  3,  4,  5,  6,  7,  8,
                 5,  6,  7,  8,  1,  2,  3,  4,
                 2,  4,  1,  3,  6,  7,  8,  5,
                 6,  8,  5,  7,  2,  4,  1,  3,
                 3,  1,  6,  2,  8,  5,  4,  7,
                 4,  7,  8,  5,  3,  1,  2,  6,
                 7,  3,  2,  6,  4,  8,  5,  1,
                 8,  5,  4,  1,  7,  3,  6,  2,
            ).toMutableList()
            BoardKind.nine -> sampleSolution.toMutableList()
            BoardKind.ten -> listOf(
                 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                 5, 6, 7, 8, 9, 0, 1, 2, 3, 4,
                 1, 4, 0, 2, 3, 8, 7, 9, 6, 5,
                 6, 9, 5, 7, 8, 1, 4, 0, 2, 3,
                 2, 0, 3, 4, 1, 7, 8, 5, 9, 6,
                 7, 5, 8, 9, 6, 2, 0, 3, 4, 1,
                 3, 2, 6, 1, 0, 9, 5, 4, 7, 8,
                 4, 8, 9, 5, 7, 3, 2, 6, 1, 0,
                 8, 3, 4, 0, 2, 6, 9, 1, 5, 7,
                 9, 7, 1, 6, 5, 4, 3, 8, 0, 2,
            ).toMutableList()
        }
    }

    private fun transposed(grid: List<List<Int>>): List<List<Int>> {
        // An empty grid has no first row to give a width, so it transposes to an empty list.
        val order = grid.firstOrNull()?.size ?: return emptyList()
        return (0 until order).map { column -> grid.map { row -> row[column] }.toMutableList() }
    }

    /**
     * Example: nine lines with group 3 form blocks 0-2, 3-5 and 6-8. Each block is shuffled
     * inside, then the three blocks are reordered.
     */
    private fun mix(lines: List<List<Int>>, group: Int, rng: SplitMix64): List<List<Int>> {
        // A group that does not divide the line count evenly leaves the order untouched, returning
        // copies.
        if (group <= 0 || lines.isEmpty() || lines.size % group != 0) return lines.map { it.toMutableList() }
        // Lines are shuffled within their group, then whole groups are shuffled.
        val blocks = mutableListOf<MutableList<MutableList<Int>>>()
        for (offset in 0 until lines.size step group) {
            val block = lines.subList(offset, offset + group).map { it.toMutableList() }.toMutableList()
            block.shuffle(rng)
            blocks += block
        }
        blocks.shuffle(rng)
        return blocks.flatten()
    }

    private fun distance(lhs: Int, rhs: Int, board: Board): Int {
        return abs(lhs / board.order - rhs / board.order) + abs(lhs % board.order - rhs % board.order)
    }

    /**
     * Boxes are included only on boards that have them, so callers iterate two or three house
     * kinds.
     */
    private fun groups(board: Board): List<Pair<HouseKind, List<List<Int>>>> = buildList {
        add(HouseKind.row to board.rows)
        add(HouseKind.column to board.cols)
        if (board.hasBoxes) add(HouseKind.box to board.boxes)
    }

    /**
     * For every house and digit, an empty cell that is the only place for that digit becomes a
     * move. The same cell and digit can be reported once per house kind.
     */
    private fun hiddenMoves(scratch: Scratch, board: Board): List<Teaching> {
        val moves = mutableListOf<Teaching>()
        groups(board).forEach { (kind, houses) ->
            houses.forEach { house ->
                for (digit in board.digits) {
                    val bit = 1 shl digit
                    var target: Int? = null
                    var count = 0
                    for (index in house) {
                        if (scratch.grid[index] == Board.EMPTY && scratch.candidates(index) and bit != 0) {
                            target = index
                            count += 1
                            // A second possible cell already rules out a hidden single, so the
                            // scan stops early.
                            if (count > 1) break
                        }
                    }
                    if (count == 1 && target != null) moves += Teaching(target, digit, Reason.Hidden(digit, kind))
                }
            }
        }
        return moves
    }

    /**
     * Collects two kinds of locks. In the first loop, a digit confined to one row or column inside
     * a box clears it from the rest of that line. In the second, a digit confined to one box
     * inside a line clears it from the rest of that box. Only locks that remove at least one
     * candidate are kept.
     */
    private fun pointMoves(scratch: Scratch, board: Board): List<Teaching> {
        if (!board.hasBoxes) return emptyList()
        val moves = mutableListOf<Teaching>()
        for (box in board.boxes) {
            for (digit in board.digits) {
                val bit = 1 shl digit
                val cells = box.filter { scratch.grid[it] == Board.EMPTY && scratch.candidates(it) and bit != 0 }
                // One or zero candidate cells would be a single or a contradiction, not a lock.
                if (cells.size < 2) continue
                val rows = cells.map { board.rowIndex(it) }.toSet()
                if (rows.size == 1) {
                    val row = rows.first()
                    val cleared = board.rows[row].filter { it !in box && scratch.grid[it] == Board.EMPTY && scratch.candidates(it) and bit != 0 }
                    if (cleared.isNotEmpty()) moves += Teaching(cells.first(), digit, Reason.Point(PointMark(digit, cells, cleared, PointLock.BoxToLine(HouseKind.row))))
                }
                val columns = cells.map { board.columnIndex(it) }.toSet()
                if (columns.size == 1) {
                    val column = columns.first()
                    val cleared = board.cols[column].filter { it !in box && scratch.grid[it] == Board.EMPTY && scratch.candidates(it) and bit != 0 }
                    if (cleared.isNotEmpty()) moves += Teaching(cells.first(), digit, Reason.Point(PointMark(digit, cells, cleared, PointLock.BoxToLine(HouseKind.column))))
                }
            }
        }
        for ((kind, houses) in listOf(HouseKind.row to board.rows, HouseKind.column to board.cols)) {
            for (house in houses) {
                for (digit in board.digits) {
                    val bit = 1 shl digit
                    val cells = house.filter { scratch.grid[it] == Board.EMPTY && scratch.candidates(it) and bit != 0 }
                    if (cells.size < 2) continue
                    val boxes = cells.map { board.boxIndex(it) }.toSet()
                    if (boxes.size != 1) continue
                    val box = boxes.first()
                    val cleared = board.boxes[box].filter { it !in house && scratch.grid[it] == Board.EMPTY && scratch.candidates(it) and bit != 0 }
                    if (cleared.isNotEmpty()) moves += Teaching(cells.first(), digit, Reason.Point(PointMark(digit, cells, cleared, PointLock.LineToBox(kind))))
                }
            }
        }
        return moves
    }

    /**
     * Each house's empty cells are searched for both naked and hidden pairs, and the results are
     * concatenated.
     */
    private fun pairMoves(scratch: Scratch, board: Board): List<Teaching> {
        val moves = mutableListOf<Teaching>()
        for ((kind, houses) in groups(board)) {
            for (house in houses) {
                val empties = house.filter { scratch.grid[it] == Board.EMPTY }
                moves += nakedPairs(kind, empties, scratch)
                moves += hiddenPairs(kind, empties, scratch, board)
            }
        }
        return moves
    }

    private fun nakedPairs(kind: HouseKind, empties: List<Int>, scratch: Scratch): List<Teaching> {
        val result = mutableListOf<Teaching>()
        for (i in empties.indices) {
            val pair = scratch.candidates(empties[i])
            if (pair.countOneBits() != 2) continue
            for (j in i + 1 until empties.size) {
                if (scratch.candidates(empties[j]) != pair) continue
                val pairCells = listOf(empties[i], empties[j])
                // The pair is only useful as a hint if another empty cell in the house still lists
                // one of its two digits, which the pair would eliminate.
                val blocks = empties.any { it !in pairCells && scratch.candidates(it) and pair != 0 }
                if (!blocks) continue
                val digits = digitsIn(pair)
                result += Teaching(pairCells[0], digits[0], Reason.NakedPair(PairMark(kind, pairCells, digits)))
            }
        }
        return result
    }

    /**
     * A hidden pair is two digits each limited to the same two cells. places maps each digit to
     * its cells when there are exactly two.
     */
    private fun hiddenPairs(kind: HouseKind, empties: List<Int>, scratch: Scratch, board: Board): List<Teaching> {
        if (empties.size < 2) return emptyList()
        val places = mutableMapOf<Int, List<Int>>()
        for (digit in board.digits) {
            val bit = 1 shl digit
            val cells = empties.filter { scratch.candidates(it) and bit != 0 }
            if (cells.size == 2) places[digit] = cells
        }
        val result = mutableListOf<Teaching>()
        val digits = places.keys.sorted()
        for (i in digits.indices) {
            for (j in i + 1 until digits.size) {
                val cells = places[digits[i]]
                if (cells == null || cells != places[digits[j]]) continue
                val pairMask = (1 shl digits[i]) or (1 shl digits[j])
                // When both cells already hold only these two candidates, the pair eliminates
                // nothing and is skipped.
                if (cells.all { scratch.candidates(it) == pairMask }) continue
                result += Teaching(cells[0], digits[i], Reason.HiddenPair(PairMark(kind, cells, listOf(digits[i], digits[j]))))
            }
        }
        return result
    }

    /**
     * Lists set bit positions from lowest up; mask 20 (0b10100) gives [2, 4], as each step clears
     * the lowest set bit.
     */
    private fun digitsIn(mask: Int): List<Int> {
        val result = mutableListOf<Int>()
        var remaining = mask
        while (remaining != 0) {
            result += remaining.countTrailingZeroBits()
            remaining = remaining and (remaining - 1)
        }
        return result
    }

    /**
     * Scans in index order and returns the first empty cell with exactly one candidate, as index
     * to digit.
     */
    private fun nakedSingle(scratch: Scratch): Pair<Int, Int>? {
        for (i in scratch.grid.indices) {
            if (scratch.grid[i] != Board.EMPTY) continue
            val mask = scratch.candidates(i)
            if (mask.countOneBits() == 1) return i to mask.countTrailingZeroBits()
        }
        return null
    }

    private fun hiddenSingle(scratch: Scratch, board: Board): Pair<Int, Int>? {
        val move = hiddenMoves(scratch, board).firstOrNull() ?: return null
        return move.index to move.digit
    }

    /**
     * Depth-first search that places each candidate in turn and undoes it with remove, so scratch
     * is restored after every branch.
     */
    private fun count(scratch: Scratch, tally: Tally, limit: Int) {
        if (tally.found >= limit) return
        tally.nodes += 1
        // Past the node budget the search gives up and reports the limit as reached.
        if (tally.nodes > 80_000) {
            tally.found = limit
            return
        }

        // Branch on the empty cell with the fewest candidates. A filled grid
        // contributes one solution; searching continues until the limit is reached.
        var target = -1
        var mask = 0
        // Starts above any possible candidate count so the first empty cell always becomes the
        // target.
        var best = scratch.order + 1
        for (index in scratch.grid.indices) {
            if (scratch.grid[index] != Board.EMPTY) continue
            val cells = scratch.candidates(index)
            val count = cells.countOneBits()
            // An empty cell with no candidates means this branch cannot be completed, so it
            // contributes nothing.
            if (count == 0) return
            if (count < best) {
                target = index
                mask = cells
                best = count
                // A cell with one candidate cannot be beaten, so scanning stops.
                if (best == 1) break
            }
        }
        // No empty cell was found, so the grid is full and counts as one solution.
        if (target < 0) {
            tally.found += 1
            return
        }

        while (mask != 0 && tally.found < limit) {
            val digit = mask.countTrailingZeroBits()
            mask = mask and (mask - 1)
            scratch.place(target, digit)
            count(scratch, tally, limit)
            scratch.remove(target)
        }
    }

    /**
     * Shared by every level of the recursion: found accumulates solutions and nodes counts visited
     * search states against the budget.
     */
    private class Tally {
        var found: Int = 0
        var nodes: Int = 0
    }
}
