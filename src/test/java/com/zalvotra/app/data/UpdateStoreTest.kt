/*
 * Drives UpdateStore.fetch after BetaChannel.sync has set a channel status, and switches the
 * served manifest directory through the stubs.app.dir system property. The same version yields
 * Ok(null), a newer stable build yields its info, and an approved app status on the stable channel
 * offers the beta version.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the update stand-in in stubs/UpdateStub.java (manifests in stubs/app/). */
@RunWith(RobolectricTestRunner::class)
class UpdateStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only the channel and the app status vary. The other BetaStatus arguments stay fixed,
     * including the beta version name that the last assert expects.
     */
    private fun status(channel: String, appStatus: String?) =
        BetaStatus(true, "6.2.0-beta1", false, null, channel, false, appStatus, null, null)

    @Test
    fun newerVersionIsOfferedOnEachChannelAndTheSameOneIsNot() = runBlocking {
        StubServer.start()
        BetaChannel.sync(context, status("stable", null))
        // stubs/app serves this build's own version; stubs/app-newer a required 6.1.0.
        assertEquals(UpdateFetch.Ok(null), UpdateStore.fetch(context))
        System.setProperty("stubs.app.dir", "stubs/app-newer")
        val stable = try {
            (UpdateStore.fetch(context) as UpdateFetch.Ok).info!!
        } finally {
            // Clearing the property in finally restores the default directory even when the cast
            // or the !! fails.
            System.clearProperty("stubs.app.dir")
        }
        assertEquals(610, stable.versionCode)
        assertEquals("https://app-host.example/app/zalvotra-6.1.0.apk", stable.apkUrl)
        assertEquals(3, stable.changelog.size)

        BetaChannel.sync(context, status("stable", "approved"))
        assertEquals("6.2.0-beta1", (UpdateStore.fetch(context) as UpdateFetch.Ok).info!!.versionName)
    }
}
