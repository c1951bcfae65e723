package com.brivivik.shudu.engine

/** Which way a pointing claim locks: from a box onto a line, or from a line onto a box. */
sealed interface PointLock {
    /**
     * Because the interface is sealed, a when over PointLock can cover both directions without an
     * else branch.
     */
    data class BoxToLine(val house: HouseKind) : PointLock   // box confined to a row/column
    data class LineToBox(val house: HouseKind) : PointLock   // row/column confined to a box
}
