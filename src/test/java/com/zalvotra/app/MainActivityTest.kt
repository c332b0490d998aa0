/*
 * Checks MainActivity under Robolectric with native graphics. It covers how the activation gate
 * answers an empty code and a refused code, how the theme and UI-scale settings reach the screen,
 * and that ActivationStore.check leaves a never-activated device unactivated. Tests act through
 * the Compose semantics tree and read results from that tree, from ActivationStore, or from a
 * bitmap drawn from the window.
 */
package com.zalvotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.ActivationStore
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.theme.DarkPalette
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before
    fun stubs() = StubServer.start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheGateAndARefusedCodeKeepsItShut() {
        rule.onNodeWithText("激活并进入").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("JDD-2026-TRY")
        rule.onNodeWithText("激活并进入").performClick()
        // The refusal appears only after the activation request returns, so the test polls up to
        // 10 s for the message. The button still being there afterwards means the gate stayed
        // shut.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("激活服务暂未开放，激活码无法使用。")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("激活并进入").assertExists()
        assertFalse(ActivationStore.isActivated(rule.activity))
    }

    @Test
    fun appearanceSettingsChangeThemeAndScale() {
        val logo = rule.onNodeWithContentDescription("TraceDot")
        val before = logo.fetchSemanticsNode().size.height
        val settings = SettingsStore(rule.activity)
        runBlocking { settings.setTheme("dark"); settings.setUiScale(120) }
        try {
            // Scale 120 is 1.2 times the default: a logo 100 px high must reach 120 px, rounded to
            // the nearest pixel.
            rule.waitUntil(5_000) { logo.fetchSemanticsNode().size.height == (before * 1.2f).roundToInt() }
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            // The pixel two in from the left edge at mid-height must have the dark palette's
            // background colour.
            assertEquals(DarkPalette.bg.toArgb(), shot.getPixel(2, view.height / 2))
        } finally {
            // Resets to the auto theme and scale 100 even when an assertion fails, so later tests
            // start from those values.
            runBlocking { settings.setTheme("auto"); settings.setUiScale(100) }
        }
    }

    @Test
    fun anEmptyCodeShowsItsHint() {
        rule.onNodeWithText("激活并进入").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("请先输入激活码。")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun checkLeavesAnUnactivatedDeviceAsItIs() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // check() reports Valid while isActivated stays false, so check does not mark the device
        // activated.
        assertEquals(ActivationStore.Check.Valid, ActivationStore.check(ctx))
        assertFalse(ActivationStore.isActivated(ctx))
    }
}
