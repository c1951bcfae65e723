package com.brivivik.shudu.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import com.brivivik.shudu.game.GameSession

// Applies the semantics of one board cell.
class PlayScreenSemanticsLambda(
    private val session: GameSession,
    private val index: Int,
    private val value: Boolean,
    private val row: Int,
    private val col: Int,
    private val _readOnly: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    /**
     * Cell state captured at construction is forwarded unchanged, with the receiver passed last.
     */
    override fun invoke(p1: SemanticsPropertyReceiver) {
    houseSemantics(session, index, value, row, col, _readOnly, p1)
    }
}
