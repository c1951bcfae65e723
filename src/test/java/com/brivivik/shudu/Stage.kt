package com.brivivik.shudu

import android.media.MediaPlayer
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.game.GameSession
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.sound.SoundBooth
import org.robolectric.shadows.ShadowLooper
import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit

// Helpers shared by the tests.

/** A studio on [folder] that has already shown its cold open and privacy brief. */
fun studioIn(folder: File): StudioStore = StudioStore(folder).apply { noteColdOpen(); notePrivacy() }

/** Waits for [condition] while the Robolectric main clock runs on, as a device's would. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(30_000) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); condition() }

/** Waits until exactly one node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitFor { runCatching { onNodeWithText(text).assertExists() }.isSuccess }

/** Deals as the lobby does and waits for the board to land. */
fun ComposeTestRule.deal(studio: StudioStore, difficulty: Difficulty, kind: BoardKind, seed: ULong): GameSession {
    runOnUiThread { studio.newGame(difficulty, kind, seed) }
    waitFor { studio.session != null && !studio.isCasting }
    return studio.session!!
}

/** The board cell at [index] as a screen reader finds it. */
fun ComposeTestRule.cell(session: GameSession, index: Int): SemanticsNodeInteraction {
    val order = session.board.order
    val value = session.values[index]
    return onNodeWithContentDescription("第${index / order + 1}行第${index % order + 1}列，" + if (value == -1) "空" else "$value")
}

/** Selects [index] and presses [digit] on the keypad. */
fun ComposeTestRule.enter(session: GameSession, index: Int, digit: Int) {
    cell(session, index).performClick()
    onNodeWithContentDescription("$digit").performClick()
    waitForIdle()
}

/** The stand-in update server (stubs/update-server) on a free port of this machine, serving [root]. */
class StandInServer(root: File? = null) : Closeable {
    private val process = ProcessBuilder(listOfNotNull("python3", "stubs/update-server/serve.py", "0", root?.path))
        .redirectErrorStream(true).start()
    val base: String = process.inputStream.bufferedReader().readLine()

    override fun close() {
        process.destroy()
    }
}

/** SoundBooth is one object for the whole test run: forget the last test's app and player, as a new process would. */
fun freshSoundBooth() {
    (SoundBooth::class.java.getDeclaredField("player").apply { isAccessible = true }.get(SoundBooth) as MediaPlayer?)?.release()
    for ((name, value) in listOf("ready" to false, "player" to null, "musicPlaying" to false, "app" to null)) {
        SoundBooth::class.java.getDeclaredField(name).apply { isAccessible = true }.set(SoundBooth, value)
    }
}
