package com.zalvotra.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PillShape
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space

/** 文字按钮：无底无边，text2 button 字阶，点击区不低于 touch。 */
@Composable
fun JddTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .heightIn(min = Sizes.touch)
            .clip(PillShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s3),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Jdd.colors.text2, style = Jdd.type.button)
    }
}
