package com.brivivik.shudu.engine

/**
 * The kind of house a hint works in: a row, a column, or a box.
 */
enum class HouseKind { row, column, box }
