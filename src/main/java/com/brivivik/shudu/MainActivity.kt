/*
 * Sets up the app's single activity: turns on edge-to-edge drawing, prepares sound with this
 * activity, then builds a store kept under a "Shudu" folder in the app's files directory and an
 * updater, and hands both to the root composable. Status-bar icon colour starts light and is later
 * driven by the store's settings, privacy and program flags.
 */
package com.brivivik.shudu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.sound.SoundBooth
import com.brivivik.shudu.ui.RootScreen
import com.brivivik.shudu.update.AppUpdater
import java.io.File

/**
 * 单 Activity 入口。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false // 默认状态栏浅色文字
        }
        SoundBooth.prepare(this)

        val store = StudioStore(File(filesDir, "Shudu"))
        val updater = AppUpdater(this)
        setContent {
            val shouldDrawStatusBackdrop =
                store.showSettings || store.showPrivacy || store.showProgram
            // SideEffect runs after every successful composition, so this value replaces the one
            // set in onCreate and follows the flags whenever they change.
            SideEffect {
                // 默认状态栏图标浅色；设置、隐私或程序界面打开时图标变深。
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = shouldDrawStatusBackdrop
            }
            RootScreen(store, updater)
        }
    }
}
