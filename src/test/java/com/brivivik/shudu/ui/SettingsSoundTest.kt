/*
 * Checks the sound settings and SoundBooth under Robolectric, with freshSoundBooth called before
 * and after each test and SoundBooth prepared against the application. Changes made on the
 * settings screen must reach SoundBooth and the store and survive a fresh prepare. Cues must write
 * samples through the PCM track shadow and vibrate only while effects are on and the ringer is
 * normal. The looping theme must follow the music switch.
 */
package com.brivivik.shudu.ui

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.brivivik.shudu.PcmAudioTrackShadow
import com.brivivik.shudu.freshSoundBooth
import com.brivivik.shudu.game.Cue
import com.brivivik.shudu.game.ScriptWatch
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.sound.SoundBooth
import com.brivivik.shudu.studioIn
import com.brivivik.shudu.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingsSoundTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val app get() = rule.activity.application

    @Before
    fun device() {
        // The Robolectric player knows no media until it is told the theme's length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        freshSoundBooth()
        SoundBooth.prepare(app)
    }

    @After fun quiet() = freshSoundBooth()

    @Test
    fun settingsChangeSoundAndWatchAndAreKept() {
        rule.setContent { RootScreen(studioIn(folder.root), AppUpdater(rule.activity)) }
        rule.onNodeWithText("设置").performClick()
        // The first toggle on the settings screen is the music switch, as the assertion below
        // shows.
        rule.onAllNodes(isToggleable())[0].performClick()
        // The second slider is set to a quarter, and the level is read back within 0.01.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        // Turning the mistake check off is saved as ScriptWatch.off.
        rule.onNodeWithText("关上").performClick()
        rule.waitForIdle()
        assertFalse(SoundBooth.musicEnabled)
        assertEquals(0.25f, SoundBooth.effectsLevel, 0.01f)
        assertEquals(ScriptWatch.off, StudioStore(folder.root).scriptWatch)
        // Resetting and preparing again must reload the saved sound settings.
        freshSoundBooth()
        SoundBooth.prepare(app)
        assertFalse(SoundBooth.musicEnabled)
        assertEquals(0.25f, SoundBooth.effectsLevel, 0.01f)
    }

    @Test
    fun cuesSoundAndVibrateOnlyWithEffectsOnAndRingerNormal() {
        // A cue counts as played only if the shadow's sample count grew during perform.
        fun played(): Boolean {
            val before = PcmAudioTrackShadow.samplesWritten
            SoundBooth.perform(Cue.tick)
            return PcmAudioTrackShadow.samplesWritten > before
        }
        assertTrue(played())
        // The tick also ran the default vibrator for 12 ms.
        assertEquals(12, shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
        SoundBooth.effectsEnabled = false
        assertFalse(played())
        SoundBooth.effectsEnabled = true
        // In vibrate mode, cues stay silent even with effects enabled.
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertFalse(played())
    }

    @Test
    fun themeLoopsWhileMusicIsOn() {
        // Reads the private player field by reflection to inspect the theme's MediaPlayer.
        val player = SoundBooth::class.java.getDeclaredField("player").apply { isAccessible = true }.get(SoundBooth) as MediaPlayer
        assertTrue(player.isPlaying && player.isLooping)
        SoundBooth.musicEnabled = false
        // Turning music off stops playback, and turning it on starts it again.
        assertFalse(player.isPlaying)
        SoundBooth.musicEnabled = true
        assertTrue(player.isPlaying)
    }
}
