/*
 * Draws a tilted, self-rendered map with check-in pins, plus a legend, an inset card, a monthly
 * heat strip with span statistics, an entry card and number and date formatters. JddMapPlane
 * stacks a background-thread contour shadow, the cached base image, a gradient rim and one
 * MapPinView per pin inside a single 3D graphicsLayer, and reports taps through onSelect with the
 * pin's name. Pins, the selection halo and the rim all map base-map pixel coordinates the same
 * way: subtract MapData.MAP_X/MAP_Y, divide by MAP_W/MAP_H, then scale to the container. pinColor
 * feeds both the pins and MapLegend, so the legend dots match the map. MonthlyHeat turns each
 * month's count into one of five heat shades relative to the busiest month and formats its stats
 * with shortDate.
 */
package com.zalvotra.app.ui.map

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Motion
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.jddShadow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.ceil

import java.util.Locale

// ─── 点色：1~3 级橙色由浅到深 ──────────────────────────────────────────────
val PinOrange1 = Color(0xFFF2913E) // 1 级
val PinOrange2 = Color(0xFFE0552A) // 2 级
val PinOrange3 = Color(0xFFB23A1B) // 3 级

/**
 * Only levels 1 to 3 get an orange. Level 0 and any other value give Transparent, which is why the
 * level-0 pin and the legend's first entry paint their own colors instead of calling this.
 */
private fun pinColor(level: Int): Color = when (level) {
    1 -> PinOrange1
    2 -> PinOrange2
    3 -> PinOrange3
    else -> Color.Transparent
}

/** 地名文字色：按等级与深浅色主题区分。 */
private fun pinNameColor(level: Int, dark: Boolean): Color = when {
    // The dark checks come first, so in dark theme a level outside 1 to 3 reaches the dark
    // fallback on the next lines and never falls through to the light-theme rules.
    dark && level == 1 -> Color(0xFFEEAE7C)
    dark && level == 2 -> Color(0xFFF09A63)
    dark && level == 3 -> Color(0xFFEF8355)
    dark -> Color(0xFF93A3B8)
    level == 1 -> Color(0xFFB4541F)
    level == 2 -> Color(0xFFA8401A)
    level == 3 -> Color(0xFF8A2C12)
    else -> Color(0xFF66748A)
}

/**
 * 自绘地图：底图 + 轮廓阴影/高光边 + 打卡点，整体做轻微 3D 倾斜。
 * 点按等级区分大小与颜色，进入时逐个淡入。
 */
@Composable
fun JddMapPlane(
    stats: MapStats,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    full: Boolean = false,
    fillHeight: Boolean = false,
) {
    val context = LocalContext.current
    val dark = Jdd.colors.isDark
    // The base image is built once per theme. The remember key is only dark, so a new context
    // alone does not rebuild it.
    val base = remember(dark) { MapBaseRenderer.baseImage(context, dark) }
    // 首次进入后触发点位逐个淡入。
    var entered by remember { mutableStateOf(false) }
    // Pins first compose with entered false, so their fade starts at 0; this effect then flips it
    // and the staggered fade runs. entered is never reset, so a pin composed later starts at its
    // target of 1 and appears without fading.
    LaunchedEffect(stats.pins) {
        entered = true
    }

    // 按底图宽高比（1189×838）铺满宽或高。
    BoxWithConstraints(
        modifier
            .then(if (fillHeight) Modifier.fillMaxHeight().aspectRatio(1.4188544f, true) else Modifier.fillMaxWidth().aspectRatio(1.4188544f))
            .clipToBounds(),
    ) {
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0x00FFFFFF), Color(0x00FFFFFF)), radius = 1f)))

        // 3D 倾斜容器：full 模式倾角更缓。
        val tiltSize = Modifier.size(maxWidth * 1.00f, maxHeight * 1.02f).offset(0.dp, -(maxHeight * 0.01f))
        // Children in this Box draw in order, so the shadow ends up under the base image and the
        // rim on top. cameraDistance is in pixels, so multiplying by density keeps the perspective
        // depth the same across screen densities. full mode uses a shallower tilt and no 3% zoom.
        Box(tiltSize.graphicsLayer {
            rotationX = if (full) 6f else 9f
            rotationZ = if (full) -0.8f else -1.2f
            scaleX = if (full) 1.00f else 1.03f
            scaleY = if (full) 1.00f else 1.03f
            translationX = 0f
            cameraDistance = 1100f * density
            transformOrigin = TransformOrigin(0.5f, 0.5f)
        }, contentAlignment = Alignment.TopStart) {
            // 底座：阴影 → 底图 → 描边高光。
            MapContourShadow(dark, Modifier.fillMaxSize())
            // FillBounds stretches the image to the tilted box exactly, so base-map pixels line up
            // with the proportional pin offsets below.
            Image(base, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            MapContourRim(dark, Modifier.fillMaxSize())

            // 点：底图像素坐标（陆地区域左上 141,32，宽高 1189×838）换算到容器内。
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // 选中地点 —— 橙色柔光圈高亮。
                val sel = stats.pins.firstOrNull { it.name == selected }
                // The 52dp halo is shifted back by half its size (26dp) so its center sits on the
                // pin point. For example, a pin at x = MAP_X + MAP_W / 2 in a 400dp-wide container
                // gives 200dp − 26dp = 174dp for the halo's left edge.
                if (sel != null) {
                    Box(
                        Modifier.offset(
                            (sel.x - MapData.MAP_X) / MapData.MAP_W * maxWidth - 26.dp,
                            (sel.y - MapData.MAP_Y) / MapData.MAP_H * maxHeight - 26.dp,
                        ).size(52.dp).background(Color(0x1AFE7030), CircleShape)
                            .border(1.dp, Color(0x47FE7030), CircleShape),
                    )
                }
                // Each pin box is 34dp (see MapPinView), so subtracting 17dp centers it on its
                // coordinate. The list index becomes the fade delay, 55ms per pin, so pins appear
                // in list order.
                stats.pins.forEachIndexed { i, p ->
                    val isSel = p.name == selected
                    // A pin at x = MAP_X lands at −17dp, so its center sits exactly on the
                    // container's left edge.
                    val px = (p.x - MapData.MAP_X) / MapData.MAP_W * maxWidth - 17.dp
                    val py = (p.y - MapData.MAP_Y) / MapData.MAP_H * maxHeight - 17.dp
                    MapPinView(p, isSel, { onSelect(p.name) }, full, entered, i, Modifier.offset(px, py))
                }
            }
        }
    }
}

/** 轮廓投影：在后台线程生成，完成后显示。 */
@Composable
private fun MapContourShadow(dark: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // produceState starts at null and reruns when dark changes, computing the image on
    // Dispatchers.Default. Until the result arrives, or if it is null, nothing is drawn under the
    // base map.
    val shadow = produceState<ImageBitmap?>(null, dark) {
        value = withContext(Dispatchers.Default) { liftImageAsync(context, dark) }
    }
    shadow.value?.let {
        Image(it, null, modifier, contentScale = ContentScale.FillBounds)
    }
}

/** 沿陆地轮廓描一道自上而下渐变的边：高光 → 暗影。 */
@Composable
private fun MapContourRim(dark: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The land path is remembered per context and reused on every redraw.
    val land = remember(context) { MapData.basePaths(context).land }
    val hi1 = if (dark) Color(0xB3A9C8F0) else Color(0xE6FFFFFF)
    val hi2 = if (dark) Color(0x1F9FC0EA) else Color(0x2EFFFFFF)
    val shadowEdge = if (dark) Color(0x99000000) else Color(0x3D1E4468)
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Skips drawing while the canvas is 1px or smaller, so the scale factors below are never
        // zero or near zero.
        if (w <= 1f || h <= 1f) return@Canvas
        // Scaling after translating maps (MAP_X, MAP_Y) to the canvas origin and (MAP_X + MAP_W,
        // MAP_Y + MAP_H) to (w, h), the same mapping the pins use. The gradient's startY/endY and
        // the 2.2 stroke width are in base-map units, so on screen the line is 2.2 × w / MAP_W px
        // wide and the highlight-to-shadow fade spans the land area top to bottom.
        scale(w / MapData.MAP_W, h / MapData.MAP_H, Offset.Zero) {
            translate(-MapData.MAP_X, -MapData.MAP_Y) {
                drawPath(
                    path = land,
                    brush = Brush.verticalGradient(
                        0f to hi1, 0.55f to hi2, 1f to shadowEdge,
                        startY = MapData.MAP_Y, endY = MapData.MAP_Y + MapData.MAP_H,
                    ),
                    style = Stroke(width = 2.2f),
                )
            }
        }
    }
}

/** 单个打卡点：0 浅色空点 / 1~3 等级光晕 + 三层橙点，3 级另加扩散波。 */
@Composable
private fun MapPinView(
    pin: MapPin,
    selected: Boolean,
    onClick: () -> Unit,
    full: Boolean,
    entered: Boolean,
    index: Int,
    modifier: Modifier = Modifier,
) {
    // 进入时逐个淡入（按序号错峰）。
    val fade by animateFloatAsState(
        if (entered) 1f else 0f,
        tween(500, index * 55, Motion.easeEnter), label = "pinIn",
    )
    // 点尺寸随等级增大，full 模式再加 1dp。
    val dot = when (pin.level) { 0 -> 7.dp; 1 -> (10 + if (full) 1 else 0).dp; 2 -> (11 + if (full) 1 else 0).dp; else -> (12 + if (full) 1 else 0).dp }
    val glowSize = when (pin.level) { 1 -> 30.dp; 2 -> 44.dp; else -> 58.dp }
    val glow = pinColor(pin.level)
    // Brush.radialGradient takes its radius in pixels, so the dp glow size is converted here with
    // the current density.
    val glowPx = with(LocalDensity.current) { glowSize.toPx() }

    // 3 级点扩散波的循环进度。
    val breathe = rememberInfiniteTransition(label = "lit")
    // Every pin creates this 3400ms linear 0→1 loop, but only level-3 pins read it. The value is
    // read inside graphicsLayer, so each frame only updates the layer instead of recomposing the
    // pin.
    val breatheA by breathe.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            tween(3400, easing = LinearEasing),
        ),
        label = "litPulse",
    )

    // fade is read in the layer block, so the fade-in animates scale and alpha without
    // recomposing. The tap target is this 34dp box.
    Box(
        modifier.size(34.dp).graphicsLayer {
            // 淡入同时由 0.6 放大到 1。
            val s = 0.6f + 0.4f * fade; scaleX = s; scaleY = s; alpha = fade
        }.clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (pin.level > 0) {
            // 等级光晕。
            Box(Modifier.size(glowSize).background(
                Brush.radialGradient(listOf(glow.copy(0.50f), glow.copy(0f)), radius = glowPx),
                CircleShape,
            ))
            if (pin.level == 3) {
                // 扩散波：放大并淡出。
                Box(
                    Modifier.size(12.dp).graphicsLayer {
                        // The modulo only wraps an exact 1.0 back to 0. For example, breatheA =
                        // 0.5 gives t = 0.5, scale 1 + 0.5 × 2.4 = 2.2 and alpha 0.325; at the end
                        // the 12dp ring reaches 3.4× (about 41dp) at alpha 0.
                        val t = breatheA * 3400f % 3400f / 3400f
                        val s = 1f + t * 2.4f
                        scaleX = s; scaleY = s
                        alpha = (0.65f - t * 0.65f).coerceIn(0f, 1f)
                    }.border(1.dp, Color(0x80B23A1B), CircleShape),
                )
            }
        }
        // Level 0 draws a single outlined dot that gets an accent fill and a white border when
        // selected. Other levels stack three circles in the else branch, largest first; Box draws
        // later children on top, so each smaller circle sits over the previous one. With a level-2
        // dot in full mode (12dp), that gives 21dp, 16dp and 12dp.
        if (pin.level == 0) {
            // 未打卡：浅色小点，选中时变橙。
            Box(
                Modifier.size(dot)
                    .background(
                        if (selected) Color(0xFFFE7030) else Color(0xEBFFFFFF),
                        CircleShape,
                    )
                    .border(
                        1.3f.dp,
                        if (selected) Color.White else Jdd.colors.line3,
                        CircleShape,
                    ),
            )
        } else {
            // 已打卡：底圈 + 白圈 + 主色点。
            // ① 底圈
            Box(
                Modifier.size(dot + 9.dp)
                    .background(if (selected) Color(0x66132F58) else glow.copy(alpha = 0.22f), CircleShape),
            )
            // ② 白圈
            Box(
                Modifier.size(dot + 4.dp)
                    .background(Color.White, CircleShape),
            )
            // ③ 原点（阴影 + 主色）
            Box(
                Modifier.size(dot)
                    .jddShadow(Elev.e1, CircleShape)
                    .background(glow, CircleShape),
            )
        }
        // 地名 + 次数，按 up/left/right 偏移。
        val nameTxt = buildAnnotatedString {
            // The span overrides color and size only for the trailing space and count. The name
            // takes the outer Text's color and font size.
            append(pin.name)
            withStyle(SpanStyle(color = Jdd.colors.text3, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)) { append(" "); append(pin.count.toString()) }
        }
        Text(
            nameTxt,
            modifier = when {
                // The flags are checked in order, so up takes precedence over left and right if
                // several are set. Without any flag, the label sits 11dp below the dot's center.
                pin.up -> Modifier.align(Alignment.Center).offset(y = (-13).dp)
                pin.left -> Modifier.align(Alignment.Center).offset(x = (-25).dp)
                pin.right -> Modifier.align(Alignment.Center).offset(x = 25.dp)
                else -> Modifier.align(Alignment.Center).offset(y = 11.dp)
            },
            color = if (selected) Jdd.colors.text else pinNameColor(pin.level, Jdd.colors.isDark),
            fontSize = if (full) 11.sp else 10.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                shadow = Shadow(
                    color = if (Jdd.colors.isDark) Color(0xFF0E141D) else Color.White,
                    blurRadius = 6f,
                ),
            ),
        )
    }
}

/** 南海诸岛小插图卡片：图 + 标题。 */
@Composable
fun NanhaiInset(modifier: Modifier = Modifier, width: Dp = 50.dp) {
    val context = LocalContext.current
    val dark = Jdd.colors.isDark
    // The inset image is cached per theme, like the base map.
    val nanhai = remember(dark) { MapBaseRenderer.nanhaiImage(context, dark) }
    val shape = RoundedCornerShape(6.dp)
    // The caller's width fixes the card width, and the image fills that width at a fixed aspect
    // ratio, so the card's height follows its width.
    Column(
        modifier
            .width(width)
            .clip(shape)
            .background(Jdd.colors.surface.copy(alpha = 0.97f))
            .border(1.dp, Jdd.colors.line, shape)
            .jddShadow(Elev.e1, shape)
            .padding(start = 2.dp, top = 2.dp, end = 2.dp, bottom = 1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 固定宽高比渲染插图。
        Image(
            nanhai, "南海诸岛",
            modifier = Modifier.fillMaxWidth().aspectRatio(0.7067138f),
            contentScale = ContentScale.Fit,
        )
        Text(
            "南海诸岛", color = Jdd.colors.text2,
            style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp),
        )
    }
}

/** 图例：各等级点样式与说明。 */
@Composable
fun MapLegend(modifier: Modifier = Modifier, fontSize: TextUnit = 12.sp, compact: Boolean = false, spread: Boolean = false) {
    // Each entry is (label, pin level, dot size). The level picks the same color pinColor gives
    // the map pins.
    val items = listOf(
        Triple("未到访", 0, 7.dp),
        Triple("到过 1–2", 1, 8.dp),
        Triple("常来 3–4", 2, 9.dp),
        Triple("主场 5+", 3, 10.dp),
    )
    // With spread, SpaceBetween distributes the entries across the row and no spacers are added.
    // Otherwise entries pack from the start, with an 8dp (compact) or 10dp gap before every entry
    // except the first.
    Row(modifier, if (spread) Arrangement.SpaceBetween else Arrangement.Start, Alignment.CenterVertically) {
        items.forEachIndexed { i, item ->
            if (i > 0 && !spread) Spacer(Modifier.width(if (compact) 8.dp else 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 与地图点同色：未到访白点，其余按等级着色。
                Box(
                    Modifier.size(item.third)
                        .background(
                            if (item.second == 0) Color.White else pinColor(item.second),
                            CircleShape,
                        )
                        .border(
                            if (item.second == 0) 1.2f.dp else 2.5f.dp,
                            if (item.second == 0) Jdd.colors.line3 else Color.White.copy(alpha = 0.9f),
                            CircleShape,
                        ),
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    item.first, color = Jdd.colors.text2, fontSize = fontSize,
                    softWrap = false, maxLines = 1,
                    style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

// ─── 月度热度条 + 统计 ───────────────────────────────────────────────────────
@Composable
fun MonthlyHeat(stats: MapStats, modifier: Modifier = Modifier) {
    val tk = Jdd.colors
    // The floor of 1 keeps the division below away from zero and also covers an empty months list.
    val maxC = (stats.months.maxOrNull() ?: 0).coerceAtLeast(1)
    Column(modifier, horizontalAlignment = Alignment.Start) {
        // 竖排「月度」+ 每月一格（Heat0-4）+ 月份刻度。
        Row(verticalAlignment = Alignment.Top) {
            // The box fixes a 22×34dp slot matching the cell height. rotate only changes drawing,
            // so without this box the layout would still reserve the unrotated text width.
            Box(Modifier.width(22.dp).height(34.dp), contentAlignment = Alignment.Center) {
                Text(
                    "月度",
                    color = tk.text3,
                    style = Jdd.type.eyebrow,
                    maxLines = 1,
                    modifier = Modifier.rotate(90f),
                )
            }
            // The cell row and the number row both use spacedBy(3dp) and weight(1f) per month over
            // the same list, so each number lines up centered under its cell.
            Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(stats.months.size) { i ->
                    val c = stats.months[i]
                    // Nonzero counts map to ceil(c × 4 / maxC), clamped to 1 to 4, and zero stays
                    // 0. For example, with maxC = 10: c = 1 → ceil(0.4) = 1, c = 3 → 2, c = 6 → 3
                    // and c = 10 → 4.
                    val level = if (c == 0) 0 else ceil(c.toDouble() * 4 / maxC).toInt().coerceIn(1, 4)
                    val bg = when (level) {
                        0 -> tk.heat0
                        1 -> tk.heat1
                        2 -> tk.heat2
                        3 -> tk.heat3
                        else -> tk.heat4
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(34.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(bg),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // 月份坐标，峰月高亮，居中对齐格子。
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                stats.months.forEachIndexed { i, _ ->
                    val peak = i == stats.peakMonth
                    Text(
                        "${i + 1}",
                        color = if (peak) Color(0xFFC2541F) else tk.text3,
                        style = Jdd.type.caption.copy(
                            fontWeight = if (peak) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            }
        }
        Spacer(Modifier.height(Space.s3))
        // 首程/最近/均隔(N 天)/峰值，横向等宽。
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            // shortDate keeps characters 5–6 and 8–9 of a string of at least 10 characters, so a
            // YYYY-MM-DD value shows as MM.DD. Anything shorter shows a dash.
            SpanStat("首程", shortDate(stats.firstDate), Modifier.weight(1f))
            SpanStat("最近", shortDate(stats.lastDate), Modifier.weight(1f))
            // An average gap of zero or less shows a dash instead of "0 天".
            SpanStat("均隔", if (stats.avgGap > 0) "${stats.avgGap} 天" else "—", Modifier.weight(1f))
            SpanStat("峰值", "${stats.peakMonth + 1} 月 · ${stats.peakCount}", Modifier.weight(1f))
        }
    }
}

/**
 * Shows a small label above a single-line value. The tnum feature gives digits equal widths, so
 * numbers keep steady widths across the four equal columns.
 */
@Composable
private fun SpanStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(
            label,
            color = Jdd.colors.text3,
            style = Jdd.type.eyebrow,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            value,
            color = Jdd.colors.text,
            style = Jdd.type.t4.copy(
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
            maxLines = 1,
        )
    }
}

// ─── 入口卡 ─────────────────────────────────────────────────────────────────
@Composable
fun SectionLink(title: String, sub: String, onClick: () -> Unit, icon: ImageVector = Lucide.distance) {
    // The 22dp outer padding comes first, so clip, border, background and the click ripple all
    // apply to the inset rounded card. Clip comes before clickable, so the ripple stays inside the
    // corners, and the last padding only spaces the content.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp)
            .clip(RoundedCornerShape(Radii.r4))
            .border(1.dp, Jdd.colors.line, RoundedCornerShape(Radii.r4))
            .background(Jdd.colors.surface)
            .clickable { onClick() }
            .padding(Space.s4),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).background(Jdd.colors.blueSoft, RoundedCornerShape(Radii.r2)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(16.dp), tint = Jdd.colors.blueDeep)
        }
        Spacer(Modifier.width(Space.s3))
        Column(Modifier.weight(1f)) {
            Text(title, color = Jdd.colors.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = Jdd.colors.text3, style = Jdd.type.caption)
        }
        Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = Jdd.colors.text3)
    }
}

// ─── helpers ───────────────────────────────────────────────────────────────
fun shortDate(d: String): String = if (d.length >= 10) "${d.substring(5, 7)}.${d.substring(8, 10)}" else "—"
/**
 * Math.round rounds halves up to a whole number, and Locale.US fixes comma thousands grouping
 * regardless of device locale. For example, 12345.6 becomes "12,346".
 */
fun fmtKm(km: Double): String = String.format(Locale.US, "%,d", Math.round(km))
/**
 * Uses the same rounding and grouping as fmtKm, so 1999.5 becomes "2,000" with no currency sign or
 * decimals.
 */
fun fmtMoney(v: Double): String = String.format(Locale.US, "%,d", Math.round(v))
