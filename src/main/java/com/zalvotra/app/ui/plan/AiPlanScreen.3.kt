package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.insetBorder
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

/** 填写需求的表单 / Form for entering the trip need */
@Composable
private fun FormBody(
    need: String,
    bad: Boolean,
    onNeed: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Jdd.colors
    // Padding comes after verticalScroll, so the 22dp side inset stays inside the scrolled
    // content.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(8.dp))

        // 说明卡 / Tip card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r4))
                .background(c.surface)
                .insetBorder(1.dp, c.line2, RoundedCornerShape(Radii.r4))
                .padding(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(Radii.r3)).background(c.blue),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription makes the icon decorative for accessibility services.
                Icon(Lucide.sparkles, null, Modifier.size(21.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text wrap inside the width left after the 40dp icon tile and the
            // 12dp gap.
            Column(Modifier.weight(1f)) {
                Text("说一下你想怎么走", color = c.navy, style = Jdd.type.sectionTitle.copy(letterSpacing = 0.5.sp))
                Spacer(Modifier.height(5.dp))
                Text(
                    "地点、天数、同行人、预算、偏好，说清楚些，排出来的行程就更贴近你。",
                    color = c.text2,
                    style = Jdd.type.caption.copy(lineHeight = 17.sp),
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // 表单卡 / Form card — bad=true → 红边 danger / red border
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r4))
                .background(c.bg)
                .insetBorder(1.dp, if (bad) c.danger else c.line, RoundedCornerShape(Radii.r4))
                .padding(16.dp),
        ) {
            // 标题 + 必填标签 / Section header + required tag
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("你的出行需求", color = c.text, style = Jdd.type.groupTitle.copy(letterSpacing = 0.8.sp))
                Spacer(Modifier.width(6.dp))
                // The "必填" tag sits on PlanAiInk at 8% alpha, so the tag text keeps full contrast
                // against it.
                Box(
                    Modifier.clip(RoundedCornerShape(3.dp)).background(PlanAiInk.copy(alpha = 0.08f))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                ) { Text("必填", color = PlanAiInk, style = Jdd.type.caption) }
            }
            Spacer(Modifier.height(10.dp))

            // 输入框 / Input — 高 96；光标品牌蓝；超过 400 字的输入不接收；为空时显示示例占位
            val ndCount = need.length
            // Edits longer than 400 characters are dropped whole rather than cut down, so pasting
            // 401 characters leaves the old text in place. Only accepted text reaches onNeed.
            BasicTextField(
                value = need,
                onValueChange = { text -> if (text.length <= 400) onNeed(text) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .clip(RoundedCornerShape(Radii.r3))
                    .background(c.surface2)
                    .insetBorder(1.dp, c.line2, RoundedCornerShape(Radii.r3))
                    .padding(12.dp),
                textStyle = Jdd.type.t4.copy(color = c.text, lineHeight = 20.sp),
                cursorBrush = SolidColor(c.blue),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The count comes from the hoisted need, not the field's own text. The
                        // placeholder shows only when need is empty and is drawn before inner(),
                        // so the cursor paints on top of it.
                        if (ndCount == 0) {
                            Text(
                                "例如：国庆去成都 4 天，两个人，预算 5000，想吃当地小吃。",
                                color = c.text3,
                                style = Jdd.type.bodySm.copy(lineHeight = 20.sp),
                            )
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(6.dp))
            // String.length counts UTF-16 units, so each common Chinese character counts 1 ("国庆"
            // is 2), while an emoji outside the BMP counts 2.
            Text(
                "${need.length} / 400",
                Modifier.fillMaxWidth(),
                color = c.text3,
                textAlign = TextAlign.End,
                style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            )
            // bad only shows this hint and turns the card border red. The rule for when input is
            // too short lives with the caller.
            if (bad) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(c.danger))
                    Spacer(Modifier.width(6.dp))
                    Text("再多写几个字：至少说清去哪、几天", color = c.danger, style = Jdd.type.caption)
                }
            }

            Spacer(Modifier.height(12.dp))
            // 虚线分隔 / Dashed divider
            PlanDashedLine()
            Spacer(Modifier.height(12.dp))

            // 快捷条件 / Quick chips
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("快捷条件", color = c.text, style = Jdd.type.eyebrow.copy(letterSpacing = 1.sp))
                Spacer(Modifier.width(6.dp))
                Text("选填 · 点一下补进上面那段话", color = c.text3, style = Jdd.type.caption)
            }
            Spacer(Modifier.height(8.dp))
            // chip 横向 flow 排（行间距 7，间距 6，高 26，水平内边距 10）
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // has is a substring test, so a chip also shows as selected when its word appears
                // inside text the user typed.
                AI_QUICK.forEach { word ->
                    val has = need.contains(word)
                    // The key includes need, so a fresh lambda is built whenever the text changes.
                    // A lambda remembered without it would hand chipTapped an old need.
                    val onClick = remember(has, need, onNeed, word) { { chipTapped(has, need, onNeed, word) } }
                    // A corner radius of 13 is half the 26 height, which gives a pill shape at any
                    // width.
                    Box(
                        Modifier
                            .height(26.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(if (has) c.blue.copy(alpha = 0.08f) else Color.Transparent)
                            .border(
                                1.dp,
                                if (has) c.blue.copy(alpha = 0.45f) else c.line,
                                RoundedCornerShape(13.dp),
                            )
                            .clickable(onClick = onClick)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            word,
                            color = if (has) c.blueDeep else c.text2,
                            style = Jdd.type.caption,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "只把词追加到同一段需求里，不额外新增设置项。",
                color = c.text3,
                style = Jdd.type.caption.copy(lineHeight = 16.sp),
            )
        }

        Spacer(Modifier.height(16.dp))

        // 不会写？照这个改 / I don't know what to write? — 样例点一下直接填
        Text(
            "不会写？照这个改",
            color = c.text3,
            style = Jdd.type.eyebrow.copy(letterSpacing = 1.4.sp),
        )
        Spacer(Modifier.height(4.dp))
        AI_SAMPLES.forEach { sample ->
            val onClick = remember(sample, onNeed) { { onNeed(sample) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("→", color = c.blue, style = Jdd.type.bodySm)
                Spacer(Modifier.width(7.dp))
                Text(
                    sample,
                    Modifier.weight(1f),
                    color = c.text2,
                    style = Jdd.type.bodySm.copy(lineHeight = 18.sp),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
