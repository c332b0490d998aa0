package com.zalvotra.app.ui.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

// The PanelGroup composable draws a bordered card holding a list of tappable rows
// with icons, titles and subtitles.

@Composable
private fun PanelGroup(rows: List<PanelRow>) {
    Jdd.colors.apply {
        // Clip comes before background so the fill follows the rounded corners, and the border
        // uses the same shape so the outline matches. With an empty list only the padded empty
        // card is drawn.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 12.dp)
                .clip(RoundedCornerShape(Radii.r4))
                .background(bg)
                .border(1.dp, line, RoundedCornerShape(Radii.r4))
        ) {
            rows.forEachIndexed { i, row ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(line))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = row.onClick)
                        .padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(9.dp)).background(surface2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            row.icon,
                            contentDescription = null,
                            tint = if (row.danger) danger else text2,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                    Spacer(Modifier.width(11.dp))
                    // Weight takes all leftover width, keeping the chevron at the right edge
                    // whatever the title length.
                    Column(Modifier.weight(1f)) {
                        Text(
                            row.title,
                            color = if (row.danger) danger else text,
                            style = Jdd.type.cardTitle,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(row.sub, color = text3, style = Jdd.type.caption)
                    }
                    Icon(
                        Lucide.chevronRight,
                        contentDescription = null,
                        tint = text3,
                        modifier = Modifier.size(13.dp),
                    )
                }
            }
        }
    }
}
