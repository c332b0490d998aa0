/*
 * Composes MapScreen over three records after CityResolver is initialised with the application. It
 * checks the summary line, the monthly peak, the frequent-cities section and the empty state.
 */
package com.zalvotra.app.ui.map

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CityResolver
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** 地图页：跨城统计、月度峰值、数据分区；空地图。 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private val records = listOf(
        TicketRecord(id = "a", kind = "火车", date = "2025-03-15", from = "北京南站", to = "上海虹桥站", price = 553.0, km = 1318.0),
        TicketRecord(id = "b", kind = "航班", date = "2025-03-20", from = "首都机场", to = "双流国际机场", fromCode = "PEK", toCode = "CTU", price = 1680.0, km = 1245.0),
        TicketRecord(id = "c", kind = "火车", date = "2025-07-01", from = "上海虹桥站", to = "杭州东站", price = 73.0, km = 159.0),
    )

    @Before
    fun setUp() {
        CityResolver.init(app)
    }

    @Test
    fun statsAcrossCities() {
        rule.setContent { JddTheme(darkTheme = false) { MapScreen(records, onFull = {}) } }
        // The records touch four cities. The distances add up to 1318 + 1245 + 159 = 2722 km and
        // the prices to 553 + 1680 + 73 = 2306, both printed with grouping commas.
        rule.onNodeWithText("去过 4 座城市 · 2,722 公里 · 花费 ¥2,306").assertExists()
        // March holds two trips, a and b, against one in July, so the peak reads "3 月 · 2".
        rule.onNodeWithText("3 月 · 2").assertExists()
        // The section can lie below the visible area, so it is scrolled into view before its tab
        // is tapped.
        rule.onNodeWithText("高频城市").performScrollTo().performClick()
        // 上海 tops the list because it appears in both a and c.
        rule.onNodeWithText("1. 上海").assertExists()
    }

    @Test
    fun emptyMapShowsNoPeak() {
        rule.setContent { JddTheme(darkTheme = false) { MapScreen(emptyList(), onFull = {}) } }
        rule.onNodeWithText("还没有票根").assertExists()
        rule.onNodeWithText("还没有跨城行程").assertExists()
        // With no records, the peak falls back to January with a count of 0.
        rule.onNodeWithText("1 月 · 0").assertExists()
        rule.onNodeWithText("高频城市").assertDoesNotExist()
    }
}
