package com.zalvotra.app.ui.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd

// Line chart of twelve values with value grid labels, a highlighted peak point
// and 1..12 labels along the bottom.
@Composable
private fun SpendChart(ds: DoubleArray) {
    val c = Jdd.colors
    // The floor of 1.0 keeps yAt from dividing by zero when every value is zero or negative.
    val maxV = maxOf(1.0, ds.maxOrNull() ?: 0.0)
    // The peak is the first index equal to maxV; if every value is below 1.0, none matches and no
    // peak is highlighted.
    val peakIdx = if (maxV > 0) ds.indexOfFirst { it == maxV } else -1
    Canvas(modifier = Modifier.fillMaxWidth().height(104.dp)) {
        val padL = 38.dp.toPx()
        val w = size.width
        val padT = 14.dp.toPx()
        val bottom = 74.dp.toPx()
        // Map a point index and a value to canvas coordinates.
        val xAt = { i: Int -> padL + (i + 0.5f) * (w - padL) / 12f }
        // 0 maps to bottom and maxV to padT; negative values fall below the baseline.
        val yAt = { v: Double -> bottom - (v / maxV).toFloat() * (bottom - padT) }

        val gridPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(20, 0x13, 0x2F, 0x58)
            strokeWidth = 1f; isAntiAlias = true
        }
        val axisPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(41, 0x13, 0x2F, 0x58)
            strokeWidth = 1f; isAntiAlias = true
        }
        val labelPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.rgb(0x66, 0x74, 0x8A)
            textSize = 9.5.sp.toPx(); isAntiAlias = true
        }
        listOf(0.0, maxV / 2, maxV).forEach { g ->
            val y = yAt(g)
            drawLine(
                c.line.copy(alpha = if (g == 0.0) 0.28f else 0.10f),
                Offset(padL, y), Offset(w, y), strokeWidth = 1.dp.toPx(),
            )
            drawContext.canvas.nativeCanvas.drawText(moneyShort(g), 0f, y + 3.5.sp.toPx(), labelPaint)
        }

        val path = androidx.compose.ui.graphics.Path()
        // Reads ds[0]..ds[11], so ds needs at least 12 entries; later entries are ignored.
        path.moveTo(xAt(0), yAt(ds[0])); for (i in 1..11) path.lineTo(xAt(i), yAt(ds[i]))
        // The fill closes to the baseline at the canvas edges, not at the first and last points.
        path.lineTo(w, bottom); path.lineTo(padL, bottom); path.close()
        drawPath(path, brush = androidx.compose.ui.graphics.Brush.verticalGradient(
            listOf(c.blue.copy(alpha = 0.16f), c.blue.copy(alpha = 0f)),
            startY = padT, endY = bottom))

        // A separate open path keeps the fill's closing edges from being stroked.
        val line = androidx.compose.ui.graphics.Path()
        line.moveTo(xAt(0), yAt(ds[0])); for (i in 1..11) line.lineTo(xAt(i), yAt(ds[i]))
        drawPath(line, color = c.blue, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6.dp.toPx()))

        for (i in 0..11) {
            // Values of zero or below get no marker, though the line still passes through them.
            if (ds[i] <= 0.0) continue
            val p = Offset(xAt(i), yAt(ds[i]))
            if (i == peakIdx) {
                drawCircle(Color.White, radius = 6.dp.toPx(), center = p)
                drawCircle(c.orange, radius = 4.dp.toPx(), center = p)
            } else {
                drawCircle(Color.White, radius = 2.8.dp.toPx(), center = p)
                drawCircle(c.blue, radius = 2.8.dp.toPx(), center = p,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.4.dp.toPx()))
            }
        }

        if (peakIdx >= 0) {
            val peakPaint = android.graphics.Paint().apply {
                color = android.graphics.Color.rgb(0xE8, 0x55, 0x1C)
                textSize = 9.5.sp.toPx(); isAntiAlias = true
                textAlign = android.graphics.Paint.Align.CENTER
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            drawContext.canvas.nativeCanvas.drawText(moneyShort(maxV), xAt(peakIdx), yAt(maxV) - 9.dp.toPx(), peakPaint)
        }
        for (i in 0..11) {
            // Each label gets its own copy so the peak colour doesn't carry over to later labels.
            val tickPaint = android.graphics.Paint(labelPaint).apply {
                if (i == peakIdx) color = android.graphics.Color.rgb(0xE8, 0x55, 0x1C)
                textAlign = android.graphics.Paint.Align.CENTER
            }
            drawContext.canvas.nativeCanvas.drawText((i + 1).toString(), xAt(i), 94.dp.toPx(), tickPaint)
        }
    }
}
