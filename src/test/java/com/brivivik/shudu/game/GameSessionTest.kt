/*
 * Exercises GameSession directly, with no UI, on puzzles built from seeded solution grids. A 1-6
 * helper opens chosen cells of a fixed SplitMix64(1) grid. sessionAt plays a 1-9 puzzle forward
 * through singles until the engine's best move is a pair or pointing technique, then starts a
 * session from a Snapshot of that position. Tests call select, input, hint and undo in the order a
 * player would, then read mistakes, hintsLeft, notes, stars and the caption line.
 */
package com.brivivik.shudu.game

import com.brivivik.shudu.engine.Board
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.Puzzle
import com.brivivik.shudu.engine.SplitMix64
import com.brivivik.shudu.engine.SudokuRules
import com.brivivik.shudu.engine.Teaching
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.reflect.KClass

class GameSessionTest {
    /**
     * Seeded with 1, so every test in this class works on the same 6×6 answer.
     */
    private val solution = SudokuRules.filledGrid(Board.six, SplitMix64(1uL))

    /** A 1-6 game whose cells in [open] are empty; the rest are givens. */
    private fun session(vararg open: Int) =
        GameSession(Puzzle(solution.mapIndexed { i, v -> if (i in open) -1 else v }, solution, Difficulty.noon, BoardKind.six))

    @Test
    fun wrongEntriesCountAndCorrectingRefunds() {
        // With every 1 and 2 open, a 1 cell can take a 2 without a clash.
        val s = session(*solution.indices.filter { solution[it] <= 2 }.toIntArray())
        // indexOf gives the first cell whose answer is 1. That cell and every 2 are open, so
        // typing 2 there is wrong but meets no 2 in any house.
        val cell = solution.indexOf(1)
        s.select(cell)
        s.input(2)
        assertEquals(1, s.mistakes)
        assertTrue(s.showsWrong(cell) && !s.clashes(cell))
        assertEquals("这个数不对。", s.line.text)
        // Typing the right digit over the wrong one takes the mistake back.
        s.input(1)
        assertEquals(0, s.mistakes)
        assertEquals("这格改对了。", s.line.text)

        // A clash counts even with the check off.
        val t = session(0, 1, 2, 3, 4, 5, 6)
        t.scriptCheck = false
        t.select(6)
        t.input(solution[7])
        assertEquals(1, t.mistakes)
        assertTrue(t.showsWrong(6) && t.clashes(6))
        assertEquals("这一行已经有一个 ${solution[7]}。", t.line.text)
    }

    @Test
    fun undoRefundsHintAndHintsRunOut() {
        val s = session(0, 1, 2)
        // The first hint only lights its move and the second applies it, so one hint is spent and
        // 3 becomes 2.
        s.hint(); s.hint()
        assertEquals(2, s.hintsLeft)
        s.undo()
        assertEquals(3, s.hintsLeft)
        s.hintsLeft = 0
        s.hint()
        // With no hints left, the refusal is spoken; a second press is not spoken again.
        assertEquals(SpokenLine(s.line.id, "提示用完了。", true), s.line)
        s.hint()
        assertFalse(s.line.spoken)
    }

    @Test
    fun starsByMistakesAndHints() {
        val s = session(0)
        // These cases pin the star rule: no mistakes with all 3 hints gives 3, one mistake or two
        // hints used drops to 2, and two mistakes drops to 1.
        fun stars(mistakes: Int, hintsLeft: Int): Int { s.mistakes = mistakes; s.hintsLeft = hintsLeft; return s.stars }
        assertEquals(3, stars(0, 3))
        assertEquals(2, stars(1, 2))
        assertEquals(2, stars(0, 1))
        assertEquals(1, stars(2, 2))
        assertEquals("完成", s.premiereTitle)
    }

    /** A 1-9 game at the first point where the best hint is a [reason], found by playing singles. */
    private fun sessionAt(reason: KClass<out Teaching.Reason>): Pair<GameSession, Teaching> {
        // Seeds 1 to 400 are tried in turn, each blanking 56 of 81 cells. A seed whose first
        // non-single move is some other technique is abandoned.
        for (seed in 1uL..400uL) {
            val rng = SplitMix64(seed)
            val answer = SudokuRules.filledGrid(Board.nine, rng)
            val givens = answer.toMutableList().also { g -> (0 until 81).shuffled(rng).take(56).forEach { g[it] = -1 } }
            val values = givens.toMutableList()
            while (true) {
                val move = SudokuRules.bestMove(values, givens, answer, 0, Board.nine) ?: break
                // Singles go straight into values and givens stay unchanged, so the session sees
                // them as player entries.
                if (move.reason is Teaching.Reason.Naked || move.reason is Teaching.Reason.Hidden) { values[move.index] = move.digit; continue }
                if (!reason.isInstance(move.reason)) break
                // The session starts with all notes zero and three hints, which is why one
                // lit-and-applied hint later leaves 2.
                val snapshot = Snapshot(givens, answer, values, List(81) { 0 }, 0, Difficulty.night, BoardKind.nine, 0, 3, false, 0.0, "", emptyList())
                return GameSession(snapshot) to move
            }
        }
        error("no $reason found")
    }

    private fun candidates(s: GameSession, cell: Int) = SudokuRules.candidateMask(s.values, cell, s.board)

    @Test
    fun pairAndPointingHintsWriteNotesInOneUndoableStep() {
        val (naked, nakedMove) = sessionAt(Teaching.Reason.NakedPair::class)
        naked.hint(); naked.hint()
        val pair = (nakedMove.reason as Teaching.Reason.NakedPair).mark
        // Digit d is bit 1 shl d, so a pair of 3 and 7 gives 8 + 128 = 136.
        val bits = pair.digits.sumOf { 1 shl it }
        for (cell in pair.cells) assertEquals(bits, naked.notes[cell])
        // Every other empty cell in the pair's house keeps its candidates with both pair digits
        // removed.
        for (cell in SudokuRules.houseCells(pair.house, pair.cells[0], naked.board) - pair.cells.toSet()) {
            if (naked.values[cell] == -1) assertEquals(candidates(naked, cell) and bits.inv(), naked.notes[cell])
        }
        assertEquals(2, naked.hintsLeft)
        // A single undo clears all those notes, so the pair hint wrote them as one step.
        naked.undo()
        assertTrue(naked.notes.all { it == 0 })

        val (hidden, hiddenMove) = sessionAt(Teaching.Reason.HiddenPair::class)
        hidden.hint(); hidden.hint()
        val kept = (hiddenMove.reason as Teaching.Reason.HiddenPair).mark
        // The hidden-pair cells keep only the pair digits among their candidates.
        for (cell in kept.cells) assertEquals(candidates(hidden, cell) and kept.digits.sumOf { 1 shl it }, hidden.notes[cell])

        val (point, pointMove) = sessionAt(Teaching.Reason.Point::class)
        point.hint(); point.hint()
        val mark = (pointMove.reason as Teaching.Reason.Point).mark
        // Each cell the pointing move names loses just that digit from its candidates.
        for (cell in mark.erase) assertEquals(candidates(point, cell) and (1 shl mark.digit).inv(), point.notes[cell])
        assertEquals("铅笔上擦掉了 ${mark.digit}。", point.line.text)
    }
}
