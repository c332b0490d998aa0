package com.zalvotra.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.unit.Dp

/**
 * 内描边：沿 [shape] 轮廓画一圈 [color] 线，向内缩进半个线宽，整条线落在自身边界内，
 * 不被外层 clip 切掉一半；画在内容之后。
 */
fun Modifier.insetBorder(width: Dp, color: Color, shape: Shape): Modifier = drawWithContent {
    drawContent()
    val stroke = Stroke(width = width.toPx())
    val half = stroke.width / 2f
    inset(half, half, half, half) {
        val path = Path()
        path.addOutline(shape.createOutline(size, layoutDirection, this))
        drawPath(path, color, style = stroke)
    }
}
