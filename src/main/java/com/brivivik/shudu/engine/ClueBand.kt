package com.brivivik.shudu.engine

/**
 * The clue band a difficulty grades within on one board: the [target] clue count, the [accepted] range
 * of clue counts, and the [floor] below which no clues are removed.
 */
data class ClueBand(
    val target: Int,
    val accepted: IntRange,
    val floor: Int,
)
