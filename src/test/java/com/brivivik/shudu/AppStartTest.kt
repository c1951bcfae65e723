package com.brivivik.shudu

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun coldOpenOnFirstLaunchOnlyThenLobby() {
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("桐桐数独").assertExists()
            rule.onNodeWithText("1-6").assertDoesNotExist()
            rule.mainClock.advanceTimeBy(3_000)
            for (label in listOf("1-6", "1-7", "1-8", "1-9", "0-9", "简单", "普通", "困难")) {
                rule.onNodeWithText(label).assertIsDisplayed()
            }
        }
        // Same files folder: the clapper is not shown again.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("1-6").assertIsDisplayed()
        }
    }

    @Test
    fun screenReaderSkipsTheColdOpen() {
        val accessibility = ApplicationProvider.getApplicationContext<Context>().getSystemService(AccessibilityManager::class.java)
        shadowOf(accessibility).setTouchExplorationEnabled(true)
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("1-6").assertIsDisplayed()
        }
    }
}
