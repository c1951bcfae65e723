package com.brivivik.shudu.engine

import com.brivivik.shudu.engine.Teaching.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {
    private val nine = SudokuRules.sampleSolution

    @Test
    fun everyKindAndDifficultyDealsAFairUniquePuzzle() {
        for (kind in BoardKind.entries) for (difficulty in Difficulty.entries) {
            val puzzle = PuzzleFactory.make(difficulty, kind, 11uL)
            val board = Board.of(kind)
            assertTrue("$kind $difficulty", SudokuRules.isSolved(puzzle.solution, board))
            assertTrue(puzzle.givens.indices.all { puzzle.givens[it] == -1 || puzzle.givens[it] == puzzle.solution[it] })
            assertTrue(puzzle.givens.contains(-1))
            assertEquals(1, SudokuRules.countSolutions(puzzle.givens, 2, board))
        }
    }

    @Test
    fun theGeneratorStaysInsideItsRange() {
        // A range of one asks for zero bits.
        assertEquals(5, SplitMix64(11uL).nextInt(5, 6))
    }

    @Test
    fun solvedGridsAndSolutionCounts() {
        assertTrue(SudokuRules.isSolved(nine))
        assertFalse(SudokuRules.isSolved(nine.toMutableList().also { it[0] = it[1] }))
        assertFalse(SudokuRules.isSolved(nine.drop(1)))
        assertFalse(SudokuRules.isSolved(nine.toMutableList().also { it[0] = -1 }))
        val open = List(81) { -1 }
        assertEquals(2, SudokuRules.countSolutions(open, 2))
        assertEquals(0, SudokuRules.countSolutions(open, 0))
        assertEquals(1, SudokuRules.countSolutions(nine.toMutableList().also { it[0] = -1 }, 5))
    }

    @Test
    fun candidatesClashesAndCompletedHouses() {
        val grid = nine.toMutableList().also { it[0] = -1; it[10] = -1 }
        assertEquals(1 shl 1, SudokuRules.candidateMask(grid, 0, Board.nine))
        assertEquals(0, SudokuRules.candidateMask(grid, 1, Board.nine))
        // Row first, then column, then box.
        val sparse = MutableList(81) { -1 }.also { it[2] = 8; it[18] = 8; it[9] = 6; it[10] = 7 }
        assertEquals(HouseKind.row, SudokuRules.conflictHouse(sparse, 0, 8))
        assertEquals(HouseKind.column, SudokuRules.conflictHouse(sparse, 0, 6))
        assertEquals(HouseKind.box, SudokuRules.conflictHouse(sparse, 0, 7))
        assertNull(SudokuRules.conflictHouse(sparse, 0, 1))
        grid[0] = 1
        assertEquals(listOf(HouseKind.row, HouseKind.column), SudokuRules.completedHouses(grid, nine, 0).map { it.first })
        grid[10] = 5
        assertEquals(3, SudokuRules.completedHouses(grid, nine, 10).size)
        grid[10] = 6
        assertTrue(SudokuRules.completedHouses(grid, nine, 10).isEmpty())
    }

    @Test
    fun bestMoveTriesTheSimplestTechniqueFirstAndIgnoresWrongEntries() {
        // Naked whenever a cell has one candidate; otherwise hidden; pairs and pointing only when
        // no single is left; the answer is revealed only when nothing applies.
        val seen = mutableSetOf<String>()
        for (seed in 1uL..120uL) {
            val rng = SplitMix64(seed)
            val answer = SudokuRules.filledGrid(Board.nine, rng)
            val givens = answer.toMutableList().also { g -> (0 until 81).shuffled(rng).take(58).forEach { g[it] = -1 } }
            val move = SudokuRules.bestMove(givens, givens, answer, 0, Board.nine)!!
            val empties = givens.indices.filter { givens[it] == -1 }
            val naked = empties.any { SudokuRules.candidateMask(givens, it, Board.nine).countOneBits() == 1 }
            val hidden = (Board.nine.rows + Board.nine.cols + Board.nine.boxes).any { house ->
                Board.nine.digits.any { d -> house.count { givens[it] == -1 && SudokuRules.candidateMask(givens, it, Board.nine) and (1 shl d) != 0 } == 1 }
            }
            seen += move.reason::class.simpleName!!
            when (move.reason) {
                is Reason.Naked -> assertTrue(naked)
                is Reason.Hidden -> assertFalse(naked)
                else -> assertFalse(naked || hidden)
            }
            // A wrong entry in another cell is read as empty.
            val other = empties.first { it != move.index }
            val wrong = givens.toMutableList().also { it[other] = Board.nine.digits.first { d -> d != answer[other] } }
            assertEquals(move, SudokuRules.bestMove(wrong, givens, answer, 0, Board.nine))
        }
        assertTrue(seen.containsAll(listOf("Naked", "Hidden")))
        assertEquals(Reason.Script(nine[0]), SudokuRules.bestMove(List(81) { -1 }, List(81) { -1 }, nine, 0)!!.reason)
    }

    @Test
    fun boardGeometry() {
        assertEquals(listOf(12, 12, 17, 20, 22), BoardKind.entries.map { Board.of(it).peers[0].size })
        assertEquals(listOf(6, 0, 8, 9, 10), BoardKind.entries.map { Board.of(it).boxes.size })
        assertFalse(Board.seven.hasBoxes)
        assertEquals(listOf(0, 1, 2, 6, 7, 8), Board.six.boxes[0])
        assertEquals(listOf(0, 1, 2, 3, 8, 9, 10, 11), Board.eight.boxes[0])
        assertEquals(4, Board.nine.boxIndex(40))
        assertEquals(0x3FF, Board.ten.mask)
    }
}
