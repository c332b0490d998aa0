/*
 * Sends one flight record with a price through TicketRenderer.makeThumb inside runBlocking. The
 * test passes only if the call returns normally and yields null.
 */
package com.zalvotra.app.ui.ticket

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.TicketRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TicketRendererTest {
    /** Robolectric 没有 WebView 实现，票面页跑不起来：缩略图为 null（记录照存、不带缩略图），不抛异常。 */
    @Test
    fun makeThumbIsNullWhereNoPageCanRun() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val record = TicketRecord(id = "t1", kind = "航班", from = "北京", to = "成都", train = "CA1405", price = 1280.0)
        assertNull(TicketRenderer.makeThumb(ctx, record))
    }
}
