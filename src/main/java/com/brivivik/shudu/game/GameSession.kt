/*
 * Holds the whole state of one sudoku game as Compose snapshot state, so any UI that reads it
 * recomposes when it changes. Each player action checks `locked`, clears a shown hint, records an
 * undo `Move` through `push` before it changes `values` or `notes`, then updates the caption and
 * mood and calls `onChange`. Hints take two presses: the first stores `pendingHint` and highlights
 * its cells, and a second press with an equal move applies it through `apply`. Play time is
 * `banked` seconds plus the span since `runningSince`. `sleep` and `wake` start and stop that
 * clock, and `finish` freezes it. `snapshot` and the `Snapshot` constructor let a game be saved
 * and resumed.
 */
package com.brivivik.shudu.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brivivik.shudu.engine.Board
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.HouseKind
import com.brivivik.shudu.engine.PointLock
import com.brivivik.shudu.engine.PointMark
import com.brivivik.shudu.engine.Puzzle
import com.brivivik.shudu.engine.SudokuRules
import com.brivivik.shudu.engine.Teaching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The primary constructor is private, and both public constructors pass `running = true`, so every
 * session starts with its clock running.
 */
class GameSession private constructor(
    givens: List<Int>,
    solution: List<Int>,
    values: List<Int>,
    notes: List<Int>,
    selected: Int,
    difficulty: Difficulty,
    kind: BoardKind,
    running: Boolean
) {

    /**
     * `toList` copies the list, so later changes to the caller's list do not reach the session.
     */
    val givens: List<Int> = givens.toList()
    val solution: List<Int> = solution.toList()
    /**
     * One entry per cell, holding a digit or `Board.EMPTY`.
     */
    val values: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { addAll(values) }
    /**
     * One bitmask per cell, where candidate d is bit `1 shl d`, and 0 means no pencil marks.
     */
    val notes: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { addAll(notes) }

    var kind: BoardKind by mutableStateOf(kind)
    var difficulty: Difficulty by mutableStateOf(difficulty)
    var selected: Int by mutableStateOf(selected)
    var mistakes: Int by mutableStateOf(0)
    /**
     * `touched` and `stars` both count used hints as 3 minus this value, so the starting value
     * must stay 3.
     */
    var hintsLeft: Int by mutableStateOf(3)
    var notesMode: Boolean by mutableStateOf(false)
    /**
     * When true, a digit that differs from `solution` counts as wrong even if no row, column or
     * box already holds it.
     */
    var scriptCheck: Boolean by mutableStateOf(true)

    var pendingHint: Teaching? by mutableStateOf(null)
    var litCells: Set<Int> by mutableStateOf(emptySet())
    /**
     * `updateCaption` raises `id` every time, so repeating the same text still produces a new
     * value.
     */
    var line: SpokenLine by mutableStateOf(SpokenLine(0, "", false))
    var mood: Mood by mutableStateOf(Mood.steady)
    var flashCells: Set<Int> by mutableStateOf(emptySet())
    /**
     * Raised before each new flash, so flashing the same set of cells again still changes state.
     */
    var flashToken: Int by mutableStateOf(0)
    var isComplete: Boolean by mutableStateOf(false)
    var showPremiere: Boolean by mutableStateOf(false)
    var isIntermission: Boolean by mutableStateOf(false)

    var banked: Double by mutableStateOf(0.0)
    /**
     * Epoch milliseconds at which the clock last started, or null while it is stopped.
     */
    var runningSince: Long? by mutableStateOf(if (running) System.currentTimeMillis() else null)
    /**
     * Once set, `displayElapsed` returns this value and ignores the live clock.
     */
    var frozenElapsed: Double? by mutableStateOf(null)

    /**
     * `push` caps this at 100 moves by dropping the oldest.
     */
    val undoStack: SnapshotStateList<Move> = mutableStateListOf()
    var didRecord: Boolean = false

    var perform: ((Cue) -> Unit)? = null
    var onChange: (() -> Unit)? = null
    var onComplete: (() -> Unit)? = null

    /**
     * With a `SupervisorJob`, one failed coroutine does not cancel the others. `dispose` cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var moodJob: Job? = null

    /**
     * A new game: the values start as the givens and every note is empty. The selection is the
     * first empty cell, or cell 0 when there is none, because `indexOf` returns -1 and is coerced
     * up to 0.
     */
    constructor(puzzle: Puzzle) : this(
        puzzle.givens, puzzle.solution, puzzle.givens,
        List(puzzle.givens.size) { 0 },
        puzzle.givens.indexOf(Board.EMPTY).coerceAtLeast(0),
        puzzle.difficulty, puzzle.kind, true
    ) {
        line = SpokenLine(0, "点一格，再按数字。深棕是题目给的，青绿是你填的。", false)
        // On the morning difficulty, the selection starts on the cell `bestMove` proposes, but
        // only when its reason is `Naked`.
        if (puzzle.difficulty == Difficulty.morning) {
            val warm = SudokuRules.bestMove(values, givens, solution, 0, board)
            if (warm?.reason is Teaching.Reason.Naked) selected = warm.index
        }
    }

    /**
     * Restores a saved game. The clock restarts from `banked`, which `snapshot` wrote as the
     * elapsed time at save.
     */
    constructor(snapshot: Snapshot) : this(
        snapshot.givens, snapshot.solution, snapshot.values, snapshot.notes,
        snapshot.selected, snapshot.difficulty, snapshot.kind, true
    ) {
        mistakes = snapshot.mistakes
        hintsLeft = snapshot.hintsLeft
        notesMode = snapshot.notesMode
        banked = max(0.0, snapshot.banked)
        line = SpokenLine(0, snapshot.caption, false)
        // A move that points outside the current board's cell range would throw when `undo`
        // indexes `values`, so such moves are filtered out.
        val cells = Board.of(snapshot.kind).cells
        // 下标越界的撤销记录不带进来
        undoStack.addAll(snapshot.undo.filter { move ->
            move.index in 0 until cells && move.peers.all { it.index in 0 until cells }
        })
    }

    val board: Board get() = Board.of(kind)
    /**
     * All input methods return early while this is true.
     */
    val locked: Boolean get() = isComplete || isIntermission
    /**
     * True as soon as anything differs from a fresh game, such as a mistake, a used hint, an undo
     * entry, a filled cell or a note.
     */
    val touched: Boolean get() = when {
        mistakes > 0 -> true
        hintsLeft < 3 -> true
        undoStack.isNotEmpty() -> true
        values.toList() != givens -> true
        notes.any { it != 0 } -> true
        else -> false
    }
    /**
     * The frozen time wins when it is set. For example, with `banked` at 12.5 and the clock
     * started 3000 ms ago, the result is 15.5.
     */
    val displayElapsed: Double
        get() {
            frozenElapsed?.let { return it }
            var value = banked
            runningSince?.let { value += (System.currentTimeMillis() - it) / 1000.0 }
            return max(0.0, value)
        }
    /**
     * With 0 mistakes and 1 hint the result is 2. With 1 mistake and 1 hint it is 2. With 2
     * mistakes and 1 hint the total is 3, so it is 1.
     */
    val stars: Int get() {
        val hints = 3 - hintsLeft
        return when {
            mistakes == 0 && hints == 0 -> 3
            mistakes + hints <= 2 -> 2
            else -> 1
        }
    }
    val premiereTitle: String get() = when (stars) { 3 -> "完美"; 2 -> "不错"; else -> "完成" }

    /**
     * Call this when the session is discarded, so the mood and premiere coroutines do not outlive
     * it.
     */
    fun dispose() {
        moodJob?.cancel()
        scope.coroutineContext[Job]?.cancel()
    }

    /** 一个数字还差几次出现，靠的是 board.order */
    fun remaining(digit: Int): Int = board.order - values.count { it == digit }
    /**
     * Givens are never shown as wrong. A house conflict always shows. Otherwise a mismatch with
     * `solution` shows only while `scriptCheck` is on.
     */
    fun showsWrong(index: Int): Boolean {
        val value = values[index]
        if (value == Board.EMPTY || givens[index] != Board.EMPTY) return false
        if (SudokuRules.conflictHouse(values, index, value, board) != null) return true
        return scriptCheck && value != solution[index]
    }
    /**
     * Unlike `showsWrong`, this also reports givens that take part in a conflict, and it ignores
     * `solution`.
     */
    fun clashes(index: Int): Boolean {
        val value = values[index]
        if (value == Board.EMPTY) return false
        return SudokuRules.conflictHouse(values, index, value, board) != null
    }

    fun select(index: Int) {
        // Selecting the cell that is already selected does nothing, so it keeps any pending hint.
        if (locked || index !in 0 until board.cells || selected == index) return
        dropHint(); selected = index; changed()
    }

    fun input(digit: Int) {
        if (locked || digit !in board.digits) return
        // A given cell takes no input in either mode.
        if (givens[selected] != Board.EMPTY) { updateCaption("这格是题目给的。", false); return }
        dropHint()
        if (notesMode) placeNote(digit) else placeValue(digit)
    }

    private fun placeValue(digit: Int) {
        // Entering the digit a cell already holds clears it, after pushing the old value so that
        // `undo` can restore it.
        if (values[selected] == digit) {
            push(selected, emptyList()); values[selected] = Board.EMPTY; flashCells = emptySet()
            updateCaption("先拿掉。", false); changed(); return
        }
        // A correct digit goes straight to `place`. A wrong one goes to `commitWrong`, with a
        // house message when it conflicts. Only when `scriptCheck` is off does a non-conflicting
        // wrong digit get placed as normal.
        if (digit == solution[selected]) { place(digit, selected, null, null, false); return }
        val house = SudokuRules.conflictHouse(values, selected, digit, board)
        if (house != null) { commitWrong(selected, digit, wrongLine(house, digit)); return }
        if (scriptCheck) { commitWrong(selected, digit, "这个数不对。"); return }
        place(digit, selected, null, null, false)
    }

    private fun placeNote(digit: Int) {
        if (values[selected] != Board.EMPTY) { updateCaption("这格已经有数字，笔记写不进去。", false); return }
        // For digit 4 the bit is 16. Pressing 4 again clears that bit.
        val bit = 1 shl digit
        push(selected, emptyList())
        if ((notes[selected] and bit) == 0) { notes[selected] = notes[selected] or bit; updateCaption("记在铅笔上。", false) }
        else { notes[selected] = notes[selected] and bit.inv(); updateCaption("铅笔擦掉了。", false) }
        changed()
    }

    /**
     * Computes every change first, so a board whose notes already equal the candidates records no
     * undo step.
     */
    fun fillCandidates() {
        if (locked) return
        dropHint()
        val before = notes.toList()
        val next = notes.toMutableList()
        var changedAny = false
        for (i in 0 until board.cells) {
            if (givens[i] != Board.EMPTY || values[i] != Board.EMPTY) continue
            val candidates = SudokuRules.candidateMask(values, i, board)
            if (next[i] != candidates) { changedAny = true; next[i] = candidates }
        }
        if (!changedAny) { updateCaption("候选已经铺好了。", false); return }
        // The full notes list from before the change is stored as `bulkNotes`, so one undo
        // restores every cell at once.
        push(selected, emptyList(), before)
        for (i in next.indices) notes[i] = next[i]
        updateCaption("空格上铺了候选。", false)
        changed()
    }

    fun erase() {
        if (locked) return
        dropHint()
        if (givens[selected] != Board.EMPTY) { updateCaption("这格是题目给的。", false); return }
        // Erasing an already blank cell records nothing.
        if (values[selected] == Board.EMPTY && notes[selected] == 0) { updateCaption("这格是空的。", false); return }
        push(selected, emptyList())
        values[selected] = Board.EMPTY; notes[selected] = 0; flashCells = emptySet()
        updateCaption("擦掉了。", false); changed()
    }

    fun undo() {
        if (locked) return
        dropHint()
        val move = undoStack.removeLastOrNull() ?: run { updateCaption("没有可撤销的了。", false); return }
        val bulk = move.bulkNotes
        // The bulk path runs only when the stored list matches the current cell count. Otherwise
        // the single cell and its peer notes are restored.
        if (bulk != null && bulk.size == board.cells) {
            for (i in bulk.indices) notes[i] = bulk[i]
        } else {
            values[move.index] = move.value; notes[move.index] = move.notes
            for (peer in move.peers) if (peer.index in 0 until board.cells) notes[peer.index] = peer.notes
        }
        // Restoring `mistakes` and `hintsLeft` gives back a hint or a mistake that the undone move
        // used.
        mistakes = move.mistakes; hintsLeft = move.hintsLeft
        flashCells = emptySet()
        setMood(Mood.steady, hold = true)
        updateCaption("撤销了。", false)
        changed()
    }

    fun toggleNotes() {
        if (locked) return
        dropHint(); notesMode = !notesMode
        updateCaption(if (notesMode) "笔记打开了，只写在空格上。" else "笔记合上了。", false)
        changed()
    }

    fun hint() {
        if (locked) return
        if (hintsLeft <= 0) {
            // The caption text tells whether this message is already showing, so the mood and
            // sound fire only on the first press in a row.
            val repeat = line.text == "提示用完了。"
            updateCaption("提示用完了。", spoken = !repeat)
            if (!repeat) { setMood(Mood.wince); perform?.invoke(Cue.stumble) }
            return
        }
        val move = SudokuRules.bestMove(values, givens, solution, selected, board) ?: run {
            updateCaption("先看看已经填上的数。", false); return
        }
        // A second press that yields an equal move applies it. A different move replaces the
        // pending one.
        if (pendingHint == move) { apply(move); return }
        pendingHint = move
        selected = move.index
        litCells = move.lit.toSet()
        // The flash and the lit highlight cover the same cells.
        flashToken++; flashCells = litCells
        updateCaption(teachingLine(move), spoken = true)
        setMood(Mood.think)
        changed()
    }

    fun moveSelection(rowStep: Int, columnStep: Int) {
        if (locked) return
        val order = board.order
        // Moves are clamped at the edges, so with an order of 9, pressing right from column 8
        // stays in column 8.
        val row = (selected / order + rowStep).coerceIn(0, order - 1)
        val col = (selected % order + columnStep).coerceIn(0, order - 1)
        select(row * order + col)
    }

    /**
     * Unlike `sleep`, this also sets `isIntermission`, which locks input and keeps `wake` from
     * restarting the clock until `resume`.
     */
    fun pause() {
        if (isComplete) return
        sleep()
        isIntermission = true
    }

    fun resume() {
        if (isComplete) return
        isIntermission = false
        wake()
    }

    /** 把正在走的时间存进 banked，棋钟停下 */
    fun sleep() {
        // For example, if the clock started 2500 ms ago, `banked` grows by 2.5.
        runningSince?.let { banked += (System.currentTimeMillis() - it) / 1000.0; runningSince = null }
    }

    fun wake() {
        // Restarts the clock only when the game is unfinished, not in an intermission and not
        // already running.
        if (isComplete || isIntermission || runningSince != null) return
        runningSince = System.currentTimeMillis()
    }

    /**
     * `banked` is saved as `displayElapsed`, so the running time is folded in and the saved game
     * needs no start timestamp.
     */
    fun snapshot(): Snapshot = Snapshot(
        givens = givens, solution = solution,
        values = values.toList(), notes = notes.toList(), selected = selected,
        difficulty = difficulty, kind = kind, mistakes = mistakes, hintsLeft = hintsLeft,
        notesMode = notesMode, banked = displayElapsed, caption = line.text, undo = undoStack.toList()
    )

    /** 落子：记撤销、按需扣提示；lead 和 moodAfter 覆盖默认的文案和心情。 */
    private fun place(digit: Int, index: Int, lead: String?, moodAfter: Mood?, spendHint: Boolean) {
        // This must be read before the cell is overwritten. It judges the old value, so replacing
        // a wrong entry lowers `mistakes`, but never below 0.
        val wrong = showsWrong(index)
        // Peers whose notes contain this digit are recorded with their old masks before that bit
        // is cleared, so `undo` can put them back.
        val matching = matchingPeerNotes(digit, index)
        push(index, matching)
        if (spendHint) hintsLeft--
        if (wrong) mistakes = max(0, mistakes - 1)
        values[index] = digit; notes[index] = 0
        val lifted = 1 shl digit
        for (peer in matching) notes[peer.first] = notes[peer.first] and lifted.inv()

        val completed = SudokuRules.completedHouses(values, solution, index, board)
        if (completed.isEmpty()) flashCells = emptySet()
        else { flashToken++; flashCells = completed.flatMap { it.second }.toSet() }

        // A full match with `solution` ends the game here and skips the normal caption, sound and
        // mood.
        if (values.toList() == solution) { finish(); changed(); return }

        if (lead != null) updateCaption(lead, spoken = true)
        else if (completed.isNotEmpty()) updateCaption(houseLine(completed), spoken = true)
        else if (wrong) updateCaption("这格改对了。", false)
        else updateCaption("再填一格。", false)
        // Correcting a wrong cell and completing a house both play `Cue.house`. Any other
        // placement plays `Cue.tick`.
        perform?.invoke(if (wrong || completed.isNotEmpty()) Cue.house else Cue.tick)
        if (moodAfter != null) setMood(moodAfter)
        else if (completed.isNotEmpty()) setMood(Mood.proud)
        changed()
    }

    /**
     * Unlike `place`, the wrong digit stays in the cell and `mistakes` rises by one.
     */
    private fun commitWrong(index: Int, digit: Int, text: String) {
        push(index, emptyList()); values[index] = digit; notes[index] = 0; mistakes++
        flashCells = emptySet(); setMood(Mood.wince); updateCaption(text, spoken = true)
        perform?.invoke(Cue.ng); changed()
    }

    /**
     * Single-cell reasons place a digit and spend a hint through `place`. The pair and pointing
     * reasons only rewrite notes, and `writeNotes` spends the hint.
     */
    private fun apply(move: Teaching) {
        when (val reason = move.reason) {
            is Teaching.Reason.Naked, is Teaching.Reason.Hidden, is Teaching.Reason.Script -> {
                pendingHint = null; litCells = emptySet()
                selected = move.index
                place(move.digit, move.index, "提示填上了 ${move.digit}。", Mood.think, spendHint = true)
            }
            is Teaching.Reason.NakedPair -> {
                val mark = reason.mark
                // The house's cells are found from the pair's first cell.
                val peers = SudokuRules.houseCells(mark.house, mark.cells[0], board)
                val bits = mask(mark.digits)
                val changes = mutableMapOf<Int, Int>()
                // The pair's own empty cells are set to exactly the two digits.
                for (cell in mark.cells) if (values[cell] == Board.EMPTY) changes[cell] = bits
                for (cell in peers) {
                    if (values[cell] != Board.EMPTY || cell in mark.cells) continue
                    // An empty note mask means no marks, so the computed candidates are used as
                    // the starting point. Otherwise clearing bits from 0 would leave the note
                    // unchanged.
                    val before = if (notes[cell] == 0) SudokuRules.candidateMask(values, cell, board) else notes[cell]
                    val cleared = before and bits.inv()
                    if (cleared != notes[cell]) changes[cell] = cleared
                }
                writeNotes(changes, "旁边的铅笔擦掉了这两枚。")
            }
            is Teaching.Reason.HiddenPair -> {
                val mark = reason.mark
                // Every other candidate is removed from the two cells.
                val keep = mask(mark.digits)
                val changes = mutableMapOf<Int, Int>()
                for (cell in mark.cells) {
                    if (values[cell] != Board.EMPTY) continue
                    val before = if (notes[cell] == 0) SudokuRules.candidateMask(values, cell, board) else notes[cell]
                    changes[cell] = before and keep
                }
                writeNotes(changes, "这两格只留下这对数字。")
            }
            is Teaching.Reason.Point -> writePoint(reason.mark)
        }
    }

    private fun writePoint(mark: PointMark) {
        val bit = 1 shl mark.digit
        val changes = mutableMapOf<Int, Int>()
        for (cell in mark.erase) {
            // Filled cells are skipped, and only masks that actually change are written.
            if (values[cell] != Board.EMPTY) continue
            val before = if (notes[cell] == 0) SudokuRules.candidateMask(values, cell, board) else notes[cell]
            val cleared = before and bit.inv()
            if (cleared != notes[cell]) changes[cell] = cleared
        }
        writeNotes(changes, "铅笔上擦掉了 ${mark.digit}。")
    }

    private fun writeNotes(updates: Map<Int, Int>, lead: String) {
        pendingHint = null; litCells = emptySet()
        // Entries that already match are dropped. If none are left, the hint is cleared but not
        // spent.
        val effective = updates.filter { (cell, value) -> notes[cell] != value }
        if (effective.isEmpty()) { updateCaption("这步铅笔上已经是这样了。", false); changed(); return }
        // The whole notes list is stored as a bulk undo before any cell is written.
        push(selected, emptyList(), notes.toList()); hintsLeft--
        for ((cell, value) in effective) notes[cell] = value
        flashCells = emptySet(); updateCaption(lead, spoken = true)
        setMood(Mood.think); changed()
    }

    /**
     * For example, the digits [2, 7] give 4 or 128, which is 132.
     */
    private fun mask(digits: List<Int>): Int = digits.fold(0) { accumulated, digit -> accumulated or (1 shl digit) }

    private fun dropHint() { pendingHint = null; litCells = emptySet() }

    /**
     * The guard keeps a second call from restarting the clock or repeating the completion
     * callbacks.
     */
    private fun finish() {
        if (isComplete) return
        isComplete = true
        sleep()
        // `sleep` runs first so that `banked` holds the final time before it is frozen.
        frozenElapsed = banked
        setMood(Mood.bow, hold = true)
        updateCaption("完成了。", spoken = true)
        perform?.invoke(Cue.premiere)
        onComplete?.invoke()
        // The premiere shows 420 ms later, and only if the game is still complete by then.
        scope.launch {
            delay(420)
            if (isComplete) showPremiere = true
        }
    }

    private fun matchingPeerNotes(digit: Int, index: Int): List<Pair<Int, Int>> {
        val bit = 1 shl digit
        // Returns pairs of a peer cell and its current note mask, in the form `push` stores for
        // `undo`.
        return board.peers[index]
            .filter { (notes[it] and bit) != 0 }
            .map { it to notes[it] }
    }

    /**
     * This records the state before a change, so callers must call it before they mutate. At 100
     * entries the oldest move is dropped.
     */
    private fun push(index: Int, peers: List<Pair<Int, Int>>, bulk: List<Int>? = null) {
        if (undoStack.size >= 100) undoStack.removeAt(0)
        undoStack.add(Move(
            index = index, value = values[index], notes = notes[index],
            mistakes = mistakes, hintsLeft = hintsLeft,
            peers = peers.map { PeerNote(it.first, it.second) },
            bulkNotes = bulk
        ))
    }

    private fun wrongLine(house: HouseKind, digit: Int): String = when (house) {
        HouseKind.row -> "这一行已经有一个 $digit。"
        HouseKind.column -> "这一列已经有一个 $digit。"
        HouseKind.box -> "这一宫已经有一个 $digit。"
    }

    private fun houseLine(houses: List<Pair<HouseKind, List<Int>>>): String {
        // Two or more houses are named together in one line. A single house gets its own sentence.
        if (houses.size >= 2) return houses.joinToString("和") { houseName(it.first) } + "都齐了。"
        return when (houses[0].first) {
            HouseKind.row -> "这一行齐了。"
            HouseKind.column -> "这一列齐了。"
            HouseKind.box -> "这一宫齐了。"
        }
    }

    private fun houseName(house: HouseKind): String = when (house) {
        HouseKind.row -> "这一行"
        HouseKind.column -> "这一列"
        HouseKind.box -> "这一宫"
    }

    /**
     * Each pending hint's caption explains the reason and tells the player that a second press
     * applies it.
     */
    private fun teachingLine(move: Teaching): String = when (val reason = move.reason) {
        is Teaching.Reason.Naked -> "这一格只剩 ${reason.digit}。再按一次提示就填上。"
        is Teaching.Reason.Hidden -> "${houseName(reason.house)}只剩这一格能放 ${reason.digit}。再按一次提示就填上。"
        is Teaching.Reason.NakedPair -> "${houseName(reason.mark.house)}里这两格只剩 ${reason.mark.digits[0]} 和 ${reason.mark.digits[1]}。再按一次提示，就从旁边擦掉。"
        is Teaching.Reason.HiddenPair -> "${houseName(reason.mark.house)}里 ${reason.mark.digits[0]} 和 ${reason.mark.digits[1]} 只在这两格。再按一次提示，这两格就只留它们。"
        is Teaching.Reason.Point -> pointLine(reason.mark)
        is Teaching.Reason.Script -> "答案是 ${reason.digit}。再按一次提示就填上。"
    }

    /**
     * A lock whose house is itself a box gets a general line that names only the digit.
     */
    private fun pointLine(mark: PointMark): String = when (val relation = mark.lock) {
        is PointLock.BoxToLine -> when (relation.house) {
            HouseKind.row -> "这一宫的 ${mark.digit} 只在同一行。再按一次提示，这一行别处会擦掉它。"
            HouseKind.column -> "这一宫的 ${mark.digit} 只在同一列。再按一次提示，这一列别处会擦掉它。"
            HouseKind.box -> "再按一次提示，铅笔上会擦掉 ${mark.digit}。"
        }
        is PointLock.LineToBox -> when (relation.house) {
            HouseKind.row -> "这一行的 ${mark.digit} 只在同一宫。再按一次提示，这一宫别处会擦掉它。"
            HouseKind.column -> "这一列的 ${mark.digit} 只在同一宫。再按一次提示，这一宫别处会擦掉它。"
            HouseKind.box -> "再按一次提示，铅笔上会擦掉 ${mark.digit}。"
        }
    }

    private fun updateCaption(text: String, spoken: Boolean) { line = SpokenLine(line.id + 1, text, spoken) }

    /**
     * Unless `hold` is set, the mood returns to `steady` after 900 ms. A newer call cancels the
     * earlier timer.
     */
    private fun setMood(next: Mood, hold: Boolean = false) {
        mood = next
        moodJob?.cancel()
        if (hold) return
        moodJob = scope.launch { delay(900); mood = Mood.steady }
    }

    /**
     * Called at the end of each state change that the owner should see.
     */
    private fun changed() { onChange?.invoke() }
}
