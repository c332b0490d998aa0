package com.zalvotra.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

// Large year number with a "年" suffix, followed by a lead line.
@Composable
private fun YearHero(year: String, lead: String) {
    val colors = Jdd.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = Space.s4), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Top) {
            // Line height equals font size, so the number's line box is no taller than its text
            // and the suffix offset stays fixed.
            Text(year, color = colors.text,
                style = Jdd.type.numeric.copy(fontSize = 72.sp, letterSpacing = (-1.4).sp, lineHeight = 72.sp))
            // The Row aligns children to the top, so this padding lowers the smaller 年 from the
            // top edge of the 72sp line.
            Text("年", modifier = Modifier.padding(top = 6.dp), color = colors.blueDeep,
                style = Jdd.type.t2.copy(fontFamily = FontFamily.Monospace, letterSpacing = 1.7.sp))
        }
        Text(lead, color = colors.text2, letterSpacing = 1.sp, style = Jdd.type.bodySm)
    }
}

// Summary row: ticket count, distance, cities reached and total fare.
@Composable
private fun YearStats(data: ReportData) {
    val colors = Jdd.colors
    // Order matters: outer padding comes first so the margin stays outside the card, and clip
    // comes before background so the fill gets rounded corners.
    Row(
        modifier = Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = 18.dp, bottom = Space.s2)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(colors.surface)
            .border(1.dp, colors.line, RoundedCornerShape(Radii.r4))
    ) {
        // Equal weights split the remaining width evenly among the four cells after the dividers
        // are measured.
        StatCell(data.count.toString(), "张", "票根", Modifier.weight(1f))
        StatDivider()
        StatCell(fmtGrouped(data.km), "公里", "里程", Modifier.weight(1f))
        StatDivider()
        StatCell(data.cities.toString(), "城", "抵达", Modifier.weight(1f))
        StatDivider()
        // The ¥ prefix already shows the unit, so no unit suffix is passed.
        StatCell("¥" + fmtMoney(data.spend), null, "票面合计", Modifier.weight(1f))
    }
}
