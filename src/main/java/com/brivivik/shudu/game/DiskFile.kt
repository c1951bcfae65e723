/*
 * Holds the saved game state as one serializable record.
 */
package com.brivivik.shudu.game

import com.brivivik.shudu.engine.BoardKind
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to it.
 */
@Serializable
data class DiskFile(
    val version: Int = 2,
    val stats: Stats = Stats(),
    val snapshot: Snapshot? = null,
    val sawColdOpen: Boolean = false,
    val scriptWatch: ScriptWatch = ScriptWatch.auto,
    val boardKind: BoardKind = BoardKind.six,
    val sawPrivacy: Boolean = false,
)
