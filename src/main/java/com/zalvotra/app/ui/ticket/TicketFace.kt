/*
 * Shows a ticket record as an image in a rounded, optionally framed box whose height follows the
 * image's aspect ratio. In thumb mode it decodes the record's embedded base64 thumbnail and crops
 * away fully transparent top and bottom rows. In other modes it starts from the renderer's cached
 * bitmap, then renders after a short delay and swaps in the result. When no bitmap exists yet, a
 * per-kind aspect estimate sizes the box, and caption text explains whether rendering is
 * unavailable, failed or pending. An optional glow samples a saturated colour from the bitmap and
 * paints it as a fading bar under the face.
 */
package com.zalvotra.app.ui.ticket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PaperInk
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/**
 * 票面展示：由 [TicketRenderer] 渲染成位图后显示；渲染不可用或失败时显示文字占位。
 * modes: album（渲染票面）/ thumb（直接用记录自带的缩略图，裁掉上下透明页边）。
 */
@Composable
fun TicketFace(
    record: TicketRecord,
    modifier: Modifier = Modifier,
    mode: String = "album",
    maxHeight: Dp? = null,    // 高度上限
    fixedHeight: Dp? = null,  // 固定高度，优先于按比例算出的高度
    frame: Boolean = true,    // false => 去掉投影/底色/描边
    glow: Boolean = false,    // 底部主色柔光
) {
    val ctx = LocalContext.current
    val T = Jdd.colors
    // 渲染器不可用时不渲染，显示占位。
    val renderAvailable = remember { TicketRenderer.isAvailable(ctx) }
    // thumb 模式：解码记录自带缩略图并裁掉上下透明页边。
    val srcThumb = record.thumb
    val thumbBmp = remember(srcThumb, mode) {
        if (mode == "thumb") {
            // If decoding fails, thumbBmp stays null and the effect below renders through
            // TicketRenderer with mode "thumb".
            decodeThumb(record.thumb)?.let(::trimTransparentRows)
        } else null
    }
    // img, failed and shown reset whenever record or mode changes, so state from one ticket never
    // leaks into the next.
    var img by remember(record, mode) { mutableStateOf(if (renderAvailable) TicketRenderer.cached(ctx, record, mode) else null) }
    var failed by remember(record, mode) { mutableStateOf(false) }
    // shown starts true when a cached bitmap exists, so a later render failure keeps that image
    // instead of the failure text.
    var shown by remember(record, mode) { mutableStateOf(img != null) }
    // 渲染：成功则替换图像；失败只在从未出过图时标记失败，保留已有票面。
    LaunchedEffect(record, mode, renderAvailable) {
        // A decoded thumbnail already supplies the image, so no render is started.
        if (!renderAvailable || thumbBmp != null) return@LaunchedEffect
        // The pause is cancellable, so if record or mode changes within 240 ms the effect restarts
        // and the superseded render never begins.
        delay(240)
        val bmp = TicketRenderer.render(ctx, record, mode)
        if (bmp != null) {
            img = bmp
            failed = false
            shown = true
        } else if (!shown) {
            failed = true
        }
    }

    val shape = RoundedCornerShape(Radii.r1)
    val bitmap = thumbBmp ?: img
    // Example: a 600×300 bitmap gives 2.0; before any bitmap exists, defaultAspect supplies the
    // estimate.
    val aspect = bitmap?.let { it.width.toFloat() / it.height } ?: defaultAspect(record)
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // 占满宽度，高度按比例算出；fixedHeight 优先，否则由 maxHeight 封顶。
        val faceHeight = run {
            // Example: maxWidth 360 dp at aspect 2.0 gives 180 dp; with maxHeight 150 dp the face
            // is 150 dp, and ContentScale.Fit then letterboxes the image inside.
            val fitH = maxWidth / aspect
            if (fixedHeight != null) fixedHeight
            else if (maxHeight != null && fitH > maxHeight) maxHeight
            else fitH
        }
        // 外层 Box 承载底部柔光与票面。
        Box(Modifier.fillMaxWidth().height(faceHeight)) {
        // Only computed when glow is on, and recomputed only when the bitmap instance changes.
        val tint = if (glow) {
            remember(bitmap) { bitmap?.dominantColor() }
        } else null
        if (tint != null) {
            // Drawn before the face box so it sits underneath it; the 7 dp offset lets its lower
            // part show below the face.
            Canvas(Modifier.align(Alignment.BottomCenter).fillMaxWidth(0.96f).height(18.dp).offset(y = 7.dp)) {
                // 底部柔光：主色自上而下渐隐的圆角条。
                val stops = arrayOf(0f to tint.copy(alpha = 0.20f), 0.45f to tint.copy(alpha = 0.10f), 1f to Color.Transparent)
                val brush = Brush.verticalGradient(*stops)
                // Half the bar height as the corner radius gives fully rounded ends.
                val cr = size.height / 2
                drawRoundRect(brush, cornerRadius = CornerRadius(cr, cr))
            }
        }
        // Shadow is applied before clip so it is not cut off, while background and border come
        // after clip so they follow the rounded shape.
        Box(
            Modifier
                .fillMaxWidth().height(faceHeight)
                .then(if (frame) Modifier.jddShadow(Elev.e2, shape) else Modifier)
                .clip(shape)
                .then(if (frame) Modifier.background(if (T.isDark) T.surface else PaperInk.paper) else Modifier)
                .then(if (frame) Modifier.border(1.dp, if (T.isDark) T.line else PaperInk.line2, shape) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = "票面",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                // 回退：仅文字占位。
                Column(Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Priority: an unavailable renderer outranks a failed render, which outranks
                    // the pending state.
                    Text(
                        when {
                            !renderAvailable -> "系统 WebView 不可用，票面无法渲染"
                            failed -> "票面渲染失败"
                            else -> "票面渲染中…"
                        },
                        style = Jdd.type.caption,
                        color = if (failed || !renderAvailable) T.text2 else PaperInk.text3,
                        textAlign = TextAlign.Center,
                    )
                    // 不可用或渲染失败时补一句说明数据照常存取。
                    if (!renderAvailable || failed) {
                        Text("记录数据仍可正常保存与查看", style = Jdd.type.caption,
                            color = PaperInk.text3, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        }
    }
}

/** 无截图/加载前的比例粗估（按类型），避免布局跳动。 */
private fun defaultAspect(r: TicketRecord): Float = when (r.kind) {
    "景区" -> 1.7613636f
    "电影" -> 1.6666666f
    "地铁" -> 2.511628f
    "公交" -> 1.2258065f
    "演唱会" -> 1.6666666f
    "船" -> 2.0f
    "船票" -> 2.0f
    "航班" -> 2.3829787f
    "客运" -> 2.2608695f
    "出租车" -> 0.8611111f
    "火车" -> 1.589391f
    else -> 1.589391f
}

/** dataUrl(base64) → Bitmap（本地解码，给 thumb 模式用）。 */
private fun decodeThumb(url: String?): Bitmap? {
    // Null, empty or whitespace-only input gives no thumbnail.
    if (url.isNullOrBlank()) return null
    // With no "base64," marker, the whole string is treated as raw base64.
    val b64 = url.substringAfter("base64,", url)
    return runCatching {
        // Malformed base64 throws and becomes null through runCatching; undecodable image bytes
        // also yield null.
        val data = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(data, 0, data.size)
    }.getOrNull()
}

/** 主色提取：网格取样，取饱和度与亮度综合最高的像素作发光色；过暗/过亮或过灰时返回 null。 */
private fun Bitmap.dominantColor(): Color? = runCatching {
    val w = width; val h = height
    if (w <= 0 || h <= 0) return@runCatching null
    // Steps split the bitmap into about 40 columns and 30 rows; sampling starts half a step in, at
    // cell centres. Example: width 400 gives dx 10 and x = 5, 15, …, 395.
    val dx = max(1, w / 40); val dy = max(1, h / 30)
    var bestScore = 0f; var bestColor = 0
    for (y in (dy / 2) until h step dy) for (x in (dx / 2) until w step dx) {
        val pixel = getPixel(x, y)
        val r = (pixel shr 16) and 0xFF; val g = (pixel shr 8) and 0xFF; val b = pixel and 0xFF
        val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
        // Near-black and near-white pixels are skipped, which also keeps mx above zero for the
        // division below.
        if (mx < 40 || mx >= 247) continue
        val sat = (mx - mn).toFloat() / mx
        // Example: r 200, g 100, b 50 gives sat 0.75 and score 0.5625 × 0.784 ≈ 0.44. The strict
        // comparison keeps the first pixel among equal scores.
        val score = sat * sat * (mx / 255f)
        if (score > bestScore) { bestScore = score; bestColor = pixel }
    }
    // Alpha is forced opaque so the tint's own alpha copies control the transparency.
    if (bestScore < 0.015f) null else Color(0xFF000000.toInt() or bestColor)
}.getOrNull()

/**
 * 去掉上下完全透明的页边，返回裁剪后的子图。
 * 无透明页边/失败时原样返回。
 */
private fun trimTransparentRows(src: Bitmap): Bitmap = runCatching {
    val w = src.width; val h = src.height
    if (w <= 0 || h <= 0 || !src.hasAlpha()) return@runCatching src
    // One reusable row buffer serves every rowOpaque call.
    val row = IntArray(w)
    fun rowOpaque(y: Int): Boolean {
        src.getPixels(row, 0, w, 0, y, w, 1)
        for (px in row) if ((px ushr 24) > 8) return true  // alpha>8 视为票面墨迹
        return false
    }
    var top = 0
    // top stops at h − 1, so a fully transparent bitmap ends with top and bottom both at h − 1 and
    // is cut to its last row.
    while (top < h - 1 && !rowOpaque(top)) top++
    var bottom = h - 1
    while (bottom > top && !rowOpaque(bottom)) bottom--
    if (top == 0 && bottom == h - 1) return@runCatching src
    // Any exception here or above makes getOrDefault return src unchanged.
    Bitmap.createBitmap(src, 0, top, w, bottom - top + 1)
}.getOrDefault(src)
