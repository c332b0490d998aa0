package com.zalvotra.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space

@Composable
private fun Note(text: AnnotatedString) {
    // The explicit color and lineHeight override the values from the caption style.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.pageH)
            .padding(top = 11.dp),
        color = Jdd.colors.text3,
        textAlign = TextAlign.Center,
        lineHeight = 17.sp,
        style = Jdd.type.caption,
    )
}

@Composable
private fun MoreLink(onClick: () -> Unit) {
    val c = Jdd.colors
    // Modifier order matters: the outer padding is a page margin outside the card, clip comes
    // before background and clickable so the fill and ripple stay inside the rounded corners, and
    // the last padding insets the content while staying inside the tap area.
    Row(
        Modifier
            .padding(horizontal = Space.pageH)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .clickable(onClick = onClick)
            .padding(Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(c.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The icons pass null descriptions, so accessibility services read only the texts.
            Icon(Lucide.sparkles, null, Modifier.size(17.dp), c.blueDeep)
        }
        Spacer(Modifier.width(Space.s3))
        // Weight takes the remaining width, which pushes the chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text("更多年度数据", color = c.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(2.dp))
            Text("花费趋势 · 年度之最 · 装订章", color = c.text3, style = Jdd.type.caption)
        }
        Icon(Lucide.chevronRight, null, Modifier.size(17.dp), c.text3)
    }
}
