package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.data.planTypeLabel
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette
import com.zalvotra.app.ui.theme.Radii

/**
 * Adds the plan body to `lazyColumn` in a fixed order: header, weather row, one item per day, tips
 * card, then the disclaimer. The header and disclaimer are always added; the other sections depend
 * on the plan's data.
 */
private fun LazyListScope.resultBodyItems(
    plan: TravelPlan,
    palette: JddPalette,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(palette.orange.copy(alpha = 0.07f))
                    .border(1.dp, palette.orange.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "智能草稿",
                    style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = planAiInk,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                plan.title,
                style = Jdd.type.pageTitle.copy(lineHeight = 33.sp),
                color = palette.navy,
            )
            Spacer(Modifier.height(7.dp))
            // The need text is cut to two lines so a long request cannot push the tags and days
            // down.
            Text(
                plan.need,
                style = Jdd.type.bodySm.copy(lineHeight = 19.sp),
                color = palette.text2,
                maxLines = 2,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most three tags are shown, and the row does not wrap.
                planTags(plan).take(3).forEach { PlanMiniTag(text = it) }
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    // An empty weather list adds no item at all, so no empty row or spacing is left behind.
    if (plan.weather.isNotEmpty()) {
        lazyColumn.item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first four days are shown. Each card has weight 1f, so two entries each
                // take half the width.
                plan.weather.take(4).forEach { w ->
                    Column(
                        modifier =
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(Radii.r2))
                                .background(palette.surface)
                                .border(1.dp, palette.line2, RoundedCornerShape(Radii.r2))
                                .padding(vertical = 9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("第 ${w.day} 天", style = Jdd.type.caption, color = palette.text3)
                        Spacer(Modifier.height(5.dp))
                        Text(
                            w.text,
                            style = Jdd.type.cardTitle.copy(fontSize = 15.sp),
                            color = palette.text,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(3.dp))
                        // A missing bound shows a dash. Math.round rounds half up, so low 12.5 and
                        // high null gives "13° / —°", and -2.5 gives "-2°".
                        Text(
                            "${w.low?.let { Math.round(it).toString() } ?: "—"}° / ${w.high?.let { Math.round(it).toString() } ?: "—"}°",
                            style = Jdd.type.caption,
                            color = palette.text3,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Days
    plan.days.forEach { day ->
        lazyColumn.item(key = "ad${day.day}") {
            // Each day's item is keyed "ad" plus its day number. Day numbers must be unique within
            // `plan.days`, because lazy lists reject duplicate keys.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(bottom = 14.dp)
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .padding(top = 1.dp)
                        .size(27.dp)
                        .clip(CircleShape)
                        .background(palette.blue),
                    contentAlignment = Alignment.Center,
                ) {
                    // The day number is zero-padded to two digits, so 3 becomes "03". With "tnum",
                    // all digits have the same width and badges line up.
                    Text(
                        String.format("%02d", day.day),
                        style =
                            Jdd.type.caption.copy(
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.4.sp,
                                fontFeatureSettings = "tnum",
                            ),
                        color = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // This divider fills the row's height only because the row is measured at
                // IntrinsicSize.Min. Without that, the row has no bounded height inside a lazy
                // list.
                Box(
                    Modifier
                        .width(1.dp)
                        .background(palette.line2)
                        .fillMaxHeight(),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Only an empty theme falls back to the day label. A theme of spaces is shown
                    // as it is.
                    Text(
                        day.theme.ifEmpty { "第 ${day.day} 天" },
                        style = Jdd.type.sectionTitle.copy(lineHeight = 23.sp),
                        color = palette.text,
                    )
                    Spacer(Modifier.height(6.dp))
                    day.items.forEach { item ->
                        PlanTimelineItem(
                            time = item.time,
                            title = item.title,
                            note = item.note,
                            kind = planTypeLabel(item.type),
                            last = true,
                        )
                    }
                }
            }
        }
    }

    // The tips card is added only when there is at least one tip. Each tip gets its own bulleted
    // line.
    if (plan.tips.isNotEmpty()) {
        lazyColumn.item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(Radii.r3))
                    .background(palette.blue.copy(alpha = 0.05f))
                    .border(1.dp, palette.blue.copy(alpha = 0.16f), RoundedCornerShape(Radii.r3))
                    .padding(14.dp),
            ) {
                Text("行前提醒", style = Jdd.type.eyebrow.copy(letterSpacing = 1.4.sp), color = palette.blueDeep)
                Spacer(Modifier.height(8.dp))
                plan.tips.forEach { tip ->
                    Text("· $tip", style = Jdd.type.caption.copy(lineHeight = 17.sp), color = palette.text2)
                }
            }
            Spacer(Modifier.height(14.dp))
        }
    }

    lazyColumn.item {
        Text(
            "内容由 AI 生成，仅供参考；天气与票价属于预估，出行前请自行核实开放与预约信息。",
            style = Jdd.type.caption.copy(lineHeight = 16.sp),
            color = palette.text3,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
        )
    }
}
