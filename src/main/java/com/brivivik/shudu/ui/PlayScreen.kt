package com.brivivik.shudu.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.shudu.engine.Board
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.game.GameSession
import com.brivivik.shudu.game.ScriptWatch
import com.brivivik.shudu.game.SessionClock
import com.brivivik.shudu.game.StudioStore
import kotlinx.coroutines.delay

// 舞台：一局数独。上面是返回、盘面和计时，中间是棋盘，下面是数字键和工具。
@Composable
fun PlayScreen(studio: StudioStore, session: GameSession) {
    val focus = remember { FocusRequester() }
    val view = LocalView.current
    LaunchedEffect(Unit) { focus.requestFocus() }
    // A new spoken line (a new id) is read out by the screen reader.
    LaunchedEffect(session.line.id) {
        if (session.line.spoken) view.announceForAccessibility(session.line.text)
    }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                val digit = event.utf16CodePoint.toChar().digitToIntOrNull()
                when {
                    event.key == Key.DirectionUp -> session.moveSelection(-1, 0)
                    event.key == Key.DirectionDown -> session.moveSelection(1, 0)
                    event.key == Key.DirectionLeft -> session.moveSelection(0, -1)
                    event.key == Key.DirectionRight -> session.moveSelection(0, 1)
                    event.key == Key.Delete || event.key == Key.Backspace -> session.erase()
                    digit != null -> session.input(digit)
                    else -> return@onKeyEvent false
                }
                true
            },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .widthIn(max = 560.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TopBar(studio, session)
            ChipRow(BoardKind.entries.map { it.title }, session.kind.ordinal) { studio.askKind(BoardKind.entries[it]) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("指出错误", color = Theme.cream, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Box(Modifier.weight(1f)) {
                    ChipRow(ScriptWatch.entries.map { it.title }, studio.scriptWatch.ordinal) {
                        studio.applyScriptWatch(ScriptWatch.entries[it])
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DirectorMascot(session.mood, 48.dp)
                Text(session.line.text, color = Theme.cream, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            if (session.isIntermission) Intermission(session) else BoardGrid(session)
            DigitKeys(session)
            Tools(session)
        }

        if (studio.redealArmed) RedealCard(studio, session)
        if (session.showPremiere) PremiereCard(studio, session)
    }
}

@Composable
private fun TopBar(studio: StudioStore, session: GameSession) {
    // 棋钟走着时每秒刷新一次；停了就停在那一刻
    var clock by remember { mutableStateOf("") }
    LaunchedEffect(session, session.runningSince) {
        do { clock = SessionClock.string(session.displayElapsed); delay(1000) } while (session.runningSince != null)
    }
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BarText("返回") { studio.leaveToLobby() }
        Column(Modifier.weight(1f)) {
            Text("${session.kind.title} · ${session.difficulty.title}", color = Theme.gold, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text(
                "$clock · 错 ${session.mistakes}",
                color = Theme.cream,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        BarText("暂停") { session.pause() }
        BarText("设置") { studio.showSettings = true }
        BarText("⚙") { studio.askRedeal() }
    }
}

@Composable
private fun BarText(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .border(1.5.dp, Theme.gold, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Theme.cream,
        fontSize = 15.sp,
        fontWeight = FontWeight.Black,
    )
}

// One row of gold chips; exactly one reads selected.
@Composable
private fun ChipRow(labels: List<String>, selectedIndex: Int, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { index, label ->
            val isOn = index == selectedIndex
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(if (isOn) Theme.gold else Color.White.copy(alpha = 0.06f))
                    .border(1.5.dp, if (isOn) Theme.ink else Theme.gold.copy(alpha = 0.7f), CircleShape)
                    .clickable { onPick(index) }
                    .padding(vertical = 6.dp),
                color = if (isOn) Theme.ink else Theme.cream,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun BoardGrid(session: GameSession) {
    val board = session.board
    val flash = remember { Animatable(0f) }
    // Each new flashToken plays the flash again.
    LaunchedEffect(session.flashToken) {
        if (session.flashCells.isEmpty()) return@LaunchedEffect
        flash.snapTo(1f)
        flash.animateTo(0f, tween(900))
    }
    val selected = session.selected
    val selectedValue = session.values[selected]
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .border(3.dp, Theme.ink, RoundedCornerShape(6.dp))
            .padding(3.dp),
    ) {
        Column(Modifier.fillMaxSize()) {
            for (row in 0 until board.order) {
                Row(Modifier.weight(1f)) {
                    for (col in 0 until board.order) {
                        val index = row * board.order + col
                        Cell(
                            session, index, row, col,
                            peer = index in board.peers[selected],
                            same = selectedValue != Board.EMPTY && session.values[index] == selectedValue,
                            flash = if (index in session.flashCells) flash.value else 0f,
                            modifier = Modifier.weight(1f).fillMaxSize(),
                        )
                    }
                }
            }
        }
        // 格线：宫与宫之间加粗，1-7 没有宫
        Canvas(Modifier.fillMaxSize()) {
            val step = size.width / board.order
            for (line in 1 until board.order) {
                val thick = board.hasBoxes && (line % board.boxCols == 0)
                val thickRow = board.hasBoxes && (line % board.boxRows == 0)
                val x = step * line
                drawLine(Theme.ink, Offset(x, 0f), Offset(x, size.height), if (thick) 5f else 1.5f)
                drawLine(Theme.ink, Offset(0f, x), Offset(size.width, x), if (thickRow) 5f else 1.5f)
            }
        }
    }
}

@Composable
private fun Cell(
    session: GameSession,
    index: Int,
    row: Int,
    col: Int,
    peer: Boolean,
    same: Boolean,
    flash: Float,
    modifier: Modifier,
) {
    val board = session.board
    val value = session.values[index]
    val given = session.givens[index] != Board.EMPTY
    val wrong = session.showsWrong(index)
    val isSelected = session.selected == index
    val paperColor = when {
        wrong -> Theme.ngWash
        isSelected -> Theme.gold
        same -> Theme.same
        peer -> Theme.peer
        given -> Theme.givenPaper
        else -> Theme.emptyPaper
    }
    Box(
        modifier
            .background(paperColor)
            .background(Theme.gold.copy(alpha = flash * 0.7f))
            .then(
                when {
                    session.clashes(index) -> Modifier.border(2.5.dp, Theme.ng)
                    index in session.litCells -> Modifier.border(2.5.dp, Theme.grease)
                    else -> Modifier
                }
            )
            .clickable { session.select(index) }
            .clearAndSetSemantics(PlayScreenSemanticsLambda(session, index, isSelected, row, col, given)),
        contentAlignment = Alignment.Center,
    ) {
        if (value != Board.EMPTY) {
            Text(
                "$value",
                color = when {
                    given -> Theme.ink
                    wrong -> Theme.ng
                    else -> Theme.grease
                },
                fontSize = if (board.order > 8) 18.sp else 22.sp,
                fontWeight = if (given) FontWeight.Black else FontWeight.Bold,
            )
        } else if (session.notes[index] != 0) {
            // 铅笔记号：按 noteColumns 排成小方阵
            Column(Modifier.fillMaxSize().padding(1.dp), verticalArrangement = Arrangement.SpaceEvenly) {
                for (line in board.digits.chunked(board.noteColumns)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        for (digit in board.digits.take(board.noteColumns).indices) {
                            val shown = line.getOrNull(digit)?.takeIf { session.notes[index] and (1 shl it) != 0 }
                            Text(shown?.toString() ?: " ", color = Theme.pencil, fontSize = 7.sp, lineHeight = 8.sp)
                        }
                    }
                }
            }
        }
    }
}

// Applies the semantics of one board cell.
class PlayScreenSemanticsLambda(
    private val session: GameSession,
    private val index: Int,
    private val selected: Boolean,
    private val row: Int,
    private val col: Int,
    private val readOnly: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    /**
     * Cell state captured at construction is forwarded unchanged, with the receiver passed last.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    cellSemantics(session, index, selected, row, col, readOnly, receiver)
    }
}

/** What a screen reader needs of one cell: where it is, what it holds, and a click that selects it. */
fun cellSemantics(
    session: GameSession,
    index: Int,
    selected: Boolean,
    row: Int,
    col: Int,
    readOnly: Boolean,
    receiver: SemanticsPropertyReceiver,
) {
    val value = session.values.getOrElse(index) { Board.EMPTY }
    receiver.contentDescription = "第${row + 1}行第${col + 1}列，" + if (value == Board.EMPTY) "空" else "$value"
    receiver.stateDescription = (if (readOnly) "题目给的" else "可以填") + if (selected) "，已选中" else ""
    receiver.selected = selected
    receiver.onClick(label = "选中") { session.select(index); true }
}

@Composable
private fun DigitKeys(session: GameSession) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (digit in session.board.digits) {
            val left = session.remaining(digit)
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (left > 0) Theme.cream else Theme.cream.copy(alpha = 0.4f))
                    .border(2.dp, Theme.ink, RoundedCornerShape(10.dp))
                    .clickable { session.input(digit) }
                    .clearAndSetSemantics {
                        contentDescription = "$digit"
                        stateDescription = "还差 $left 个"
                        role = Role.Button
                        onClick { session.input(digit); true }
                    }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("$digit", color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("$left", color = Theme.pencil, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun Tools(session: GameSession) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ToolKey(if (session.notesMode) "笔记：开" else "笔记：关", session.notesMode) { session.toggleNotes() }
        ToolKey("候选", false) { session.fillCandidates() }
        ToolKey("擦除", false) { session.erase() }
        ToolKey("撤销", false) { session.undo() }
        ToolKey("提示 ${session.hintsLeft}", session.pendingHint != null) { session.hint() }
    }
}

@Composable
private fun RowScope.ToolKey(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .weight(1f)
            .clip(CircleShape)
            .background(if (on) Theme.gold else Theme.cream)
            .border(2.dp, Theme.ink, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        color = Theme.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

// 幕间休息：棋盘藏起来，只剩一张卡
@Composable
private fun Intermission(session: GameSession) {
    Column(
        Modifier.fillMaxWidth().aspectRatio(1f).paper().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DirectorMascot(session.mood, 76.dp)
        Text("幕间休息", color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text("计时停了，棋盘先收起来。", color = Theme.ink, fontSize = 15.sp)
        GoldButton("继续", action = { session.resume() })
    }
}

@Composable
private fun RedealCard(studio: StudioStore, session: GameSession) {
    val kind = studio.switchKind ?: session.kind
    ScrimCard {
        Text("重新出题", color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(
            "换一道新的 ${kind.title} ${session.difficulty.title}，这题的进度不留。",
            color = Theme.ink,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        GoldButton("换新题", action = { studio.commitRedeal() })
        InkButton("接着做这题") { studio.cancelRedeal() }
    }
}

// 谢幕卡：星数、用时、错数
@Composable
private fun PremiereCard(studio: StudioStore, session: GameSession) {
    ScrimCard {
        DirectorMascot(session.mood, 76.dp)
        Text(session.premiereTitle, color = Theme.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(3) { star ->
                CelStar(Modifier.size(30.dp), if (star < session.stars) Theme.gold else Theme.ink, outline = star >= session.stars)
            }
        }
        Text(
            "用时 ${SessionClock.string(session.displayElapsed)} · 错 ${session.mistakes}",
            color = Theme.ink,
            fontSize = 16.sp,
            fontFamily = FontFamily.Monospace,
        )
        GoldButton("再来一局", action = { studio.playAgain() })
        InkButton("回首页") { studio.leaveToLobby() }
    }
}
