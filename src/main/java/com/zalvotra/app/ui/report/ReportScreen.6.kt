package com.zalvotra.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

@Composable
private fun StatDivider() {
    Box(
        Modifier.padding(vertical = Space.s3)
            .width(1.dp).height(38.dp).background(Jdd.colors.line2)
    )
}

/** 统计格：数值(油墨) + 单位(灰) + 标签。 */
@Composable
private fun StatCell(value: String, unit: String?, label: String, modifier: Modifier = Modifier) {
    val j = Jdd.colors
    Column(
        modifier.padding(horizontal = Space.s1, vertical = Space.s4),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Bottom alignment sets the smaller unit text on the value's lower edge instead of
        // centring it.
        Row(verticalAlignment = Alignment.Bottom) {
            // Spacing of -0.28sp is -0.02 of the 14sp font size, and maxLines = 1 keeps a long
            // value from wrapping the cell.
            Text(value, color = j.text, maxLines = 1, style = Jdd.type.value.copy(fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (-0.28).sp))
            // A null unit drops both the text and its 2dp gap.
            if (unit != null) {
                Text(unit, color = j.text3, style = Jdd.type.caption,
                    modifier = Modifier.padding(start = 2.dp, bottom = 1.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = j.text3, style = Jdd.type.caption, letterSpacing = 0.6.sp)
    }
}
