package com.brivivik.shudu.engine

/**
 * A generated puzzle: the givens to display, the full solution, and both tags. The geometry it lives on is
 * [kind]; [board] rebuilds the matching [Board] from that tag.
 */
data class Puzzle(
    val givens: List<Int>,
    val solution: List<Int>,
    val difficulty: Difficulty,
    val kind: BoardKind,
) {
    /** The board geometry this puzzle is laid out on. */
    val board: Board get() = Board.of(kind)
}
