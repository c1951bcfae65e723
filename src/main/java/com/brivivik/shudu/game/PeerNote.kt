/*
 * Serializable pair of a cell index and its notes value, used in Move.peers.
 */
package com.brivivik.shudu.game

import kotlinx.serialization.Serializable

@Serializable
data class PeerNote(
    val index: Int,
    val notes: Int
)
