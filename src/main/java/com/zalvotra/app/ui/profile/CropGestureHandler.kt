/*
 * Turns pinch and drag gestures on the crop screen into writes to caller-owned scale and offset
 * states. Each event first updates the zoom, then uses the new zoom, the bitmap size and the
 * current crop side to clamp both offsets.
 */
package com.zalvotra.app.ui.profile

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 裁剪页手势处理:捏合缩放(限制在 1~4 倍)+ 平移,
// 平移量限制在图片不漏出裁切框的范围内。
internal class CropGestureHandler(
    private val cover: Float,
    private val bitmap: Bitmap,
    private val scale: MutableFloatState,
    private val side: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Rotation and centroid are ignored, and zoom multiplies the running scale. Offsets are
     * clamped again on every event, so zooming out also pulls an existing pan back in range.
     */
    override suspend fun PointerInputScope.invoke() = detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        val display = cover * scale.floatValue
        // 缩放后图片在各方向上可拖动的最大偏移(图始终不漏出裁切框)
        val maxX = ((bitmap.width * display - side.floatValue) / 2f).coerceAtLeast(0f)
        val maxY = ((bitmap.height * display - side.floatValue) / 2f).coerceAtLeast(0f)
        offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
        offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
    }
}
