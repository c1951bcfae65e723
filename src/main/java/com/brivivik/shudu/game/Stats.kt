package com.brivivik.shudu.game

import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import kotlinx.serialization.Serializable

/** Cumulative statistics. A fresh instance starts from zero. */
@Serializable
data class Stats(
    var completions: Int = 0,
    var streak: Int = 0,
    var lastDay: String = "",
    var bestSeconds: Map<String, Int> = emptyMap()
) {

    /**
     * The statistics that result from completing a board on `day`. Completing several boards on
     * the same day raises the count but never the streak.
     */
    fun record(
        day: String,
        yesterday: String,
        seconds: Int,
        stars: Int,
        difficulty: Difficulty,
        kind: BoardKind
    ): Stats {
        // The same day keeps the streak, and the day after lastDay extends it (4 becomes 5). Any
        // other case restarts it at 1.
        val newStreak = when {
            lastDay == day -> streak
            lastDay.isNotEmpty() && lastDay == yesterday -> streak + 1
            else -> 1
        }
        val key = key(kind, difficulty)
        // The map is copied before it is changed, so this instance's bestSeconds stays as it was.
        return copy(
            completions = completions + 1,
            streak = newStreak,
            lastDay = day,
            bestSeconds = bestSeconds.toMutableMap().also { map ->
                if (stars == 3 && (map[key] == null || seconds < map[key]!!)) {
                    // Only three-star finishes count. The time is stored when the key has none
                    // yet, or when it beats the stored one.
                    map[key] = seconds
                }
            }
        )
    }

    companion object {
        // Key of a bestSeconds entry: the enum names of kind and difficulty joined by a dot.
        fun key(kind: BoardKind, difficulty: Difficulty): String =
            "${kind.name}.${difficulty.name}"
    }
}
