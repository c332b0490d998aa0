package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space

/** 提示条：按 [TagTone] 取浅底与同族字色，左侧 info 图标，正文 bodySm。 */
@Composable
fun InfoBar(
    text: String,
    tone: TagTone = TagTone.Neutral,
    modifier: Modifier = Modifier,
) {
    val c = Jdd.colors
    val (bg, fg) = when (tone) {
        TagTone.Neutral -> c.surface2 to c.text2
        TagTone.Blue -> c.blueSoft to c.blueDeep
        TagTone.Ok -> c.okSoft to c.ok
        TagTone.Warn -> c.warnSoft to c.warn
        TagTone.Danger -> c.dangerSoft to c.danger
    }
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r3))
            .background(bg)
            .padding(horizontal = Space.s3, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 图标与首行文字对齐：bodySm 行高 18sp，图标 16dp 下移 1dp。
        Icon(Lucide.info, null, Modifier.padding(top = 1.dp).size(Sizes.iconMd), tint = fg)
        Spacer(Modifier.width(Space.s2))
        Text(text, color = fg, style = Jdd.type.bodySm)
    }
}
