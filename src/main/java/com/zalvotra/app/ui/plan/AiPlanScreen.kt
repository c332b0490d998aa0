/*
 * Renders the AI trip-planning screen as a four-stage flow, Form, Loading, Error and Result,
 * chosen by one remembered stage value. The form's need text is checked in startPlan and then
 * passed to generatePlan, which runs in a coroutine. That coroutine writes progress counts, the
 * finished plan, the error text and the next stage back into MutableState objects created by the
 * screen. Recomposition then shows the matching stage. Saving goes through the suspend savePlan,
 * which writes to PlanStore, reports the plan id to a callback and clears the shared saving flag.
 * The helpers lower in the file use the same pattern of passing remembered state objects into
 * plain functions.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.data.planTypeLabel
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddTextButton
import com.zalvotra.app.ui.components.insetBorder
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette
import com.zalvotra.app.ui.theme.Radii
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Quick-condition chip words. FormBody treats a chip as selected when the need text contains its
 * word as a substring, and a tap appends the word as a clause.
 */
private val AI_QUICK = listOf("少爬山", "住地铁沿线", "预算 5000", "带小孩", "多吃当地小吃", "节奏慢一点", "想拍照出片", "自驾")

/**
 * Sample requests. Tapping one replaces the whole need text instead of appending to it.
 */
private val AI_SAMPLES = listOf(
    "国庆去成都 4 天，两个人，预算 5000，想吃当地小吃、少爬山，住春熙路附近。",
    "下周末去杭州 2 天，带孩子，节奏慢一点，每天两个点就够。",
    "请 3 天假去京都，一个人，想拍照、逛老街区，别排太满。",
)

/**
 * Holds all screen state in remembered values. Several are kept as MutableState objects, not only
 * as delegates, so the same objects can be passed to generatePlan and savePlan, which update the
 * UI from inside coroutines.
 */
@Composable
fun AiPlanScreen(initialNeed: String, onBack: () -> Unit, onSaved: (String) -> Unit) {
    val colors = Jdd.colors
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stores are remembered once per composition, so recomposing does not build new
    // instances.
    val aiConfigStore = remember { AiConfigStore(appContext) }
    val planStore = remember { PlanStore(appContext) }

    var need by remember { mutableStateOf(initialNeed) }
    // The stage object itself is kept so the generation coroutine can switch stages; the delegate
    // on the next line is used by the composable code.
    val stageState = remember { mutableStateOf(AiStage.Form) }
    var stage by stageState
    // Set when a too-short need is submitted. It turns the form card border red and shows the hint
    // until the text reaches AI_MIN_NEED characters again.
    var longNeed by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    var errorMsg by errorState
    // Null until a run succeeds. The discard action also clears it back to null.
    val resultPlanState = remember { mutableStateOf<TravelPlan?>(null) }
    var resultPlan by resultPlanState
    // The current run's job, so a new run can cancel the one before it.
    var generator by remember { mutableStateOf<Job?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf<AiSettings?>(null) }
    var saved by remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    var startedAt by remember { mutableStateOf(0L) }
    var elapsed by remember { mutableStateOf(0L) }
    val doneState = remember { mutableStateOf(0) }
    var done by doneState
    val totalState = remember { mutableStateOf(0) }
    var total by totalState

    // 加载中每 90ms 刷新一次已用时间，驱动进度动画
    LaunchedEffect(stage) {
        // The effect restarts whenever stage changes. The loop therefore runs only during Loading
        // and stops by itself once the stage moves on, refreshing elapsed every 90 ms.
        while (stage == AiStage.Loading) {
            elapsed = System.currentTimeMillis() - startedAt
            delay(90)
        }
    }
    // Settings are reloaded from AiConfigStore each time the sheet is opened. The sheet stays
    // hidden until the load has produced a non-null value.
    LaunchedEffect(settingsOpen) {
        if (settingsOpen) settings = aiConfigStore.load()
    }

    // Validates the need, resets every per-run value, cancels any earlier run and launches
    // generatePlan. The reset must come first so the Loading view starts at zero progress and does
    // not show a stale result or error.
    fun startPlan() {
        // 需求过短时只提示，不发起生成
        if (need.trim().length < AI_MIN_NEED) {
            // Too-short input only raises the warning. The stage stays on Form and no coroutine is
            // launched.
            longNeed = true
            return
        }
        // These resets also serve the retry button on the Error card, which calls this function
        // directly.
        resultPlan = null
        errorMsg = ""
        done = 0
        total = 0
        // A new draft is not saved yet, so the save button is offered again.
        saved = false
        // Cancelling the previous run means a superseded run cannot overwrite the state of a newer
        // one.
        generator?.cancel()
        // Set before launch so the timer effect sees Loading together with the fresh startedAt.
        // With startedAt still 0, the first elapsed value would be the whole epoch time.
        stage = AiStage.Loading
        startedAt = System.currentTimeMillis()
        elapsed = 0
        // The untrimmed need text is sent. Trimming is only used for the length check.
        generator = scope.launch {
            generatePlan(aiConfigStore, need, doneState, totalState, resultPlanState, stageState, errorState)
        }
    }
    // Saves the current draft once. The saved and saving flags block double taps while a save is
    // in flight and after it has succeeded.
    fun savePlan() {
        // saving is set back to false by the top-level savePlan in its finally block, whether the
        // save works or fails.
        if (saved || saving.value) return
        // A missing plan makes the call a no-op, so saving is never left set to true without a
        // coroutine to clear it.
        val plan = resultPlan ?: return
        saving.value = true
        // The six-argument call inside resolves to the top-level suspend savePlan, not to this
        // local zero-argument function.
        scope.launch {
            // The caller gets the plan's id only after the store has saved it.
            savePlan(planStore, plan, { id -> saved = true; onSaved(id) }, errorState, stageState, saving)
        }
    }

    // The outer Box lets the settings sheet draw on top of the stage content.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // imePadding lifts the whole column above the keyboard, so the bottom bar stays visible
        // while typing.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
        ) {
           // Exactly one branch renders, based on the current stage. Each branch draws its own
           // header, and most draw their own bottom bar.
           when (stage) {
            AiStage.Form -> {
                AiHead(
                    "AI 规划行程", "旅行计划 · 一句话生成按天行程",
                    onBack = onBack,
                ) {
                    PlanCircleButton(Lucide.settings, "AI 设置", onClick = { settingsOpen = true })
                }
                // weight(1f) lets the scrolling form take the remaining height, which keeps
                // BottomBar pinned at the bottom.
                FormBody(
                    need = need,
                    bad = longNeed,
                    onNeed = {
                        need = it
                        if (longNeed && it.trim().length >= AI_MIN_NEED) longNeed = false
                    },
                    modifier = Modifier.weight(1f),
                )
                BottomBar {
                    // startPlan runs on the click. When the need is too short it only sets
                    // longNeed.
                    JddButton("开始规划", ::startPlan, Modifier.fillMaxWidth(), icon = Lucide.sparkles)
                    Row(Modifier.fillMaxWidth().padding(top = 9.dp), Arrangement.SpaceBetween, Alignment.Top) {
                        Text("预计 3~10 秒", color = colors.text3, style = Jdd.type.caption.copy(letterSpacing = 1.sp))
                        Text("生成后可保存为计划", color = colors.text3, style = Jdd.type.caption.copy(letterSpacing = 1.sp))
                    }
                }
            }
            AiStage.Loading -> {
                // Uses real progress once the client has reported a total. For example, done 2 of
                // total 5 gives 6 + 176 / 5 = 6 + 35 = 41 with integer division, and done 5 of 5
                // gives 94. Before any total arrives, elapsed time drives the bar: 3000 ms / 120 =
                // 25, capped at 90 from 10800 ms onward.
                val progress = if (total > 0) (6 + 88 * done / total).coerceIn(6, 94) else (elapsed / 120).toInt().coerceIn(0, 90)
                AiHead("正在规划", "旅行计划 · 已读懂你的需求", onBack = onBack)
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Spacer(Modifier.height(8.dp))
                    RecapCard(need)
                    Spacer(Modifier.height(14.dp))
                    // LoadingCard derives the step label and the dots from this same percentage.
                    LoadingCard(progress, elapsed)
                }
            }
            // This stage is reached both from a failed generation and from a failed save.
            AiStage.Error -> {
                AiHead("生成失败", "旅行计划 · 这次没有拿到完整结果", onBack = onBack)
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Spacer(Modifier.height(8.dp))
                    RecapCard(need)
                    Spacer(Modifier.height(14.dp))
                    // Edit goes back to the form with the need text kept; retry runs generation
                    // again directly.
                    ErrorCard(errorMsg, onEdit = { stage = AiStage.Form }, onRetry = ::startPlan)
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "内容由 AI 生成，仅供参考；天气与票价属于预估，出行前请自行核实开放与预约信息。",
                        color = colors.text3,
                        modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
                        style = Jdd.type.caption.copy(lineHeight = 16.sp),
                    )
                    Spacer(Modifier.height(20.dp))
                }
            }
            // Also reached after a save failure is retried, since retry regenerates the plan
            // instead of saving again.
            AiStage.Result -> {
                val plan = resultPlan
                // Falls back to 0 days when the plan is null.
                AiHead("规划结果", "旅行计划 · 已生成 ${plan?.dayCount ?: 0} 天草稿", onBack = onBack)
                ResultBody(resultPlan, Modifier.weight(1f))
                BottomBar {
                    // After a successful save, the save button is replaced by a disabled
                    // confirmation and a link that opens the saved plan by id.
                    if (saved) {
                        JddButton("已保存为计划", {}, Modifier.fillMaxWidth(), enabled = false, icon = Lucide.check)
                        // The plan id is sent to onSaved again, which is the same callback that
                        // ran after the save.
                        JddButton(
                            "查看已保存计划", { plan?.let { onSaved(it.id) } },
                            Modifier.fillMaxWidth().padding(top = 10.dp),
                            variant = ButtonVariant.Quiet, icon = Lucide.book,
                        )
                        Text(
                            "该计划已写入「已保存计划」，可在行程 Tab 查看。",
                            color = colors.text3,
                            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                            style = Jdd.type.caption.copy(lineHeight = 17.sp),
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        // While saving is true, a tap is ignored inside savePlan; the button
                        // itself stays enabled.
                        JddButton("保存为计划", ::savePlan, Modifier.fillMaxWidth(), icon = Lucide.check)
                        // Goes back to the form without running generation, so the need can be
                        // edited first.
                        JddButton(
                            "重新生成", { errorMsg = ""; stage = AiStage.Form },
                            Modifier.fillMaxWidth().padding(top = 10.dp),
                            variant = ButtonVariant.Quiet, icon = Lucide.refresh,
                        )
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.Center, Alignment.Top) {
                        // The label changes after a save, but the action is the same either way.
                        // The draft is dropped from memory; a saved copy stays in PlanStore.
                        JddTextButton(if (saved) "关闭" else "丢弃草稿", onClick = {
                            // 清空草稿并回到表单
                            resultPlan = null; stage = AiStage.Form
                        })
                    }
                }
            }
           }
        }
        // The sheet needs both the open flag and a loaded settings value.
        if (settingsOpen) {
            // The dismiss callback only closes the sheet. Settings is not cleared, so the next
            // open shows the last value until the reload finishes.
            settings?.let { s ->
                AiSettingsSheet(s, onDismiss = {
                    settingsOpen = false
                })
            }
        }
    }
}

/**
 * Five step labels. LoadingCard maps the progress percentage to an index from 0 to 4.
 */
private val AI_STEPS = listOf("理解需求", "拆解每日行程", "估算天气", "整理清单", "生成方案")

/**
 * Minimum trimmed need length in characters. startPlan checks against it, and so does the form's
 * onNeed callback, which clears the warning.
 */
private const val AI_MIN_NEED = 4

// Does nothing when there is no plan or a request is already running.
private fun launchPlanRequest(
    scope: CoroutineScope,
    state: MutableState<TravelPlan?>,
    state2: MutableState<Boolean>,
    store: PlanStore,
    onDone: (String) -> Unit,
    state3: MutableState<String>,
    state4: MutableState<AiStage>
) {
    // The plan is read before the saving flag is checked. A null plan returns without touching the
    // flag.
    val plan = state.value ?: return
    if (state2.value) return
    // The flag is set before launching, so a second call made before the coroutine starts is still
    // rejected.
    state2.value = true
    // savePlan reports the id to onDone on success, moves to the Error stage on failure and always
    // clears state2.
    scope.launch {
        savePlan(store, plan, onDone, state3, state4, state2)
    }
}

/**
 * Bottom action area shared by the Form and Result stages. It has the page background and extra
 * bottom space for the navigation bar.
 */
@Composable
private fun BottomBar(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = Jdd.colors
    // navigationBarsPadding comes after the fixed padding, so the system inset is added below the
    // 10 dp bottom padding.
    val modifier = Modifier
        .fillMaxWidth()
        .background(colors.bg)
        .padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 10.dp)
        .navigationBarsPadding()
    // Children are placed top to bottom and start-aligned. Callers add their own top padding
    // between rows.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/** 填写需求的表单 / Form for entering the trip need */
@Composable
private fun FormBody(
    need: String,
    bad: Boolean,
    onNeed: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column scrolls as a whole, so the tip card, the form, the chips and the samples can all
    // be reached when the keyboard is open.
    val c = Jdd.colors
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
            // Blue rounded icon tile at the start of the tip card.
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(Radii.r3)).background(c.blue),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Lucide.sparkles, null, Modifier.size(21.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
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
                // Small tag tinted with PlanAiInk at 8% alpha, shown next to the section title.
                Box(
                    Modifier.clip(RoundedCornerShape(3.dp)).background(PlanAiInk.copy(alpha = 0.08f))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                ) { Text("必填", color = PlanAiInk, style = Jdd.type.caption) }
            }
            Spacer(Modifier.height(10.dp))

            // 输入框 / Input — 高 96；光标品牌蓝；超过 400 字的输入不接收；为空时显示示例占位
            val ndCount = need.length
            // Input is capped at 400 characters. An edit that would make the text longer is
            // dropped whole, so a paste that crosses the limit adds nothing. Length is counted in
            // Kotlin String chars.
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
                        // The placeholder is drawn under the real text field only while the text
                        // is empty.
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
            // Shows the live character count against the same 400 limit enforced by onValueChange.
            Text(
                "${need.length} / 400",
                Modifier.fillMaxWidth(),
                color = c.text3,
                textAlign = TextAlign.End,
                style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            )
            // Shown only while longNeed is set in AiPlanScreen.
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
                // A selected chip is highlighted, but tapping it does not remove the word, because
                // appendClause returns early when has is true.
                AI_QUICK.forEach { word ->
                    val has = need.contains(word)
                    // The key includes need, so a fresh lambda is built whenever the text changes.
                    // A lambda remembered without it would hand appendClause an old need.
                    val onClick = remember(has, need, onNeed, word) { { appendClause(has, need, onNeed, word) } }
                    // Chip is 26 dp high with 13 dp corners, which gives it fully rounded ends.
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
                        // Selected chips use the deeper blue text colour.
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
        // The lambda is remembered per sample. It changes only when sample or onNeed change.
        AI_SAMPLES.forEach { sample ->
            val onClick = remember(sample, onNeed) { { onNeed(sample) } }
            // The whole row is clickable, with 7 dp of vertical padding added inside the click
            // area.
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

// Appends a clause to the current text with a full-width comma, unless skip is set.
private fun appendClause(skip: Boolean, prev: String, setter: (String) -> Unit, clause: String) {
    // This is how a chip whose word is already in the text does nothing.
    if (skip) return
    // Trailing whitespace is dropped, so the comma sits right after the last character. For
    // example, "去成都 " plus "自驾" becomes "去成都，自驾".
    val base = prev.trimEnd()
    // For empty or whitespace-only text the clause alone becomes the new need, with no leading
    // comma.
    setter(if (base.isEmpty()) clause else "$base，$clause")
}

/**
 * Echoes the submitted need text above the loading and error cards, so the user can see what was
 * sent.
 */
@Composable
private fun RecapCard(text: String) {
    val c = Jdd.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp)
            .clip(RoundedCornerShape(Radii.r3)).background(c.surface)
            .border(1.dp, c.line2, RoundedCornerShape(Radii.r3)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("需求", color = c.text3, style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = c.text2, style = Jdd.type.caption.copy(lineHeight = 16.sp),
            modifier = Modifier.weight(1f))
    }
}

// Loading card shown while the plan is being generated: a progress bar driven by the
// percentage, the current step text, the step dots and the elapsed time.
@Composable
private fun LoadingCard(pct: Int, elapsedMs: Long) {
    // The header text, bar, dots and timer are all derived from pct and elapsedMs. The card keeps
    // no state of its own apart from the orbit animation.
    val c = Jdd.colors
    // Splits 0 to 100 into five bands. pct 41 gives 205 / 100 = 2, the third label, and pct 94
    // gives 4. The clamp keeps the index inside AI_STEPS even at pct 100.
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
            // The filled part's width is the fraction pct / 100. For example, 41 fills 41% of the
            // 3 dp track.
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
            // Each dot gets 2 when its step is passed, 1 when it is current and 0 when it is still
            // ahead.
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
        // Elapsed milliseconds are shown in seconds with one decimal. For example, 3456 ms
        // displays as 3.5.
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

// Orbiting spark icon: a blue ring that rotates around a small sparkles icon
// inside a circle.
@Composable
private fun OrbitSpark() {
    val colors = Jdd.colors
    val transition = rememberInfiniteTransition(label = "orbit")
    // Turns linearly from 0 to 360 degrees every 4200 ms and restarts at 0 with no easing, so the
    // spin speed stays constant.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(4_200, easing = LinearEasing), RepeatMode.Restart),
        label = "orbitAngle",
    )
    // The rotating ring fills the 64 dp box, and a 46 dp tinted circle with the icon sits at its
    // centre.
    Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
        // The canvas is drawn on every frame that the animated angle changes.
        Canvas(Modifier.fillMaxSize()) {
            // The ring is rotated about the canvas centre, so it turns in place.
            withTransform({ rotate(angle, center) }) {
                // The radius is 1 dp smaller than half the shorter side, which keeps the stroke
                // inside the canvas.
                drawCircle(
                    color = colors.blue.copy(alpha = 0.38f),
                    radius = size.minDimension / 2 - 1.dp.toPx(),
                    style = orbitStroke(colors.blue.copy(alpha = 0.38f), 1.4.dp.toPx()),
                )
            }
        }
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.blue.copy(alpha = 0.08f))
                .border(1.dp, colors.blue.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Lucide.sparkles, null, Modifier.size(22.dp), tint = colors.blue)
        }
    }
}

/** Error card shown when plan generation fails, with buttons to edit the request or retry. */
@Composable
private fun ErrorCard(error: String, onEdit: () -> Unit, onRetry: () -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r4)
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
        // A blank message, such as an empty string or spaces only, is replaced by a generic retry
        // hint.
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
        // Retry gets weight 1.25 against 1 for edit, so it is the wider of the two buttons.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            JddButton("修改需求", onEdit, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
            JddButton(
                "重新生成", onRetry, modifier = Modifier.weight(1.25f),
                icon = Lucide.rotateCcw,
            )
        }
    }
}

// Shows the plan as a list, or a centred notice when no plan came back.
@Composable
private fun ResultBody(plan: TravelPlan?, modifier: Modifier) {
    val c = Jdd.colors
    // A null plan shows a centred notice instead of the list, and the function returns early.
    if (plan == null) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("没有拿到行程内容", color = c.text3, style = Jdd.type.bodySm)
        }
        return
    }
    // Top and bottom content padding add space at the ends of the list without padding every item.
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp)) {
        // Passes this list scope as the lazyColumn argument. All items are added through that
        // parameter.
        resultBodyItems(plan, c, this)
    }
}

/**
 * Adds items in order: a header, weather if present, one item per day, tips if present and a
 * closing disclaimer. Each section is a separate lazy item.
 */
private fun LazyListScope.resultBodyItems(
    plan: TravelPlan,
    palette: JddPalette,
    lazyColumn: LazyListScope,
) {
    // The header shows the draft tag, the title, the need (at most two lines) and the first three
    // tags from planTags.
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
                    color = PlanAiInk,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                plan.title,
                style = Jdd.type.pageTitle.copy(lineHeight = 33.sp),
                color = palette.navy,
            )
            Spacer(Modifier.height(7.dp))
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
                // Only the first three tags are shown, and they sit in one row.
                planTags(plan).take(3).forEach { PlanMiniTag(text = it) }
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    // The weather row is omitted entirely when the list is empty.
    if (plan.weather.isNotEmpty()) {
        lazyColumn.item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most four days are shown, each in a cell of equal weight.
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
                        // Temperatures are rounded to whole degrees, and a missing value becomes a
                        // dash. For example, low 12.6 and high null shows as "13° / —°".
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
            // The enclosing item is keyed on the day number, so day numbers must be unique within
            // a plan, because LazyColumn rejects duplicate keys. The row's intrinsic minimum
            // height lets the 1 dp divider fill the row's full height.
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
                    // The day number is zero-padded to two digits. For example, day 3 shows as 03.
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
                // The vertical rule stretches to the row height through fillMaxHeight under the
                // intrinsic-height row.
                Box(
                    Modifier
                        .width(1.dp)
                        .background(palette.line2)
                        .fillMaxHeight(),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // An empty theme falls back to a day label built from the day number.
                    Text(
                        day.theme.ifEmpty { "第 ${day.day} 天" },
                        style = Jdd.type.sectionTitle.copy(lineHeight = 23.sp),
                        color = palette.text,
                    )
                    Spacer(Modifier.height(6.dp))
                    // dashed is true only for the item that is the same instance as the day's last
                    // item.
                    day.items.forEach { item ->
                        PlanTimelineItem(
                            time = item.time,
                            title = item.title,
                            note = item.note,
                            tail = planTypeLabel(item.type),
                            dashed = item === day.items.last(),
                        )
                    }
                }
            }
        }
    }

    // The tips card is omitted when there are no tips.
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
                // Each tip is drawn as its own bulleted line.
                plan.tips.forEach { tip ->
                    Text("· $tip", style = Jdd.type.caption.copy(lineHeight = 17.sp), color = palette.text2)
                }
            }
            Spacer(Modifier.height(14.dp))
        }
    }

    // The disclaimer is always the last item in the list.
    lazyColumn.item {
        Text(
            "内容由 AI 生成，仅供参考；天气与票价属于预估，出行前请自行核实开放与预约信息。",
            style = Jdd.type.caption.copy(lineHeight = 16.sp),
            color = palette.text3,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
        )
    }
}

// Writers and a reader for the plan screen's remembered state values.
private fun setQueryState(state: MutableState<String>, value: String) {
    // Each writer here only assigns the given value. The reads and writes go through Compose
    // state, so composables that read these objects recompose.
    state.value = value
}

private fun setStageState(state: MutableState<AiStage>, value: AiStage) {
    state.value = value
}

private fun setMessageState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanState(state: MutableState<TravelPlan?>, value: TravelPlan) {
    state.value = value
}

private fun setSettingsState(state: MutableState<AiSettings>, value: AiSettings) {
    state.value = value
}

private fun setJobState(state: MutableState<Job?>, value: Job) {
    state.value = value
}

/**
 * Returns the current value of a float state.
 */
private fun readFloatState(state: State<Float>): Float = state.value

// State readers and writers of the AI plan screen.
private fun readPrompt(prompt: MutableState<String>): String = prompt.value
private fun readStage(stage: MutableState<AiStage>): AiStage = stage.value
private fun setPromptError(promptError: MutableState<Boolean>, value: Boolean) { promptError.value = value }
private fun isPromptError(promptError: MutableState<Boolean>): Boolean = promptError.value
private fun readMessage(message: MutableState<String>): String = message.value
private fun readPlan(plan: MutableState<TravelPlan?>): TravelPlan? = plan.value
private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun isGenerating(generating: MutableState<Boolean>): Boolean = generating.value
private fun setGenerating(generating: MutableState<Boolean>, value: Boolean) { generating.value = value }
private fun readSettings(settings: MutableState<AiSettings>): AiSettings = settings.value
private fun readStartTime(startTime: MutableState<Long>): Long = startTime.value
private fun setStartTime(startTime: MutableState<Long>, value: Long) { startTime.value = value }
private fun readElapsed(elapsed: MutableState<Long>): Long = elapsed.value
private fun setElapsed(elapsed: MutableState<Long>, value: Long) { elapsed.value = value }
private fun readProgress(progress: MutableState<Int>): Int = progress.value
private fun setProgress(progress: MutableState<Int>, value: Int) { progress.value = value }
private fun readStep(step: MutableState<Int>): Int = step.value
private fun setStep(step: MutableState<Int>, value: Int) { step.value = value }
private fun readJob(job: MutableState<Job?>): Job? = job.value
/**
 * Generation entry point driven entirely by passed-in state objects. Unlike startPlan, it trims
 * the prompt before sending it and uses a fixed four-character minimum.
 */
private fun startGeneration(
    scope: CoroutineScope,
    prompt: MutableState<String>,
    promptError: MutableState<Boolean>,
    message: MutableState<String>,
    plan: MutableState<TravelPlan?>,
    progress: MutableState<Int>,
    step: MutableState<Int>,
    startTime: MutableState<Long>,
    elapsed: MutableState<Long>,
    stage: MutableState<AiStage>,
    job: MutableState<Job?>,
    aiConfigStore: AiConfigStore
) {
    // The trimmed text is what gets sent, so leading or trailing spaces never reach the client.
    val text = readPrompt(prompt).trim()
    // Prompts shorter than four characters are rejected.
    if (text.length < 4) {
        setPromptError(promptError, true)
        return
    }
    // A valid prompt clears any earlier length warning before the run starts.
    setPromptError(promptError, false)
    setMessageState(message, "")
    // The plan is cleared so the Result view cannot show the previous draft while the new one is
    // loading.
    plan.value = null
    setProgress(progress, 0)
    setStep(step, 0)
    setStartTime(startTime, System.currentTimeMillis())
    setElapsed(elapsed, 0L)
    // The stage is switched before the earlier job is cancelled. That job's cancellation is
    // rethrown in generatePlan, so it cannot write Error over the new Loading stage.
    setStageState(stage, AiStage.Loading)
    // A running generation is cancelled before a new one starts.
    readJob(job)?.cancel()
    // The client's done count goes into progress and its total goes into step.
    val activeJob = scope.launch {
        generatePlan(
            store = aiConfigStore,
            text = text,
            done = progress,
            total = step,
            plan = plan,
            stage = stage,
            error = message
        )
    }
    // The new job is stored so the next call can cancel it.
    setJobState(job, activeJob)
}
/**
 * Alternative result bar: a secondary button back to the form, a save button that locks while
 * saving, and a day count.
 */
@Composable
private fun ColumnScope.aiPlanBottomBar(
    scope: CoroutineScope,
    store: PlanStore,
    setTab: (String) -> Unit,
    stage: MutableState<AiStage>,
    saving: MutableState<Boolean>,
    plan: MutableState<TravelPlan?>,
    message: MutableState<String>,
    palette: JddPalette
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        JddButton(
            text = "重新规划",
            variant = ButtonVariant.Secondary,
            modifier = Modifier.weight(1f),
            onClick = { setStageState(stage, AiStage.Form) },
        )
        // While saving, the label switches to a saving text and the button is disabled.
        // launchPlanRequest also rejects a second call.
        JddButton(
            text = if (isSaving(saving)) "保存中…" else "保存为计划",
            modifier = Modifier.weight(1.35f),
            enabled = !isSaving(saving),
            onClick = { launchPlanRequest(scope, plan, saving, store, setTab, message, stage) },
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            "保存后可在旅行计划里继续看",
            style = Jdd.type.caption.copy(letterSpacing = 1.sp),
            color = palette.text3
        )
        // Shows the plan's day count, or 0 before a plan exists.
        Text(
            "共 ${readPlan(plan)?.dayCount ?: 0} 天",
            style = Jdd.type.caption.copy(letterSpacing = 1.sp),
            color = palette.text3
        )
    }
}

/**
 * Runs one AI request and reports through the passed states. It writes the progress counts from
 * the callback, then either the plan followed by Result, or a message followed by Error.
 */
private suspend fun generatePlan(
    store: AiConfigStore,
    text: String,
    done: MutableState<Int>,
    total: MutableState<Int>,
    plan: MutableState<TravelPlan?>,
    stage: MutableState<AiStage>,
    error: MutableState<String>,
) {
    try {
        // The callback fires with (done, total) pairs, and each write makes the Loading view
        // recompute its percentage.
        val result =
            AiClient.generate(store, text) { d, t ->
                done.value = d
                total.value = t
            }
        // The plan is stored before the stage changes, so the first Result composition already has
        // it.
        plan.value = result
        stage.value = AiStage.Result
    } catch (e: CancellationException) {
        // Cancellation, for example when a newer run cancels this job, is rethrown, so a
        // superseded run never shows an error. On the JVM this class is the same one
        // kotlinx.coroutines uses for cancellation.
        throw e
    } catch (e: Exception) {
        // A null exception message falls back to a generic retry text.
        error.value = e.message ?: "生成失败，请重试"
        stage.value = AiStage.Error
    }
}

/**
 * Persists a plan and then reports its id. Any exception is turned into a prefixed error message
 * and the Error stage.
 */
private suspend fun savePlan(
    store: PlanStore,
    plan: TravelPlan,
    onSaved: (String) -> Unit,
    error: MutableState<String>,
    stage: MutableState<AiStage>,
    saving: MutableState<Boolean>,
) {
    try {
        // onSaved runs only after save returns without throwing.
        store.save(plan)
        onSaved(plan.id)
    } catch (e: Exception) {
        // The store's message is prefixed for display, and a null message becomes a generic
        // unknown-error text.
        error.value = "保存失败：${e.message ?: "未知错误"}"
        stage.value = AiStage.Error
    } finally {
        // Runs on success, on failure and on cancellation alike, so the save button never stays
        // locked.
        saving.value = false
    }
}
