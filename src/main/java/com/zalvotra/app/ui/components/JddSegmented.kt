package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.ButtonShape
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.jddShadow

/**
 * 分段选择：surface2 底槽内等分各项，选中项为 bg 浮起块 + blueDeep 字。
 * selected 与 onSelect 用选项下标。
 */
@Composable
fun JddSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Jdd.colors
    val itemShape = RoundedCornerShape(Radii.r3)
    Row(
        modifier
            .fillMaxWidth()
            .height(Sizes.touch)
            .clip(ButtonShape)
            .background(c.surface2)
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEachIndexed { i, label ->
            val active = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (active) Modifier.jddShadow(Elev.e1, itemShape) else Modifier)
                    .clip(itemShape)
                    .background(if (active) c.bg else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (active) c.blueDeep else c.text2,
                    style = Jdd.type.button,
                    maxLines = 1,
                )
            }
        }
    }
}
