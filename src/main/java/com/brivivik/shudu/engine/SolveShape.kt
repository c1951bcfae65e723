/*
 * Value holding a count of hidden steps and a technique level.
 */
package com.brivivik.shudu.engine

data class SolveShape(
    val hiddenSteps: Int,
    val level: TechniqueLevel
)
