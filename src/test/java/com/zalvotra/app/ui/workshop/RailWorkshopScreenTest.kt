/*
 * Each test composes RailWorkshopScreen inside JddTheme, fills fields by their content
 * descriptions, and inspects what the save button hands to onSave. PDF import is driven by
 * pickerReturning, which answers the picker launch at once with a Uri. That Uri points either to a
 * text PDF written by textPdf or to a file that does not exist, so the screen's real reading and
 * parsing path runs. The draft test relies on WorkshopDraft keeping the rail form across removal
 * of the screen from composition.
 */
package com.zalvotra.app.ui.workshop

import android.app.Application
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.TicketTextParse
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 火车票工坊：手填入册、编辑存档、PDF 导入、草稿的去留。 */
@RunWith(AndroidJUnit4::class)
class RailWorkshopScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun type(label: String, text: String) = rule.onNodeWithContentDescription(label).performTextInput(text)

    @Test
    fun typedTicketIsSavedAsANewRailRecord() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { RailWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        type("车次", "G101"); type("出发站", "北京南"); type("到达站", "上海虹桥"); type("座位号", "12A"); type("票价（元）", "553")
        rule.onNodeWithText("存入珍藏册").performClick()
        val r = saved.single()
        assertEquals(listOf("火车", "G101", "北京南", "上海虹桥", "12A"), listOf(r.kind, r.train, r.from, r.to, r.seat))
        // The price is compared as a Double with zero tolerance. The !! throws, and so fails the
        // test, if no price was stored.
        assertEquals(553.0, r.price!!, 0.0)
        assertNotEquals("preview", r.id)
    }

    @Test
    fun editingOpensWithTheRecordAndKeepsItsId() {
        val saved = mutableListOf<TicketRecord>()
        val rec = TicketRecord(id = "r1", kind = "火车", train = "D5102", from = "成都东", to = "重庆北", price = 96.0)
        rule.setContent { JddTheme(darkTheme = false) { RailWorkshopScreen(onBack = {}, onSave = { saved += it }, editing = rec) } }
        rule.onNodeWithText("D5102").assertExists()
        // A stored price of 96.0 must appear in the form as 96, without a decimal part.
        rule.onNodeWithText("96").assertExists()
        rule.onNodeWithText("保存修改").performClick()
        assertEquals("r1", saved.single().id)
    }

    @Test
    fun missingTrainOrStationsIsRefused() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { RailWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        type("出发站", "北京南")
        rule.onNodeWithText("存入珍藏册").performClick()
        rule.onNodeWithText("请先填写车次与出发 / 到达站").assertExists()
        assertTrue(saved.isEmpty())
    }

    @Test
    fun eTicketPdfFillsTheForm() {
        // The lines are placed top-down at y 360, 330, 300 and 270. The assertions below show the
        // parser splitting 06车12A号 into carriage 06 and seat 12A, and turning 2025年03月12日 into
        // 2025-03-12.
        val pdf = textPdf(app.cacheDir, "电子发票（铁路电子客票）", "北京南站 G101 上海虹桥站", "2025年03月12日 08:00开 06车12A号 二等座", "票价：¥553.00")
        val saved = mutableListOf<TicketRecord>()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(pdf)) {
                JddTheme(darkTheme = false) { RailWorkshopScreen(onBack = {}, onSave = { saved += it }) }
            }
        }
        rule.onNodeWithText("导入 12306 电子客票 / 发票 PDF").performScrollTo().performClick()
        // Import runs asynchronously, so the test waits until some node shows G101 before it
        // saves.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("G101")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("存入珍藏册").performClick()
        val r = saved.single()
        assertEquals(listOf("G101", "北京南", "上海虹桥", "2025-03-12", "08:00", "06", "12A", "二等座"), listOf(r.train, r.from, r.to, r.date, r.dep, r.carriage, r.seat, r.seatClass))
    }

    @Test
    fun invoiceWithoutSpacesAroundTheTrainNamesBothStations() {
        // Here the station names touch the train number. Both must still be split off, each
        // without its trailing 站.
        val p = TicketTextParse.parseInvoiceText("电子发票（铁路电子客票） 北京南站G101上海虹桥站 2025年03月12日 08:00开")
        assertEquals(listOf("北京南", "上海虹桥"), listOf(p.startStation, p.endStation))
    }

    @Test
    fun unreadablePdfSaysSo() {
        // This file is never written, so reading it fails. The screen must then report the failure
        // by a toast that starts with the prefix checked below.
        val gone = android.net.Uri.fromFile(java.io.File(app.cacheDir, "gone.pdf"))
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(gone)) {
                JddTheme(darkTheme = false) { RailWorkshopScreen(onBack = {}, onSave = {}) }
            }
        }
        rule.onNodeWithText("导入 12306 电子客票 / 发票 PDF").performScrollTo().performClick()
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败："))
    }

    @Test
    fun draftSurvivesLeavingAndIsGoneAfterSaving() {
        // Toggling shown removes the screen from composition and brings it back, much as leaving
        // and returning would.
        var shown by mutableStateOf(true)
        rule.setContent { JddTheme(darkTheme = false) { if (shown) RailWorkshopScreen(onBack = {}, onSave = {}) } }
        type("车次", "K1")
        rule.onNodeWithText("K1").assertExists()
        shown = false
        rule.waitForIdle()
        shown = true
        rule.waitForIdle()
        rule.onNodeWithText("已恢复上次未保存的草稿").assertExists()
        rule.onNodeWithText("K1").assertExists()
        // Save needs the train and both stations, so the two stations are filled before pressing
        // save.
        type("出发站", "北京"); type("到达站", "天津")
        rule.onNodeWithText("存入珍藏册").performClick()
        shown = false
        rule.waitForIdle()
        // Once a save has happened and the screen has left composition, no rail draft may load any
        // more.
        assertNull(WorkshopDraft.load(app, WorkshopDraft.RAIL))
    }
}
