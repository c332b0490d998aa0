package com.zalvotra.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import kotlin.math.max

// Monthly bar chart card: a title row, one bar per month scaled to the largest value,
// and the month labels beneath.
@Composable
private fun BarsCard(data: ReportData) {
    val c = Jdd.colors
    // Floor of 1 keeps the division below finite when bars is empty or every value is zero.
    val max = max(1, data.bars.maxOrNull() ?: 0)
    Column(
        Modifier
            .padding(horizontal = Space.pageH).padding(top = 18.dp).fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(start = 14.dp, top = 15.dp, end = 14.dp, bottom = 10.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Text("每月入册", Modifier.weight(1f), color = c.text, style = Jdd.type.cardTitle)
            Text("1 月 — 12 月", color = c.text3, fontFamily = FontFamily.Monospace,
                letterSpacing = 1.2.sp, style = Jdd.type.caption)
        }
        Row(Modifier.fillMaxWidth().height(76.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Bottom) {
            data.bars.forEachIndexed { i, v ->
                val isPeak = (i + 1) == data.peakMonth && v > 0
                // Heights scale to the largest month: with max 20, a count of 10 gives 38dp and a
                // count of 1 gives 3.8dp.
                val hFrac = if (v > 0) v.toFloat() / max else 0f
                // Non-zero months get at least 3dp so they stay visible, and empty months get a
                // flat 2dp stub.
                val height = if (v > 0) max(3f, hFrac * 76f).dp else 2.dp
                val brush = when {
                    v == 0 -> Brush.verticalGradient(listOf(c.line, c.line))
                    isPeak -> Brush.verticalGradient(listOf(c.orange, c.orange.copy(alpha = 0.3f)))
                    else -> Brush.verticalGradient(listOf(c.blue, c.blue.copy(alpha = 0.3f)))
                }
                Box(Modifier.weight(1f).height(height)
                    .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).background(brush))
            }
        }
        Spacer(Modifier.height(5.dp))
        // The same 5dp spacing and equal weights line each label up under its bar, as long as bars
        // holds twelve entries.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top) {
            for (m in 1..12) {
                Text(m.toString(), Modifier.weight(1f), color = c.text3,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                    style = Jdd.type.caption)
            }
        }
    }
}
