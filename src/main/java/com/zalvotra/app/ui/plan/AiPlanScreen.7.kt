package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.insetBorder
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

/** Error card shown when plan generation fails, with buttons to edit the request or retry. */
@Composable
private fun ErrorCard(error: String, onEdit: () -> Unit, onRetry: () -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r4)
    // Modifier order matters here: the first padding is an outer 22dp margin, clip comes before
    // background so the fill follows the rounded corners, and the last padding insets content by
    // 18dp.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .clip(shape)
            .background(c.bg)
            .insetBorder(1.dp, c.line, shape)
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before background keeps the tinted fill inside the circle.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(c.orange.copy(alpha = 0.07f))
                .border(1.dp, c.orange.copy(alpha = 0.32f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("!", color = c.orange, style = Jdd.type.t2.copy(fontSize = 20.sp)) }
        Spacer(Modifier.height(12.dp))
        Text("这次没生成出来", color = c.text, style = Jdd.type.sectionTitle)
        Spacer(Modifier.height(6.dp))
        // A blank or whitespace-only error still shows text: ifBlank swaps in a generic retry
        // hint, so the card never has an empty reason line.
        Text(
            error.ifBlank { "原因未知，可以重试一次。" },
            color = c.text2, style = Jdd.type.bodySm.copy(lineHeight = 19.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            "可以改一下需求里的天数或目的地，也可以直接重试。",
            color = c.text3, style = Jdd.type.caption.copy(lineHeight = 16.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Weights 1 and 1.25 split the width left after the 10dp gap, so retry gets 1.25/2.25,
        // about 56%, of it.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            JddButton("修改需求", onEdit, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
            JddButton(
                "重新生成", onRetry, modifier = Modifier.weight(1.25f),
                icon = Lucide.rotateCcw,
            )
        }
    }
}
