package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PillShape
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space

/**
 * 空态：居中的 surface2 圆底图标、标题（cardTitle text）、说明（bodySm text3），可附一个操作。
 */
@Composable
fun JddEmptyState(
    icon: ImageVector,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val c = Jdd.colors
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s4, vertical = Space.s7),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(56.dp)
                .clip(PillShape)
                .background(c.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(Sizes.iconLg), tint = c.text3)
        }
        Spacer(Modifier.height(Space.s3))
        Text(title, color = c.text, style = Jdd.type.cardTitle, textAlign = TextAlign.Center)
        Spacer(Modifier.height(Space.s1))
        Text(description, color = c.text3, style = Jdd.type.bodySm, textAlign = TextAlign.Center)
        if (action != null) {
            Spacer(Modifier.height(Space.s4))
            action()
        }
    }
}
