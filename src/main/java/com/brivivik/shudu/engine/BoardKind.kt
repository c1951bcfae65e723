/*
 * Lists the five board sizes, serialized by constant name, each with a short digit-range title and
 * a one-line rule text for display.
 */
package com.brivivik.shudu.engine

import kotlinx.serialization.Serializable

@Serializable
enum class BoardKind {
    six,
    seven,
    eight,
    nine,
    ten;

    val title: String
        get() = when (this) {
            six -> "1-6"
            seven -> "1-7"
            eight -> "1-8"
            nine -> "1-9"
            ten -> "0-9"
        }

    val rule: String
        get() = when (this) {
            six -> "6×6，宫是 2×3，数字 1 到 6。"
            seven -> "7×7，没有宫。一行、一列里 1 到 7 各出现一次。"
            eight -> "8×8，宫是 2×4，数字 1 到 8。"
            nine -> "9×9，宫是 3×3，数字 1 到 9。"
            ten -> "10×10，宫是 2×5，数字 0 到 9。"
        }
}
