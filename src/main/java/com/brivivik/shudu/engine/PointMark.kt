package com.brivivik.shudu.engine

/**
 * A pointing claim: [digit] confined by [lock] to the [cells] still carrying it, so it can be erased from
 * the [erase] cells.
 */
data class PointMark(val digit: Int, val cells: List<Int>, val erase: List<Int>, val lock: PointLock)
