package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.insetBorder
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import kotlin.ranges.coerceIn

// Loading card shown while the plan is being generated: a progress bar driven by the
// percentage, the current step text, the step dots and the elapsed time.
@Composable
private fun LoadingCard(pct: Int, elapsedMs: Long) {
    val c = Jdd.colors
    // Integer division maps each 20% band to one step: pct 0–19 gives 0, 40–59 gives 2, and 100
    // gives 5, which is capped at 4. Because of that cap, AI_STEPS needs at least five entries.
    val step = (pct * 5 / 100).coerceIn(0, 4)
    val cardShape = RoundedCornerShape(Radii.r4)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .clip(cardShape)
            .background(c.bg)
            .insetBorder(1.dp, c.line, cardShape)
            .padding(horizontal = 18.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OrbitSpark()
        Spacer(Modifier.height(14.dp))
        Text(
            text = "正在为你规划",
            color = c.navy,
            style = Jdd.type.sectionTitle.copy(letterSpacing = 0.8.sp),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "${AI_STEPS[step]}…",
            color = c.text2,
            style = Jdd.type.bodySm.copy(letterSpacing = 0.5.sp),
        )
        Spacer(Modifier.height(16.dp))
        // progress track
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(c.surface3),
        ) {
            // The fill width is pct as a fraction of the track, so pct 45 fills 0.45 of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(pct / 100f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        Brush.horizontalGradient(listOf(c.blue, c.orange)),
                    ),
            )
        }
        Spacer(Modifier.height(18.dp))
        // step dot row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            AI_STEPS.forEachIndexed { i, label ->
                val state = when {
                    i < step -> 2
                    i == step -> 1
                    else -> 0
                }
                AiStepDot(label, state)
            }
        }
        Spacer(Modifier.height(16.dp))
        // Shows tenths of a second, so 12345 ms reads "12.3". Tabular figures ("tnum") keep the
        // text width steady while the digits change.
        Text(
            text = "已用时 %.1f 秒".format(elapsedMs / 1000f),
            color = c.text3,
            style = Jdd.type.caption.copy(
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
                letterSpacing = 0.5.sp,
            ),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "客户端非流式：完成后一次性展示完整草稿。",
            color = c.text3,
            style = Jdd.type.caption,
            textAlign = TextAlign.Center,
        )
    }
}
