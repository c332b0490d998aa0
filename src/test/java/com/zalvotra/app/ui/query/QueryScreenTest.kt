/*
 * Drives QueryScreen's four tabs, train, station, EMU and atlas, against StubServer. The screen is
 * composed once in setUp with the light JddTheme, and onConvert stores the converted ticket in
 * `converted`. `search` optionally switches tab, replaces the text of the first text field and
 * presses the tab's button. `waitFor` polls by scrolling the first scrollable node to the text,
 * which both waits for results and brings them into view for the clicks that follow.
 */
package com.zalvotra.app.ui.query

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 铁路查询：四个页签对着铁路替身查询；车次可转为车票；查不到时给出提示。 */
@RunWith(AndroidJUnit4::class)
class QueryScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The ticket passed to onConvert; it stays null until a segment has been converted.
     */
    private var converted: TicketRecord? = null

    @Before
    fun setUp() {
        StubServer.start()
        rule.setContent { JddTheme(darkTheme = false) { QueryScreen(onBack = {}, onConvert = { converted = it }) } }
    }

    /** Types into the tab's only field and presses its search button. */
    private fun search(tab: String?, keyword: String, button: String) {
        // A null tab keeps the current tab, which lets a second search run on the tab already
        // open.
        if (tab != null) rule.onNodeWithText(tab).performClick()
        // The train tab's first field is the number; its date field starts at today.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(keyword)
        // The button is found by its text, so each tab's call passes that tab's own label.
        rule.onNodeWithText(button).performClick()
    }

    /** Waits until the tab's list (the outermost scrollable) can scroll [text] into view. */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        // runCatching turns a failed scroll, because there is no list yet or no matching node,
        // into false so waitUntil keeps polling for up to 10 seconds.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Picks 北京南 to board and 上海虹桥 to alight, then converts the segment to a ticket. */
    private fun convertBeijingToShanghai(): TicketRecord {
        waitFor("北京南")
        // The first station tapped is taken as boarding and the second as alighting; only then
        // does the convert button show the pair.
        rule.onNodeWithText("北京南").performClick()
        waitFor("上海虹桥")
        rule.onNodeWithText("上海虹桥").performClick()
        waitFor("转为车票 · 北京南 → 上海虹桥")
        rule.onNodeWithText("转为车票 · 北京南 → 上海虹桥").performClick()
        // The click calls onConvert during the click itself, so `converted` is set here; !! fails
        // the test if it was not.
        return converted!!
    }

    @Test
    fun trainFoundAndConvertedToTicket() {
        // A lowercase number; the assertion below expects the ticket to hold "G101".
        search(null, "g101", "查询车次")
        // Waits for a stop on the route, which shows that the train was found.
        waitFor("天津南")
        val t = convertBeijingToShanghai()
        assertEquals(listOf("火车", "G101", "北京南", "上海虹桥"), listOf(t.kind, t.train, t.from, t.to))
        // Conversion also reports that the ticket was stored.
        waitFor("已存入珍藏册")
    }

    @Test
    fun trainConvertedAfterSwitchingTabsKeepsItsDate() {
        search(null, "G101", "查询车次")
        waitFor("天津南")
        // Leaves the train tab and comes back; the converted ticket must still carry today's date,
        // the date field's starting value.
        rule.onNodeWithText("车站").performClick()
        rule.onNodeWithText("车次").performClick()
        assertEquals(LocalDate.now().toString(), convertBeijingToShanghai().date)
    }

    @Test
    fun unknownTrainIsNotFound() {
        search(null, "G9999", "查询车次")
        // A train the stub does not know gives the failure text instead of a result.
        waitFor("查询失败")
    }

    @Test
    fun stationShowsSameCityStations() {
        search("车站", "北京南", "查询车站")
        // The station is shown with its code, followed by other stations in the same city.
        waitFor("北京南 · VNP")
        waitFor("北京西")
    }

    @Test
    fun emuListOpensCarRecord() {
        search("动车组", "CR400BF", "查询动车组")
        waitFor("CR400BF-5033")
        // Opening a car record shows it in a sheet; the wait below checks the sheet's text
        // directly and not through the list.
        rule.onNodeWithText("CR400BF-5033").performClick()
        // The record opens in a sheet, outside the tab's list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("智能型复兴号").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun atlasShowsModelAndUnknownShowsNothing() {
        search("图鉴", "CR400AF", "搜索图鉴")
        waitFor("复兴号 CR400AF")
        // A null tab keeps the atlas tab, so this search replaces the earlier result.
        search(null, "XYZ", "搜索图鉴")
        waitFor("没有找到结果")
        // The earlier model must be gone once the empty result is shown.
        rule.onNodeWithText("复兴号 CR400AF").assertDoesNotExist()
    }

    @Test
    fun atlasPhotoOpensLargeAndSavesToTheGallery() {
        search("图鉴", "CR400AF", "搜索图鉴")
        waitFor("复兴号 CR400AF")
        rule.onNodeWithText("复兴号 CR400AF").performClick()
        waitFor("‹ 返回车型列表")
        // The gallery's photos are the page's only clickable nodes without text or description.
        val photos = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)
        rule.waitUntil(10_000) { rule.onAllNodes(photos).fetchSemanticsNodes().isNotEmpty() }
        // Opens the first photo full size, where the save button appears.
        rule.onAllNodes(photos).onFirst().performClick()
        rule.onNodeWithText("保存到相册").performClick()
        // Idles the main looper on every poll so a toast posted from a coroutine gets shown.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册 Pictures/迹点点", ShadowToast.getTextOfLatestToast())
    }
}
