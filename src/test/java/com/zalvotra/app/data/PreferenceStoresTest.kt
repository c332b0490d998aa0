/*
 * Exercises three stores built on the application context. Each test writes through save or the
 * setters and reads back through latest or the first value of a flow. PlanStore is cleared first
 * so its counts start at zero. SettingsStore and CloudSessionStore are checked as round trips, and
 * the settings scales are clamped as they are written.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun plan(id: String) = TravelPlan(id = id, title = "行程 $id", need = "杭州三天",
        days = listOf(PlanDay(1, "西湖", listOf(PlanItem("09:00", "spot", "断桥", "")))), wantDays = 3)

    @Test
    fun planStoreSavesReplacesDeletesAndKeepsTwenty() = runBlocking {
        val store = PlanStore(context)
        store.clear()
        (1..21).forEach { store.save(plan("p$it")) }

        var plans = store.latest()
        assertEquals(20, plans.size)
        assertEquals("p21", plans.first().id)
        assertEquals("p2", plans.last().id)
        assertEquals(plan("p21"), plans.first())

        // Saving an id that is already stored replaces that plan instead of adding another, so the
        // size stays 20.
        store.save(plan("p10").copy(title = "改过"))
        plans = store.latest()
        assertEquals("改过", plans.first { it.id == "p10" }.title)
        assertEquals(20, plans.size)

        store.delete("p10")
        assertEquals(19, store.latest().size)
        assertNull(store.latest().firstOrNull { it.id == "p10" })
    }

    @Test
    fun settingsStoreRoundTripsAndClampsScales() = runBlocking {
        val store = SettingsStore(context)
        store.setTheme("dark")
        // A font scale of 200 is clamped down to 140 and a UI scale of 50 is raised to 80, as the
        // asserts below read back.
        store.setFontScale(200)
        store.setUiScale(50)
        // A name of one space counts as blank, so profileName falls back to its default name while
        // the avatar "3" is kept.
        store.setProfile(" ", "3")

        assertEquals("dark", store.theme.first())
        assertEquals(140, store.fontScale.first())
        assertEquals(80, store.uiScale.first())
        assertEquals("TraceDot用户", store.profileName.first())
        assertEquals("3", store.profileAvatar.first())
    }

    @Test
    fun cloudSessionStoreRoundTripsAndClears() = runBlocking {
        val store = CloudSessionStore(context)
        val session = CloudSession("tok", 123L, CloudUser("u1", "a@b.cn"), CloudVault("salt", 210_000, "wrapped", null))
        store.save(session)
        assertEquals(session, store.session.first())

        // clear removes the stored session, so the flow then yields null.
        store.clear()
        assertNull(store.session.first())
    }
}
