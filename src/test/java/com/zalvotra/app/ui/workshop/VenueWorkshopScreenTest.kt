/*
 * Exercises VenueWorkshopScreen by the records handed to onSave. setUp prepares what the poster
 * lookup may call: StubServer, an omdb.apikey system property, and a custom AI config whose key
 * passes AiStub's check. The tests cover a typed concert, an edit that keeps the id and count, a
 * poster found from a Chinese film title, and a missing cinema named in the error.
 */
package com.zalvotra.app.ui.workshop

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** 场馆票工坊：按票种手填入册、编辑存档、按片名查海报、必填项。 */
@RunWith(AndroidJUnit4::class)
class VenueWorkshopScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun type(label: String, text: String) = rule.onNodeWithContentDescription(label).performScrollTo().performTextInput(text)

    @Before
    fun setUp() = runBlocking {
        StubServer.start()
        System.setProperty("omdb.apikey", "stub-omdb-key")
        AiConfigStore(app).saveCustom("https://ai.stub.example/v1", "stub-chat", "sk-venue-test")
    }

    @Test
    fun typedConcertIsSavedAsAConcertRecord() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { VenueWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        rule.onNodeWithText("演唱会").performClick()
        type("演出", "周杰伦「嘉年华」"); type("场馆", "杭州奥体中心体育场"); type("区域", "看台 218 区")
        rule.onNodeWithText("存入珍藏册").performClick()
        val r = saved.single()
        // Choosing 演唱会 gives mode concert, and with no face style picked in the test, faceStyle
        // g1.
        assertEquals(listOf("演唱会", "concert", "周杰伦「嘉年华」", "杭州奥体中心体育场", "看台 218 区", "g1"), listOf(r.kind, r.mode, r.title, r.venue, r.zone, r.faceStyle))
        assertNotEquals("preview", r.id)
    }

    @Test
    fun editingOpensWithTheRecordAndKeepsItsId() {
        val saved = mutableListOf<TicketRecord>()
        val rec = TicketRecord(id = "v1", kind = "景区", mode = "scenic", title = "黄山风景区", city = "黄山", count = 2)
        rule.setContent { JddTheme(darkTheme = false) { VenueWorkshopScreen(onBack = {}, onSave = { saved += it }, editing = rec) } }
        rule.onNodeWithText("黄山风景区").assertExists()
        rule.onNodeWithText("保存修改").performClick()
        assertEquals(listOf("v1", "景区", "黄山风景区", 2), saved.single().let { listOf(it.id, it.kind, it.title, it.count) })
    }

    @Test
    fun filmPosterIsLookedUpByTitle() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { VenueWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        type("影片", "黑客帝国"); type("影院", "万达影城")
        // The film title is Chinese, yet a poster must still be matched. The wait idles the main
        // looper until the match message appears, for at most 15 seconds.
        rule.onNodeWithText("按片名查海报").performScrollTo().performClick()
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasText("已匹配到电影海报，可继续手动覆盖")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("存入珍藏册").performClick()
        // The poster is stored inline as a base64 JPEG data URI.
        assertTrue(saved.single().poster!!.startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun missingRequiredFieldsAreNamed() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { VenueWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        // The film is given but not the cinema, so the message must name exactly the cinema field.
        type("影片", "流浪地球")
        rule.onNodeWithText("存入珍藏册").performClick()
        rule.onNodeWithText("请先填写影院").assertExists()
        assertTrue(saved.isEmpty())
    }
}
