/*
 * Builds the full-screen sheets for settings, how-to-play and the privacy policy, plus the
 * parental arithmetic gate and the update dialog. Settings, privacy and the gate are shown or
 * hidden through fields on StudioStore (showSettings, showPrivacy, gateUrl), while ProgramPage and
 * UpdateDialog leave closing to the caller's callbacks. The settings page copies SoundBooth values
 * into local Compose state and writes both on every change. Update checks and downloads run in
 * coroutines from rememberCoroutineScope and are handed MutableState holders rather than plain
 * values. The privacy page's browser link goes through studio.askGate, and while studio.gateUrl is
 * non-null the gate covers the page; only a correct sum starts the ACTION_VIEW intent.
 */
package com.brivivik.shudu.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teltalia.update.AppVersionInfo
import com.brivivik.shudu.game.ScriptWatch
import com.brivivik.shudu.game.StudioStore
import com.brivivik.shudu.sound.SoundBooth
import com.brivivik.shudu.update.AppUpdater
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.random.Random

/** 隐私政策的各节：标题和正文 */
private val privacySections = listOf(
    "我们是谁" to "桐桐数独由示例软件工作室提供，适用于本应用和网站 app.example/shudu。本应用免费，没有内购，没有广告，没有账号。",
    "我们不收集的信息" to "不注册、不设密码，不读取姓名、手机号、通讯录、照片、位置、麦克风或广告标识，也不嵌入统计或广告工具。不申请跟踪。",
    "只留在这台设备上的内容" to "未完成的题目、用时、难度、「指出错误」和声音开关，写在本机。我们没有服务器副本，卸载应用就会删掉。换手机不会跟着走。",
    "版本更新" to "Android 版启动时会访问 app.example/shudu/android/version.json，用来看有没有新安装包。这份请求不带姓名、设备标识或做题进度。iOS 版不联网。",
    "儿童" to "本应用可以给孩子玩。我们不为儿童建立个人信息档案。请家长不要让孩子在邮件或微信里发送姓名、学校、住址或照片。",
    "网站" to "app.example/shudu 只说明这款应用，不设账号，不写 Cookie，不嵌第三方统计。离开应用去打开网站前，要先由家长答对一道算术题。",
    "联系与删除" to "想询问或确认数据是否被收集，请发邮件到 app@studio.example，或微信 wx-example。我们在 15 个工作日内答复。因为进度只在本机，删除应用就是删除全部记录。"
)

/** 设置 / 怎么玩 / 隐私政策 共用的全屏 Dialog */
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the whole window instead of the
    // platform's narrower default, and decorFitsSystemWindows = false lets it extend under the
    // system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The cream background comes before shuduSafeArea in the chain, so it paints the full box
        // whatever that modifier does to the space left for content.
        Box(
            Modifier
                .fillMaxSize()
                .background(Theme.cream)
                .shuduSafeArea()
        ) {
            // content is the only child, so each page supplies its own scrolling and padding.
            content()
        }
    }
}

/** 设置：声音两个开关、关于、隐私政策、知道了 */
@Composable
fun SettingsPage(studio: StudioStore, updater: AppUpdater, onUpdate: (AppVersionInfo) -> Unit) {
    // Coroutines launched from this scope are cancelled when the settings page leaves composition,
    // including an update check still running.
    val scope = rememberCoroutineScope()
    // The four sound values are read from SoundBooth once, when the page first composes. After
    // that the controls show these local copies, and every change writes both the copy, so the
    // control redraws, and the SoundBooth field.
    var bgm by remember { mutableStateOf(SoundBooth.musicEnabled) }
    var bgmVol by remember { mutableStateOf(SoundBooth.musicLevel) }
    var sfx by remember { mutableStateOf(SoundBooth.effectsEnabled) }
    var sfxVol by remember { mutableStateOf(SoundBooth.effectsLevel) }
    // The check flag and notice are kept as MutableState objects as well as delegated vars,
    // because the objects themselves are handed to settingsCheckUpdate while the vars serve reads
    // and writes in this composable.
    val checking = remember { mutableStateOf(false) }
    var checkingUpdate by checking
    val notice = remember { mutableStateOf("") }
    var updateNotice by notice

    // A back press or an outside tap clears studio.showSettings, the same as the 返回 text and the
    // 知道了 button do.
    Sheet(onDismiss = { studio.showSettings = false }) {
        // verticalScroll comes before padding, so the 24 dp inset sits inside the scrolling
        // content and moves with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "返回",
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.clickable { studio.showSettings = false }
            )
            Text("设置", color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)

            Text("声音", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
            LabeledSwitch("背景音乐", bgm) {
                bgm = it
                SoundBooth.musicEnabled = it
            }
            // Slider values run from 0 to 1 (see LabeledSlider), so musicLevel is written as a
            // fraction, e.g. 0.5 at mid-track.
            LabeledSlider("音乐音量", bgmVol) {
                bgmVol = it
                SoundBooth.musicLevel = it
            }
            LabeledSwitch("音效", sfx) {
                sfx = it
                SoundBooth.effectsEnabled = it
            }
            LabeledSlider("音效音量", sfxVol) {
                sfxVol = it
                SoundBooth.effectsLevel = it
            }
            Text(
                "音乐是音乐盒。填上数字是轻敲，填对一整行会亮一点，填错是轻轻往下的两声。静音或振动时，这些声音会一起关掉。",
                color = Theme.ink.copy(alpha = 0.8f),
                fontSize = 14.sp
            )

            Text("指出错误", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Gives one equal-width chip to each ScriptWatch entry, in declaration order. The
                // chip whose entry equals studio.scriptWatch is drawn gold with a 2.5 dp border,
                // and the others cream with 1.6 dp.
                for (watch in ScriptWatch.entries) {
                    val selected = studio.scriptWatch == watch
                    // Background and border come before the top padding, so they cover the whole
                    // 44 dp chip while the 10 dp only pushes the text down toward the middle. A
                    // tap goes to studio.applyScriptWatch, and the highlight follows whatever
                    // studio.scriptWatch then holds.
                    Text(
                        watch.title,
                        color = Theme.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .background(if (selected) Theme.gold else Theme.cream, RoundedCornerShape(12.dp))
                            .border(if (selected) 2.5.dp else 1.6.dp, Theme.ink, RoundedCornerShape(12.dp))
                            .clickable { studio.applyScriptWatch(watch) }
                            .padding(top = 10.dp)
                    )
                }
            }
            Text(
                "开着时，填错的格子会标红，和它对上的那一格也会圈出来。关上时，只有两个相同的数字撞在一行、一列或一宫里才标红。自动时，简单和普通开着，困难关上。做题时也能直接开关。",
                color = Theme.ink.copy(alpha = 0.8f),
                fontSize = 14.sp
            )

            Text("关于", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
            // Version name and code are read from the updater on each recomposition and shown as
            // name（code）.
            Text(
                "桐桐数独 ${updater.versionName}（${updater.versionCode}）",
                color = Theme.ink,
                fontSize = 15.sp
            )
            Text("示例软件工作室", color = Theme.ink, fontSize = 15.sp)
            Text("邮件 app@studio.example", color = Theme.ink, fontSize = 15.sp)
            Text("微信 wx-example", color = Theme.ink, fontSize = 15.sp)
            Text(
                "检查更新",
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.clickable {
                    // The flag stops repeated taps from starting a second check.
                    // settingsCheckUpdate gets both states so it can clear the flag and replace
                    // the notice.
                    if (!checkingUpdate) {
                        checkingUpdate = true
                        // The notice is set before the coroutine starts, so 正在查看… appears on the
                        // next frame, before the check returns.
                        updateNotice = "正在查看…"
                        scope.launch { settingsCheckUpdate(updater, onUpdate, checking, notice) }
                    }
                }
            )
            // The notice line stays hidden until the first tap on 检查更新 puts text into it.
            if (updateNotice.isNotEmpty()) {
                Text(updateNotice, color = Theme.ink, fontSize = 14.sp)
            }

            // Only sets studio.showPrivacy; showSettings is left as it is.
            Text(
                "隐私政策",
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.clickable { studio.showPrivacy = true }
            )

            GoldButton("知道了", action = { studio.showSettings = false })
        }
    }
}

/**
 * Title on the left, switch on the right. The switch shows value and reports taps through onChange
 * without keeping state of its own, so the caller must store the new value or the switch returns
 * to its old position.
 */
@Composable
private fun LabeledSwitch(title: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(title, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        Switch(
            checked = value,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedTrackColor = Theme.gold,
                checkedThumbColor = Theme.cream
            )
        )
    }
}

/**
 * A label above a slider, holding no state. valueRange 0f..1f keeps every value passed to onChange
 * in that range, and as with LabeledSwitch the caller must feed the new value back.
 */
@Composable
private fun LabeledSlider(title: String, value: Float, onChange: (Float) -> Unit) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(title, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
        Slider(value = value, onValueChange = onChange, valueRange = 0f..1f)
    }
}

/** 怎么玩 */
@Composable
fun ProgramPage(onClose: () -> Unit, onPrivacy: () -> Unit) {
    // The how-to-play paragraphs, shown in list order with one Text each, below the fixed pointer
    // to 设置.
    val lines = listOf(
        "第一次打开是 1-6，之后记住上次选的盘面。首页和做题时都可以换成 1-7、1-8、1-9、0-9。有粗线的盘面，一行、一列、一宫里每个数字各出现一次。1-7 没有宫，只要求一行、一列各出现一次。",
        "深棕色数字是题目给的，不能改。青绿数字是你填的。",
        "指出错误开着时，填错的数字会变成红格子。如果和别的格子撞了，撞上的那一格也会圈红。把这格改对，这次错会销掉。撤销也会退回。",
        "笔记只写在空格上，写不进已经有数字的格子。候选会把每个空格现在还能放的数字铺上去。",
        "提示先点亮格子、说出理由，再按一次才填数字或改铅笔。每题三次。",
        "格子都填对就完成。零错误、一次提示都没用，是完美。首页只记下同一盘面、同一难度的完美用时。",
        "做题时点左上角「返回」，回到首页。这题会留着，下次可以继续。",
        "免费，没有内购，没有广告。不注册，进度只存在这台设备。"
    )
    // Unlike the settings and privacy sheets, this one is closed by the caller through onClose,
    // and its privacy link is likewise left to onPrivacy.
    Sheet(onDismiss = onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "返回",
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.clickable { onClose() }
            )
            Text("怎么玩", color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text("声音开关、音量，以及要不要指出错误，都在「设置」里。", color = Theme.ink, fontSize = 16.sp)
            for (line in lines) {
                Text(line, color = Theme.ink, fontSize = 16.sp)
            }
            Text(
                "隐私政策",
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.clickable { onPrivacy() }
            )
            GoldButton("知道了", action = onClose)
        }
    }
}

/** 隐私政策 */
@Composable
fun PrivacyPage(studio: StudioStore) {
    // A back press, an outside tap and 返回 all clear studio.showPrivacy.
    Sheet(onDismiss = { studio.showPrivacy = false }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "返回",
                    color = Theme.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.clickable { studio.showPrivacy = false }
                )
                Text("隐私政策", color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text("示例软件工作室 · 2026 年 11 月 15 日", color = Theme.pencil, fontSize = 13.sp)
                // privacySections is shown in declaration order, each pair as a bold heading
                // followed by its body.
                for ((heading, body) in privacySections) {
                    Text(heading, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(body, color = Theme.ink, fontSize = 15.sp)
                }
                // The address is passed to studio.askGate instead of being opened here; in this
                // code the browser is started only from ParentalGate, after a correct answer.
                Text(
                    "在浏览器打开同一份政策",
                    color = Theme.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.clickable { studio.askGate("https://app.example/shudu/privacy.html") }
                )
            }
            // 家长门盖在这一页上面
            if (studio.gateUrl != null) ParentalGate(studio)
        }
    }
}

/** 家长门：离开应用打开网页之前，先答一道简单算术 */
@Composable
fun ParentalGate(studio: StudioStore) {
    // LocalContext supplies the Context used to start the browser intent.
    val context = LocalContext.current
    // nextInt's upper bound is exclusive, so a is 4 to 9 and b is 3 to 8, giving sums from 7 to
    // 17.
    val a = remember { mutableIntStateOf(Random.nextInt(4, 10)) }
    val b = remember { mutableIntStateOf(Random.nextInt(3, 9)) }
    // options starts empty and is filled by deal() from the LaunchedEffect below, so the first
    // frame shows the question with no answer buttons.
    val options = remember { mutableStateOf<List<Int>>(emptyList()) }
    val failed = remember { mutableStateOf(false) }

    fun deal() {
        // Worked case: a = 6 and b = 5 give right = 11 and the choices 11, 12 and 9 in shuffled
        // order. Since right is at least 7, right - 2 is at least 5, so the three choices are
        // always distinct.
        val right = a.intValue + b.intValue
        // 正确答案加两个错的，洗牌
        options.value = listOf(right, right + 1, max(2, right - 2)).shuffled()
    }

    // Keyed on Unit, the effect runs once each time the gate enters composition; later rounds call
    // deal() directly from the wrong-answer branch.
    LaunchedEffect(Unit) { deal() }

    Scrim(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
        Column(
            Modifier.padding(horizontal = 28.dp).fillMaxWidth().paper().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("请家长来答", color = Theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            // The prompt switches to 再试一次。 after any wrong answer and keeps it for as long as this
            // gate stays composed, while the sum always shows the current a and b.
            Text(
                (if (failed.value) "再试一次。" else "打开网页前，请回答：") + "${a.intValue} + ${b.intValue} = ?",
                color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
            )

            for (o in options.value) {
                // The tapped option is checked against a + b read at tap time, so it is judged
                // against the numbers the prompt is showing.
                GoldButton(o.toString(), action = {
                    if (o == a.intValue + b.intValue) {
                        // gateUrl is copied to a local before it is cleared. Clearing it makes
                        // PrivacyPage drop the gate on the next recomposition, and the local keeps
                        // the address and smart-casts to non-null.
                        val to = studio.gateUrl
                        studio.gateUrl = null
                        if (to != null) {
                            // FLAG_ACTIVITY_NEW_TASK lets the start go through even when the
                            // Context is not an Activity, which Android otherwise rejects.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(to))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    } else {
                        failed.value = true
                        // A wrong answer draws a new pair and deals again, so the next try is a
                        // fresh sum rather than a pick among the two remaining old choices.
                        a.intValue = Random.nextInt(4, 10)
                        b.intValue = Random.nextInt(3, 9)
                        deal()
                    }
                })
            }
            // 返回 only clears gateUrl: the address is dropped and the policy page shows again
            // without the gate.
            InkButton("返回") { studio.gateUrl = null }
        }
    }
}

/** 发现新版本时的更新对话框 */
@Composable
fun UpdateDialog(info: AppVersionInfo, updater: AppUpdater, onDismiss: () -> Unit) {
    // The three holders are kept as objects so updateDownload can receive them, with delegated
    // vars for use here. downloading and error are read and written locally, and progress is only
    // read.
    val scope = rememberCoroutineScope()
    val downloadingState = remember { mutableStateOf(false) }
    var downloading by downloadingState
    val progressState = remember { mutableIntStateOf(0) }
    val progress by progressState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // 强制更新或正在下载时，点外面不关
    Dialog(onDismissRequest = {
        if (!info.forceUpdate && !downloading) onDismiss()
    }) {
        Column(
            Modifier.paper().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("发现新版本 ${info.versionName}", color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // Blank release notes, including whitespace-only ones, are replaced by a fixed install
            // message.
            Text(
                if (info.releaseNotes.isBlank()) "可以下载安装包，装好后会替换现在的版本。" else info.releaseNotes,
                color = Theme.ink,
                fontSize = 15.sp
            )
            if (downloading) {
                // progress is held as a whole percentage and scaled to the indicator's 0 to 1
                // fraction, e.g. 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = Theme.gold
                )
            }
            // error is a delegated var, which Kotlin cannot smart-cast, so it is copied to a local
            // before the null check.
            val message = error
            if (message != null) {
                Text(message, color = Theme.ng, fontSize = 14.sp)
            }
            // While downloading, the label changes to 正在下载 and a tap does nothing, because the
            // whole action is guarded by !downloading.
            GoldButton(if (downloading) "正在下载" else "立即更新", action = {
                if (!downloading) {
                    // Without install permission no download starts. The message is shown and the
                    // install settings are opened, and a later tap on 立即更新 runs canInstall again.
                    if (!updater.canInstall()) {
                        error = "请允许安装应用后再继续更新。"
                        updater.openInstallSettings()
                    } else {
                        // downloading is set before the launch so a second tap is ignored at once
                        // and the progress bar appears; error is cleared so a message from an
                        // earlier attempt disappears.
                        downloading = true
                        error = null
                        scope.launch {
                            // updateDownload downloads and installs; a failure leaves its message
                            // in error, a success none. downloading is cleared in both cases so
                            // the button can be pressed again.
                            updateDownload(updater, info, progressState, errorState, downloadingState)
                        }
                    }
                }
            })
            // With forceUpdate there is no 稍后 button, and outside taps and back presses are
            // ignored too, so nothing in this dialog closes it.
            if (!info.forceUpdate) {
                InkButton("稍后") {
                    // The offered versionCode is passed to updater.dismiss before onDismiss closes
                    // the dialog.
                    updater.dismiss(info.versionCode)
                    onDismiss()
                }
            }
        }
    }
}
