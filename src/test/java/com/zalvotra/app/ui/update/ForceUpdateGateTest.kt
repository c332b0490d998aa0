/*
 * Drives ForceUpdateGate end to end. With StubServer started and the stubs.app.dir system property
 * naming the newer-app folder, a fresh refresh through UpdateGateController must announce v6.1.0
 * as mandatory. Pressing local download must then lead to the install-permission page and leave
 * the APK in the cache's apk folder, byte for byte equal to the served file. The property is
 * cleared in finally so it does not carry into other tests in the same JVM.
 */
package com.zalvotra.app.ui.update

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import com.zalvotra.app.ui.profile.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The forced-update gate against stubs/UpdateStub.java serving stubs/app-newer (6.1.0, code 610). */
@RunWith(AndroidJUnit4::class)
class ForceUpdateGateTest {
    @get:Rule
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun waitFor(text: String) = rule.waitForText(text)

    @Test
    fun aRequiredNewerVersionBlocksAndDownloadsTheApk() {
        StubServer.start()
        System.setProperty("stubs.app.dir", "stubs/app-newer")
        try {
            rule.setContent { ForceUpdateGate() }
            // runOnIdle waits for the first composition to settle before it starts the refresh.
            rule.runOnIdle { UpdateGateController.refresh(context, fresh = true) }
            waitFor("发现新版本 v6.1.0")
            assertTrue(rule.onAllNodesWithText("必须更新后才能继续使用", substring = true).fetchSemanticsNodes().isNotEmpty())

            rule.onNodeWithText("本地下载").performClick()
            // The test host grants no "install unknown apps": the gate opens that settings page next.
            waitFor("首次安装需要允许「安装未知应用」")
        } finally {
            System.clearProperty("stubs.app.dir")
        }
        // The cached file name carries the version code, 610 here.
        val apk = File(context.cacheDir, "apk/app-610.apk")
        assertArrayEquals(File("stubs/app-newer/zalvotra-6.1.0.apk").readBytes(), apk.readBytes())
    }
}
