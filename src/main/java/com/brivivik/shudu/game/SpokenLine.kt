/*
 * Holds an id, some text and a spoken flag as a serializable, immutable data value.
 */
package com.brivivik.shudu.game

import kotlinx.serialization.Serializable

@Serializable
data class SpokenLine(
    val id: Int,
    val text: String,
    val spoken: Boolean,
)
