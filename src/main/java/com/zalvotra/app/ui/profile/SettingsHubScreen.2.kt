package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Jdd

// A row of equally wide, selectable options; the selected key is highlighted.
@Composable
private fun OptionRow(
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit,
) {
    val c = Jdd.colors
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // If `selected` matches no key, no option is highlighted; duplicate keys would all be
        // highlighted together.
        options.forEach { (key, label) ->
            val on = key == selected
            // The 1f weight splits the row evenly, so each option gets the same width. Long labels
            // are cut to one line instead of widening the box.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (on) c.blueDeep else c.surface)
                    .border(1.dp, if (on) c.blueDeep else c.line, RoundedCornerShape(11.dp))
                    .clickable { onPick(key) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = Jdd.type.t4.copy(
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal
                    ),
                    color = if (on) Color.White else c.text2,
                    maxLines = 1,
                )
            }
        }
    }
}

// Sheet content listing lines of text, followed by a confirm button.
@Composable
private fun SheetBody(lines: List<String>, onDone: () -> Unit) {
    val c = Jdd.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        lines.forEachIndexed { i, line ->
            Text(line, style = Jdd.type.bodySm, color = c.text2)
            // Spacing goes only between lines, so the last line is followed by the fixed 18dp gap
            // before the button. An empty list still shows the button.
            if (i != lines.lastIndex) Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(18.dp))
        JddButton("知道了", onDone, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Secondary)
        Spacer(Modifier.height(4.dp))
    }
}
