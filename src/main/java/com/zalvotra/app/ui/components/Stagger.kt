/*
 * Fades and slides content into place after a delay set by its index, so items appear one after
 * another. A one-time effect sets a flag after the delay, and that flag drives a spring-animated
 * alpha. The draw pass shifts the content down and applies that alpha without changing
 * measurement.
 */
package com.zalvotra.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Springs
import kotlinx.coroutines.delay

/**
 * 依次入场动效包装
 * 仅做位移/透明度过渡,绝不进入测量布局树、推挤同级。
 */
@Composable
fun StaggerIn(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The index is clamped to 0..8, so the delay runs from 0 to 320 ms; index 3 waits 120 ms.
        // Changing the index later does not restart the effect.
        delay(index.coerceIn(0, 8) * 40L)
        shown = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = Springs.fadeIn(),
        label = "stagger",
    )
    Box(
        modifier = modifier.drawWithContent {
            // The offset shrinks from 14dp at alpha 0 to zero at alpha 1; alpha 0.5 gives 7dp.
            val off = (1f - alpha) * 14.dp.toPx()
            drawContext.transform.translate(0f, off)
            try {
                if (alpha < 0.999f) {
                    // 动画进行中以离屏图层绘制半透明;稳定态直接绘制,避免离屏 saveLayer。
                    drawContext.canvas.saveLayer(
                        Rect(0f, 0f, size.width, size.height),
                        Paint().apply { this.alpha = alpha.coerceIn(0f, 1f) },
                    )
                    drawContent()
                    drawContext.canvas.restore()
                } else {
                    drawContent()
                }
            } finally {
                // This undoes the shift even if drawing throws.
                drawContext.transform.translate(-0f, -off)
            }
        },
    ) {
        content()
    }
}
