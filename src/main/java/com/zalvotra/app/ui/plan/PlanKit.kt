/*
 * Shared Compose building blocks for the plan screens: colour constants, text helpers that turn a
 * TravelPlan into cover serials, tags and descriptions, and small composables for covers, chips,
 * entry cards, dividers, toasts, step dots, headers and timeline rows. Most composables read their
 * colours from Jdd.colors and their type styles from Jdd.type, so they follow the theme. Cover
 * colours and serials both come from hashing the plan id, so a plan's look stays the same for the
 * same id. The toast pair works together: rememberPlanToast owns the message state and its timer,
 * and PlanToast only renders what that state holds.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import kotlinx.coroutines.delay

// ── shared visual language ───────────────────────────────────────────────────

/** Blue accent used for the timeline's time column. */
val PlanMark = Color(0xFF3E6CB3)

/** Warm rust accent. */
val PlanAiInk = Color(0xFFC2541F)

/** The five plan-cover gradients. */
private val PLAN_COVERS = listOf(
    Color(0xFF1450A8) to Color(0xFF2E7FF2),
    Color(0xFF2B3542) to Color(0xFF4F5F78),
    Color(0xFFB8440F) to Color(0xFFFE7030),
    Color(0xFF0F4C5C) to Color(0xFF2E7FF2),
    Color(0xFF1B3F7A) to Color(0xFF3C6FB8),
)

/**
 * Masking with 0x7FFFFFFF clears the sign bit, so a negative hash never gives a negative index.
 * For example, a hash of -7 becomes 2147483641, and 2147483641 % 5 = 1. String.hashCode is
 * deterministic, so the same key always picks the same pair.
 */
fun planCoverColors(key: String): Pair<Color, Color> =
    PLAN_COVERS[(key.hashCode() and 0x7FFFFFFF) % PLAN_COVERS.size]

/** A short, stable serial for a plan. */
fun planSerial(plan: TravelPlan): String {
    // The result always falls in 100..999: the modulo gives 0..899 and then 100 is added. For
    // example, a hash of 1234 gives 334 + 100 = 434, shown as "计划 434". Only 900 values exist, so
    // two different ids can share a serial.
    val n = (plan.id.hashCode() and 0x7FFFFFFF) % 900 + 100
    return "计划 %03d".format(n)
}

/** The serial line at the head of a cover. */
private fun planSerialShort(plan: TravelPlan) = planSerial(plan)

/** Cover meta tags — `N 天` + a spot count. */
fun planTags(plan: TravelPlan): List<String> = buildList {
    // The day tag is always added. A plan with zero or negative spotCount gets only this one tag.
    add("${plan.dayCount} 天")
    if (plan.spotCount > 0) add("${plan.spotCount} 个地点")
}

/** The cover's description line. */
fun planDesc(plan: TravelPlan): String =
    plan.need.ifBlank { plan.days.firstOrNull()?.theme?.ifBlank { "一份按天排好的行程草稿" } ?: "一份按天排好的行程草稿" }

/**
 * The abstract cover: a gradient backdrop with a serial in the left corner
 * (rendered over two faint contours). Not a photo.
 */
@Composable
fun PlanCover(plan: TravelPlan, modifier: Modifier = Modifier, showNo: Boolean = true) {
    val jdd = Jdd.colors
    // The gradient is keyed on plan.id, the same id planSerial hashes, so a plan's colours and
    // serial stay together for that id.
    val (c1, c2) = planCoverColors(plan.id)
    // An opaque near-white base sits under the Canvas, so the low-alpha gradient and contours only
    // tint it lightly and never show what lies behind.
    Box(modifier = modifier.background(Color(0xFFFBFCFE))) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The gradient runs top to bottom, from c1 at 16% alpha to c2 at 4.5% alpha, so the
            // cover fades out toward its lower edge.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to c1.copy(alpha = 0.16f),
                    1f to c2.copy(alpha = 0.045f),
                ),
            )
            // faint contours
            val w = size.width
            val h = size.height
            // Every point is a fraction of the canvas size, so the curve scales with the cover. It
            // runs from the left edge at 32% height to the right edge at 29% height.
            val contour = Path().apply {
                moveTo(0f, h * 0.32f)
                cubicTo(w * 0.18f, h * 0.24f, w * 0.32f, h * 0.41f, w * 0.51f, h * 0.34f)
                cubicTo(w * 0.70f, h * 0.27f, w * 0.83f, h * 0.22f, w, h * 0.29f)
            }
            // The width is given in dp and converted to px, so the line keeps the same look on
            // every screen density.
            drawPath(contour, color = c1.copy(alpha = 0.055f), style = Stroke(width = 1.2.dp.toPx()))
            val contour2 = Path().apply {
                moveTo(0f, h * 0.53f)
                cubicTo(w * 0.17f, h * 0.44f, w * 0.29f, h * 0.56f, w * 0.43f, h * 0.49f)
                cubicTo(w * 0.57f, h * 0.42f, w * 0.74f, h * 0.51f, w, h * 0.47f)
            }
            // The second contour sits lower, from 53% to 47% height, and is drawn fainter than the
            // first (alpha 0.035 against 0.055).
            drawPath(contour2, color = c1.copy(alpha = 0.035f), style = Stroke(width = 1.dp.toPx()))
        }
        // The Text is placed after the Canvas in the Box, so the serial draws on top of the
        // backdrop. Passing showNo = false leaves only the artwork.
        if (showNo) {
            Text(
                text = planSerialShort(plan),
                modifier = Modifier.padding(start = 8.dp, top = 7.dp),
                color = jdd.text3,
                style = Jdd.type.eyebrow,
            )
        }
    }
}

/** Primitive meta tag (cover meta line). */
@Composable
fun PlanMiniTag(text: String) {
    val jdd = Jdd.colors
    // The padding is applied after the border, so the 5dp/3dp spacing falls inside the outline.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, jdd.line, RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 3.dp),
    ) {
        // Long tag text is cut to one line and ends with an ellipsis instead of wrapping.
        Text(
            text,
            color = jdd.text3,
            style = Jdd.type.caption.copy(letterSpacing = 0.5.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Real tag chip. */
@Composable
fun PlanChip(text: String) {
    val jdd = Jdd.colors
    // The corner radius of 13dp is half the fixed 26dp height, so both ends are fully round.
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .border(1.dp, jdd.line, RoundedCornerShape(13.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = jdd.text2, style = Jdd.type.caption, maxLines = 1) }
}

/**
 * The signature secondary entry — built like a small "entry card", not a plain
 * text link. Icon + title + sub-line.
 */
@Composable
fun PlanSecLink(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    val jdd = Jdd.colors
    // Modifier order matters here. The 22dp outer padding insets the card before it is clipped.
    // The click handler comes after the clip, so its ripple stays inside the rounded shape. The
    // final 16dp padding is the inner spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .clip(RoundedCornerShape(Radii.r4))
            .background(jdd.surface)
            .border(1.dp, jdd.line, RoundedCornerShape(Radii.r4))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 28dp box around the 19dp icon gives the icon column a fixed width.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon, contentDescription = null,
                modifier = Modifier.size(19.dp), tint = jdd.blueDeep,
            )
        }
        Spacer(Modifier.width(11.dp))
        // The weight takes all the leftover width, which pushes the chevron to the far right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = jdd.text, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(4.dp))
            Text(sub, color = jdd.text3, style = Jdd.type.caption)
        }
        Icon(
            imageVector = Lucide.chevronRight, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = jdd.text3,
        )
    }
}

/** A dashed horizontal rule (drawn, since a solid border can't dash). */
@Composable
fun PlanDashedLine(modifier: Modifier = Modifier) {
    val jdd = Jdd.colors
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .drawBehind {
                // The line is drawn at y = 0 of the 1dp-tall box. Its pattern is 4dp of dash
                // followed by 4dp of gap.
                drawLine(
                    color = jdd.line,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                )
            },
    )
}

/** A small centred footnote. */
@Composable
fun PlanFoot(text: String) {
    val jdd = Jdd.colors
    // The text fills the full width, so TextAlign.Center centres it across the row and not only
    // within the text's own width.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 26.dp),
        color = jdd.text3,
        style = Jdd.type.caption.copy(letterSpacing = 1.4.sp),
        textAlign = TextAlign.Center,
    )
}

/** Creates a toast host that clears itself ~2.6s after a message appears. */
@Composable
fun rememberPlanToast(): PlanToastState {
    // The state holds the current message. A null value means no toast is shown.
    val state = remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the message value. A new, different message cancels the running delay
    // and starts a fresh 2.6s timer. Setting a message equal to the current one does not change
    // the value, so the timer is not restarted.
    LaunchedEffect(state.value) {
        if (state.value != null) {
            delay(2_600)
            // Clearing the message to null relaunches the effect, which sees null and ends without
            // a delay.
            state.value = null
        }
    }
    // The wrapper is remembered, so the same PlanToastState, built around this one state object,
    // is returned on every recomposition.
    return remember { PlanToastState(state) }
}

/** Renders the toast pill at the bottom when there is a live message. */
@Composable
fun PlanToast(state: PlanToastState) {
    // When there is no message, the function returns early and draws nothing.
    val message = state.message ?: return
    val jdd = Jdd.colors
    // The full-size box is only used to anchor the pill at the bottom centre. The pill is then
    // lifted 108dp above the bottom edge.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Box(
            modifier = Modifier
                .padding(bottom = 108.dp)
                .clip(RoundedCornerShape(Radii.r2))
                .background(jdd.navy.copy(alpha = 0.92f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(message, color = Color.White, style = Jdd.type.bodySm)
        }
    }
}

// ── AI-generate widgets ─────────────────────────────────────────────────────

@Composable
fun AiStepDot(label: String, state: Int) {
    val jdd = Jdd.colors
    // Colours by state: 1 uses text2, 2 uses blue with a SemiBold label, and every other value
    // uses text3. Only state 0 dims the dot to 45% alpha, so an unexpected state such as 3 shows a
    // text3 dot at full alpha.
    val color = when (state) {
        1 -> jdd.text2
        2 -> jdd.blue
        else -> jdd.text3
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = if (state == 0) 0.45f else 1f)),
        )
        Text(
            text = label,
            color = color,
            style = Jdd.type.caption.copy(fontWeight = if (state == 2) FontWeight.SemiBold else FontWeight.Normal),
            maxLines = 1,
        )
    }
}

// ── shared detail-page widgets ──────────────────────────────────────────────

/**
 * Fully-circular icon button. A filled button is a blue disc with a white
 * icon; otherwise a background-colored disc with a line border.
 */
@Composable
fun PlanCircleButton(
    icon: ImageVector,
    contentDesc: String,
    onClick: () -> Unit,
    tint: Color? = null,
    filled: Boolean = false,
) {
    val jdd = Jdd.colors
    // A filled button uses blue for both its fill and its border, so the border blends into the
    // fill. An unfilled button uses the bg colour with a line-coloured ring.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(if (filled) jdd.blue else jdd.bg)
            .border(
                width = 1.dp,
                color = if (filled) jdd.blue else jdd.line,
                shape = CircleShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // An explicit tint always wins. Without one, the icon is white on a filled button and
        // text2 otherwise.
        Icon(
            imageVector = icon,
            contentDescription = contentDesc,
            modifier = Modifier.size(19.dp),
            tint = tint ?: (if (filled) Color.White else jdd.text2),
        )
    }
}

/**
 * `[circular-back] [title + sub] [trailing slot]`. Callers may pass a
 * trailing [action]; by default the slot is empty.
 */
@Composable
fun AiHead(
    title: String,
    sub: String,
    onBack: () -> Unit,
    action: (@Composable () -> Unit)? = null,
) {
    val jdd = Jdd.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlanCircleButton(
            icon = Lucide.chevronLeft,
            contentDesc = "返回",
            onClick = onBack,
        )
        // The weighted column fills the space between the back button and the optional action, so
        // the action always sits at the right end. With no action, the column takes all the
        // remaining width.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = title,
                color = jdd.text,
                style = Jdd.type.detailTitle,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = sub,
                color = jdd.text3,
                style = Jdd.type.caption.copy(letterSpacing = 1.sp),
                maxLines = 1,
            )
        }
        // The trailing slot is composed only when an action is passed. Otherwise nothing follows
        // the column.
        action?.invoke()
    }
}

/**
 * A timeline row: `time column · main (title + note) · tail (tag or empty)`.
 * The top divider can be solid or dashed.
 */
@Composable
fun PlanTimelineItem(
    time: String,
    title: String,
    note: String,
    tail: String? = null,
    dashed: Boolean = false,
) {
    val jdd = Jdd.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // The divider is drawn at y = 0, before the vertical padding is applied, so it
                // sits on the row's top edge. Passing null as the pathEffect draws a solid line.
                // With dashed set, it draws 3dp dashes with 3dp gaps.
                drawLine(
                    color = jdd.line2,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = if (dashed) PathEffect.dashPathEffect(
                        floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                    ) else null,
                )
            }
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty time shows an em dash. The fixed 38dp width lines up the titles across stacked
        // rows.
        Text(
            text = time.ifEmpty { "—" },
            modifier = Modifier.width(38.dp),
            color = PlanMark,
            style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = jdd.text,
                style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold),
            )
            // An empty note adds no Text at all, so the row is shorter than one with a note.
            if (note.isNotEmpty()) {
                Text(
                    text = note,
                    modifier = Modifier.padding(top = 2.dp),
                    color = jdd.text3,
                    style = Jdd.type.caption,
                )
            }
        }
        // Only a null tail skips the box. An empty string still draws an empty bordered box.
        if (tail != null) {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(Radii.r1))
                    .border(1.dp, jdd.line, RoundedCornerShape(Radii.r1))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            ) {
                Text(tail, color = jdd.text3, style = Jdd.type.caption, maxLines = 1)
            }
        }
    }
}

/** Dashed, round-capped stroke. */
fun orbitStroke(color: Color, width: Float): Stroke =
    Stroke(width = width, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * width, 5f * width)))
