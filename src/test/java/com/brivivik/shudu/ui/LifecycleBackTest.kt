/*
 * Drives the full RootScreen in a Compose test activity, with a StudioStore kept in a temporary
 * folder, to check lifecycle changes and the system back button. Pausing the activity must stop
 * the game clock and write the save. Back presses must close overlays from the top down before
 * leaving the game, and back must also end the cold open.
 */
package com.brivivik.shudu.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.brivivik.shudu.deal
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.enter
import com.brivivik.shudu.game.DealRequest
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.studioIn
import com.brivivik.shudu.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleBackTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()

    private fun show(studio: StudioStore) = rule.setContent { RootScreen(studio, AppUpdater(rule.activity)) }
    /**
     * Waiting for idle on both sides lets composition settle before the press and apply its state
     * changes before the caller asserts.
     */
    private fun back() {
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun leavingTheAppStopsTheClockAndSaves() {
        val studio = studioIn(folder.root)
        show(studio)
        val s = rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        val e = s.givens.indexOf(-1)
        rule.enter(s, e, s.solution[e])
        // Moving from RESUMED down to STARTED pauses the activity.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertNull(s.runningSince)
        // A new store read from the same folder shows what reached disk.
        val saved = StudioStore(folder.root).snapshot!!
        assertEquals(s.values.toList(), saved.values)
        assertEquals(s.banked, saved.banked, 0.0)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertNotNull(s.runningSince)
    }

    @Test
    fun backPeelsTheTopLayerFirstThenLeavesTheGame() {
        val studio = studioIn(folder.root)
        show(studio)
        rule.deal(studio, Difficulty.noon, BoardKind.six, 7uL)
        // Opens every layer at once, from the redeal prompt up to the parental gate.
        rule.runOnUiThread {
            studio.askRedeal()
            studio.pending = DealRequest(BoardKind.six, Difficulty.noon)
            studio.showSettings = true
            studio.showProgram = true
            studio.showPrivacy = true
            studio.gateUrl = "https://app.example/shudu/privacy.html"
        }
        // Ordered from the topmost layer down to the game itself. Each back press must close the
        // first layer still open while all below it stay open.
        val layers = listOf({ studio.gateUrl != null }, { studio.showPrivacy }, { studio.showProgram },
            { studio.showSettings }, { studio.pending != null }, { studio.redealArmed }, { studio.session != null })
        for (layer in layers.indices) {
            assertTrue(layers.drop(layer).all { it() })
            back()
            assertFalse(layers[layer]())
        }
        // After the last press the lobby shows the unfinished game.
        rule.onNodeWithText("未完成").assertExists()
    }

    @Test
    fun backEndsTheColdOpen() {
        // The clock is held so the cold open stays on screen until the test advances a frame.
        rule.mainClock.autoAdvance = false
        show(StudioStore(folder.root))
        rule.mainClock.advanceTimeByFrame()
        // The lobby's kind button is absent while the cold open plays.
        rule.onNodeWithText("1-6").assertDoesNotExist()
        back()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("1-6").assertExists()
        // Ending the cold open is saved, so a new store reads it as seen.
        assertTrue(StudioStore(folder.root).sawColdOpen)
    }
}
