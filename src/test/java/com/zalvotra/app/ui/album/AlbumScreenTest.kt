/*
 * Renders AlbumScreen and its filter and detail screens inside JddTheme with fixed TicketRecord
 * lists, then asserts on visible text and on the callbacks the screens fire. The album helper
 * keeps the filter in remembered state, so tab taps narrow the list without a surrounding host.
 * scrollTo brings lazily composed rows into the tree before they are checked or clicked.
 */
package com.zalvotra.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.AlbumFilter
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 珍藏册：按月分组、类别页签、多选删除、筛选页、详情页与空册。 */
@RunWith(AndroidJUnit4::class)
class AlbumScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val records = listOf(
        TicketRecord(id = "a", kind = "火车", date = "2025-03-15", from = "北京南", to = "上海虹桥", train = "G101", price = 553.0, km = 1318.0, city = "上海"),
        TicketRecord(id = "b", kind = "航班", date = "2025-03-02", from = "广州", to = "成都", price = 1680.0, km = 1245.0, city = "成都"),
        TicketRecord(id = "c", kind = "电影", date = "2024-11-11", title = "星际穿越", price = 45.0, city = "北京"),
    )

    /**
     * Every callback defaults to a no-op, so each test passes only the ones it asserts on.
     */
    private fun album(list: List<TicketRecord> = records, onDeleteMany: (List<TicketRecord>) -> Unit = {}, onImport: () -> Unit = {}) {
        rule.setContent {
            JddTheme(darkTheme = false) {
                // Holding the filter here and writing it back in onFilterChange lets the kind tabs
                // take effect inside the test.
                var filter by remember { mutableStateOf(AlbumFilter()) }
                AlbumScreen(
                    records = list, filter = filter, onFilterChange = { filter = it }, onOpenFilterPage = {},
                    onRecord = {}, onCard = {}, onClearSamples = {}, onDeleteMany = onDeleteMany,
                    onImportSamples = onImport, importing = false, importProgress = 0,
                )
            }
        }
    }

    /** Scrolls the album's list (the outermost scrollable) until [text] is composed. */
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun groupsByMonthAndKindTabNarrows() {
        // An undated ticket groups last as "日期未知"; the newest strip still names its own month.
        album(records + TicketRecord(id = "d", kind = "电影", title = "无日期"))
        // Of a, b and c, the newest date falls in March 2025, so the newest strip is titled with
        // that month.
        rule.onNodeWithText("最新 · 2025 年 3 月").assertExists()
        scrollTo("2025 年 3 月")
        scrollTo("星际穿越")
        // c is dated November 2024, so it forms its own group after the March group.
        rule.onNodeWithText("2024 年 11 月").assertExists()
        scrollTo("航班 1")
        // The tab shows a kind with its count. There is one flight among the records, so tapping
        // the tab filters the list to b alone.
        rule.onNodeWithText("航班 1").performClick()
        // The newest strip and the March group both show the flight.
        rule.onAllNodesWithText("广州 → 成都").onFirst().assertExists()
        // Once the flight tab is chosen, the train a and the November movie group are both gone.
        rule.onNodeWithText("北京南 → 上海虹桥").assertDoesNotExist()
        rule.onNodeWithText("2024 年 11 月").assertDoesNotExist()
    }

    @Test
    fun choosingTwoCardsDeletesExactlyThose() {
        var deleted: List<TicketRecord>? = null
        album(onDeleteMany = { deleted = it })
        // Entering selection mode makes a tap on a card toggle its selection instead of opening
        // the card.
        rule.onNodeWithText("选择").performClick()
        scrollTo("北京南 → 上海虹桥")
        rule.onNodeWithText("北京南 → 上海虹桥").performClick()
        scrollTo("星际穿越")
        rule.onNodeWithText("星际穿越").performClick()
        scrollTo("删除所选 2 张")
        // The button text carries the selected count, which is 2 after choosing a and c.
        rule.onNodeWithText("删除所选 2 张").performClick()
        // Nothing goes before the confirm sheet's button.
        assertEquals(null, deleted)
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        // The deleted list holds a and c in the order of the records, and b is not in it.
        assertEquals(listOf("a", "c"), deleted!!.map { it.id })
    }

    @Test
    fun emptyAlbumOffersSampleImport() {
        var imported = false
        album(list = emptyList(), onImport = { imported = true })
        rule.onNodeWithText("还没有票根").assertExists()
        // With an empty list, the empty state offers the sample import, and its button calls
        // onImport.
        rule.onNodeWithText("导入示例票根").performClick()
        assertTrue(imported)
    }

    @Test
    fun filterPageAppliesYearCityAndKind() {
        var applied: AlbumFilter? = null
        rule.setContent {
            JddTheme(darkTheme = false) {
                AlbumFilterScreen(records = records, initial = AlbumFilter(), onBack = {}, onApply = { applied = it })
            }
        }
        rule.onNodeWithText("2025 年").performClick()
        rule.onNodeWithText("成都").performClick()
        rule.onNodeWithText("航班").performClick()
        // Year 2025, city 成都 and kind 航班 together match only b, so the button counts 1 ticket.
        rule.onNodeWithText("查看这 1 张票根").performClick()
        // The applied filter carries all three choices made on the page.
        assertEquals(AlbumFilter(kind = "航班", year = "2025", city = "成都"), applied)
    }

    @Test
    fun detailShowsRowsAndDeleteAsksFirst() {
        var deleted = false
        rule.setContent {
            JddTheme(darkTheme = false) {
                AlbumDetailScreen(record = records[0], onBack = {}, onEdit = {}, onDelete = { deleted = true })
            }
        }
        rule.onNodeWithText("北京南 → 上海虹桥").assertExists()
        // A km value of 1318.0 is shown without decimals.
        rule.onNodeWithText("1318 km").assertExists()
        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText("删除这条记录").performClick()
        rule.onNodeWithText("删除这张票根？").assertExists()
        // Choosing the menu entry only opens the confirm dialog; onDelete has not been called yet.
        assertFalse(deleted)
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        assertTrue(deleted)
    }
}
