package com.brivivik.shudu.engine

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * Tags describing where a puzzle sits on the difficulty ladder, ordered by the solving technique it calls for.
 */
@Serializable
enum class Difficulty {
    /**
     * kotlinx.serialization stores these constants by name, so renaming one changes the stored
     * form.
     */
    morning, noon, night;

    /** Display name of the grade. */
    val title: String
        get() = when (this) {
            morning -> "简单"
            noon -> "普通"
            night -> "困难"
        }

    /** Short caption naming the technique this grade calls for. */
    val subtitle: String
        get() = when (this) {
            morning -> "唯一候选"
            noon -> "隐藏数"
            night -> "数对"
        }

    /** One-line description of what this grade asks; [boxed] says whether the board has boxes. */
    fun blurb(boxed: Boolean): String = when (this) {
        morning -> "空格里往往只剩一个能填的数"
        noon -> if (boxed) "要在一行、一列或一宫里把那个数找出来" else "要在一行或一列里把那个数找出来"
        night -> if (boxed) "单格不够，要看数对或区块" else "单格不够，要看数对"
    }

    /**
     * Scales by cells/81 and rounds to nearest. On 36 cells, 40 becomes 17.78, rounded to 18.
     */
    private fun Int.scaleTo(cells: Int): Int = (this.toDouble() * cells / 81.0).roundToInt()

    /** The clue band for a board of [cells] cells: the classic 81-cell counts scaled onto this board. */
    fun clueBand(cells: Int): ClueBand = when (this) {
        // Each floor equals the low end of its accepted range. On 36 cells this band is target 18,
        // accepted 16..20, floor 16.
        morning -> ClueBand(target = 40.scaleTo(cells), accepted = 36.scaleTo(cells)..44.scaleTo(cells), floor = 36.scaleTo(cells))
        noon -> ClueBand(target = 32.scaleTo(cells), accepted = 29.scaleTo(cells)..36.scaleTo(cells), floor = 29.scaleTo(cells))
        night -> ClueBand(target = 25.scaleTo(cells), accepted = 20.scaleTo(cells)..30.scaleTo(cells), floor = 20.scaleTo(cells))
    }
}
