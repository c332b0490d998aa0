package com.zalvotra.app.ui.plan

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

// Appends a clause to the current text with a full-width comma, unless skip is set.
private fun appendClause(skip: Boolean, prev: String, setter: (String) -> Unit, clause: String) {
    if (skip) return
    // Trailing whitespace is dropped so no space sits before the comma; "a " plus "b" gives "a，b".
    val base = prev.trimEnd()
    // Blank or whitespace-only text takes the clause alone, with no leading comma.
    setter(if (base.isEmpty()) clause else "$base，$clause")
}

@Composable
private fun RecapCard(text: String) {
    val c = Jdd.colors
    // The clip comes before the background so the fill follows the rounded corners.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp)
            .clip(RoundedCornerShape(Radii.r3)).background(c.surface)
            .border(1.dp, c.line2, RoundedCornerShape(Radii.r3)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("需求", color = c.text3, style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp))
        Spacer(Modifier.width(10.dp))
        // The weight gives the text the width left after the label, so long text wraps there and
        // stays top-aligned with the label.
        Text(text, color = c.text2, style = Jdd.type.caption.copy(lineHeight = 16.sp),
            modifier = Modifier.weight(1f))
    }
}
