package com.zalvotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.ui.update.UpdateGateController
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric (the host here): starts the stand-in servers, launches MainActivity
 * and saves what it shows to target/start-screenshot.png. Run: see README.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StubServer.start()
        // The activity started before the stand-ins answered: check for an update again now.
        rule.runOnUiThread { UpdateGateController.refresh(rule.activity, fresh = true) }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); !UpdateGateController.checking }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The forced-update gate is a dialog in a window of its own: draw every window, bottom first.
        val windows = WindowManagerGlobal.getInstance()
        val canvas = Canvas(shot)
        windows.viewRootNames.forEach { windows.getRootView(it).draw(canvas) }
        File("target/start-screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
