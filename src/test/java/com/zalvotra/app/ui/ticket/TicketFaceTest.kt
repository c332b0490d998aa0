package com.zalvotra.app.ui.ticket

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.JddTheme
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketFaceTest {
    @get:Rule
    val rule = createComposeRule()

    /** 记录自带缩略图时，thumb 模式直接显示它（此处没有可用的 WebView，也不走渲染）。 */
    @Test
    fun thumbModeShowsTheStoredThumbnail() {
        val bmp = Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7FF2.toInt()) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val record = TicketRecord(
            id = "t1", kind = "火车", from = "北京南", to = "上海虹桥",
            thumb = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
        )
        rule.setContent { JddTheme { TicketFace(record, mode = "thumb") } }
        rule.onNodeWithContentDescription("票面").assertExists()
    }
}
