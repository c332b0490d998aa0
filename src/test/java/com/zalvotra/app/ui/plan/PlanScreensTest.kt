/*
 * Stores one two-day plan in PlanStore before each test and lets the list, detail and prep screens
 * load it by id. The screens read the store asynchronously, so waitForText polls for up to five
 * seconds before anything is asserted. Callbacks are captured in local variables, and sharing is
 * checked through the activity that Robolectric records as started.
 */
package com.zalvotra.app.ui.plan

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.PlanDay
import com.zalvotra.app.data.PlanItem
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.PlanWeather
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.theme.JddTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.app.Application

/** 行程列表、详情与行前准备：用 PlanStore 里存好的计划驱动页面。 */
@RunWith(AndroidJUnit4::class)
class PlanScreensTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store by lazy { PlanStore(context) }

    /**
     * The plan has two days with three items in all, weather for day 1, one tip, and two packing
     * groups of one item each.
     */
    private val plan = TravelPlan(
        id = "p-chengdu",
        title = "成都四日慢游",
        need = "国庆去成都 4 天",
        days = listOf(
            PlanDay(1, "宽窄巷子", listOf(PlanItem("09:00", "spot", "宽窄巷子", "老街散步"), PlanItem("12:00", "food", "钟水饺", ""))),
            PlanDay(2, "熊猫基地", listOf(PlanItem("08:00", "spot", "大熊猫基地", "早去人少"))),
        ),
        weather = listOf(PlanWeather(1, "多云", 28.0, 20.0)),
        tips = listOf("带好身份证"),
        packing = mapOf("证件" to listOf("身份证"), "电子" to listOf("充电宝")),
        createdAt = "2024-09-20T08:00:00Z",
    )

    @Before
    fun setUp() = runBlocking {
        // Clearing first leaves this plan as the only one, which the list's count line depends on.
        store.clear()
        store.save(plan)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listShowsStoredPlanAndOpensIt() {
        var opened: String? = null
        rule.setContent { JddTheme(darkTheme = false) { PlanListScreen(onOpen = { opened = it }, onOpenAi = {}) } }
        waitForText("成都四日慢游")
        // The header counts the stored plans, which is one here.
        waitForText("1 份计划 · 智能协助排程")
        rule.onNodeWithText("成都四日慢游").performClick()
        assertEquals("p-chengdu", opened)
    }

    @Test
    fun emptyListStartsAiWithBlankPromptOrAnExample() {
        // Clears the plan saved in setUp so the list opens in its empty state.
        runBlocking { store.clear() }
        val prompts = mutableListOf<String>()
        rule.setContent { JddTheme(darkTheme = false) { PlanListScreen(onOpen = {}, onOpenAi = { prompts += it }) } }
        rule.onNodeWithText("用 AI 规划行程").performClick()
        // The main button calls onOpenAi with an empty prompt, and an example then passes its full
        // text, so the two calls arrive in that order.
        rule.waitUntil(5_000) { prompts.size == 1 }
        rule.onNodeWithText("下周末去杭州 2 天，带孩子，节奏慢一点，每天两个点就够。").performScrollTo().performClick()
        rule.waitUntil(5_000) { prompts.size == 2 }
        assertEquals(listOf("", "下周末去杭州 2 天，带孩子，节奏慢一点，每天两个点就够。"), prompts)
    }

    @Test
    fun detailDeletesThePlanAfterConfirm() {
        var back = false
        rule.setContent {
            JddTheme(darkTheme = false) { PlanDetailScreen(planId = plan.id, onBack = { back = true }, onPrep = {}, onGoStudios = {}) }
        }
        waitForText("成都四日慢游")
        rule.onNodeWithContentDescription("删除计划").performClick()
        rule.onNodeWithText("删除这份计划？").assertExists()
        rule.onNodeWithText("删除").performClick()
        // Confirming deletes the plan and then calls onBack, after which the store no longer holds
        // its id.
        rule.waitUntil(5_000) { back }
        assertTrue(runBlocking { store.latest() }.none { it.id == plan.id })
    }

    @Test
    fun detailSharesThePlanAsText() {
        rule.setContent {
            JddTheme(darkTheme = false) { PlanDetailScreen(planId = plan.id, onBack = {}, onPrep = {}, onGoStudios = {}) }
        }
        waitForText("成都四日慢游")
        rule.onNodeWithContentDescription("分享计划").performClick()
        // The share tap starts a chooser whose EXTRA_INTENT holds the send intent that carries the
        // text.
        val chooser = shadowOf(context as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each day gets a "第 n 天 · title" line. Each item is indented two spaces and shows the
        // time, the name and any note in full-width parentheses.
        assertTrue(text, text.contains("第 2 天 · 熊猫基地") && text.contains("  08:00 大熊猫基地（早去人少）"))
    }

    @Test
    fun prepShowsPackingListAndTicksAnItem() {
        rule.setContent { JddTheme(darkTheme = false) { PlanPrepScreen(planId = plan.id, onBack = {}, onGoStudios = {}) } }
        waitForText("充电宝")
        // The two packing items from both groups give a total of 2, and none is ticked yet.
        rule.onNodeWithText("0 / 2").assertExists()
        rule.onNodeWithText("充电宝").performClick()
        // Tapping an item ticks it and raises the count to 1 / 2.
        rule.onNodeWithText("1 / 2").assertExists()
    }
}
