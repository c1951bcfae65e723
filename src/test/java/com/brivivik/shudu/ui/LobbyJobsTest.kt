/*
 * Covers lobby flows through the whole RootScreen. These include choosing a board kind, leaving
 * and resuming a game, and the prompt before a new deal replaces an unfinished one. They also
 * cover the how-to-play sheet, the privacy policy, and the parental gate that guards the browser
 * link. tap clicks a node by its text and waits for idle, so each step sees the UI the previous
 * one produced, and tests check both the screen and what a fresh StudioStore reads from the
 * temporary folder.
 */
package com.brivivik.shudu.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.shudu.deal
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.enter
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.studioIn
import com.brivivik.shudu.update.AppUpdater
import com.brivivik.shudu.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LobbyJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()

    private fun show(studio: StudioStore) = rule.setContent { RootScreen(studio, AppUpdater(rule.activity)) }
    private fun tap(label: String) = rule.onNodeWithText(label).performClick().also { rule.waitForIdle() }

    @Test
    fun pickedKindChangesRuleLineAndIsKept() {
        show(studioIn(folder.root))
        // The kind chosen in the lobby updates the rule line and is saved at once.
        tap("1-7")
        rule.onNodeWithText("7×7，没有宫。一行、一列里 1 到 7 各出现一次。").assertIsDisplayed()
        assertEquals(BoardKind.seven, StudioStore(folder.root).selectedKind)
    }

    @Test
    fun leaveKeepsGameToResumeAndNewDealAsksFirst() {
        val studio = studioIn(folder.root)
        show(studio)
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        // Takes the first two empty cells: a gets a right digit and b a pencil note.
        val (a, b) = s.givens.indices.filter { s.givens[it] == -1 }
        rule.enter(s, a, s.solution[a])
        // Turns notes on, so the next entry writes 3 into b's notes as 1 shl 3 = 8.
        tap("笔记：关")
        rule.enter(s, b, 3)
        tap("返回")
        rule.onNodeWithText("未完成").assertIsDisplayed()
        // The resume card shows kind, difficulty, elapsed time and mistake count. Only the minutes
        // and the first seconds digit are matched because the clock moves.
        rule.onNode(hasText("1-6 · 普通 · 00:0", substring = true).and(hasText("· 错 0", substring = true))).assertIsDisplayed()
        // A restart reads the same game back.
        assertEquals(s.snapshot().copy(banked = 0.0), StudioStore(folder.root).snapshot!!.copy(banked = 0.0))
        // Resuming restores values, notes and the undo history.
        tap("继续")
        val back = studio.session!!
        assertEquals(s.values.toList(), back.values.toList())
        assertEquals(1 shl 3, back.notes[b])
        assertEquals(s.undoStack.toList(), back.undoStack.toList())
        tap("返回")
        // Picking a difficulty while a game is unfinished asks first, and keeping the game leaves
        // the resume card.
        tap("简单")
        tap("留下这题")
        rule.onNodeWithText("未完成").assertIsDisplayed()
        tap("简单")
        // The second time, the prompt names the kind and difficulty the new deal would use.
        rule.onNodeWithText("还有一题没做完。新开 1-6 简单 会把它换掉。").assertIsDisplayed()
        tap("仍要新开")
        // Confirming deals a new game of the picked difficulty, morning here.
        rule.waitFor { studio.session?.difficulty == Difficulty.morning }
    }

    @Test
    fun howToPlayOpensPrivacyAndCloses() {
        show(studioIn(folder.root))
        tap("怎么玩")
        rule.onNodeWithText("笔记只写在空格上", substring = true).assertExists()
        // Several nodes carry this label, so the last match is clicked; the back button below is
        // found the same way.
        rule.onAllNodesWithText("隐私政策").onLast().performClick()
        rule.onNodeWithText("我们是谁").assertExists()
        rule.onAllNodesWithText("返回").onLast().performClick()
        tap("知道了")
        rule.onNodeWithText("笔记只写在空格上", substring = true).assertDoesNotExist()
    }

    @Test
    fun privacyBriefOnceAndParentalGateBeforeBrowser() {
        // Marking the cold open as seen lets the lobby show the one-time privacy brief first.
        val studio = StudioStore(folder.root).apply { noteColdOpen() }
        show(studio)
        tap("知道了")
        rule.onNodeWithText("隐私说明").assertDoesNotExist()
        assertTrue(StudioStore(folder.root).sawPrivacy)
        // Reset only in memory, to check that opening the full text marks the brief seen again.
        rule.runOnUiThread { studio.sawPrivacy = false }
        tap("查看全文")
        assertTrue(studio.sawPrivacy && studio.showPrivacy)

        tap("在浏览器打开同一份政策")
        // The gate text starts with either the question prompt or a retry notice, and its text
        // list holds the line ending in "= ?".
        fun question() = rule.onNode(hasText("请回答：", substring = true).or(hasText("再试一次。", substring = true)))
            .fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }.first { it.endsWith("= ?") }
        // Sums the two numbers in the question, so "7 + 5 = ?" gives 12.
        fun answer() = Regex("(\\d+) \\+ (\\d+)").find(question())!!.destructured.let { (x, y) -> x.toInt() + y.toInt() }
        // Picks a shown number from 2 to 20 that is not the answer.
        val wrong = (2..20).first { it != answer() && runCatching { rule.onNodeWithText("$it").assertExists() }.isSuccess }
        tap("$wrong")
        assertTrue(question().startsWith("再试一次。"))
        // A wrong answer starts no activity.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        tap("${answer()}")
        // The right answer opens the policy in a browser through an ACTION_VIEW intent and closes
        // the gate.
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://app.example/shudu/privacy.html", browser.dataString)
        assertNull(studio.gateUrl)

        // Backing out of the gate closes it without starting anything.
        tap("在浏览器打开同一份政策")
        rule.onAllNodesWithText("返回").onLast().performClick()
        rule.waitForIdle()
        assertNull(studio.gateUrl)
        assertSame(null, shadowOf(rule.activity).nextStartedActivity)
    }
}
