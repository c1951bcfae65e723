package com.brivivik.shudu.game

import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty

/// 「请下一盘」。
data class DealRequest(val kind: BoardKind, val difficulty: Difficulty)
