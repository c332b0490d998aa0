/*
 * Builds the pre-trip preparation screen for one travel plan, and a plain-text share of the same
 * content. PlanPrepScreen subscribes to PlanStore.plans, picks the plan whose id matches planId,
 * and passes it to PrepContent, which uses WeatherCard for the weather entries. PrepContent and
 * sharePrep both take their packing list from prepPacking and format temperatures with fmtTemp, so
 * the screen and the shared text list the same items. Ticked packing items and the open state of
 * the go sheet are held only in remembered composition state.
 */
package com.zalvotra.app.ui.plan

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.PlanWeather
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

/**
 * 行前准备页：天气预估、可勾选的行李清单、行前提醒，顶栏可以把清单发到系统分享。
 *
 * "准备完成，出发"弹出"已加入行程"sheet："去工坊"走 onGoStudios，"知道了"只关闭 sheet。
 */
@Composable
fun PlanPrepScreen(
    planId: String,
    onBack: () -> Unit,
    onGoStudios: () -> Unit,
) {
    val colors = Jdd.colors
    val context = LocalContext.current
    // Remembered so that recomposition reuses one PlanStore. Because the initial value is an empty
    // list, plan is null on the first frame, and the not-found text shows until the flow emits.
    val store = remember { PlanStore(context) }
    val plans by store.plans.collectAsState(initial = emptyList())
    // Null both before the first emission and when no stored plan has this id, so every branch
    // below checks it.
    val plan = plans.firstOrNull { it.id == planId }

    var goSheetOpen by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(colors.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                JddIconButton(Lucide.arrowLeft, contentDescription = "返回", onClick = onBack, tint = colors.text)
                Text("行前准备", modifier = Modifier.weight(1f), style = Jdd.type.detailTitle,
                    color = colors.navy, textAlign = TextAlign.Center)
                JddIconButton(
                    icon = Lucide.share, contentDescription = "分享清单",
                    onClick = { plan?.let { sharePrep(context, it) } },
                )
            }

            if (plan == null) {
                Text("计划不存在或已被删除", modifier = Modifier.fillMaxWidth().padding(22.dp), color = colors.text3, style = Jdd.type.bodySm)
            } else {
                // weight(1f) gives the list the height left under the top bar.
                PrepContent(plan = plan, modifier = Modifier.weight(1f).navigationBarsPadding(), onGo = { goSheetOpen = true })
            }
        }
    }

    // The sheet also needs a loaded plan, because its subtitle reads plan.title.
    if (plan != null && goSheetOpen) {
        JddBottomSheet(
            onDismiss = { goSheetOpen = false },
            title = "已加入行程",
            subtitle = "「${plan.title}」里的每个行程点，抵达后都可以存成票根。也可以先去工坊做一张。",
        ) {
            // Clears the flag first and then navigates, while 知道了 below only clears the flag.
            JddButton("去工坊", { goSheetOpen = false; onGoStudios() }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            JddButton("知道了", { goSheetOpen = false }, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Secondary)
        }
    }
}

@Composable
private fun PrepContent(
    plan: TravelPlan,
    modifier: Modifier,
    onGo: () -> Unit,
) {
    val colors = Jdd.colors
    // Recomputed only when plan.id or plan.packing changes, although prepPacking itself reads
    // packingGroups, need and title.
    val packing = remember(plan.id, plan.packing) { prepPacking(plan) }
    // 已勾选的清单项下标，换计划时清空
    var checked by remember(plan.id) { mutableStateOf(setOf<Int>()) }

    LazyColumn(modifier, contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // Counts checked positions against the list length, so 2 ticked out of 7 items reads 2
            // / 7.
            Text(
                text = "《${plan.title}》 · ${plan.dayCount} 天 · 清单已备 ${checked.size} / ${packing.size}",
                modifier = Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 4.dp, bottom = 14.dp),
                style = Jdd.type.caption.copy(letterSpacing = 1.sp), color = colors.text3,
            )
        }

        // 天气预估卡（最多 3 天）
        item {
            WeatherCard(plan.weather.take(3))
            Spacer(Modifier.height(14.dp))
        }

        // 行李清单卡（可勾选）
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(Radii.r4)).background(colors.bg)
                    .border(1.dp, colors.line, RoundedCornerShape(Radii.r4)),
            ) {
                Row(Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 13.dp, bottom = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("行李清单", style = Jdd.type.cardTitle.copy(letterSpacing = 1.4.sp), color = colors.text)
                    Spacer(Modifier.weight(1f))
                    Text("${checked.size} / ${packing.size}", style = Jdd.type.caption.copy(letterSpacing = 1.2.sp), color = colors.text3)
                }
                PlanDashedLine()
                // Rows are identified by index, so checked holds positions in packing rather than
                // item text.
                packing.forEachIndexed { idx, item ->
                    val isChecked = idx in checked
                    // Tapping anywhere on the row toggles membership. With checked = {0}, tapping
                    // row 2 gives {0, 2}, and tapping row 0 then gives {2}. A new set is assigned
                    // each time, so the state change triggers recomposition.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { checked = if (isChecked) checked - idx else checked + idx }
                            .padding(horizontal = 15.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(18.dp).clip(CircleShape)
                                .background(if (isChecked) colors.blue else colors.bg)
                                .border(1.dp, if (isChecked) colors.blue else colors.line3, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (isChecked) Icon(Lucide.check, null, Modifier.size(11.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(11.dp))
                        Text(item, style = Jdd.type.bodySm,
                            color = if (isChecked) colors.text3 else colors.text,
                            textDecoration = if (isChecked) TextDecoration.LineThrough else null)
                    }
                    // Dividers go only between rows, so the last item has no line above the card's
                    // bottom border.
                    if (idx != packing.lastIndex) Box(Modifier.padding(start = 15.dp).fillMaxWidth().height(1.dp).background(colors.line2))
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // 行前提醒
        if (plan.tips.isNotEmpty()) {
            // This item is emitted only when tips exist, so an empty list leaves no empty tinted
            // box.
            item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 22.dp)
                        .clip(RoundedCornerShape(Radii.r3))
                        .background(colors.blue.copy(alpha = 0.05f))
                        .border(1.dp, colors.blue.copy(alpha = 0.16f), RoundedCornerShape(Radii.r3))
                        .padding(14.dp),
                ) {
                    Text("行前提醒", style = Jdd.type.eyebrow, color = colors.blueDeep)
                    Spacer(Modifier.height(8.dp))
                    plan.tips.forEach { t ->
                        Row(Modifier.padding(bottom = 5.dp), verticalAlignment = Alignment.Top) {
                            Text("·", style = Jdd.type.bodySm, color = colors.blueDeep)
                            Spacer(Modifier.width(7.dp))
                            Text(t, style = Jdd.type.caption, color = colors.text2)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
            }
        }

        // 主操作：准备完成，出发
        item {
            // Tapping calls onGo, which PlanPrepScreen uses just to set goSheetOpen.
            JddButton("准备完成，出发", onGo, icon = Lucide.check,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(top = 6.dp, bottom = 14.dp))
        }

        item {
            Text("天气与票价属于预估；出行前请自行核实开放与预约信息。",
                modifier = Modifier.padding(horizontal = 22.dp).padding(bottom = 8.dp),
                style = Jdd.type.caption, color = colors.text3)
        }
    }
}

// 天气预估卡：每天一格，显示天气与低温/高温
@Composable
private fun WeatherCard(weather: List<PlanWeather>) {
    val colors = Jdd.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp)
            .clip(RoundedCornerShape(Radii.r4)).background(colors.bg)
            .border(1.dp, colors.line, RoundedCornerShape(Radii.r4)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("出行日天气", style = Jdd.type.cardTitle.copy(letterSpacing = 1.4.sp), color = colors.text)
            Spacer(Modifier.weight(1f))
            Text("预估 · 出发前再看一次", style = Jdd.type.caption.copy(letterSpacing = 1.sp), color = colors.text3)
        }
        Spacer(Modifier.height(12.dp))
        // An empty list shows a note instead of a row with no cells.
        if (weather.isEmpty()) {
            Text("这份计划没有带天气预估", style = Jdd.type.caption, color = colors.text3)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each day gets an equal weight(1f) share, so the at most three days passed in
                // split the width evenly.
                weather.forEach { w ->
                    Column(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(Radii.r2)).background(colors.surface)
                            .border(1.dp, colors.line2, RoundedCornerShape(Radii.r2)).padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("第 ${w.day} 天", style = Jdd.type.caption.copy(letterSpacing = 0.5.sp), color = colors.text3)
                        Spacer(Modifier.height(6.dp))
                        // Keeps a long condition text on one line inside the narrow cell.
                        Text(w.text, style = Jdd.type.value, color = colors.text, maxLines = 1)
                        Spacer(Modifier.height(4.dp))
                        // Math.round rounds halves up, so a low of 18.5 and a high of 25.4 show as
                        // 19° / 25°, and a missing value shows as —°.
                        Text(
                            "${fmtTemp(w.low)}° / ${fmtTemp(w.high)}°",
                            style = Jdd.type.caption, color = colors.text3,
                        )
                    }
                }
            }
        }
    }
}

// 有值取整，没有则显示 "—"
private fun fmtTemp(value: Double?): String = value?.let { Math.round(it).toInt().toString() } ?: "—"

// 把分组摊成扁平清单；没有分组时按需求和标题生成一份默认清单
private fun prepPacking(plan: TravelPlan): List<String> {
    // Group names are ignored. Items are appended group by group in their stored order, and
    // duplicates are kept.
    val accumulated = buildList<String> {
        plan.packingGroups.forEach { (_, items) -> addAll(items) }
    }
    // Falls back to the default list only when the flattened list is empty, which also happens
    // when every group has no items.
    if (accumulated.isNotEmpty()) return accumulated
    // need and title are joined into one string, so a keyword in either one counts.
    val scene = "${plan.need} ${plan.title}"
    return buildList {
        add("身份证 / 护照")
        add("充电器与充电宝")
        add("常用药")
        add("雨具")
        // The checks are plain substring matches. For example, need 亲子海岛 with title 周末 adds the
        // children's item and 防晒与泳具, giving 7 items. A scene containing 海拔 also contains 海, so it
        // gets both the altitude line and the swim line.
        if ("孩子" in scene || "亲子" in scene || "小孩" in scene) add("儿童水杯与零食")
        if ("自驾" in scene) add("驾照 / 行驶证")
        if ("海拔" in scene || "高原" in scene) add("防晒霜 / 便携氧气")
        if ("海" in scene || "岛" in scene || "泳" in scene) add("防晒与泳具")
        // Always added last, after any scene-specific lines.
        add("换洗衣物")
    }
}

/**
 * Assembles the share text from the same sources as the screen: title and day count, up to four
 * weather days where the card shows three, the full packing list, and the tips. A blank line comes
 * before each section.
 */
private fun sharePrep(context: Context, plan: TravelPlan) {
    val text = buildString {
        appendLine("《${plan.title}》行前准备")
        appendLine("${plan.dayCount} 天")
        // When there are no weather entries, the whole weather section is left out, heading
        // included.
        if (plan.weather.isNotEmpty()) {
            appendLine()
            appendLine("天气预估")
            plan.weather.take(4).forEach { w ->
                appendLine("  第 ${w.day} 天 ${w.text} ${fmtTemp(w.low)}° / ${fmtTemp(w.high)}°")
            }
        }
        appendLine()
        appendLine("行李清单")
        // Calls prepPacking again instead of using the screen's remembered list, so the shared
        // list ignores ticks and includes every item.
        prepPacking(plan).forEach { appendLine("  · $it") }
        if (plan.tips.isNotEmpty()) {
            appendLine()
            appendLine("行前提醒")
            plan.tips.forEach { appendLine("  · $it") }
        }
        appendLine()
        // Uses append rather than appendLine, so the text ends without a trailing newline.
        append("来自TraceDot")
    }
    // ACTION_SEND with text/plain offers the text to any app that accepts plain text. The subject
    // extra goes alongside for apps that read it.
    val share = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "${plan.title} · 行前准备")
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // createChooser shows the app picker every time instead of going straight to a default
    // handler.
    context.startActivity(Intent.createChooser(share, "分享行前准备"))
}
