/*
 * Stores a serializable saved game and checks one after loading. legacy rewrites nine-kind cell
 * lists, and playable rejects any snapshot whose sizes, ranges or givens disagree with the Board
 * for its kind.
 */
package com.brivivik.shudu.game

import com.brivivik.shudu.engine.Board
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.SudokuRules
import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(
    val givens: List<Int>,
    val solution: List<Int>,
    val values: List<Int>,
    val notes: List<Int>,
    val selected: Int,
    val difficulty: Difficulty,
    val kind: BoardKind = BoardKind.nine,
    val mistakes: Int,
    val hintsLeft: Int,
    val notesMode: Boolean,
    val banked: Double,
    val caption: String,
    val undo: List<Move>,
) {
    /**
     * Other kinds are returned unchanged. For nine boards, zero entries in givens, solution and
     * values become Board.EMPTY, while notes and every other field are kept as they are.
     */
    fun legacy(): Snapshot {
        if (kind != BoardKind.nine) return this
        return copy(
            givens = givens.legacyCells(),
            solution = solution.legacyCells(),
            values = values.legacyCells(),
        )
    }

    companion object {
        fun playable(snapshot: Snapshot): Boolean {
            val board = Board.of(snapshot.kind)
            // Every list must have one entry per cell, hintsLeft must be 0 to 3, and solution must
            // pass SudokuRules.isSolved.
            if (snapshot.givens.size != board.cells || snapshot.solution.size != board.cells ||
                snapshot.values.size != board.cells || snapshot.notes.size != board.cells ||
                snapshot.selected !in 0 until board.cells || snapshot.hintsLeft !in 0..<4 ||
                snapshot.mistakes < 0 || !SudokuRules.isSolved(snapshot.solution, board)
            ) return false
            for (i in 0 until board.cells) {
                val given = snapshot.givens[i]
                val value = snapshot.values[i]
                // A given cell must equal its solution digit, and the value shown there must equal
                // the given.
                if (given != Board.EMPTY && (given != snapshot.solution[i] || value != given)) return false
                if (value != Board.EMPTY && value !in board.digits) return false
                if (given != Board.EMPTY && given !in board.digits) return false
                // Each cell's notes must fit in 16 bits.
                if (snapshot.notes[i] !in 0 until 65536) return false
            }
            return true
        }
    }
}

/**
 * Maps each 0 to Board.EMPTY and keeps all other entries.
 */
private fun List<Int>.legacyCells() = map { if (it == 0) Board.EMPTY else it }
