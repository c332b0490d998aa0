/*
 * Checks ReportScreen's yearly totals and year chips, its empty state, AnnualDataScreen's
 * top-month line, and the sharing of the yearly long image, all with three fixed records: two
 * train tickets in 2024 and one movie in 2023. NATIVE graphics mode provides real drawing and PNG
 * decoding, which the share test needs to measure the exported image.
 */
package com.zalvotra.app.ui.report

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 年度回顾与年度数据：按年份统计票根，导出长图走系统分享。 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use reads the application context of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * For 2024 these give 1000 + 318 = 1,318 km and ¥553 + ¥500 = ¥1,053; 2023 has only the ¥45
     * movie.
     */
    private val records = listOf(
        TicketRecord(id = "a", kind = "火车", date = "2024-03-15", price = 553.0, km = 1000.0),
        TicketRecord(id = "b", kind = "火车", date = "2024-05-02", price = 500.0, km = 318.0),
        TicketRecord(id = "c", kind = "电影", date = "2023-11-11", price = 45.0),
    )

    @Test
    fun yearShowsItsCountsAndChipsSwitchTheYear() {
        rule.setContent { JddTheme(darkTheme = false) { ReportScreen(records, onBack = {}, onOpenMore = {}, onGoStudios = {}) } }
        // The 2024 distance, 1000 + 318 km, shown with a grouping comma.
        rule.onNodeWithText("1,318").assertExists()
        rule.onNodeWithText("¥1,053").assertExists()
        // The 2023 chip switches the totals to record "c" alone.
        rule.onNodeWithText("2023").performClick()
        rule.onNodeWithText("¥45").assertExists()
    }

    @Test
    fun shareSendsTheLongImageAsContentUri() {
        rule.setContent { JddTheme(darkTheme = false) { ReportScreen(records, onBack = {}, onOpenMore = {}, onGoStudios = {}) } }
        // Robolectric runs no draw pass of its own: draw the screen once, as the device would.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        }
        rule.onNodeWithContentDescription("导出年度长图").performClick()
        // Waits until the share chooser has been started, since the export runs asynchronously.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser carries the send intent in EXTRA_INTENT, and that intent carries the image
        // URI in EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("image/png", send.type)
        // The image is shared as a content URI, not as a file URI.
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        // The whole long page, not only the part inside the window.
        val png = File(app.cacheDir, "report").listFiles()!!.single()
        // Decodes the single PNG in the cache's report folder to read its height in pixels.
        val height = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.height
        // The image must be taller than the window to hold the whole page.
        assertTrue("$height", height > rule.activity.window.decorView.height)
    }

    @Test
    fun emptyReportLeadsToStudios() {
        var studios = false
        // With no records the screen shows the empty prompt, and its button calls onGoStudios.
        rule.setContent { JddTheme(darkTheme = false) { ReportScreen(emptyList(), onBack = {}, onOpenMore = {}, onGoStudios = { studios = true }) } }
        rule.onNodeWithText("年度回顾需要至少一张票根").assertExists()
        rule.onNodeWithText("去工坊做一张").performClick()
        assertTrue(studios)
    }

    @Test
    fun annualDataShowsTheYearsSpend() {
        rule.setContent { JddTheme(darkTheme = false) { AnnualDataScreen(records, year = "2024", onBack = {}) } }
        // March's record "a" at ¥553 beats May's ¥500, so March is reported as the month with the
        // highest spending.
        rule.onNodeWithText("花得最多的是 3 月，¥553。").assertExists()
    }
}
