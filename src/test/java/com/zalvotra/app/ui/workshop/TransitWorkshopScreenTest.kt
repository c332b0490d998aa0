/*
 * Checks TransitWorkshopScreen by what reaches onSave. The cases are a taxi ride typed after
 * picking the taxi kind, an edit of a metro record that must keep its id, line and plate, and a
 * refusal when the end point is missing. The type helper scrolls each field into view before
 * typing, since fields may lie below the visible area.
 */
package com.zalvotra.app.ui.workshop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 交通票据工坊：手填入册（含车牌与车辆编号）、编辑存档、起终点必填。 */
@RunWith(AndroidJUnit4::class)
class TransitWorkshopScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private fun type(label: String, text: String) = rule.onNodeWithContentDescription(label).performScrollTo().performTextInput(text)

    @Test
    fun typedTaxiRideIsSavedWithPlateAndVehicleNo() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { TransitWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        rule.onNodeWithText("出租车").performClick()
        type("上车地点", "虹桥机场 T2"); type("下车地点", "静安寺"); type("金额（元）", "86")
        // Plate and vehicle number sit in a collapsible section, which is expanded before those
        // two fields are typed into.
        rule.onNodeWithContentDescription("展开入册信息").performScrollTo().performClick()
        type("车牌号", "沪A·12345"); type("车辆编号", "客二-0837")
        rule.onNodeWithText("存入珍藏册").performClick()
        val r = saved.single()
        // The plate is stored in tail and the vehicle number in emu, and the kind 出租车 goes with
        // mode taxi.
        assertEquals(listOf("出租车", "taxi", "虹桥机场 T2", "静安寺", "沪A·12345", "客二-0837"), listOf(r.kind, r.mode, r.from, r.to, r.tail, r.emu))
        assertEquals(86.0, r.price!!, 0.0)
        assertNotEquals("preview", r.id)
    }

    @Test
    fun editingOpensWithTheRecordsPlate() {
        val saved = mutableListOf<TicketRecord>()
        val rec = TicketRecord(id = "m1", kind = "地铁", mode = "metro", city = "上海", train = "2号线", from = "人民广场", to = "陆家嘴", tail = "沪B·0001")
        rule.setContent { JddTheme(darkTheme = false) { TransitWorkshopScreen(onBack = {}, onSave = { saved += it }, editing = rec) } }
        rule.onNodeWithText("人民广场").assertExists()
        rule.onNodeWithText("保存修改").performClick()
        assertEquals(listOf("m1", "2号线", "沪B·0001"), saved.single().let { listOf(it.id, it.train, it.tail) })
    }

    @Test
    fun missingEndIsRefused() {
        val saved = mutableListOf<TicketRecord>()
        rule.setContent { JddTheme(darkTheme = false) { TransitWorkshopScreen(onBack = {}, onSave = { saved += it }) } }
        // Only the start field is filled, so the end point is missing when save is pressed.
        type("进站车站", "龙翔桥")
        rule.onNodeWithText("存入珍藏册").performClick()
        rule.onNodeWithText("请先填写起点与终点").assertExists()
        assertTrue(saved.isEmpty())
    }
}
