/*
 * Checks that a photo picked in the avatar sheet is cropped, confirmed, and then stored as a data
 * URI avatar in the account's cloud profile, with a toast and dismissal of the sheet. The photo is
 * a 300×200 solid blue PNG written to the activity's cache directory. Robolectric's shadow
 * activity answers the sheet's picker launch with that file's URI. NATIVE graphics mode makes
 * bitmap compression and decoding produce real image data.
 */
package com.zalvotra.app.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CloudApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The avatar sheet: a picked photo is cropped, saved and pushed to the cloud stand-in's profile. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarEditorTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPickedPhotoIsCroppedSavedAndSyncedToTheCloudProfile() {
        StubServer.start()
        // Registers a fresh account; its session token is passed to the sheet and later used to
        // read the profile back.
        val session = runBlocking { CloudApi.register("avatar-${System.nanoTime()}@example.cn", "abc12345") }.session
        val photo = File(rule.activity.cacheDir, "picked.png")
        photo.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        var dismissed = false
        rule.setContent { AvatarEditorSheet(true, session, onDismiss = { dismissed = true }, onNeedLogin = {}) }
        rule.onNodeWithText("从相册选择").performClick()
        // Takes the intent the sheet launched for a result, so the reply below is routed back to
        // the sheet's launcher.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits for the crop step's confirm button, which appears only once the picked file has
        // been loaded.
        rule.waitForText("完成")
        rule.onNodeWithText("完成").performClick()
        rule.waitOnMain { dismissed }
        assertEquals("头像已更新并同步到云端", ShadowToast.getTextOfLatestToast())
        // The stored avatar must be an inline data URI and not a file path.
        assertTrue(runBlocking { CloudApi.getProfile(session.token) }.avatar.startsWith("data:image/"))
    }
}
