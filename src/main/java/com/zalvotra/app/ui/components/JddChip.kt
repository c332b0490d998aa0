package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PillShape

/**
 * 胶囊筛选片：选中为 blueDeep 实底 + onAction 字，未选为 line 描边 + text2 字。
 */
@Composable
fun JddChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Jdd.colors
    Text(
        label,
        style = Jdd.type.bodySm,
        color = if (selected) c.onAction else c.text2,
        maxLines = 1,
        modifier = modifier
            .clip(PillShape)
            .background(if (selected) c.blueDeep else Color.Transparent)
            .border(1.dp, if (selected) c.blueDeep else c.line, PillShape)
            .clickable(role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
