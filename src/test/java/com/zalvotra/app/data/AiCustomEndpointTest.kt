/*
 * Runs AiClient's plan generation and connection test against the server StubServer starts, with a
 * custom endpoint saved in AiConfigStore before each test. The generate tests check day numbering,
 * content and packing groups of a short plan, and the block-wise progress of a long one. The
 * connection test checks URL normalization and how an HTTP 401 is reported.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AI jobs through a custom endpoint: the chat-completions stand-in in stubs/AiStub.java. */
@RunWith(RobolectricTestRunner::class)
class AiCustomEndpointTest {
    private val store = AiConfigStore(ApplicationProvider.getApplicationContext<Context>())

    @Before
    fun pointAtTheStandIn() = runBlocking {
        StubServer.start()
        store.saveCustom("https://ai.stub.example/v1", "stub-chat", "sk-stub-0001")
    }

    @Test
    fun planHasTheAskedDays() = runBlocking {
        // The request reads "Hangzhou, 3 days 2 nights, likes food and West Lake".
        val plan = AiClient.generate(store, "杭州3天2晚，喜欢美食和西湖")

        assertEquals(listOf(1, 2, 3), plan.days.map { it.day })
        assertTrue(plan.title, plan.title.startsWith("杭州"))
        assertTrue(plan.days.all { it.items.isNotEmpty() })
        assertTrue(plan.days.flatMap { it.items }.any { it.title.contains("西湖") })
        // Packing groups come in this fixed order: documents, clothes, electronics, other.
        assertEquals(listOf("证件", "衣物", "电子", "其他"), plan.packingGroups.map { it.first })
    }

    @Test
    fun longTripIsWrittenInBlocksAndStitched() = runBlocking {
        val progress = mutableListOf<Pair<Int, Int>>()
        val plan = AiClient.generate(store, "成都8天") { done, total -> progress += done to total }

        assertEquals((1..8).toList(), plan.days.map { it.day })
        assertEquals(8, plan.wantDays)
        assertFalse(plan.truncated)
        // Progress is reported before the first block and after each block, so for eight days the
        // first block covers days 1 to 5 and the second covers days 6 to 8.
        assertEquals(listOf(0 to 8, 5 to 8, 8 to 8), progress)
        assertTrue(plan.title, plan.title.startsWith("成都"))
        assertTrue(plan.weather.isNotEmpty())
    }

    @Test
    fun connectionTestRepliesAndABadKeyIsReported() = runBlocking {
        // A base URL with no scheme and a trailing slash is normalized, and testConnection appends
        // chat/completions to it. The expected reply text is 正常 ("normal").
        val endpoint = AiClient.normalizeBaseUrl("ai.stub.example/v1/")
        val ok = AiClient.testConnection(endpoint, "stub-chat", "sk-stub-0001")
        assertEquals("正常", ok.text)
        assertEquals("https://ai.stub.example/v1/chat/completions", ok.endpoint)

        try {
            AiClient.testConnection(endpoint, "stub-chat", "wrong-key")
            fail("a bad key should be refused")
        } catch (e: AiException) {
            // The message joins a local explanation of the 401 with the server's own error text.
            assertTrue(e.message, e.message!!.startsWith("AI 接口错误（HTTP 401）：API Key 无效或无权限 · Incorrect API key"))
        }
    }
}
