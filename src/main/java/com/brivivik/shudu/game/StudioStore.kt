package com.brivivik.shudu.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.Puzzle
import com.brivivik.shudu.engine.PuzzleFactory
import com.brivivik.shudu.sound.SoundBooth
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Observable app store: owns the stats, the one open game, and persistence.
 *   - an unfinished game is kept as a snapshot and restored on next launch;
 *   - a solved game is recorded once ([recordCompletion] clears the open snapshot
 *     and marks `didRecord`).
 */
class StudioStore(private val folder: File?) {

    var stats by mutableStateOf(Stats())
    var snapshot by mutableStateOf<Snapshot?>(null)
    /** The open game (null before anything is cast). */
    var session by mutableStateOf<GameSession?>(null)
    var isCasting by mutableStateOf(false)

    // SWITCH GATES (only consulted when the open game is live on the open stage).
    var pending by mutableStateOf<DealRequest?>(null)
    var redealArmed by mutableStateOf(false)
    var showProgram by mutableStateOf(false)
    var sawColdOpen by mutableStateOf(false)

    /** 剧本监读开关。 */
    var scriptWatch by mutableStateOf(ScriptWatch.auto)

    /**
     * The board geometry picked in the lobby — persists across launches. Six is the
     * default.
     */
    var selectedKind by mutableStateOf(BoardKind.six)

    /** Settings overlay toggle (Settings tab in the lobby). */
    var showSettings by mutableStateOf(false)

    /** Discard-confirm for a Settings geometry switch (null when not asking). */
    var switchKind by mutableStateOf<BoardKind?>(null)

    /** One-time privacy notice gate: false on first launch → [notePrivacy] once seen. */
    var sawPrivacy by mutableStateOf(false)

    /** Whether the privacy overlay is currently showing. */
    var showPrivacy by mutableStateOf(false)

    /** The gate URL to present, or null when none. */
    var gateUrl by mutableStateOf<String?>(null)

    // Main-thread scope for casting work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val json = Json {
        prettyPrint = true
        // Fields are written even when they hold their default values, so every setting is
        // explicit in the file.
        encodeDefaults = true
        // Keys this class does not know are skipped instead of failing the whole decode.
        ignoreUnknownKeys = true
    }

    init {
        // Loading only assigns state and never writes, so construction leaves the file untouched.
        load()
    }

    /** Pick the board geometry. Persisted. */
    fun selectKind(kind: BoardKind) {
        // Picking the current geometry again skips the disk write.
        if (selectedKind == kind) return
        selectedKind = kind
        persist()
    }

    // ── dealing / re-deal gates ──────────────────────────────────────────────

    /** The 开演 button: confirm when a saved game exists, else deal. */
    fun request(difficulty: Difficulty) {
        if (isCasting) return
        // A saved game exists, so dealing waits for confirmation instead of overwriting it.
        if (snapshot != null) pending = DealRequest(selectedKind, difficulty)
        else newGame(difficulty, selectedKind)
    }

    /** Confirm a pending re-cast. */
    fun confirmPending() {
        // If a cast is in flight, newGame returns early and the request stays pending.
        val request = pending ?: return
        newGame(request.difficulty, request.kind)
    }

    /** The ⚙ button: arm the re-deal gate for an unfinished game. */
    fun askRedeal() {
        val session = session ?: return
        if (session.isComplete || isCasting) return
        switchKind = null
        redealArmed = true
    }

    /**
     * The Settings surface asking to switch to [kind]: an untouched or solved stage
     * switches instantly; a live one goes through the re-deal gate
     * with [switchKind] remembered for the confirm.
     */
    fun askKind(kind: BoardKind) {
        val session = session ?: return
        if (session.kind == kind || isCasting) return
        // Nothing is lost on a solved or untouched board, so the switch skips the confirmation
        // gate.
        if (session.isComplete || !session.touched) newGame(session.difficulty, kind)
        else {
            switchKind = kind
            redealArmed = true
        }
    }

    fun cancelRedeal() {
        redealArmed = false
        switchKind = null
    }

    /**
     * Confirm the re-deal: honour [switchKind] if a geometry switch was staged, else
     * re-deal the same board fresh.
     */
    fun commitRedeal() {
        val session = session ?: return
        // Without a staged switch, the re-deal keeps the current geometry.
        val kind = switchKind ?: session.kind
        switchKind = null
        redealArmed = false
        newGame(session.difficulty, kind)
    }

    // ── lobby → session ──────────────────────────────────────────────────────

    /** 续演 a saved run: resurrect its session at its own difficulty. */
    fun resume() {
        if (isCasting) return
        val snapshot = snapshot ?: return
        val fresh = restore(snapshot)
        // A saved run that no longer restores is discarded and the removal is written, so it is
        // not offered again.
        if (fresh == null) {
            this.snapshot = null
            persist()
            return
        }
        bind(fresh)
        session = fresh
    }

    /** The opening placard. Flipping it persists so the curtain opens once. */
    fun noteColdOpen() {
        // Once the flag is seen, later calls do nothing and skip the disk write.
        if (sawColdOpen) return
        sawColdOpen = true
        persist()
    }

    /**
     * The privacy overlay closed: note it so it never auto-shows again ([notePrivacy]
     * no-ops once seen).
     */
    fun notePrivacy() {
        if (sawPrivacy) return
        sawPrivacy = true
        persist()
    }

    /** `公演许可`: present the gate for [url]. */
    fun askGate(url: String) { gateUrl = url }

    /** 改剧本: push the global choice onto the current session and persist it
     *  (delegating to [watching] resolves `auto` by that game's difficulty). */
    fun applyScriptWatch(watch: ScriptWatch) {
        scriptWatch = watch
        // The open game picks up the new choice at once, resolved by its own difficulty.
        session?.let { it.scriptCheck = watching(it.difficulty) }
        persist()
    }

    /** `剧本监读`: should this difficulty's board run the Sudoku-rule script check.
     *  `auto` turns it off only at night. */
    fun watching(difficulty: Difficulty): Boolean = when (scriptWatch) {
        ScriptWatch.on -> true
        ScriptWatch.off -> false
        ScriptWatch.auto -> difficulty != Difficulty.night
    }

    // ── session lifecycle ────────────────────────────────────────────────────

    /**
     * 再建一局: fresh run at the session's own difficulty + geometry. No
     * confirmation.
     */
    fun playAgain() {
        val session = session ?: return
        newGame(session.difficulty, session.kind)
    }

    /**
     * Back to the lobby. An unfinished game is kept as [snapshot] so 续演 can
     * resume it; a finished one is already recorded, so leaving just closes it.
     */
    fun leaveToLobby() {
        val session = session
        // Only an unfinished game is snapshotted here. A finished one had its snapshot cleared by
        // recordCompletion.
        if (session != null && !session.isComplete) snapshot = session.snapshot()
        session?.dispose()
        this.session = null
        persist()
    }

    // ── play-state capture (wired into GameSession) ──────────────────────────

    /** A move landed: persist the live game so the user never loses it. */
    fun noteProgress() {
        val session = session ?: return
        // A solved game's snapshot is already cleared; don't write it back.
        if (session.isComplete) return
        snapshot = session.snapshot()
        persist()
    }

    /**
     * The board just solved: count the session into [stats] by its difficulty,
     * time and star rating, then **clear the open snapshot** so the app never
     * restores a solved board. Exactly once per game, gated by
     * [GameSession.didRecord].
     */
    fun recordCompletion() {
        val session = session ?: return
        if (session.didRecord) return
        // The flag is set before stats are touched, so a second completion callback for the same
        // game returns early.
        session.didRecord = true // once per game — never double count
        val today = LocalDate.now()
        stats = stats.record(
            today.format(DAY),
            today.minusDays(1).format(DAY),
            kotlin.math.round(session.displayElapsed).toInt(),
            session.stars,
            session.difficulty,
            session.kind,
        )
        // The solved board's snapshot is dropped, so 续演 never offers it.
        snapshot = null
        persist()
    }

    // ── persistence ──────────────────────────────────────────────────────────

    fun persist() {
        val folder = folder ?: return // ephemeral store → nothing to write
        val file = DiskFile(
            stats = stats,
            snapshot = snapshot,
            sawColdOpen = sawColdOpen,
            scriptWatch = scriptWatch,
            boardKind = selectedKind,
            sawPrivacy = sawPrivacy,
        )
        // Write failures are swallowed. In-memory state stays authoritative and the next persist
        // tries again.
        runCatching {
            folder.mkdirs()
            File(folder, FILE).writeText(json.encodeToString(file))
        } // best-effort
    }

    // ── casting ──────────────────────────────────────────────────────────────

    /**
     * The 开演 end-state: mint the board off the main thread, holding for at least
     * [CAST_FLOOR_MS] before it lands.
     * **单开**: a second cast while one is in flight is ignored.
     */
    fun newGame(difficulty: Difficulty, kind: BoardKind = BoardKind.six, seed: ULong? = null) {
        if (isCasting) return
        // Starting a cast discards any staged confirm or re-deal, so a stale gate cannot fire
        // against the new board.
        pending = null
        redealArmed = false
        switchKind = null
        // The lobby choice follows the dealt geometry. It reaches disk through the persist in
        // install, not here.
        selectedKind = kind
        isCasting = true
        scope.launch {
            val start = System.nanoTime()
            val puzzle = withContext(Dispatchers.Default) { PuzzleFactory.make(difficulty, kind, seed) }
            // Elapsed time is taken from the monotonic clock and converted to whole milliseconds.
            val elapsed = (System.nanoTime() - start) / 1_000_000L
            // This enforces the cast floor. If generation takes 100 ms, the wait is 180 ms. If it
            // takes 400 ms, remaining is negative and the board lands immediately.
            val remaining = CAST_FLOOR_MS - elapsed
            if (remaining > 0) delay(remaining)
            install(puzzle)
        }
    }

    private fun install(puzzle: Puzzle) {
        val fresh = GameSession(puzzle)
        bind(fresh)
        // The new session is bound before the old one is disposed and replaced, so its change and
        // completion callbacks already route to this store when it becomes visible.
        session?.dispose()
        session = fresh
        // The freshly dealt board becomes the saved run at once, so leaving or quitting before any
        // move still leaves something to resume.
        snapshot = fresh.snapshot()
        // The casting flag clears only after the session is in place, so the busy guards in
        // request, resume and the re-deal gates stay closed until the swap is done.
        isCasting = false
        persist()
    }

    /** Wire a session's change/complete/perform callbacks to this store. */
    private fun bind(fresh: GameSession) {
        // Resolve the global 剧本监读 choice by this game's difficulty.
        fresh.scriptCheck = watching(fresh.difficulty)
        fresh.onChange = { noteProgress() }
        fresh.onComplete = { recordCompletion() }
        // Sound cues go to the shared SoundBooth.
        fresh.perform = { SoundBooth.perform(it) }
    }

    /** A restored snapshot → session, or null if it is no longer a valid live game. */
    private fun restore(saved: Snapshot): GameSession? {
        // Migrate an older save before checking it; the migrated value is written
        // back on the next persist.
        val fixed = saved.legacy()
        if (!Snapshot.playable(fixed)) return null // a solved/corrupt board isn't a live game
        return GameSession(fixed)
    }

    // ── load ─────────────────────────────────────────────────────────────────

    private fun load() {
        val folder = folder ?: return
        val file = File(folder, FILE)
        if (!file.exists()) return
        val decoded = runCatching { json.decodeFromString<DiskFile>(file.readText()) }
            .getOrNull() ?: return // unreadable → start fresh, do not clobber
        stats = decoded.stats
        sawColdOpen = decoded.sawColdOpen
        scriptWatch = decoded.scriptWatch
        // A v1 file has no geometry → default six.
        selectedKind = if (decoded.version < 2) BoardKind.six else decoded.boardKind
        sawPrivacy = decoded.sawPrivacy
        // Only a valid live game becomes the run to 续演, migrated first.
        decoded.snapshot?.legacy()?.takeIf { Snapshot.playable(it) }?.let { snapshot = it }
    }

    companion object {
        private const val FILE = "studio.json"
        private const val CAST_FLOOR_MS = 280L // minimum cast duration
        private val DAY: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
