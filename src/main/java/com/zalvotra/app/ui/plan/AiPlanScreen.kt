package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.components.JBtnVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddTextButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val AI_QUICK = listOf("少爬山", "住地铁沿线", "预算 5000", "带小孩", "多吃当地小吃", "节奏慢一点", "想拍照出片", "自驾")

private val AI_SAMPLES = listOf(
    "国庆去成都 4 天，两个人，预算 5000，想吃当地小吃、少爬山，住春熙路附近。",
    "下周末去杭州 2 天，带孩子，节奏慢一点，每天两个点就够。",
    "请 3 天假去京都，一个人，想拍照、逛老街区，别排太满。",
)

@Composable
fun AiPlanScreen(initialNeed: String, onBack: () -> Unit, onSaved: (String) -> Unit) {
    val colors = Jdd.colors
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    val aiConfigStore = remember { AiConfigStore(appContext) }
    val planStore = remember { PlanStore(appContext) }

    var need by remember { mutableStateOf(initialNeed) }
    var stage by remember { mutableStateOf(AiStage.Form) }
    var longNeed by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf("") }
    var resultPlan by remember { mutableStateOf<TravelPlan?>(null) }
    // Typed as Any? because it is only compared by identity to tell runs apart.
    var generator by remember { mutableStateOf<Any?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf<AiSettings?>(null) }
    var saved by remember { mutableStateOf(false) }
    var startedAt by remember { mutableStateOf(0L) }
    var elapsed by remember { mutableStateOf(0L) }
    var done by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf(0) }

    // 加载中每 90ms 刷新一次已用时间，驱动进度动画
    LaunchedEffect(stage) {
        // Reads the current stage each pass; the effect is also restarted whenever stage changes,
        // so the loop stops once loading ends.
        while (stage == AiStage.Loading) {
            elapsed = System.currentTimeMillis() - startedAt
            delay(90)
        }
    }
    LaunchedEffect(settingsOpen) {
        // Settings are reloaded each time the sheet opens, so it reflects what is stored now.
        if (settingsOpen) settings = aiConfigStore.load()
    }

    fun startPlan() {
        // 需求过短时只提示，不发起生成
        if (need.trim().length < AI_MIN_NEED) {
            longNeed = true
            return
        }
        // Clear the previous run's result, error and step counts so the loading screen starts from
        // zero.
        resultPlan = null
        errorMsg = ""
        done = 0
        total = 0
        // A new generator per run gives each launch its own identity for the checks below.
        val gen = UserTravelPlanGenerator(aiConfigStore)
        generator = gen
        stage = AiStage.Loading
        // The start time must be set before entering Loading is observed, because the elapsed loop
        // subtracts from it.
        startedAt = System.currentTimeMillis()
        // Reset so the first loading frame doesn't show the previous run's elapsed time.
        elapsed = 0
        scope.launch {
            try {
                val plan = gen.generate(need) { d, t -> done = d; total = t }
                // Only the run whose generator is still current may publish its result, so a
                // superseded run cannot overwrite the state of a newer one.
                if (generator === gen) { resultPlan = plan; stage = AiStage.Result }
            } catch (_: CancellationException) {
                // A cancelled current run returns to the form rather than showing an error.
                if (generator === gen) stage = AiStage.Form
            } catch (e: Exception) {
                if (generator === gen) {
                    // A null message becomes an empty string, and ErrorCard receives that as is.
                    errorMsg = e.message ?: ""
                    stage = AiStage.Error
                }
            }
        }
    }
    fun savePlan() {
        // Once saved, further taps do nothing.
        if (saved) return
        val plan = resultPlan ?: return
        scope.launch {
            val id = planStore.savePlan(plan)
            saved = true
            // The caller gets the id returned by the store, and only after the save has finished.
            onSaved(id)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
        ) {
           when (stage) {
            AiStage.Form -> {
                AiHead(
                    "AI 规划行程", "旅行计划 · 一句话生成按天行程",
                    onBack = onBack,
                ) {
                    PlanCircleButton(Lucide.settings, "AI 设置", onClick = { settingsOpen = true })
                }
                FormBody(
                    need = need,
                    longNeed = longNeed,
                    onNeedChange = {
                        need = it
                        if (longNeed && it.trim().length >= AI_MIN_NEED) longNeed = false
                    },
                    modifier = Modifier.weight(1f),
                )
                BottomBar {
                    JddButton("开始规划", ::startPlan, Modifier.fillMaxWidth(), icon = Lucide.sparkles)
                    Row(Modifier.fillMaxWidth().padding(top = 9.dp), Arrangement.SpaceBetween, Alignment.Top) {
                        Text("预计 3~10 秒", color = colors.text3, style = Jdd.type.caption.copy(letterSpacing = 1.sp))
                        Text("生成后可保存为计划", color = colors.text3, style = Jdd.type.caption.copy(letterSpacing = 1.sp))
                    }
                }
            }
            AiStage.Loading -> {
                // When the generator reports steps, progress runs from 6 to 94 (done=2, total=5
                // gives 6 + 176/5 = 41). Before that it follows time, 1 point per 120 ms, capped
                // at 90 (5400 ms gives 45). The multiply happens before the integer divide so
                // small ratios don't drop to 0.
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
                    LoadingCard(progress, elapsed)
                }
            }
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
                    // Retry goes back to the form with the need text kept; onStart runs generation
                    // again directly.
                    ErrorCard(errorMsg, onRetry = { stage = AiStage.Form }, onStart = ::startPlan)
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
            AiStage.Result -> {
                val plan = resultPlan
                // Falls back to 0 days if there is no result plan.
                AiHead("规划结果", "旅行计划 · 已生成 ${plan?.dayCount ?: 0} 天草稿", onBack = onBack)
                ResultBody(resultPlan, Modifier.weight(1f))
                BottomBar {
                    if (saved) {
                        JddButton("已保存为计划", {}, Modifier.fillMaxWidth(), disabled = true, icon = Lucide.check)
                        JddButton(
                            "查看已保存计划", {},
                            Modifier.fillMaxWidth().padding(top = 10.dp),
                            variant = JBtnVariant.Ghost, icon = Lucide.book,
                        )
                        Text(
                            "该计划已写入「已保存计划」，可在行程 Tab 查看。",
                            color = colors.text3,
                            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                            style = Jdd.type.caption.copy(lineHeight = 17.sp),
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        JddButton("保存为计划", ::savePlan, Modifier.fillMaxWidth(), icon = Lucide.check)
                        JddButton(
                            "重新生成", { errorMsg = ""; stage = AiStage.Form },
                            Modifier.fillMaxWidth().padding(top = 10.dp),
                            variant = JBtnVariant.Ghost, icon = Lucide.refresh,
                        )
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.Center, Alignment.Top) {
                        JddTextButton(if (saved) "关闭" else "丢弃草稿", onClick = {
                            // 清空草稿并回到表单
                            resultPlan = null; stage = AiStage.Form
                        })
                    }
                }
            }
           }
        }
        if (settingsOpen) {
            // The sheet is drawn only after settings have loaded; until then an open request shows
            // nothing.
            settings?.let { s ->
                AiSettingsSheet(s, onDismiss = {
                    settingsOpen = false
                })
            }
        }
    }
}

private val AI_STEPS = listOf("理解需求", "拆解每日行程", "估算天气", "整理清单", "生成方案")

/**
 * Minimum trimmed character count for a need, used by both startPlan and the input handler.
 */
private const val AI_MIN_NEED = 4
