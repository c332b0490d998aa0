package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.vector.ImageVector
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PillShape
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space

/**
 * 列表行：左侧 blueSoft 圆底图标，中间标题（rowTitle）+ 副标题（bodySm text3），右侧 chevron。
 * 整行（rowMin 起高）点击触发 onClick。
 */
@Composable
fun JddListRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Jdd.colors
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.rowMin)
            .clip(RoundedCornerShape(Radii.r3))
            .clickable(onClick = onClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(Sizes.iconBtn)
                .clip(PillShape)
                .background(c.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(Sizes.iconRow), tint = c.blueDeep)
        }
        Spacer(Modifier.width(Space.row))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = Jdd.type.rowTitle, maxLines = 1)
            Text(subtitle, color = c.text3, style = Jdd.type.bodySm, maxLines = 1)
        }
        Spacer(Modifier.width(Space.s2))
        // 仅作视觉提示，整行即点击目标。
        Icon(Lucide.chevronRight, null, Modifier.size(Sizes.iconMd), tint = c.text3)
    }
}
