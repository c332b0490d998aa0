package com.zalvotra.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PillShape
import com.zalvotra.app.ui.theme.Sizes

/**
 * 圆形图标按钮：iconBtn 直径、pill 形点击区，图标取 iconRow 尺寸，默认 text2 色。
 */
@Composable
fun JddIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Jdd.colors.text2,
) {
    Box(
        modifier
            .size(Sizes.iconBtn)
            .clip(PillShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(Sizes.iconRow), tint = tint)
    }
}
