/*
 * Composes AiSettingsSheet, switches it to a custom endpoint, fills in three text fields, runs a
 * connection test and saves. It then loads AiConfigStore to check what was written. The store is
 * first written with saveBuiltin, so a custom result can only come from this run's save.
 */
package com.zalvotra.app.ui.plan

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.ui.theme.JddTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** AI 设置：切到自定义接口、测试连接（桩服务器）、保存到 AiConfigStore。 */
// The sheet is taller than Robolectric's default 470dp window; a taller screen keeps its buttons on it.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h900dp")
class AiSettingsSheetTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun customEndpointIsTestedAndSaved() {
        StubServer.start()
        val store = AiConfigStore(context)
        runBlocking { store.saveBuiltin("") }
        var dismissed = false
        rule.setContent { JddTheme(darkTheme = false) { AiSettingsSheet(AiSettings(), onDismiss = { dismissed = true }) } }
        rule.onNodeWithText("自定义接口").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        // The fields are filled by index: base URL, key, then model. The URL is typed without a
        // scheme.
        fields[0].performTextInput("ai.stub.example/v1")
        fields[1].performTextInput("sk-settings-test")
        fields[2].performTextInput("stub-chat")
        rule.onNodeWithText("实际请求：https://ai.stub.example/v1/chat/completions").assertExists()
        rule.onNodeWithText("连接测试").performClick()
        // Matching by substring lets any text that contains "连接成功" count as success.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("连接成功", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The save button may sit below the visible area, so it is scrolled to before the tap.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(5_000) { dismissed }
        val saved = runBlocking { store.load() }
        assertTrue(saved.isCustom)
        assertEquals(listOf("ai.stub.example/v1", "stub-chat", "sk-settings-test"), listOf(saved.baseUrl, saved.model, saved.key))
    }
}
