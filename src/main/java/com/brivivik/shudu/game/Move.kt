/*
 * Serializable record of a cell index and value with notes, counters and PeerNote entries;
 * bulkNotes defaults to null.
 */
package com.brivivik.shudu.game

import kotlinx.serialization.Serializable

@Serializable
data class Move(
    val index: Int,
    val value: Int,
    val notes: Int,
    val mistakes: Int,
    val hintsLeft: Int,
    val peers: List<PeerNote>,
    val bulkNotes: List<Int>? = null
)
