/*
 * Shows one saved travel plan, picked by id from the plans that PlanStore emits, as a scrolling
 * page with a header, an overview, a prep link and a per-day timeline, plus a fixed action bar
 * underneath. The top-bar buttons and the action bar only flip local flags or call the navigation
 * callbacks. The delete dialog and the "added" sheet are composed after the main Box, and only
 * while the plan still exists. sharePlan turns the same plan into plain text and hands it to the
 * system share chooser through ACTION_SEND.
 */
package com.zalvotra.app.ui.plan

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.PlanDay
import com.zalvotra.app.data.PlanItem
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.launch

/**
 * PlanDetail —— 行程详情。
 *
 * - 顶栏：返回 + 分享计划（Android ACTION_SEND）/ 编辑计划（占位 toast）/ 删除计划（AlertDialog 确认）。
 * - 头部：serial eyebrow + 标题。
 * - 概览：大号天数 + 竖线 + need + 分类 chip。
 * - 每日 items 按天渲染为时间线（PlanTimelineItem）。
 * - 出发动作条：「沿此计划出发」→ 加入行程提示底部弹窗；「行前准备」入口跳转 onPrep。
 */
@Composable
fun PlanDetailScreen(
    planId: String,
    onBack: () -> Unit,
    onPrep: (planId: String) -> Unit,
    onGoStudios: () -> Unit
) {
    val c = Jdd.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so recomposition reuses the same store instead of building a new one
    // each frame.
    val store = remember { PlanStore(ctx) }
    // Until the flow's first emission the list is the empty initial value, so plan is null and the
    // not-found text shows for that moment.
    val plans by store.plans.collectAsState(initial = emptyList())
    // When no id matches, plan stays null; the page then renders the empty state and skips both
    // overlays.
    val plan = plans.firstOrNull { it.id == planId }

    val toast = rememberPlanToast()
    // Both flags live in this composition only, so they reset to false when the screen leaves
    // composition.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showAddedSheet by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // ── 顶栏：返回 / 分享 / 编辑 / 删除 ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                JddIconButton(
                    icon = Lucide.arrowLeft,
                    contentDescription = "返回",
                    onClick = onBack,
                    tint = c.text
                )
                Spacer(Modifier.weight(1f))
                // With no loaded plan, tapping share does nothing because of the safe call.
                JddIconButton(
                    icon = Lucide.share,
                    contentDescription = "分享计划",
                    onClick = { plan?.let { sharePlan(ctx, it) } }
                )
                Spacer(Modifier.width(8.dp))
                JddIconButton(
                    icon = Lucide.edit,
                    contentDescription = "编辑计划",
                    onClick = { toast.show("编辑计划：接入拖动排序后再开放") }
                )
                Spacer(Modifier.width(8.dp))
                JddIconButton(
                    icon = Lucide.trash,
                    contentDescription = "删除计划",
                    onClick = { showDeleteConfirm = true },
                    tint = c.danger
                )
            }

            // The non-null value is captured by the list's item lambdas and the action bar below.
            val nonNullPlan = plan
            if (nonNullPlan == null) {
                // 计划不存在时显示空态
                Text(
                    text = "计划不存在或已被删除",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(22.dp),
                    style = Jdd.type.bodySm,
                    color = c.text3
                )
            } else {
                // weight(1f) gives the list all height left over after the top bar, which pins the
                // action bar to the bottom of the Column.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    item { PlanHeadBlock(plan = nonNullPlan) }
                    item(content = PlanDetailSingletons.spacer14First)
                    item { PlanOverviewBlock(plan = nonNullPlan) }
                    item(content = PlanDetailSingletons.spacer14Second)

                    // 行前准备入口（天气/行李/提醒）
                    item {
                        PlanSecLink(
                            icon = Lucide.check,
                            title = "行前准备",
                            sub = "天气预估 · 行李清单 · 行前提醒",
                            onClick = { onPrep(nonNullPlan.id) }
                        )
                    }
                    item(content = PlanDetailSingletons.spacer18)

                    // 每日 items 按天渲染成时间线
                    for (day in nonNullPlan.days) {
                        // Keys come from the day number, so each day in a plan needs a distinct
                        // number; LazyColumn rejects two items with the same key, such as two days
                        // numbered 2.
                        item(key = "d${day.day}") { PlanDayBlock(day = day) }
                    }

                    // AI 辅助口径说明
                    item {
                        Text(
                            text = "AI 生成的行程仅作参考，出发前请核对班次、营业时间与天气。",
                            modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
                            style = Jdd.type.caption.copy(letterSpacing = 0.4.sp),
                            color = c.text3
                        )
                    }
                }

                // ── 出发动作条 ──
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(c.bg)
                        .padding(start = 22.dp, end = 22.dp, top = 12.dp, bottom = 10.dp)
                        .navigationBarsPadding()
                ) {
                    // Only opens the "added" sheet; nothing is written to the store here.
                    JddButton(
                        text = "沿此计划出发",
                        onClick = { showAddedSheet = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Lucide.check
                    )
                }
            }
        }

        // Placed last inside the Box so it draws over the column content.
        PlanToast(state = toast)
    }

    // Returning here leaves the dialog and the sheet uncomposed when the plan is missing, for
    // example once a deletion removes it from the flow, even if a flag is still true.
    val nonNullPlan = plan ?: return

    // 删除确认
    if (showDeleteConfirm) {
        AlertDialog(
            containerColor = c.bg,
            titleContentColor = c.navy,
            textContentColor = c.text2,
            onDismissRequest = { showDeleteConfirm = false },
            title = PlanDetailSingletons.deleteTitle,
            text = PlanDetailSingletons.deleteBody,
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        scope.launch {
                            // Runs in the coroutine scope tied to this screen, with onBack handed
                            // to deletePlan; the flag is cleared first so the dialog closes at
                            // once, without waiting for this work.
                            deletePlan(store, nonNullPlan, onBack)
                        }
                    }
                ) {
                    Text(
                        "删除",
                        style = Jdd.type.button,
                        color = c.danger
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text(
                        "取消",
                        style = Jdd.type.button,
                        color = c.text2
                    )
                }
            }
        )
    }

    // 加入行程提示底部弹窗
    if (showAddedSheet) {
        // The subtitle quotes the plan title as stored, with no fallback for an empty title.
        JddBottomSheet(
            onDismiss = { showAddedSheet = false },
            title = "已加入行程",
            subtitle = "「${nonNullPlan.title}」里的每个行程点，抵达后都可以存成票根。也可以先去工坊做一张。"
        ) {
            // Closes the sheet before navigating so it is not showing if this screen is composed
            // again.
            JddButton(
                text = "去工坊",
                onClick = {
                    showAddedSheet = false
                    onGoStudios()
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            JddButton(
                text = "知道了",
                onClick = { showAddedSheet = false },
                variant = ButtonVariant.Secondary,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// ─────────────────────────────────────────────────
// 头部：serial eyebrow + 标题
// ─────────────────────────────────────────────────
@Composable
private fun PlanHeadBlock(plan: TravelPlan) {
    val c = Jdd.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
        // With no tags, the joined part is empty and the eyebrow ends in the separator, for
        // example "serial · ".
        Text(
            text = "${planSerial(plan)} · ${planTags(plan).joinToString(" / ")}",
            style = Jdd.type.eyebrow,
            color = c.text3
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = plan.title.ifEmpty { "未命名行程" },
            style = Jdd.type.pageTitle,
            color = c.navy
        )
    }
}

// ─────────────────────────────────────────────────
// 概览：大号天数 + 竖线 + need + chips
// ─────────────────────────────────────────────────
@Composable
private fun PlanOverviewBlock(plan: TravelPlan) {
    val c = Jdd.colors
    // IntrinsicSize.Min sizes the row to its tallest child, which lets the 1dp divider's
    // fillMaxHeight stretch exactly that far.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top
    ) {
        // A fixed 24dp column keeps the day count and its unit centred over each other.
        Column(
            Modifier.width(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                plan.dayCount.toString(),
                style = Jdd.type.value,
                color = PlanMark
            )
            Text(
                "天",
                style = Jdd.type.caption,
                color = c.text3
            )
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier
                .width(1.dp)
                .background(c.line)
                .fillMaxHeight()
        )
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(
                plan.need.ifBlank { "按天排好的行程草稿" },
                style = Jdd.type.bodySm,
                color = c.text2
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // At most the first three tags become chips, while the header eyebrow lists every
                // tag.
                for (tag in planTags(plan).take(3)) {
                    PlanChip(tag)
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────
// 按天渲染：Day 编号 + 主题 + items 时间线
// ─────────────────────────────────────────────────
@Composable
private fun PlanDayBlock(day: PlanDay) {
    val c = Jdd.colors
    // Same intrinsic-height trick as the overview, so each day's divider is as tall as that day's
    // item list.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 8.dp)
            .height(IntrinsicSize.Min)
    ) {
        Column(Modifier.width(34.dp)) {
            // %02d pads to two digits: day 3 shows as "03" and day 12 as "12".
            Text(
                String.format("%02d", day.day),
                style = Jdd.type.value,
                color = PlanMark
            )
            Text(
                "第 ${day.day} 天",
                style = Jdd.type.caption,
                color = c.text3,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(13.dp))
        Box(
            Modifier
                .width(1.dp)
                .background(c.line)
                .fillMaxHeight()
        )
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            // When the theme is empty, the heading repeats the caption text under the number.
            Text(
                day.theme.ifEmpty { "第 ${day.day} 天" },
                style = Jdd.type.sectionTitle,
                color = c.text
            )
            Spacer(Modifier.height(6.dp))
            // Items draw in list order; no sorting by time happens here.
            for (it in day.items) {
                PlanTimelineItem(
                    time = it.time,
                    title = it.title,
                    note = it.note
                )
            }
            // An empty item list gets a placeholder line so the day block is not left with just a
            // heading.
            if (day.items.isEmpty()) {
                Text(
                    "这一天还没有具体安排",
                    style = Jdd.type.caption,
                    color = c.text3,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

// ─────────────────────────────────────────────────
// 用 Android ACTION_SEND 系统分享菜单，
// 装配 title + 天数 + 每日主题/items 为一段文本
// ─────────────────────────────────────────────────
private fun sharePlan(context: Context, plan: TravelPlan) {
    // Text layout: a title line, a serial and day-count line, then a blank line before each day,
    // its heading and one indented line per item.
    val sb = StringBuilder()
    sb.appendLine("《${plan.title}》")
    sb.appendLine("${planSerial(plan)} · ${plan.dayCount} 天")
    for (day in plan.days) {
        sb.appendLine()
        // An empty theme is not replaced here, so such a day reads "第 1 天 · " with nothing after
        // the separator.
        sb.appendLine("第 ${day.day} 天 · ${day.theme}")
        for (it in day.items) {
            // Time and note are added only when non-empty: time "09:00", title "Museum" and note
            // "book ahead" give "  09:00 Museum（book ahead）", while an item with just a title
            // gives "  Museum".
            val timePart = if (it.time.isNotEmpty()) "${it.time} " else ""
            val notePart = if (it.note.isNotEmpty()) "（${it.note}）" else ""
            sb.appendLine("  $timePart${it.title}$notePart")
        }
    }
    // append instead of appendLine, so the shared text does not end in a newline.
    sb.append("\n来自TraceDot")
    val body = sb.toString()
    // The text/plain type and the two extras are what share targets read; the subject carries only
    // the title, the body holds everything.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, plan.title)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // The chooser is shown each time, so no remembered default app can skip the menu.
    context.startActivity(Intent.createChooser(intent, "分享计划"))
}
