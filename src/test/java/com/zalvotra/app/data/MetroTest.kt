/*
 * Reads the bundled metro data through Metro with an application context and checks the city
 * order, that a city name padded with spaces still finds its lines, and the two ends of one line's
 * station list.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MetroTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun linesAndStationsOfCity() {
        assertEquals(listOf("北京", "上海", "广州"), Metro.cities(ctx))
        // The city is passed with a space on each side, so linesOf has to trim it before it can
        // match "上海".
        assertEquals(listOf("1号线", "2号线"), Metro.linesOf(ctx, " 上海 ").map { it.name })
        val line2 = Metro.stations(ctx, "北京", "2号线")
        assertEquals("西直门", line2.first())
        assertEquals("车公庄", line2.last())
    }
}
