/*
 * Checks that CityResolver, initialised from the app context before each test, maps ticket records
 * to cities by station name, airport name, scenic-area name or a title arrow. It also checks that
 * provinces and exact map coordinates come out for those cities.
 */
package com.zalvotra.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CityResolverTest {

    @Before
    fun setUp() {
        CityResolver.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun railTicketBetweenTwoCities() {
        val r = TicketRecord("r1", kind = "火车", from = "北京南站", to = "上海虹桥站")
        assertEquals("北京" to "上海", CityResolver.routeOf(r))
        assertEquals(setOf("北京", "上海"), CityResolver.citiesOf(r))
        // Coordinates are compared as exact floats, so any change to them must also update these
        // pairs.
        assertEquals(1034.3f to 593.0f, CityResolver.coordOf("上海"))
        assertEquals(891.8f to 751.8f, CityResolver.coordOf("广州"))
    }

    @Test
    fun flightByAirportName() {
        val r = TicketRecord("f1", kind = "航班", from = "首都机场", to = "双流国际机场")
        assertEquals("北京" to "成都", CityResolver.routeOf(r))
    }

    @Test
    fun scenicTicketByPlaceName() {
        val r = TicketRecord("s1", kind = "景区", venue = "西湖风景区")
        assertEquals(setOf("杭州"), CityResolver.citiesOf(r))
    }

    @Test
    fun routeFromTitleArrow() {
        val r = TicketRecord("t1", kind = "客运", title = "南京 → 武汉")
        assertEquals("南京" to "武汉", CityResolver.routeOf(r))
        // The arrows "→" and "->" both split a route, and the two opposite records give each
        // province only once.
        assertEquals(setOf("江苏", "湖北"), CityResolver.provincesOf(listOf(r, r.copy(title = "武汉->南京"))))
    }
}
