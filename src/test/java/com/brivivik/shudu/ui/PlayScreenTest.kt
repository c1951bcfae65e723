/*
 * Plays games through the full RootScreen. It covers dealing from the lobby, right and wrong
 * digits, notes and filled-in candidates, hints, pausing, redealing, the mistake check and
 * finishing, plus what cells and captions expose to a screen reader. Each test gets a fresh
 * StudioStore in a temporary folder with the screen already set. Most start with rule.deal using a
 * fixed seed and difficulty, so the same puzzle comes back every run, and then check the
 * GameSession that deal returns against the on-screen text.
 */
package com.brivivik.shudu.ui

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import com.brivivik.shudu.cell
import com.brivivik.shudu.deal
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.SudokuRules
import com.brivivik.shudu.enter
import com.brivivik.shudu.game.GameSession
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.studioIn
import com.brivivik.shudu.update.AppUpdater
import com.brivivik.shudu.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()
    /**
     * Set in stage before each test and read by stop afterwards.
     */
    private lateinit var studio: StudioStore

    @Before
    fun stage() {
        studio = studioIn(folder.root)
        rule.setContent { RootScreen(studio, AppUpdater(rule.activity)) }
    }

    // The session's mood timer writes from a background thread. Stopped here, it can't land after
    // Robolectric has cleared the main looper, where its dropped Compose dispatch would leave the
    // next test waiting for idle until it times out.
    @After fun stop() { studio.session?.dispose() }

    /**
     * Counts board cells by the row marker in their content description, so a hidden board counts
     * 0.
     */
    private fun cells() = rule.onAllNodes(hasContentDescription("行第", substring = true)).fetchSemanticsNodes().size
    /**
     * Recomputed on each call, so the list shrinks as cells are filled.
     */
    private fun empties(s: GameSession) = s.givens.indices.filter { s.values[it] == -1 }
    private fun tap(label: String) = rule.onNodeWithText(label).performClick().also { rule.waitForIdle() }

    @Test
    fun dealFromLobbyShowsCastingThenBoard() {
        tap("1-9")
        tap("困难")
        // The casting message shows while the puzzle is being made, before any session exists.
        rule.onNodeWithText("正在出题").assertIsDisplayed()
        rule.waitFor { studio.session != null }
        rule.onNodeWithText("1-9 · 困难").assertIsDisplayed()
        // 81 cells means a 9×9 board.
        assertEquals(81, cells())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun rightWrongUndoArrowsAndCompletedHouse() {
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        val a = empties(s).first()
        val right = s.solution[a]
        // Number of this digit still to place, read before it is entered.
        val left = s.remaining(right)
        rule.enter(s, a, right)
        assertEquals(right, s.values[a])
        // The digit key's state drops by one once the digit is placed.
        rule.onNode(hasContentDescription("$right").and(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "还差 ${left - 1} 个"))).assertExists()
        // A digit already in b's row clashes: counted, marked, then undone.
        val b = empties(s).first()
        // b / 6 gives b's row on the 6-wide board, and the first filled cell in that row gives a
        // digit that must clash.
        val clash = s.board.rows[b / 6].map { s.values[it] }.first { it != -1 }
        rule.enter(s, b, clash)
        assertTrue(s.showsWrong(b) && s.clashes(b))
        rule.onNodeWithText("错 1", substring = true).assertExists()
        // Undoing the clash also takes back its mistake.
        tap("撤销")
        assertEquals(-1, s.values[b])
        assertEquals(0, s.mistakes)
        // Arrow keys move the selection.
        rule.cell(s, 0).performClick()
        // From cell 0, right moves to 1 and down moves to 1 + 6 = 7.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionDown) }
        rule.waitForIdle()
        assertEquals(7, s.selected)
        // Filling the rest of row 0 completes it and says so.
        for (i in 0 until 6) if (s.values[i] == -1) rule.enter(s, i, s.solution[i])
        assertTrue(s.line.text.endsWith("齐了。"))
        // All six cells of the finished row flash.
        assertTrue(s.board.rows[0].all { it in s.flashCells })
    }

    @Test
    fun notesOnEmptyCellsOnlyAndCandidatesUndoneInOneStep() {
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        tap("笔记：关")
        rule.onNodeWithText("笔记：开").assertExists()
        val e = empties(s).first()
        // In notes mode each digit toggles its bit, so 1 and 2 give 2 + 4 = 0b110.
        rule.enter(s, e, 1)
        rule.enter(s, e, 2)
        assertEquals(0b110, s.notes[e])
        val given = s.givens.indexOfFirst { it != -1 }
        // Notes typed on a given are ignored.
        rule.enter(s, given, 1)
        assertEquals(0, s.notes[given])
        // Fills each empty cell's notes with its candidate mask in one step.
        tap("候选")
        for (i in empties(s)) assertEquals(SudokuRules.candidateMask(s.values, i, s.board), s.notes[i])
        // One undo restores every cell's notes, leaving e's two bits as the only note.
        tap("撤销")
        assertEquals(0b110, s.notes[e])
        assertEquals(1, s.notes.count { it != 0 })
    }

    @Test
    fun hintLightsFirstThenApplies() {
        val s = rule.deal(studio, Difficulty.morning, BoardKind.six, 3uL)
        // The first press only lights the move and speaks it; the cell stays empty and the count
        // stays 3.
        tap("提示 3")
        val move = s.pendingHint!!
        assertTrue(s.litCells.isNotEmpty() && s.line.spoken)
        assertEquals(-1, s.values[move.index])
        // A second press places the digit and spends the hint.
        tap("提示 3")
        assertEquals(move.digit, s.values[move.index])
        rule.onNodeWithText("提示 2").assertExists()
    }

    @Test
    fun pauseHidesBoardUntilResume() {
        val s = rule.deal(studio, Difficulty.morning, BoardKind.six, 3uL)
        tap("暂停")
        rule.onNodeWithText("幕间休息").assertIsDisplayed()
        // The board is not drawn while paused, and the clock stops.
        assertEquals(0, cells())
        assertNull(s.runningSince)
        tap("继续")
        // 36 cells means the 6×6 board is back.
        assertEquals(36, cells())
        assertTrue(s.runningSince != null)
    }

    @Test
    fun redealConfirmCancelAndKindSwitchAsksOnTouchedBoard() {
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        // The gear opens the redeal prompt, and choosing to go on keeps the very same session
        // object.
        tap("⚙")
        tap("接着做这题")
        rule.onNodeWithText("重新出题").assertDoesNotExist()
        assertSame(s, studio.session)
        tap("⚙")
        // Asking for a new deal replaces the session with a new object.
        tap("换新题")
        rule.waitFor { studio.session !== s && studio.session != null }
        val fresh = studio.session!!
        rule.enter(fresh, empties(fresh).first(), fresh.solution[empties(fresh).first()])
        // After one entry, switching kind must be confirmed first.
        tap("1-8")
        rule.onNodeWithText("换一道新的 1-8", substring = true).assertIsDisplayed()
        tap("换新题")
        rule.waitFor { studio.session?.kind == BoardKind.eight }
        // An untouched board switches at once.
        tap("1-7")
        rule.waitFor { studio.session?.kind == BoardKind.seven }
        assertFalse(studio.redealArmed)
    }

    @Test
    fun pointOutMistakesOffLetsWrongDigitStand() {
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        // Turns the mistake check off.
        tap("关上")
        // Finds the first empty cell with a candidate digit that is not its answer, so the entry
        // is wrong but clashes with nothing.
        val (cell, wrong) = empties(s).firstNotNullOf { i ->
            s.board.digits.firstOrNull { d -> d != s.solution[i] && SudokuRules.candidateMask(s.values, i, s.board) and (1 shl d) != 0 }?.let { i to it }
        }
        rule.enter(s, cell, wrong)
        // The wrong digit stays and is not counted, and it is not marked until the check is turned
        // back on.
        assertEquals(wrong, s.values[cell])
        assertEquals(0, s.mistakes)
        assertFalse(s.showsWrong(cell))
        tap("开着")
        assertTrue(s.showsWrong(cell))
    }

    @Test
    fun finishingShowsPremiereAndRecordsCompletion() {
        val s = rule.deal(studio, Difficulty.morning, BoardKind.six, 3uL)
        // Fills every empty cell with its answer, with no hints or mistakes.
        for (i in empties(s)) rule.enter(s, i, s.solution[i])
        rule.waitFor { s.showPremiere }
        rule.onNodeWithText("完美").assertIsDisplayed()
        // No mistakes and no hints used gives 3 stars.
        assertEquals(3, s.stars)
        assertEquals(1, studio.stats.completions)
        // The finished game's save is dropped.
        assertNull(studio.snapshot)
        // Recording again does not count the same game twice.
        rule.runOnUiThread { studio.recordCompletion() }
        assertEquals(1, studio.stats.completions)
        tap("回首页")
        // The lobby totals show one completion and a one-day streak.
        rule.onNodeWithText("已完成 1 · 连续 1 天").assertIsDisplayed()
    }

    @Test
    fun cellSemanticsReadPlaceDigitAndSelect() {
        val s = rule.deal(studio, Difficulty.morning, BoardKind.six, 3uL)
        val given = s.givens.indexOfFirst { it != -1 }
        // The description gives row, column and digit, built from the index on the 6-wide board.
        val node = rule.onNode(hasContentDescription("第${given / 6 + 1}行第${given % 6 + 1}列，${s.givens[given]}"))
        node.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "题目给的"))
        // Clicking through the semantics action selects the cell, and the state description then
        // reports it as selected.
        node.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertEquals(given, s.selected)
        node.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "题目给的，已选中"))
        // A spoken caption is announced to the screen reader.
        val accessibility = shadowOf(rule.activity.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabled(true)
        tap("提示 3")
        // A hint's spoken caption goes out as an announcement whose text is exactly the caption.
        assertTrue(accessibility.sentAccessibilityEvents.any {
            it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT && it.text.joinToString() == s.line.text
        })
    }
}
