/*
 * Draws frosted-glass panels in Compose. A parent records its own content into a GraphicsLayer
 * with glassBackdropSource. GlassPanel stores its position in the root, and on API 31+ with a
 * layer given it draws that layer blurred and shifted back by that position, so the blur lines up
 * with what lies behind it. On top of that it stacks a tint gradient, a white top highlight and
 * the glassRim outline, all under its content. The blur shows whatever the layer last recorded;
 * without blur the tint turns nearly opaque.
 */
package com.zalvotra.app.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow

/**
 * 照常绘制内容，同时把内容录制进 [layer]。
 * 供 [GlassPanel] 取背后内容做真实模糊。
 */
fun Modifier.glassBackdropSource(layer: GraphicsLayer): Modifier = drawWithContent {
    drawContent()
    // Content is drawn twice per pass, once to screen and once into the layer, at a size truncated
    // to whole pixels (1080.7 px records as 1080).
    layer.record(IntSize(size.width.toInt(), size.height.toInt())) { this@drawWithContent.drawContent() }
}

/**
 * 玻璃描边：沿 [shape] 轮廓画一圈 [rimColor] 细线，再叠一道自上而下淡出的 [highlight] 高光。
 * 描边向内缩进半个线宽，整条线落在自身边界内，画在内容之后。
 *
 * @param highlightFade 高光淡出到透明的位置（0..1）。
 */
fun Modifier.glassRim(
    shape: Shape,
    rimColor: Color = Color(0x21132F58),
    highlight: Color = Color(0xD9FFFFFF),
    highlightFade: Float = 0.46f,
    width: Dp = 2.dp,
): Modifier = drawWithContent {
    drawContent()
    // A stroke is centred on its path, so half of it would fall outside the bounds and be cut by
    // the parent's clip; 2.dp at density 3 is 6 px, so the inset is 3 px and the outer edge lands
    // exactly on the bound.
    val stroke = Stroke(width = width.toPx())
    val inset = stroke.width / 2f
    inset(inset, inset, inset, inset) {
        val path = Path()
        // The outline is built from the inset size, so the rim matches the shape at the smaller
        // size; the highlight then uses a gradient stop at highlightFade as a fraction of height,
        // so the default 0.46 fades it out over the top 46% of the rim.
        path.addOutline(shape.createOutline(size, layoutDirection, this))
        // 基础描边
        drawPath(path, rimColor, style = stroke)
        // 顶部高光：从 highlight 纵向淡出到透明
        drawPath(
            path, Brush.verticalGradient(
                0f to highlight,
                highlightFade to Color.Transparent,
                startY = 0f, endY = size.height,
            ), style = stroke,
        )
    }
}

/**
 * 玻璃容器，由下到上依次为：
 *  1. **投影**
 *  2. **裁切**到形状
 *  3. **真实模糊** 父级录好的 [backdrop]（仅 API31+）
 *  4. **底色渐变**
 *  5. **顶部高光**
 *  6. **描边**（[glassRim]）
 *
 * @param backdrop 由父级用 [glassBackdropSource] 录好的背景图层；API31+ 才做真实模糊。
 * @param tintAlpha 可模糊时玻璃底色的透明度；不可模糊时固定用 0.94。
 * @param blurRadius 模糊半径。
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(Radii.r5),
    backdrop: GraphicsLayer? = null,
    elevation: Dp = Elev.e3,
    tintAlpha: Float = 0.62f,
    blurRadius: Dp = 25.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val jdd = Jdd.colors
    // Written during layout and read inside the blur draw lambda, so moving the panel redraws the
    // blur without recomposing.
    val localOrigin = remember { mutableStateOf(Offset.Zero) }
    // 真实背后模糊需要 API31+：低版本退化为较不透明的底色。
    val canBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && backdrop != null
    val blurPx = with(LocalDensity.current) { blurRadius.toPx() }

    // 记录自身在根布局中的位置，加投影后裁切到 shape。
    Box(
        modifier = modifier
            .onGloballyPositioned { localOrigin.value = it.positionInRoot() }
            .jddShadow(elevation, shape)
            .clip(shape),
    ) {
        // 真实背后模糊：按当前位置反向平移后绘制父级录好的背景图层，使其与背后内容对齐。
        if (canBlur) {
            // Keyed only on backdrop and blurPx; the position is read at draw time, so it needs no
            // key.
            val blurDraw: DrawScope.() -> Unit = remember(backdrop, blurPx) {
                {
                    // Non-null because canBlur is true only when backdrop is not null.
                    val rec = backdrop!!
                    // TileMode.Clamp extends edge pixels, so the blur near the layer's edges does
                    // not fade into transparency.
                    rec.renderEffect = BlurEffect(blurPx, blurPx, TileMode.Clamp)
                    // A panel at (40, 300) in the root shifts by (-40, -300), so the layer pixel
                    // at root (40, 300) lands on the panel's top-left; this matches when the
                    // recorded source starts at the root origin.
                    val dx = -localOrigin.value.x
                    val dy = -localOrigin.value.y
                    drawContext.transform.translate(dx, dy)
                    try {
                        drawLayer(rec)
                    } finally {
                        // Undoes the shift even if drawing throws, so later drawing in this scope
                        // is not offset.
                        drawContext.transform.translate(-dx, -dy)
                    }
                }
            }
            // Fills the panel, and the parent's clip trims the blur to the shape.
            Box(Modifier.matchParentSize().drawBehind(blurDraw))
        }

        // 底色渐变：可模糊时用 tintAlpha，否则更不透明以保证可读。
        val a = if (canBlur) tintAlpha else 0.94f
        // Top alpha is a + 0.05, so the tint runs from 0.67 to 0.62 with blur at the default
        // alpha, and from 0.99 to 0.94 without blur.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    listOf(
                        jdd.bg.copy(alpha = a + 0.05f),
                        jdd.bg.copy(alpha = a),
                    ),
                ),
            ),
        )

        // 顶部一抹白色高光，向下淡出。
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = if (jdd.isDark) 0.07f else 0.34f),
                    0.40f to Color.Transparent,
                ),
            ),
        )

        // 描边：暗色主题用更淡的描线与高光。
        Box(
            Modifier.matchParentSize().glassRim(
                shape = shape,
                rimColor = Color(if (jdd.isDark) 0x1FFFFFFF else 0x21132F58),
                highlight = Color.White.copy(alpha = if (jdd.isDark) 0.22f else 0.85f),
            ),
        )

        // 内容始终在模糊/底色之上
        content()
    }
}
