/*
 * Checks Fuzzy's matching over the airport, city and scenic-area lists it loads through the app
 * context. It covers matching by airport code, name or pinyin, the ranking of hits, and one entry
 * per city name.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FuzzyTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun airportsByCodeAndByName() {
        val airports = Fuzzy.airports(ctx)
        // The lowercase code still matches, and the first hit carries the name, the code and the
        // city.
        val pek = Fuzzy.matchAirports(airports, "pek").first()
        assertEquals(listOf("首都国际机场", "PEK", "北京"), listOf(pek.name, pek.sub, pek.city))
        // 命中虹桥后，同城的浦东以 85 分补在其后
        assertEquals(listOf("虹桥国际机场", "浦东国际机场"), Fuzzy.matchAirports(airports, "虹桥").map { it.name })
    }

    @Test
    fun citiesOncePerNameAndByPinyin() {
        val cities = Fuzzy.cities(ctx)
        assertEquals(1, cities.count { it.name == "成都" })
        // The pinyin prefix cheng leaves only 成都 among all the cities.
        assertEquals(listOf("成都"), Fuzzy.match(cities, "cheng").map { it.name })
    }

    @Test
    fun scenicFiveAFirst() {
        val hits = Fuzzy.matchScenics(Fuzzy.scenics(ctx), "坛")
        // Both names contain 坛, and the 5A site 天坛 ranks first. Its sub line joins city, level and
        // description with " · ".
        assertEquals(listOf("天坛", "地坛"), hits.map { it.name })
        assertEquals("5A", hits[0].level)
        assertEquals("北京 · 5A · 明清皇帝祭天之所", hits[0].sub)
    }
}
