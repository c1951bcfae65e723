package com.brivivik.shudu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as a player would, on Robolectric: the update stand-in serves the updates, the
 * cold open plays through to the lobby, then the texts on the screen are printed and the screen is
 * saved to target/start.png (and the update dialog to target/start-dialog.png).
 * Not part of the test run (its name matches no test pattern); README names the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer().use { server ->
            System.setProperty("shudu.update.base", server.base)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.mainClock.advanceTimeBy(3_000)
                rule.waitUntil(10_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
                rule.waitForIdle()
                for (root in rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) {
                    println(texts(root).joinToString(" | "))
                }
                scenario.onActivity { save(it.window.decorView, "target/start.png") }
                save(ShadowDialog.getLatestDialog().window!!.decorView, "target/start-dialog.png")
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path")
    }
}
