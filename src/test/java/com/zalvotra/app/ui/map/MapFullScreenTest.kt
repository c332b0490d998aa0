/*
 * Shows MapFullScreen for one train record and forces a draw so the map layer holds an image. It
 * then taps export and waits for a row to appear in MediaStore's external images table.
 * CityResolver is initialised with the activity before the screen is composed.
 */
package com.zalvotra.app.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CityResolver
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 全屏地图：导出图片经 MediaStore 写入相册。 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapFullScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun exportWritesTheMapImageThroughMediaStore() {
        CityResolver.init(rule.activity)
        val records = listOf(TicketRecord(id = "a", kind = "火车", date = "2025-03-15", from = "北京南站", to = "上海虹桥站"))
        rule.setContent { JddTheme(darkTheme = false) { MapFullScreen(records, onExit = {}) } }
        rule.waitForIdle()
        // Robolectric runs no draw pass of its own: draw once so the map layer holds a picture.
        val view = rule.activity.window.decorView
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        rule.onNodeWithText("导出图片").performClick()
        val resolver = rule.activity.contentResolver
        // Each poll idles the main looper so work posted there can run. The wait ends once exactly
        // one image row exists and gives up after ten seconds.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.use { it.count } == 1
        }
    }
}
