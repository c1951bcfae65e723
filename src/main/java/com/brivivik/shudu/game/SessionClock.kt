/*
 * Formats a count of seconds as zero-padded minutes:seconds text or as a spoken
 * minutes-and-seconds string.
 */
package com.brivivik.shudu.game

import kotlin.math.floor
import kotlin.math.max

object SessionClock {
    fun string(interval: Double): String {
        // Floors fractions and clamps negatives to 0, so 125.9 gives 02:05 and -3 gives 00:00.
        val seconds = max(0, floor(interval).toInt())
        val minutes = seconds / 60
        val remaining = seconds % 60
        return "%02d:%02d".format(minutes, remaining)
    }

    fun spoken(interval: Double): String {
        val seconds = max(0, floor(interval).toInt())
        val minutes = seconds / 60
        val remaining = seconds % 60
        return "${minutes}分${remaining}秒"
    }
}
