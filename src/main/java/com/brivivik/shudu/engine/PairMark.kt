package com.brivivik.shudu.engine

/** Two cells sharing two digits within one house. */
data class PairMark(val house: HouseKind, val cells: List<Int>, val digits: List<Int>)
