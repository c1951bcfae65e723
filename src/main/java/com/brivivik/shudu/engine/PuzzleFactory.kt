/*
 * Builds a sudoku puzzle of a requested difficulty by emptying cells of a random filled grid while
 * a single solution remains, then grading each result. make drives the loop: dig produces a
 * candidate (night candidates are thinned further by deepen), accepts grades it by clue count and
 * the technique level reported by SudokuRules.solveShape, and fair checks the givens against a
 * valid, unique solution. All digging draws from one SplitMix64 generator seeded once per call.
 */
package com.brivivik.shudu.engine

import kotlin.math.roundToInt
import kotlin.random.Random

object PuzzleFactory {
    fun make(difficulty: Difficulty, kind: BoardKind = BoardKind.nine, seed: ULong? = null): Puzzle {
        // Without a seed a random one is drawn, with 0 replaced by 1.
        val initialSeed = seed ?: Random.nextLong().toULong().let { if (it == 0uL) 1uL else it }
        val rng = SplitMix64(initialSeed)
        val board = Board.of(kind)
        var best: Puzzle? = null
        // Boards above 81 cells get fewer attempts and a longer time budget; for example, a 9x9
        // night puzzle gets up to 48 attempts within 1.8 s.
        val maximumAttempts = when {
            board.cells > 81 -> if (difficulty == Difficulty.night) 12 else 8
            else -> if (difficulty == Difficulty.night) 48 else 24
        }
        val deadlineNs = System.nanoTime() + when {
            board.cells > 81 -> 2_400_000_000L
            else -> 1_800_000_000L
        }

        repeat(maximumAttempts) {
            // The deadline stops work only once a candidate exists; every later iteration then
            // returns at once without digging.
            if (best != null && System.nanoTime() > deadlineNs) return@repeat
            val candidate = dig(rng, difficulty, board)
            // best is simply the latest candidate, not the best-graded one.
            best = candidate
            if (accepts(candidate)) return candidate
        }

        best?.let {
            if (fair(it) && accepts(it)) return it
        }
        // Fallback: the last candidate if it is fair, otherwise one more dig that is returned
        // without grading.
        return best?.takeIf(::fair) ?: dig(rng, difficulty, board)
    }

    /**
     * Each difficulty needs its clue count inside band.accepted and a specific technique level;
     * noon also needs enough hidden steps, and night needs a hint walk that reaches a pair or
     * pointing move.
     */
    private fun accepts(puzzle: Puzzle): Boolean {
        val clueCount = SudokuRules.clueCount(puzzle.givens)
        val outcome = SudokuRules.solveShape(puzzle.givens, puzzle.board)
        val band = puzzle.difficulty.clueBand(puzzle.board.cells)
        return when (puzzle.difficulty) {
            Difficulty.morning ->
                outcome.level == TechniqueLevel.naked &&
                    clueCount <= band.accepted.last &&
                    clueCount >= band.accepted.first
            Difficulty.noon -> {
                // Scales the 81-cell minimum of 4 with board size, with a floor of 2; for example,
                // 144 cells gives round(7.11)=7.
                val minimumCrossBoxes = maxOf(2, (4.0 * puzzle.board.cells / 81.0).roundToInt())
                outcome.level == TechniqueLevel.hidden &&
                    outcome.hiddenSteps >= minimumCrossBoxes &&
                    clueCount <= band.accepted.last &&
                    clueCount >= band.accepted.first
            }
            Difficulty.night -> {
                outcome.level == TechniqueLevel.deeper &&
                    clueCount <= band.accepted.last &&
                    clueCount >= band.accepted.first &&
                    namesTechnique(puzzle)
            }
        }
    }

    /**
     * Replays bestMove from the givens, filling each naked or hidden single, and returns true at
     * the first pair or pointing move; a missing move, a Script reason, or board.cells moves
     * without one all give false.
     */
    private fun namesTechnique(puzzle: Puzzle): Boolean {
        val simulation = puzzle.givens.toMutableList()
        repeat(puzzle.board.cells) {
            val move = SudokuRules.bestMove(
                simulation,
                puzzle.givens,
                puzzle.solution,
                0,
                puzzle.board
            ) ?: return false
            when (move.reason) {
                is Teaching.Reason.Naked,
                is Teaching.Reason.Hidden -> simulation[move.index] = move.digit
                is Teaching.Reason.NakedPair,
                is Teaching.Reason.HiddenPair,
                is Teaching.Reason.Point -> return true
                is Teaching.Reason.Script -> return false
            }
        }
        return false
    }

    /**
     * Checks sizes, that the stored solution is solved, and that every given matches it, then
     * requires exactly one solution, with 2 as the limit that tells one answer from several.
     */
    private fun fair(puzzle: Puzzle): Boolean {
        if (puzzle.givens.size != puzzle.board.cells ||
            puzzle.solution.size != puzzle.board.cells) return false
        if (!SudokuRules.isSolved(puzzle.solution, puzzle.board)) return false
        if (!puzzle.givens.zip(puzzle.solution).all { (given, answer) ->
                given == Board.EMPTY || given == answer
            }) return false
        return SudokuRules.countSolutions(puzzle.givens, 2, puzzle.board) == 1
    }

    /**
     * Empties cells of a full random grid in shuffled order, each paired with its point-symmetric
     * mirror. Each removal is kept only if one solution remains, until the clue count reaches
     * band.target.
     */
    private fun dig(rng: SplitMix64, difficulty: Difficulty, board: Board): Puzzle {
        val solution = SudokuRules.filledGrid(board, rng)
        val grid = solution.toMutableList()
        val band = difficulty.clueBand(board.cells)
        val order = (0 until board.cells).shuffled(rng)
        val processed = HashSet<Int>()

        for (index in order) {
            if (index in processed) continue
            // The 180-degree rotation: on 81 cells, index 10 pairs with 70, and the centre 40
            // pairs with itself.
            val mirror = board.cells - 1 - index
            processed.add(index)
            // Marking the mirror keeps the pair from being tried again from its other end.
            processed.add(mirror)
            if (SudokuRules.clueCount(grid) <= band.target) break
            val samePair = index != mirror
            val afterCount = SudokuRules.clueCount(grid) - if (samePair) 2 else 1
            // Only one cell is taken when a pair would drop below target; for example, 25 clues
            // with target 24 removes one cell.
            val removePair = samePair && afterCount >= band.target
            val backupA = grid[index]
            val backupB = grid[mirror]
            grid[index] = Board.EMPTY
            if (removePair) grid[mirror] = Board.EMPTY
            if (SudokuRules.countSolutions(grid, 2, board) != 1) {
                grid[index] = backupA
                if (removePair) grid[mirror] = backupB
            }
        }

        // If nothing could be removed, the first cell whose removal keeps one solution is emptied,
        // so the puzzle has at least one blank.
        if (SudokuRules.clueCount(grid) == board.cells) {
            for (index in 0 until board.cells) {
                val keep = grid[index]
                grid[index] = Board.EMPTY
                if (SudokuRules.countSolutions(grid, 2, board) == 1) break
                grid[index] = keep
            }
        }

        val shaped = if (difficulty == Difficulty.night) {
            deepen(grid, order, board, band.floor)
        } else {
            grid
        }
        return Puzzle(shaped, solution, difficulty, board.kind)
    }

    /**
     * Runs up to 14 rounds, each removing the first removable clue or mirror pair in order while
     * one solution remains. It stops when solveShape reports deeper, the clue count reaches floor,
     * or no clue can go.
     */
    private fun deepen(
        base: List<Int>,
        order: List<Int>,
        board: Board,
        floor: Int
    ): List<Int> {
        var current = base.toMutableList()
        var attempts = 0
        while (SudokuRules.solveShape(current, board).level != TechniqueLevel.deeper && attempts < 14) {
            attempts += 1
            val clueCount = SudokuRules.clueCount(current)
            if (clueCount <= floor) break
            var changed = false
            for (index in order) {
                if (current[index] == Board.EMPTY) continue
                val mirror = board.cells - 1 - index
                // A pair needs a filled mirror and two removals that stay at or above floor; a
                // single removal is always allowed, since a round starts only above floor.
                val wantsPair = mirror != index &&
                    clueCount - 2 >= floor &&
                    current[mirror] != Board.EMPTY
                val backupA = current[index]
                val backupB = current[mirror]
                current[index] = Board.EMPTY
                if (wantsPair) current[mirror] = Board.EMPTY
                if (SudokuRules.countSolutions(current, 2, board) != 1) {
                    current[index] = backupA
                    if (wantsPair) current[mirror] = backupB
                    continue
                }
                changed = true
                break
            }
            if (!changed) break
        }
        return current
    }
}
