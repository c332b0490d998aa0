package com.zalvotra.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space

// Draws one moment entry: an orange icon badge beside a title and a body text,
// inside a bordered, rounded card.
@Composable
private fun MomentRow(m: ReportData.Moment) {
    val c = Jdd.colors
    // Modifier order sets the layout: the first paddings make an outer margin, clip and background
    // then fill the rounded card, and the final 14.dp padding insets the content inside the
    // border.
    Row(
        Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = Space.s4)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The rotation tilts the whole badge, so the icon leans -6 degrees; the circular clip and
        // border look the same at any angle.
        Box(
            Modifier
                .size(34.dp)
                .rotate(-6f)
                .clip(CircleShape)
                .border(1.dp, c.orange.copy(alpha = 0.32f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(m.icon, null, Modifier.size(17.dp), tint = c.orangeInk)
        }
        Spacer(Modifier.width(Space.s3))
        // The weight gives the text all width left after the 34.dp badge and spacer, so long text
        // wraps instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(m.title, color = c.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(Space.s1))
            Text(m.body, color = c.text2, lineHeight = 17.sp, style = Jdd.type.bodySm)
        }
    }
}
