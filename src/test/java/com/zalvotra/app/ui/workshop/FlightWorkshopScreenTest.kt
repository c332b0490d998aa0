/*
 * Exercises FlightWorkshopScreen by what reaches its onSave callback, which each test collects
 * into a list. setUp starts StubServer and saves a custom AI config, so photo recognition gets an
 * answer. The photo tests build a PNG with png() and hand it to the screen through
 * pickerReturning; the recognised text comes back from the PNG's own iTXt chunk, which AiStub's
 * vision reply transcribes.
 */
package com.zalvotra.app.ui.workshop

import android.app.Application
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 登机牌工坊：手填入册（每张新票一个 id）、编辑存档、照片识别。 */
@RunWith(AndroidJUnit4::class)
class FlightWorkshopScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = runBlocking {
        StubServer.start()
        // AiStub accepts only keys that start with sk- and have at least eight characters; any
        // other key gets a 401.
        AiConfigStore(app).saveCustom("https://ai.stub.example/v1", "stub-vision", "sk-flight-test")
    }

    @Test
    fun twoTypedFlightsAreSavedWithTwoIds() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { FlightWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        // The input is lower case on purpose. The assertions below expect MU5101 and 32A
        // upper-cased, and MU as the airline code, matching the first two letters of the flight
        // number.
        rule.onNodeWithContentDescription("航班号").performScrollTo().performTextInput("mu5101")
        rule.onNodeWithContentDescription("姓名（中文）").performScrollTo().performTextInput("阿杰")
        rule.onNodeWithContentDescription("座位号").performScrollTo().performTextInput("32a")
        rule.onNodeWithText("存入珍藏册").performClick()
        // Pressing save twice with nothing changed must still give two records with different ids,
        // and neither id may be the preview id.
        rule.onNodeWithText("存入珍藏册").performClick()
        assertEquals(2, saved.size)
        val r = saved[0]
        assertEquals(listOf("航班", "flight", "MU5101", "阿杰", "32A", "MU"), listOf(r.kind, r.mode, r.train, r.name, r.seat, r.airlineCode))
        assertNotEquals(saved[0].id, saved[1].id)
        assertNotEquals("preview", r.id)
    }

    @Test
    fun editingOpensWithTheRecordAndKeepsItsId() {
        val saved = mutableListOf<TicketRecord>()
        // gate and faceStyle must come back unchanged from this record, not only the fields the
        // form visibly shows.
        val rec = TicketRecord(id = "f1", kind = "航班", mode = "flight", train = "CA4302", name = "林一舟", gate = "B06", faceStyle = "p1")
        rule.setContent { JddTheme(darkTheme = false) { FlightWorkshopScreen(onBack = {}, onSave = { saved += it }, editing = rec) } }
        rule.onNodeWithText("CA4302").assertExists()
        rule.onNodeWithText("林一舟").assertExists()
        rule.onNodeWithText("保存修改").performClick()
        assertEquals(listOf("f1", "CA4302", "B06", "p1"), saved.single().let { listOf(it.id, it.train, it.gate, it.faceStyle) })
    }

    @Test
    fun photoRecognitionFillsTheFlight() {
        // Each line pairs a label with a value, as on a boarding pass. The expected record shows
        // how they map: sequence 018 becomes the number 18, cabin Y becomes "Y 经济舱", MU gives
        // 中国东方航空, and CHEN/XINGYE becomes "CHEN XINGYE".
        val photo = png(app.cacheDir, "航班 MU5101\n日期 2025-03-12\n登机时间 07:20 起飞时间 08:05\n登机口 C12 座位 32A 舱位 Y\n序号 018\n电子客票号 781-2345678901\n姓名 陈星野 CHEN/XINGYE")
        val saved = mutableListOf<TicketRecord>()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(photo)) {
                JddTheme(darkTheme = false) { FlightWorkshopScreen(onBack = {}, onSave = { saved += it }) }
            }
        }
        rule.onNodeWithText("上传登机牌照片").performScrollTo().performClick()
        // Recognition ends in a toast. Idling the main looper inside the wait lets posted work
        // run, and 15 seconds covers the HTTP round trip.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        rule.onNodeWithText("存入珍藏册").performClick()
        val r = saved.single()
        assertEquals(
            listOf("MU5101", "中国东方航空", "2025-03-12", "07:20", "08:05", "C12", "32A", "Y 经济舱", 18, "781-2345678901", "陈星野", "CHEN XINGYE"),
            listOf(r.train, r.airline, r.date, r.dep, r.depTime, r.gate, r.seat, r.seatClass, r.ci, r.ticketNo, r.name, r.nameEn),
        )
    }

    @Test
    fun photoWithoutAFlightLeavesTheForm() {
        // With no text chunk, the vision reply only describes an image with nothing to transcribe.
        // Such a reply yields no flight number or airport, so the screen must keep the form and
        // show the toast checked below.
        val photo = png(app.cacheDir, null)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(photo)) {
                JddTheme(darkTheme = false) { FlightWorkshopScreen(onBack = {}, onSave = {}) }
            }
        }
        rule.onNodeWithText("上传登机牌照片").performScrollTo().performClick()
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("没有识别出航班 / 机场，请换一张更清晰的登机牌", ShadowToast.getTextOfLatestToast())
    }
}
