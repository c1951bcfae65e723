/*
 * Builds the lobby as a Compose screen: a scrolling, width-capped column holds the title, the
 * board-kind chips, an optional resume ticket, one card per difficulty and a footer, and a
 * surrounding Box layers dialogs over it. Every value shown is read from StudioStore.
 * `selectedKind` drives the chips, the rule line, the card blurbs and the best-time lookup,
 * `snapshot` decides the resume ticket, and `pending` decides the replace confirmation. Taps call
 * store methods (`selectKind`, `resume`, `request`, `confirmPending`, `notePrivacy`) or set its
 * `show…` flags, and the screen redraws from whatever the store then exposes. The private helpers
 * below only draw: bulbs, sprockets, capsules and Canvas emblems.
 */
package com.brivivik.shudu.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.shudu.engine.Board
import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.game.DealRequest
import com.brivivik.shudu.game.Mood
import com.brivivik.shudu.game.SessionClock
import com.brivivik.shudu.game.Snapshot
import com.brivivik.shudu.game.Stats
import com.brivivik.shudu.game.StudioStore

@Composable
fun LobbyScreen(studio: StudioStore) {
    // A Box rather than a Column, so the confirmation and privacy overlays added after the
    // scrolling column are drawn on top of it instead of below it.
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Modifier order matters here: the padding sits inside the scroll, so it scrolls with the
        // content, and widthIn caps the content at 560dp inside the 20dp side padding. On a
        // 1000dp-wide screen the column is therefore at most 600dp wide, and `align` centres it.
        Column(
            Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 28.dp)
                .widthIn(max = 560.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TitleBlock()

            // Which board kind this deal is — picked before any difficulty.
            SizePicker(studio)

            // The resume ticket appears only while the store holds a snapshot. A null snapshot
            // simply omits the card.
            studio.snapshot?.let { snap ->
                ContinueCard(snapshot = snap, onClick = { studio.resume() })
            }

            // One card per Difficulty entry, in declaration order. Each card's blurb and best time
            // depend on the selected kind, so switching chips changes all of them. A tap goes
            // through `studio.request`, and any pending request it leaves behind is what
            // ConfirmDeal shows.
            for (diff in Difficulty.entries) {
                ShowtimeCard(
                    difficulty = diff,
                    hasBoxes = Board.of(studio.selectedKind).hasBoxes,
                    bestSeconds = studio.stats.bestSeconds[Stats.key(studio.selectedKind, diff)],
                    onClick = { studio.request(diff) },
                )
            }

            Spacer(Modifier.height(18.dp))
            Footer(studio)
        }

        // The confirmation overlay is drawn whenever a request is pending. Clearing `pending`
        // removes it on the next recomposition.
        studio.pending?.let { ConfirmDeal(it, studio) }
        // The brief waits until nothing else competes for the screen: no pending confirmation, and
        // neither the program nor the privacy flag set. Both buttons call `notePrivacy`. The read
        // path also sets `showPrivacy`, which on its own hides the brief under this condition.
        if (!studio.sawPrivacy && studio.pending == null && !studio.showProgram && !studio.showPrivacy) {
            PrivacyBrief(
                onRead = { studio.notePrivacy(); studio.showPrivacy = true },
                onClose = { studio.notePrivacy() },
            )
        }
    }
}

// TitleBlock — the marquee of bulbs above the mascot, the title and the subtitle.
@Composable
private fun TitleBlock() {
    // fillMaxWidth is needed so that Alignment.Start puts the title block at the left edge, even
    // though the parent column centres its children.
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Marquee()
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lobby mascot is always drawn in the steady mood, at a fixed 58dp.
            DirectorMascot(mood = Mood.steady, size = 58.dp)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // maxLines = 1 keeps the large title on a single line on narrow screens.
                Text(
                    "桐桐数独",
                    color = Theme.cream,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
                Text(
                    "五种盘面，挑一种来填。",
                    color = Theme.gold,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// Marquee — a centred row of eleven gold bulbs. Every other bulb dims and brightens on a
// 900 ms back-and-forth loop; with reduced motion all bulbs stay fully lit.
@Composable
private fun Marquee() {
    // Under reduced motion the target equals the initial value, so the infinite transition still
    // runs but animates 1 → 1 and no bulb changes.
    val reduce = reduceMotion()
    val transition = rememberInfiniteTransition(label = "marquee")
    // With motion on, `dim` moves from 1 to 0.35 over 900 ms and then back, reversing forever.
    val dim by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (reduce) 1f else 0.35f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
        label = "dim",
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Even indices 0, 2 … 10 (six bulbs) keep alpha 1, and the five odd bulbs follow `dim`.
        // The two sets alternate along the row.
        for (i in 0 until 11) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Theme.gold.copy(alpha = if (i % 2 == 0) 1f else dim)),
            )
        }
    }
}

// SizePicker — one chip per board kind, with the rule line for the chosen kind underneath.
// Exactly one chip reads `selected`.
@Composable
private fun SizePicker(store: StudioStore) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Segmented chips; `selected` semantics make them read as a choice group.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each chip gets weight(1f), so the row is split equally among all BoardKind entries.
            // `isOn` is recomputed from the store on every recomposition.
            for (kind in BoardKind.entries) {
                val isOn = store.selectedKind == kind
                // Clip comes before background and border so both follow the circle. Clickable
                // comes before the vertical padding, so the padded area is part of the touch
                // target.
                Text(
                    kind.title,
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .background(if (isOn) Theme.gold else Color.White.copy(alpha = 0.06f))
                            .border(1.5.dp, if (isOn) Theme.ink else Theme.gold.copy(alpha = 0.7f), CircleShape)
                            .clickable { store.selectKind(kind) }
                            .padding(vertical = 8.dp)
                            .semantics {
                                // These semantics are what make assistive services read the chips
                                // as a group with one selected item.
                                selected = isOn
                                role = Role.Button
                            },
                    color = if (isOn) Theme.ink else Theme.cream,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The rule line for the selected kind.
        Text(
            store.selectedKind.rule,
            modifier = Modifier.fillMaxWidth(),
            color = Theme.cream.copy(alpha = 0.82f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

// ContinueCard — the unfinished-deal ticket: a paper card with sprocket columns on both edges.
@Composable
private fun ContinueCard(
    snapshot: Snapshot,
    onClick: () -> Unit,
) {
    // Clickable is applied before the inner padding, so the whole paper card, edges included,
    // resumes the deal.
    Row(
        Modifier.fillMaxWidth().paper(18.dp).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Sprockets sit on both ends. The weighted text column takes the remaining width and
        // pushes the resume label against the right-hand sprockets.
        Sprockets()
        Column(Modifier.weight(1f)) {
            Text("未完成", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // A single monospace line joins kind, difficulty, the banked time formatted by
            // SessionClock.string, and the mistake count, separated by " · ".
            Text(
                snapshot.kind.title + " · " + snapshot.difficulty.title + " · " +
                    SessionClock.string(snapshot.banked) + " · 错 " + snapshot.mistakes,
                color = Theme.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Text("继续", color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
        Sprockets()
    }
}

// Sprockets — a column of four little dark holes along the ticket's edge.
@Composable
private fun Sprockets() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (k in 0 until 4) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(Theme.theater))
        }
    }
}

// Footer — the session digest over three capsules: 设置 · 怎么玩 · 隐私政策.
@Composable
private fun Footer(store: StudioStore) {
    // With zero completions the digest shows a prompt to start. Otherwise it shows the count and
    // the streak, so completions 5 and streak 2 give "已完成 5 · 连续 2 天".
    val digest =
        if (store.stats.completions == 0) {
            "还没做完过一题。挑一种难度开始。"
        } else {
            "已完成 ${store.stats.completions} · 连续 ${store.stats.streak} 天"
        }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(digest, color = Theme.cream.copy(alpha = 0.78f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Row(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each capsule only sets a show flag on the store. `showProgram` and `showPrivacy`
            // also suppress the privacy brief in LobbyScreen.
            CapsuleText("设置", Theme.cream, filled = false) { store.showSettings = true }
            CapsuleText("怎么玩", Theme.ink, filled = true) { store.showProgram = true }
            CapsuleText("隐私政策", Theme.cream, filled = false) { store.showPrivacy = true }
        }
    }
}

// CapsuleText — one footer capsule: a gold-ringed ghost, or the filled gold 怎么玩.
@Composable
private fun CapsuleText(
    label: String,
    color: Color,
    filled: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes first, so the filled variant's background is round. The ghost variant's border
    // takes CircleShape directly, and `then` chooses exactly one of the two.
    Text(
        label,
        modifier =
            Modifier
                .clip(CircleShape)
                .then(if (filled) Modifier.background(Theme.gold) else Modifier.border(1.5.dp, Theme.gold, CircleShape))
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 8.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Black,
    )
}

// ShowtimeCard — one card per difficulty on a time-of-day gradient. Text is ink, except on the
// night card, which uses cream text and a gold edge.
@Composable
private fun ShowtimeCard(
    difficulty: Difficulty,
    hasBoxes: Boolean,
    bestSeconds: Int?,
    onClick: () -> Unit,
) {
    // The night flag switches three things together: the text colour, the card edge (gold instead
    // of ink) and the tint of the subtitle chip.
    val night = difficulty == Difficulty.night
    val ink = if (night) Theme.cream else Theme.ink
    // The `when` has no `else`, so adding a Difficulty entry will not compile until a gradient is
    // chosen for it here. Motif follows the same rule.
    val bg: Brush =
        when (difficulty) {
            Difficulty.morning -> Brush.linearGradient(listOf(Theme.morningTop, Theme.morningBottom))
            Difficulty.noon -> Brush.linearGradient(listOf(Theme.noonTop, Theme.noonBottom))
            Difficulty.night -> Brush.linearGradient(listOf(Theme.nightTop, Theme.nightBottom))
        }
    // Clip and border use the same 20dp rounded shape, so the gradient and the edge share one
    // outline.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(2.5.dp, if (night) Theme.gold else Theme.ink, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Motif(difficulty)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(difficulty.title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                Text(
                    difficulty.subtitle,
                    modifier =
                        Modifier
                            .background(if (night) Theme.gold.copy(alpha = 0.22f) else Theme.ink.copy(alpha = 0.08f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Text(difficulty.blurb(hasBoxes), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The best time is stored in whole seconds. It is converted to Double because
            // SessionClock.string is given a Double here.
            bestSeconds?.let { s ->
                // The best time on this difficulty: three gold stars and the time.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Always three stars. The count does not depend on how good the time is.
                    repeat(3) { CelStar(Modifier.size(9.dp), Theme.gold) }
                    Text(
                        SessionClock.string(s.toDouble()),
                        color = ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        Text("开始", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

// Motif — a small Canvas emblem per difficulty: a rayed sun for morning, a ring target for noon,
// a crescent for night.
@Composable
private fun Motif(difficulty: Difficulty) {
    Box(Modifier.size(54.dp), contentAlignment = Alignment.Center) {
        when (difficulty) {
            Difficulty.morning ->
                Canvas(Modifier.size(54.dp)) {
                    // eight thin ink rays and a gold centre
                    for (i in 0 until 8) {
                        // The angle steps through 0, 45 … 315 degrees. Each ray is a 3×9 px
                        // rounded rect drawn above the centre, starting 6 px from the top, and
                        // then rotated about the canvas centre.
                        val a = i * 45f
                        withTransform({ rotate(a, pivot = center) }) {
                            drawRoundRect(
                                color = Theme.ink,
                                topLeft = Offset(size.width / 2f - 1.5f, 6f),
                                size = Size(3f, 9f),
                                cornerRadius = CornerRadius(2f),
                            )
                        }
                    }
                    // The gold disc and its ink outline are drawn after the rays, so the disc
                    // covers the middle of the emblem.
                    drawCircle(Theme.gold, radius = 10f)
                    drawCircle(Theme.ink, radius = 10f, style = Stroke(width = 2f))
                }
            Difficulty.noon ->
                Canvas(Modifier.size(54.dp)) {
                    // an ink ring around a small outlined hub
                    drawCircle(Theme.ink, radius = 15f, style = Stroke(width = 3f))
                    // The hub is filled with the theater colour and then outlined in ink at the
                    // same radius.
                    drawCircle(Theme.theater, radius = 5f)
                    drawCircle(Theme.ink, radius = 5f, style = Stroke(width = 2f))
                }
            Difficulty.night ->
                Canvas(Modifier.size(54.dp)) {
                    // a crescent — cream disc with a night-coloured bite
                    drawCircle(Theme.cream, radius = 13f)
                    // A second disc of the same radius, shifted 9 px right, is painted in
                    // nightTop, the first colour of the night card's gradient. It covers the right
                    // side of the cream disc and leaves a crescent.
                    drawCircle(Theme.nightTop, radius = 13f, center = Offset(center.x + 9f, center.y))
                }
        }
    }
}

// ConfirmDeal — asks before a new deal replaces the unfinished one.
@Composable
private fun ConfirmDeal(
    request: DealRequest,
    store: StudioStore,
) {
    // The message names the kind and difficulty of the pending request, so the player sees exactly
    // which deal would replace the unfinished one.
    ScrimCard {
        Text("换一题", color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(
            "还有一题没做完。新开 ${request.kind.title} ${request.difficulty.title} 会把它换掉。",
            color = Theme.ink,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        // Confirming is left to the store's `confirmPending`. This screen does nothing else on
        // that tap.
        GoldButton("仍要新开") { store.confirmPending() }
        // Keeping the current deal only clears `pending`. That closes this dialog, and nothing
        // here touches the snapshot.
        InkButton("留下这题") { store.pending = null }
    }
}

// ─── First-launch privacy brief ──────────────────────────────────────

// PrivacyBrief — shown on the lobby until the privacy note has been seen.
@Composable
fun PrivacyBrief(
    onRead: () -> Unit,
    onClose: () -> Unit,
) {
    // The modifier order gives, from outside in: a 28dp side margin inside the full-size scrim,
    // the paper card, then 22dp of padding inside the card.
    Scrim(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 28.dp).paper().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("隐私说明", color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(
                "桐桐数独不注册，也不收集姓名、位置或广告标识。题目和进度只留在这台设备上。" +
                    "Android 只在检查新版本时访问 updates.example，不上传进度。",
                color = Theme.ink,
                fontSize = 16.sp,
            )
            // The two button helpers name their callback parameters differently: `action` for
            // GoldButton and `onClick` for InkButton.
            GoldButton("知道了", action = onClose)
            InkButton("查看全文", onClick = onRead)
        }
    }
}
