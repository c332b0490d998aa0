package com.zalvotra.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

@Composable
private fun DetailHead(title: String?, onBack: () -> Unit, onExport: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = Space.pageH, top = Space.s2, end = Space.pageH, bottom = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JddIconButton(onClick = onBack, icon = Lucide.chevronLeft, contentDescription = "返回", tint = Jdd.colors.navy)
        // The weighted title fills the leftover width on one ellipsized line, which also pushes
        // export to the end.
        title?.let {
            Spacer(Modifier.width(Space.s3))
            Text(it, style = Jdd.type.detailTitle, color = Jdd.colors.text, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        // Without a title, keep the export button pushed to the end.
        if (title == null) Spacer(Modifier.weight(1f))
        JddIconButton(onClick = onExport, icon = Lucide.share, contentDescription = "导出年度长图", tint = Jdd.colors.navy)
    }
}

@Composable
private fun YearChips(years: List<String>, year: String?, onPick: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = Space.pageH),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("年份", style = Jdd.type.caption, color = Jdd.colors.text3)
        // Stacks with spacedBy, so the label sits s2 + spacer + s2 from the first chip while chips
        // stay one s2 apart.
        Spacer(Modifier.width(Space.s2))
        // A chip is selected only when its string equals year; a null or unlisted year selects
        // none.
        years.forEach { y -> JddChip(y, selected = y == year, onClick = { onPick(y) }) }
    }
}
