/*
 * Drives AiPlanScreen from the form through a generated plan to a saved plan, with the AI settings
 * written to AiConfigStore before the screen opens. Each test clears PlanStore and starts
 * StubServer first. waitForText polls the semantics tree because generation finishes
 * asynchronously. The saved plan is then read back from PlanStore.
 */
package com.zalvotra.app.ui.plan

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.ui.theme.JddTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** AI 规划：表单 → 生成 → 结果 → 存为计划，走自定义接口（桩服务器上的 OpenAI 格式接口）。 */
@RunWith(AndroidJUnit4::class)
class AiPlanScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * These are lazy, so each store is built on its first use in setUp or in a test.
     */
    private val plans by lazy { PlanStore(context) }
    private val ai by lazy { AiConfigStore(context) }

    @Before
    fun setUp() = runBlocking {
        plans.clear()
        StubServer.start()
    }

    /**
     * Polls for nodes with the text and ends once at least one is composed. It fails after ms,
     * which is 15 seconds by default.
     */
    private fun waitForText(text: String, ms: Long = 15_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun open(need: String, onSaved: (String) -> Unit = {}) =
        rule.setContent { JddTheme(darkTheme = false) { AiPlanScreen(initialNeed = need, onBack = {}, onSaved = onSaved) } }

    @Test
    fun customEndpointPlanIsShownAndSaved() {
        runBlocking { ai.saveCustom("https://ai.stub.example/v1", "stub-chat", "sk-plan-test") }
        var savedId: String? = null
        open("") { savedId = it }
        rule.onNode(hasSetTextAction()).performTextInput("下周末去杭州 2 天，带孩子")
        rule.onNodeWithText("开始规划").performClick()
        waitForText("保存为计划")
        rule.onNodeWithText("规划结果").assertExists()
        rule.onNodeWithText("保存为计划").performClick()
        // onSaved receives the new plan's id, which must then be the only plan in the cleared
        // store.
        rule.waitUntil(5_000) { savedId != null }
        val stored = runBlocking { plans.latest() }
        assertEquals(listOf(savedId), stored.map { it.id })
        // The stored plan has two days, as the need asks for 2 days.
        assertEquals(2, stored.single().dayCount)
    }

    @Test
    fun tooShortNeedOnlyShowsTheHint() {
        // "杭州" alone is too short, so tapping start shows the hint and the form's title stays on
        // screen.
        open("杭州")
        rule.onNodeWithText("开始规划").performClick()
        rule.onNodeWithText("再多写几个字：至少说清去哪、几天").assertExists()
        rule.onNodeWithText("AI 规划行程").assertExists()
    }

    @Test
    fun incompleteCustomSettingsShowTheErrorCardAndEditGoesBack() {
        // The key is blank, so the custom settings count as incomplete.
        runBlocking { ai.saveCustom("https://ai.stub.example/v1", "stub-chat", "") }
        var savedId: String? = null
        open("国庆去成都 4 天，两个人") { savedId = it }
        rule.onNodeWithText("开始规划").performClick()
        waitForText("这次没生成出来")
        rule.onNodeWithText("自定义 AI 配置不完整：请在「AI 设置」中补全 API Key").assertExists()
        rule.onNodeWithText("修改需求").performClick()
        // Going back to edit keeps the need as it was typed, and onSaved was never called.
        rule.onNodeWithText("国庆去成都 4 天，两个人").assertExists()
        assertNull(savedId)
    }
}
