package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.ButtonShape
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space

/**
 * 按钮：controlH 高、ButtonShape 圆角、button 字阶。
 * Primary 主色底，Secondary 浅蓝底，Quiet 描边无底，Danger 危险色底；
 * loading 时显示转圈并不可点，enabled = false 时半透明。
 */
@Composable
fun JddButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    val c = Jdd.colors
    val (bg, fg) = when (variant) {
        ButtonVariant.Primary -> c.blueDeep to c.onAction
        ButtonVariant.Secondary -> c.blueSoft to c.blueDeep
        ButtonVariant.Quiet -> c.surface to c.text
        ButtonVariant.Danger -> c.danger to c.onAction
    }
    Row(
        modifier
            .height(Sizes.controlH)
            .clip(ButtonShape)
            .background(bg)
            .then(if (variant == ButtonVariant.Quiet) Modifier.border(1.dp, c.line, ButtonShape) else Modifier)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(Sizes.iconMd), color = fg, strokeWidth = 2.dp)
            Spacer(Modifier.width(Space.iconGap))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(Sizes.iconMd), tint = fg)
            Spacer(Modifier.width(Space.iconGap))
        }
        Text(text, color = fg, style = Jdd.type.button)
    }
}
