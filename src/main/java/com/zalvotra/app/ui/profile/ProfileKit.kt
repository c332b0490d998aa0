/*
 * Compose pieces for a profile screen and its sub-pages: a titled group card, a clickable row with
 * an optional count badge, a sub-page header with a back button, a centred footer note and an
 * avatar with a dashed ring. ProfileGroup draws a header row, then runs its content slot inside
 * one shadowed, rounded, bordered column, so rows such as ProfileRow placed in that slot share one
 * card. Each function reads colours and text styles from Jdd when it composes. ProfileAvatar is
 * the only one that keeps anything across recompositions: the decoded bitmap, keyed on the avatar
 * string.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow

/** 一组卡片：组标题 + e1 容器。 */
@Composable
fun ProfileGroup(
    title: String,
    en: String,
    content: @Composable () -> Unit,
) {
    val c = Jdd.colors
    // The horizontal inset of 22dp matches HubHead and ProfileFoot, so groups line up with the
    // header and footer text.
    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(top = 11.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, bottom = 9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(title, color = c.text2, style = Jdd.type.groupTitle, modifier = Modifier.weight(1f))
            Text(en, color = c.text3, style = Jdd.type.eyebrow)
        }
        // Order matters here. clip comes after jddShadow, so it cuts the background and border to
        // the r4 shape but not whatever jddShadow adds. The border is last, so it draws over the
        // background.
        Column(
            Modifier
                .fillMaxWidth()
                .jddShadow(Elev.e1, RoundedCornerShape(Radii.r4))
                .clip(RoundedCornerShape(Radii.r4))
                .background(c.bg)
                .border(1.dp, c.line, RoundedCornerShape(Radii.r4)),
        ) {
            content()
        }
    }
}

/**
 * 一行。右侧带一个微徽章 [badge]（>0 才显示，超过 99 显示 "99+"）。
 */
@Composable
fun ProfileRow(
    icon: ImageVector,
    title: String,
    sub: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    badge: Int = 0,
) {
    val c = Jdd.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 14.dp, end = 15.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // danger recolours only the icon and the title. The subtitle keeps text3 either way.
        Icon(icon, null, tint = if (danger) c.danger else c.blue, modifier = Modifier.size(23.dp))
        Spacer(Modifier.width(13.dp))
        // weight(1f) gives the text column whatever width is left after the icon, badge and
        // chevron. Long titles and subtitles are cut to one line with an ellipsis instead of
        // pushing the chevron out.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (danger) c.danger else c.text, style = Jdd.type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = c.text3, style = Jdd.type.bodySm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        // Zero or negative counts show no badge and no extra spacer. For example, 5 shows "5", and
        // both 100 and 1000 show "99+".
        if (badge > 0) {
            Box(
                Modifier.clip(RoundedCornerShape(9.dp)).background(c.blueDeep).padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    if (badge > 99) "99+" else "$badge",
                    color = Color.White,
                    style = Jdd.type.caption,
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        Icon(Lucide.chevronRight, null, tint = c.text3, modifier = Modifier.size(13.dp))
    }
}

/** 子页统一标题条：返回钮 + 标题 + 副标题。 */
@Composable
fun HubHead(title: String, sub: String, onBack: () -> Unit) {
    val c = Jdd.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "返回" is the icon's content description for accessibility, not visible text.
        JddIconButton(Lucide.arrowLeft, "返回", onBack, tint = c.text)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.blueDeep, style = Jdd.type.pageTitle.copy(letterSpacing = 0.78.sp))
            Spacer(Modifier.height(5.dp))
            Text(sub, color = c.text2, style = Jdd.type.bodySm.copy(letterSpacing = 0.2.sp))
        }
    }
}

/** 子页底部脚注：主文案 + 可选副文案。 */
@Composable
fun ProfileFoot(first: String, second: String? = null) {
    val c = Jdd.colors
    // The second line and its 2dp spacer appear only when second is non-null. An empty string
    // still adds both.
    Column(Modifier.fillMaxWidth().padding(start = 22.dp, top = 14.dp, end = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(first, color = c.text3, style = Jdd.type.caption.copy(letterSpacing = 1.2.sp))
        if (second != null) {
            Spacer(Modifier.height(2.dp))
            Text(second, color = c.text3, style = Jdd.type.caption.copy(letterSpacing = 1.2.sp))
        }
    }
}

/**
 * 个人中心头像。[avatar] 交给 decodeAvatar 解码；解不出时回落：
 * 姓名首字 + 渐变底。外圈是一道虚线环。
 */
@Composable
fun ProfileAvatar(
    name: String,
    avatar: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val GRAD = listOf(
        Color(0xFF2E7FF2) to Color(0xFF174C9E),
        Color(0xFFE8551C) to Color(0xFFB03A12),
        Color(0xFF3E6CB3) to Color(0xFF1E3A66),
        Color(0xFF17A06A) to Color(0xFF0C6B45),
        Color(0xFF7A5CD6) to Color(0xFF4A3596),
    )
    // avatar is read as an integer to pick a colour pair, and non-numeric strings fall back to
    // pair 0. The double modulo keeps negatives in range: "-7" gives -7 % 5 = -2, then (-2 + 5) %
    // 5 = 3. "12" gives 2. The gradient is painted even when a bitmap decodes; the image then
    // covers it.
    val grad = GRAD[(avatar.toIntOrNull() ?: 0).let { ((it) % GRAD.size + GRAD.size) % GRAD.size }]
    // 解码放 remember：avatar 变了才重解码
    val bmp = remember(avatar) { decodeAvatar(avatar) }
    Box(
        modifier
            .size(62.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            // 虚线圆环，贴着 54dp 头像留 4dp 呼吸
            .drawBehind {
                // drawCircle with no radius or centre uses half the box's smaller side, centred.
                // The 62dp box therefore gets a 31dp ring on its edge, 1dp wide, with 3dp dashes
                // and 3dp gaps.
                drawCircle(
                    color = Color(0x471C1913),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // 内圈：e2 阴影 + 渐变圆底
        Box(
            Modifier
                .size(54.dp)
                .jddShadow(Elev.e2, CircleShape)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(grad.first, grad.second), Offset(0f, 0f), with(LocalDensity.current) { Offset(54.dp.toPx(), 62.dp.toPx()) })),
            contentAlignment = Alignment.Center,
        ) {
            // When decodeAvatar returns null, the first character of name is shown in white. An
            // empty name leaves only the gradient.
            if (bmp != null) {
                // Crop scales the bitmap to fill the 54dp box, and the parent's CircleShape clip
                // trims it to a circle.
                Image(bmp.asImageBitmap(), "头像", Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else {
                Text(
                    name.take(1),
                    color = Color.White,
                    style = Jdd.type.t2,
                )
            }
        }
    }
}
