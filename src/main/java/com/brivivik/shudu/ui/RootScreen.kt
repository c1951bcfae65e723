/*
 * Decides what the whole app shows from StudioStore state: the cold open, the play screen when a
 * session exists, or the lobby, with a casting overlay, the parental gate and full pages layered
 * on top. It pauses the session while settings or the redeal confirmation are open, and whenever
 * the app goes to the background. Back presses remove one layer per press in a fixed priority.
 * ColdOpen runs a timed clapper sequence that reports completion once, and Clapper draws the board
 * from the angle it is given.
 */
package com.brivivik.shudu.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.teltalia.update.AppVersionInfo
import com.brivivik.shudu.game.Cue
import com.brivivik.shudu.game.Mood
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.sound.SoundBooth
import com.brivivik.shudu.update.AppUpdater
import kotlinx.coroutines.delay

// 屏幕路由：协调冷开幕、书房、舞台，以及全部弹页。
@Composable
fun RootScreen(studio: StudioStore, updater: AppUpdater) {
    // 没看过冷开幕时才放场记板
    val coldOpen = remember { mutableStateOf(!studio.sawColdOpen) }
    // Holds the fetched version info; null means no update dialog. It is set by the startup check
    // or by the settings page, and cleared when the dialog is dismissed.
    val update = remember { mutableStateOf<AppVersionInfo?>(null) }

    // The Unit key runs the check once, when RootScreen enters composition.
    LaunchedEffect(Unit) { update.value = updater.check() }

    // 设置页或重新发题确认打开时暂停整局，关掉后恢复
    LaunchedEffect(studio.showSettings, studio.redealArmed) {
        // Reruns whenever either flag changes; without a session there is nothing to pause or
        // resume.
        val s = studio.session ?: return@LaunchedEffect
        // Either page open pauses the session; only when both are closed does it wake.
        if (studio.showSettings || studio.redealArmed) s.sleep() else s.wake()
    }

    // 后台：停计时，把进度落盘
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        // The timer is stopped first, then progress is recorded, then sound is paused.
        studio.session?.sleep()
        studio.noteProgress()
        SoundBooth.pause()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Uses the same condition as the effect above, so returning from background does not
        // unpause a game behind open settings or a pending redeal confirmation.
        if (!studio.showSettings && !studio.redealArmed) studio.session?.wake()
        SoundBooth.resume()
    }

    // 系统返回钮：从最上层逐层剥——家长门 → 隐私页 → 节目单 → 设置页 → 发题确认 →
    // 重新发题 → 场记板 → 回书房
    val coldOpenOn = coldOpen.value && !studio.sawColdOpen
    // Lists every case the handler below covers; when none holds, the handler is disabled and the
    // system handles back. coldOpenOn needs both the local flag and the stored flag, so a cold
    // open already seen never counts.
    val backEnabled = coldOpenOn || studio.session != null || studio.showSettings || studio.showProgram || studio.showPrivacy || studio.gateUrl != null || studio.pending != null || studio.redealArmed

    BackHandler(backEnabled) {
        // First match wins, so each press peels one layer. For example, with the program page and
        // the privacy page both open, the first press closes privacy and the second closes the
        // program page.
        when {
            studio.gateUrl != null -> studio.gateUrl = null
            studio.showPrivacy -> studio.showPrivacy = false
            studio.showProgram -> studio.showProgram = false
            studio.showSettings -> studio.showSettings = false
            studio.pending != null -> studio.pending = null
            studio.redealArmed -> studio.cancelRedeal()
            // Clears the local flag and records the cold open as seen, the same as a normal
            // finish.
            coldOpenOn -> { coldOpen.value = false; studio.noteColdOpen() }
            studio.session != null -> studio.leaveToLobby()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.theater)
            .shuduSafeArea(),
        contentAlignment = Alignment.TopStart,
    ) {
        TheaterBackground(Modifier.fillMaxSize())

        when {
            // Finishing hides the cold open now and records it as seen, so it does not come back.
            coldOpenOn -> ColdOpen { coldOpen.value = false; studio.noteColdOpen() }
            studio.session != null -> PlayScreen(studio, studio.session!!)
            else -> LobbyScreen(studio)
        }

        // 发题中的遮罩
        if (studio.isCasting) {
            // Declared after the routed screen inside the Box, so it draws over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.42f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.paper().padding(horizontal = 28.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    DirectorMascot(Mood.think, 76.dp)
                    Text("正在出题", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        // 隐私页打开时不显示家长门
        if (studio.gateUrl != null && !studio.showPrivacy) ParentalGate(studio)
    }

    // These pages are composed after the Box, so they sit above everything in it. Settings can
    // push fresh version info into update, which reopens the dialog.
    if (studio.showSettings) SettingsPage(studio, updater) { update.value = it }
    if (studio.showProgram) ProgramPage({ studio.showProgram = false }, { studio.showPrivacy = true })
    if (studio.showPrivacy) PrivacyPage(studio)

    // 冷开幕期间不弹更新
    update.value?.let { info ->
        if (!coldOpenOn) UpdateDialog(info, updater) { update.value = null }
    }
}

// 冷开幕：数一拍，开拍。点一下直接结束
//
// 无障碍：读屏开着直接结束；减弱动态效果时不放动画，直接显示标题，停 700ms 再结束
@Composable
private fun ColdOpen(onFinish: () -> Unit) {
    val voiceOver = voiceOver()
    val reduceMotion = reduceMotion()
    // The angle is in degrees: -18 shows the clapstick open. With a screen reader or reduced
    // motion it starts closed at 0.
    val beat = remember { Animatable(if (voiceOver || reduceMotion) 0f else -18f) }
    // Starts true when the animation is skipped, so the title shows at once.
    var titled by remember { mutableStateOf(voiceOver || reduceMotion) }
    var finished by remember { mutableStateOf(false) }

    // The finished flag ensures onFinish runs at most once, whether a tap or the timer gets there
    // first.
    fun finish() { if (finished) return; finished = true; onFinish() }

    // Full path: wait 240ms, close over 220ms, play the clap, wait 460ms, show the title, wait
    // 1150ms, then finish, about 2070ms in total.
    LaunchedEffect(Unit) {
        if (voiceOver) { finish(); return@LaunchedEffect }
        if (reduceMotion) {
            delay(700)
            finish()
            return@LaunchedEffect
        }
        delay(240)
        // A tap during a wait sets finished, and these checks skip the remaining steps.
        if (finished) return@LaunchedEffect
        beat.animateTo(0f, tween(220))  // 合上！
        SoundBooth.perform(Cue.clapper)
        delay(460)
        if (finished) return@LaunchedEffect
        titled = true
        delay(1150)
        finish()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { finish() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // Once the title appears, the clapper shrinks to 78% to make room.
            Clapper(beat.value, Modifier.scale(if (titled) 0.78f else 1f))
            if (titled) {
                Text("桐桐数独", color = Theme.cream, fontSize = 40.sp, fontWeight = FontWeight.Black)
                Text("五种盘面，挑一种来填。", color = Theme.gold, fontSize = 17.sp)
            }
        }
    }
}

// 场记板：拍板按 beat 的角度转动，转到 0 时合上
@Composable
private fun Clapper(beat: Float, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // 拍板
        Box(
            modifier = Modifier
                .width(236.dp)
                .height(48.dp)
                .graphicsLayer {
                    // A negative angle turns the stick counterclockwise about its bottom-left
                    // corner, lifting the right end. At 0 it rests flat on the board body.
                    rotationZ = beat
                    transformOrigin = TransformOrigin(0f, 1f) // 绕左下角转动
                }
                .clip(RoundedCornerShape(8.dp))
                .background(Theme.cream)
                .padding(5.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Eight equal-width stripes, ink on even indices and gold on odd.
                repeat(8) { i ->
                    Box(
                        modifier = Modifier.weight(1f).fillMaxSize().background(if (i % 2 == 0) Theme.ink else Theme.gold),
                    )
                }
            }
        }
        // 板身
        Box(
            modifier = Modifier
                .width(236.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Theme.ink),
            contentAlignment = Alignment.Center,
        ) {
            Text("桐桐数独", color = Theme.cream, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
    }
}
