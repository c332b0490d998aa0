package com.zalvotra.app.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space

// Bordered card with a title row and the monthly spend chart.
@Composable
private fun SpendChartCard(data: ReportData) {
    val c = Jdd.colors
    // Modifier order matters: the first two paddings come before clip and background, so they act
    // as outer margin, while the last padding sits inside the border. Clip and border share the
    // Radii.r4 shape so the corners match.
    Column(
        Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = 18.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(start = 14.dp, top = 15.dp, end = 14.dp, bottom = 10.dp)
    ) {
        // The weighted title fills the leftover width, pushing the unit label to the right edge.
        // Bottom alignment lines up the two text sizes along their lower edge.
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Text("花费随时间", modifier = Modifier.weight(1f), color = c.text, style = Jdd.type.cardTitle)
            Text("按月 · 元", color = c.text3, style = Jdd.type.caption, fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp)
        }
        SpendChart(data.spendM)
    }
}
