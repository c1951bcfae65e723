/*
 * Records one deduction step: the digit placed at a cell index and the technique that justified
 * it, and lit turns that reason into the cells to highlight.
 */
package com.brivivik.shudu.engine

/// 推导记录：在哪一格填哪个数，以及依据的技法。
data class Teaching(val index: Int, val digit: Int, val reason: Reason) {

    /**
     * Hidden also records the kind of house that held the digit, and the pair and pointing reasons
     * carry a mark instead of a digit.
     */
    sealed interface Reason {
        data class Naked(val digit: Int) : Reason
        data class Hidden(val digit: Int, val house: HouseKind) : Reason
        data class Script(val digit: Int) : Reason
        data class NakedPair(val mark: PairMark) : Reason
        data class HiddenPair(val mark: PairMark) : Reason
        data class Point(val mark: PointMark) : Reason
    }

    /// 该亮的格：数对取标记里的格，指向再加上被排除的格，其余只亮目标格。
    val lit: List<Int>
        get() = when (val r = reason) {
            is Reason.NakedPair -> r.mark.cells
            is Reason.HiddenPair -> r.mark.cells
            is Reason.Point -> r.mark.cells + r.mark.erase
            else -> listOf(index)
        }
}
