/*
 * Shared Compose chrome for the game screens: a colour helper, a safe-area modifier, accessibility
 * queries, card and button styling, a tap-blocking scrim, and canvas-drawn art. The safe area
 * takes the top and sides as the largest of the status-bar inset, the cutout inset and, for the
 * top only, a resource fallback, while the bottom follows the keyboard or the navigation bar.
 * DirectorMascot and TheaterBackground call reduceMotion on every composition and freeze or slow
 * their infinite transitions when system animations are off. Colours come from Theme, and CelStar
 * draws the geometry that starPath builds.
 */
package com.brivivik.shudu.ui

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.shudu.game.Mood
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Components are fractions in 0..1, not 0..255, and alpha is always 1, so the result is fully
 * opaque.
 */
internal fun rgb(r: Double, g: Double, b: Double) =
    Color(r.toFloat(), g.toFloat(), b.toFloat(), 1f)

// MARK: - 安全区

/**
 * 状态栏、刘海与兜底高度三者取最大值，作为顶部安全区像素。
 */
internal fun statusBarTopPx(bar: Int, cutout: Int, fallback: Int): Int =
    maxOf(bar, cutout, fallback)

/**
 * getIdentifier returns 0 when no resource has that name, so a positive id is the only case that
 * reads the real dimension. Otherwise the fallback is 32dp in pixels, for example 88 px at density
 * 2.75.
 */
fun statusBarFallbackPx(context: Context): Int {
    val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resId > 0) {
        context.resources.getDimensionPixelSize(resId)
    } else {
        // 找不到系统状态栏高度资源时按 32dp 估算。
        (32 * context.resources.displayMetrics.density).toInt()
    }
}

/**
 * 安全区：上避刘海/状态栏，两侧避挖孔，底用 IME∪Nav。
 */
@Composable
fun Modifier.shuduSafeArea(): Modifier {
    val context = LocalContext.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Keyed on context, so the resource lookup runs once per context and not on every
    // recomposition.
    val fallbackTopPx = remember(context) { statusBarFallbackPx(context) }

    val barTop = WindowInsets.statusBars.getTop(density)
    val cutoutTop = WindowInsets.displayCutout.getTop(density)
    // The maximum guards against insets that report zero. With bar 0, cutout 0 and fallback 84,
    // the top is 84 px, so content still stays below the status-bar area.
    val topPx = statusBarTopPx(barTop, cutoutTop, fallbackTopPx)
    // Each side takes the larger of the status-bar and cutout insets, resolved for the current
    // layout direction.
    val leftPx = maxOf(
        WindowInsets.statusBars.getLeft(density, layoutDirection),
        WindowInsets.displayCutout.getLeft(density, layoutDirection),
    )
    val rightPx = maxOf(
        WindowInsets.statusBars.getRight(density, layoutDirection),
        WindowInsets.displayCutout.getRight(density, layoutDirection),
    )

    // Bottom is 0 in the fixed padding because windowInsetsPadding handles it. The union takes the
    // larger bottom inset, so it is the keyboard height while the keyboard is open and the
    // navigation bar otherwise. Restricting the union to Bottom keeps the top and sides from being
    // padded twice.
    with(density) {
        return this@shuduSafeArea
            .padding(
                start = leftPx.toDp(),
                top = topPx.toDp(),
                end = rightPx.toDp(),
                bottom = 0.dp,
            )
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom),
            )
    }
}

// MARK: - Accessibility

/** 系统动画时长为 0 = 减弱动效。 */
@Composable
fun reduceMotion(): Boolean {
    val context = LocalContext.current
    // The setting defaults to 1f when it is absent. Only an exact 0 counts as reduced motion. The
    // value is read on each call, so a change to the setting shows only when the caller
    // recomposes.
    return Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f
}

/** 辅助功能触控开启 ≈ VoiceOver。 */
@Composable
fun voiceOver(): Boolean {
    // Like reduceMotion, this reads the current state once per call and does not listen for
    // changes.
    val am = LocalContext.current.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    return am.isTouchExplorationEnabled
}

// MARK: - paper 胶片卡

fun Modifier.paper(radius: Dp = 22.dp): Modifier =
    this
        .background(Theme.cream, RoundedCornerShape(radius))
        .border(3.dp, Theme.ink, RoundedCornerShape(radius))

/** 金色实心胶囊钮，墨色字。 */
@Composable
fun GoldButton(label: String, action: () -> Unit) = Capsule(label, Theme.gold, action)

/** 墨线描边胶囊钮。 */
@Composable
fun InkButton(label: String, onClick: () -> Unit) = Capsule(label, Color.Transparent, onClick)

/**
 * Clip comes before background, so the fill stays inside the capsule. Clickable comes before the
 * vertical padding, so the padded height is tappable too. A transparent fill, as in InkButton,
 * leaves only the 2dp ink outline.
 */
@Composable
private fun Capsule(label: String, fill: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(fill)
            .border(2.dp, Theme.ink, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        color = Theme.ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
}

/** 全屏压暗层：内容居中，吃掉落在后面的点按。 */
@Composable
fun Scrim(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The empty click handler with no indication consumes taps that would otherwise reach content
    // behind the scrim, and it shows no ripple. The caller's modifier sets the size; ScrimCard
    // passes fillMaxSize.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.42f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

// A paper card centred on a scrim, its lines centred.
@Composable
fun ScrimCard(content: @Composable ColumnScope.() -> Unit) {
    Scrim(Modifier.fillMaxSize()) {
        // Modifier order matters here. The 32dp horizontal margin keeps the card off the screen
        // edges, paper() draws the card, and the 22dp padding insets the content inside the
        // border.
        Column(
            Modifier.padding(horizontal = 32.dp).paper().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

// MARK: - 催场导演

@Composable
fun DirectorMascot(mood: Mood, size: Dp) {
    val reduce = reduceMotion()

    // 眨眼：周期末段眯眼
    val transition = rememberInfiniteTransition(label = "blink")
    // The phase runs linearly from 0 to 1 and restarts every 2910 ms. The eyes squint only in the
    // last 4% of each cycle, about 116 ms.
    val blinkT by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2910, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "blinkPhase",
    )
    // When motion is reduced, the transition keeps running but its phase is ignored. Wince squints
    // in every case.
    val blinking = (!reduce && blinkT > 0.96f) || mood == Mood.wince

    // Scale and rotation are applied after size, so the layout slot stays the given size and the
    // figure is drawn larger or smaller around its centre. Rotation is in degrees: wince tilts -8
    // and bow tilts +8.
    val scale = when (mood) {
        Mood.proud -> 1.08f
        Mood.wince -> 0.94f
        else -> 1f
    }
    val rotate = when (mood) {
        Mood.wince -> -8f
        Mood.bow -> 8f
        else -> 0f
    }

    Canvas(
        modifier = Modifier
            .size(size)
            .scale(scale)
            .rotate(rotate),
    ) {
        // Using the smaller side keeps the figure circular on a non-square canvas. For w = 100,
        // the stroke is 5.5 px and the body radius is 46; the stroke never goes below 2 px.
        val w = this.size.minDimension
        val stroke = maxOf(2f, w * 0.055f)
        val bodyRadius = w * 0.46f
        val center = Offset(this.size.width / 2f, this.size.height / 2f)

        // body
        drawCircle(color = Theme.ink, radius = bodyRadius, center = center)
        // The gold ring reuses the body radius. A stroke is centred on its path, so half its width
        // lies outside the ink disc.
        drawCircle(
            color = Theme.gold,
            radius = bodyRadius,
            center = center,
            style = Stroke(width = stroke),
        )

        // 腕轮四点
        for (index in 0 until 4) {
            // The four dots sit at 45°, 135°, 225° and 315°, at 0.36w from the centre. For w =
            // 100, index 0 lands at (+25.5, +25.5), which is lower right because y grows downward.
            val rad = Math.toRadians((index * 90 + 45).toDouble())
            val px = center.x + cos(rad).toFloat() * w * 0.36f
            val py = center.y + sin(rad).toFloat() * w * 0.36f
            drawCircle(color = Theme.cream, radius = w * 0.042f, center = Offset(px, py))
        }

        // face plate
        drawCircle(color = Theme.cream, radius = w * 0.27f, center = center)

        // 腮红（激赞 / 鞠躬）
        if (mood == Mood.proud || mood == Mood.bow) {
            drawCircle(color = Theme.peach, radius = w * 0.045f, center = Offset(center.x - w * 0.12f, center.y + w * 0.08f))
            drawCircle(color = Theme.peach, radius = w * 0.045f, center = Offset(center.x + w * 0.12f, center.y + w * 0.08f))
        }

        // 眼睛：眨眼时压扁
        val eyeY = center.y + if (mood == Mood.think) -w * 0.08f else -w * 0.045f
        val eyeHalfH = if (blinking) w * 0.017f else w * 0.042f
        val eyeW = w * 0.085f
        val eyeOffsetX = w * 0.13f
        val eyeInset = w * 0.042f
        // For w = 100, the left eye spans cx−17.2 to cx−8.7 and the right eye spans cx+8.8 to
        // cx+17.3, so the pair is close to symmetric about the centre.
        drawOval(
            color = Theme.ink,
            topLeft = Offset(center.x - eyeOffsetX - eyeInset, eyeY - eyeHalfH),
            size = Size(eyeW, eyeHalfH * 2),
        )
        drawOval(
            color = Theme.ink,
            topLeft = Offset(center.x + eyeOffsetX - eyeInset, eyeY - eyeHalfH),
            size = Size(eyeW, eyeHalfH * 2),
        )

        // 嘴
        val mouthWidth = when (mood) {
            Mood.proud, Mood.bow -> w * 0.22f
            else -> w * 0.12f
        }
        val mouthColor = if (mood == Mood.wince) Theme.ng else Theme.ink
        drawRoundRect(
            color = mouthColor,
            topLeft = Offset(center.x - mouthWidth / 2f, center.y + w * 0.12f),
            size = Size(mouthWidth, maxOf(2f, w * 0.045f)),
            cornerRadius = CornerRadius(w, w),
        )

        // 头顶小帽
        drawRoundRect(
            color = Theme.gold,
            topLeft = Offset(center.x - w * 0.21f, center.y - bodyRadius),
            size = Size(w * 0.42f, w * 0.12f),
            cornerRadius = CornerRadius(w, w),
        )
        drawRoundRect(
            color = Theme.ink,
            topLeft = Offset(center.x - w * 0.21f, center.y - bodyRadius),
            size = Size(w * 0.42f, w * 0.12f),
            cornerRadius = CornerRadius(w, w),
            style = Stroke(width = maxOf(1.2f, w * 0.03f)),
        )
    }
}

// MARK: - 戏台背景

@Composable
fun TheaterBackground(modifier: Modifier = Modifier) {
    val reduce = reduceMotion()
    val transition = rememberInfiniteTransition(label = "dust")
    // Reverse mode runs the phase 0→1→0, so the dust never jumps back to its start. The 60 s tween
    // applies only under reduced motion.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (reduce) 60_000 else 20_000,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dustTime",
    )

    Canvas(modifier = modifier) {
        // The base fill comes first, then a translucent glow centred 18% down the canvas with a
        // radius of 0.45 of the smaller side.
        drawRect(color = Theme.theater)
        drawCircle(
            color = Theme.theaterLift.copy(alpha = 0.55f),
            radius = size.minDimension * 0.45f,
            center = Offset(size.width * 0.5f, size.height * 0.18f),
        )

        val dustCount = 7
        // With reduced motion the time stays at 0, so the dust dots sit still and the slower 60 s
        // tween has no visible effect. Otherwise one cycle sweeps the time from 0 to 40 and back,
        // which moves the x phase by 2 radians and the y phase by 1.48 each way.
        val time = if (reduce) 0.0 else phase.toDouble() * 40.0
        // Each dot's phase is offset by index × 1.7 rad, which spreads the seven dots apart. sin
        // and cos in −1..1 map to 0..1 of the canvas, so the dots stay inside its bounds. At time
        // 0, index 0 sits at bottom centre (px 0.5, py 1.0).
        for (index in 0 until dustCount) {
            val fraction = index.toDouble()
            val dotSize = if (index % 2 == 0) 2f else 1.2f
            val px = sin(0.05 * time + fraction * 1.7) * 0.5 + 0.5
            val py = cos(0.037 * time + fraction * 1.7) * 0.5 + 0.5
            drawCircle(
                color = Color.White.copy(alpha = 0.16f),
                radius = dotSize,
                center = Offset((px * size.width).toFloat(), (py * size.height).toFloat()),
            )
        }
    }
}

// MARK: - 分镜儿星标

fun starPath(size: Size): Path {
    // The path has ten vertices 36° apart, starting at −π/2, which is straight up because y grows
    // downward. Even indices take the outer radius and odd ones the inner radius at 0.42 of it.
    // For a 100×60 size: outer 30, inner 12.6, first point (50, 0).
    val path = Path()
    val outer = minOf(size.width, size.height) / 2f
    val inner = outer * 0.42f
    val cx = size.width / 2f
    val cy = size.height / 2f
    for (index in 0 until 10) {
        val angle = -PI / 2 + index * PI / 5
        val radius = if (index % 2 == 0) outer else inner
        val x = cx + cos(angle).toFloat() * radius
        val y = cy + sin(angle).toFloat() * radius
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

@Composable
fun CelStar(modifier: Modifier, color: Color, outline: Boolean = false) {
    // The path is rebuilt from the current canvas size on every draw. The outline stroke is a
    // fixed 2 px whatever the size.
    Canvas(modifier = modifier) {
        val path = starPath(this.size)
        drawPath(path = path, color = color, style = if (outline) Stroke(width = 2f) else Fill)
    }
}

// MARK: - 按压交互源

@Composable
fun rememberPressScale(): MutableInteractionSource =
    remember { MutableInteractionSource() }

/**
 * 整块皆可按：整个盒子都响应点击。
 */
@Composable
fun Pressable(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The clickable is applied after the caller's modifier, so any padding the caller passes
    // shrinks the tappable area. Unlike Scrim, this keeps the default press indication.
    Box(modifier = modifier.clickable(onClick = onClick)) {
        content()
    }
}
