/*
 * Checks which picture TicketFace shows for a TicketRecord, under Robolectric with native
 * graphics. The first test puts a base64 PNG data URI in the record's thumb. The second test
 * writes a PNG into TicketRenderer's cache directory under TicketRenderer.cacheKey(first,
 * "album"), so the first record's face appears without rendering. It then swaps the record through
 * Compose state and requires that the cached face goes away with the old record.
 */
package com.zalvotra.app.ui.ticket

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketFaceTest {
    @get:Rule
    val rule = createComposeRule()

    /** 记录自带缩略图时，thumb 模式直接显示它（此处没有可用的 WebView，也不走渲染）。 */
    @Test
    fun thumbModeShowsTheStoredThumbnail() {
        // Any decodable PNG will do here, because the assertion only checks that an image node
        // described as 票面 exists.
        val bmp = Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7FF2.toInt()) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val record = TicketRecord(
            id = "t1", kind = "火车", from = "北京南", to = "上海虹桥",
            thumb = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
        )
        rule.setContent { JddTheme { TicketFace(record, mode = "thumb") } }
        rule.onNodeWithContentDescription("票面").assertExists()
    }

    /** 换成另一条记录时不再显示上一条的票面，而是等它自己的渲染。 */
    @Test
    fun anotherRecordDoesNotKeepThePreviousFace() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val first = TicketRecord(id = "t1", kind = "火车", from = "北京南", to = "上海虹桥")
        val bmp = Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7FF2.toInt()) }
        File(TicketRenderer.cacheDir(ctx), TicketRenderer.cacheKey(first, "album") + ".png").outputStream()
            .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        var record by mutableStateOf(first)
        rule.setContent { JddTheme { TicketFace(record) } }
        rule.onNodeWithContentDescription("票面").assertExists()
        record = TicketRecord(id = "t2", kind = "火车", from = "天津南", to = "济南西")
        // Right after the swap, the rendering placeholder must show and the old face must be gone.
        // This shows that the face is tied to the record rather than kept from the last one drawn.
        rule.onNodeWithText("票面渲染中…").assertExists()
        rule.onNodeWithContentDescription("票面").assertDoesNotExist()
    }
}
