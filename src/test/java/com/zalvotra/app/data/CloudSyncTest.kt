/*
 * Runs the account, backup, profile, inbox and beta flows end to end. CloudApi,
 * CloudBackupRepository, ProfileSync, MessageCenter and BetaChannel call the server StubServer
 * starts before each test. Each test registers a fresh account, because accounts outlive a single
 * test. CloudApi holds the unlocked DEK between calls, and that DEK is what push and restore are
 * handed. Refusals are compared by their CloudException code.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud jobs through CloudApi and its callers, against the stand-in in stubs/CloudStub.java. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStubs() = StubServer.start()

    /** Each test signs up its own account: the stand-in keeps accounts for the whole run. */
    private fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.cn"

    /**
     * Returns the refusal code, or "no refusal" when the block succeeds, so a mismatch shows up
     * plainly in the assertion message.
     */
    private suspend fun refusal(block: suspend () -> Unit): String =
        try {
            block()
            "no refusal"
        } catch (e: CloudException) {
            e.code
        }

    @Test
    fun registerLoginPushAndRestoreIntoAnEmptyStore() = runBlocking {
        val email = newEmail("sync")
        val sessions = CloudSessionStore(context)
        val registered = CloudApi.register(email, "abc12345")
        sessions.save(registered.session)
        // The saved session comes back unchanged through the session flow.
        assertEquals(registered.session, sessions.session.first())

        sessions.clear()
        val session = CloudApi.login(email, "abc12345")
        sessions.save(session)
        // After the fresh login only the user is compared, not the whole session.
        assertEquals(registered.session.user, sessions.session.first()!!.user)

        val records = RecordRepository(JddDatabase.get(context).records())
        // Clearing first makes the record count and the restore comparison cover only the two
        // records saved here.
        records.clear()
        records.save(TicketRecord(id = "a", kind = "火车", train = "G1", from = "北京南", to = "上海虹桥", date = "2024-05-01", price = 553.0))
        records.save(TicketRecord(id = "b", kind = "电影", title = "星际穿越", date = "2024-06-01", dep = "19:30"))
        val before = records.all().sortedBy { it.id }
        val backup = CloudBackupRepository(context, records)
        // CloudApi.dek was set by the login above; the profile name travels with the backup, with
        // an empty avatar.
        val pushed = backup.push(session.token, session.user.id, CloudApi.dek!!, "旅人", "")
        assertEquals(2, pushed.meta.recordCount)
        // A new account lists exactly one version after one push.
        assertEquals(listOf(pushed.meta), CloudApi.backupVersions(session.token))

        records.clear()
        // Restoring into the emptied store adds both records back, equal field by field, along
        // with the pushed version, hash and profile name.
        val restored = backup.restore(session.token, session.user.id, CloudApi.dek!!)

        assertEquals(before, records.all().sortedBy { it.id })
        assertEquals(2, restored.added)
        assertEquals(pushed.meta.version, restored.meta.version)
        assertEquals(pushed.meta.sha256, restored.meta.sha256)
        assertEquals("旅人", restored.profileName)
    }

    @Test
    fun recoveryCodeSetsANewPasswordAndKeepsTheKey() = runBlocking {
        val email = newEmail("recover")
        val registered = CloudApi.register(email, "abc12345")
        val dek = CloudApi.dek

        // A code that was never issued for this account fails as BAD_RECOVERY.
        assertEquals("BAD_RECOVERY", refusal { CloudApi.recover(email, "AAAAA-BBBBB-CCCCC-DDDDD", "xyz98765") })
        val recovered = CloudApi.recover(email, registered.recoveryCode, "xyz98765")
        // A successful recovery hands out a new recovery code.
        assertNotEquals(registered.recoveryCode, recovered.recoveryCode)

        // After recovery the old password is refused, the new one works, and the token from
        // registration is no longer accepted.
        assertEquals("BAD_CREDENTIALS", refusal { CloudApi.login(email, "abc12345") })
        CloudApi.login(email, "xyz98765")
        // The DEK is re-wrapped, not replaced, so backups made before stay readable.
        assertArrayEquals(dek, CloudApi.dek)
        assertEquals("UNAUTHORIZED", refusal { CloudApi.getProfile(registered.session.token) })
    }

    @Test
    fun profileGoesUpWhenTheCloudHasNoneAndComesDownAfterLogin() = runBlocking {
        val token = CloudApi.register(newEmail("profile"), "abc12345").session.token
        val settings = SettingsStore(context)
        settings.setProfile("本机名", "data:image/png;base64,AAAA")

        // The cloud has no profile yet, so afterLogin uploads the local name and avatar.
        ProfileSync.afterLogin(token, settings)
        assertEquals(CloudProfile("本机名", "data:image/png;base64,AAAA"), CloudApi.getProfile(token))

        // push returns null when the server accepts it.
        assertNull(ProfileSync.push(token, "旅人小王", "3"))
        settings.setProfile("别的名字", "data:image/png;base64,BBBB")
        // Now that the cloud has a profile, afterLogin brings its name down while the local avatar
        // stays as it is.
        ProfileSync.afterLogin(token, settings)
        assertEquals("旅人小王", settings.profileName.first())
        assertEquals("data:image/png;base64,BBBB", settings.profileAvatar.first())
    }

    @Test
    fun inboxListsTheWelcomeMessageAndMarksItRead() = runBlocking {
        val session = CloudApi.register(newEmail("inbox"), "abc12345").session

        MessageCenter.refresh(context, session)
        // A new account's inbox holds exactly one message, and it is unread.
        val message = MessageCenter.state.value.messages.single()
        assertEquals(1, MessageCenter.state.value.unread)
        assertNull(message.readAt)

        // markRead updates MessageCenter's state, and the server's own list agrees: zero unread
        // and readAt set.
        MessageCenter.markRead(context, session, message.id)
        assertEquals(0, MessageCenter.state.value.unread)
        val (listed, unread) = CloudApi.messages(session.token)
        assertEquals(0, unread)
        assertNotNull(listed.single().readAt)
    }

    @Test
    fun betaApplicationShowsAsPendingInTheStatus() = runBlocking {
        val token = CloudApi.register(newEmail("beta"), "abc12345").session.token
        val open = CloudApi.betaStatus(token)
        // A new account may apply and has no application yet.
        assertTrue(open.hasBeta && open.canApply)
        assertNull(open.appStatus)

        CloudApi.betaApply(token, "想提前体验车站大屏", "android", true, true, "me@example.cn")
        val pending = CloudApi.betaStatus(token)

        assertEquals("pending", pending.appStatus)
        // The pending application is for the offered beta version, and any further application is
        // blocked with a reason.
        assertEquals(open.betaVersionName, pending.appVersionName)
        assertFalse(pending.canApply)
        assertNotNull(pending.blockedReason)
        // A pending application does not switch the device to the beta channel.
        BetaChannel.sync(context, pending)
        assertFalse(BetaChannel.isBeta(context))
        assertEquals("ALREADY_APPLIED", refusal { CloudApi.betaApply(token, "再来一次", "android", true, true, "") })
    }

    @Test
    fun serverRefusalsReachTheCallerWithTheirCodes() = runBlocking {
        val email = newEmail("errors")
        val session = CloudApi.register(email, "abc12345").session
        val dek = CloudApi.dek

        // Registering the same email twice fails as EMAIL_TAKEN.
        assertEquals("EMAIL_TAKEN", refusal { CloudApi.register(email, "abc12345") })
        assertEquals("BAD_CREDENTIALS", refusal { CloudApi.login(email, "wrong1234") })
        // A refused login leaves the DEK of the session before it.
        assertArrayEquals(dek, CloudApi.dek)
        // A new account has no backup, so its metadata is null and the download fails as
        // NO_BACKUP.
        assertNull(CloudApi.backupMeta(session.token))
        assertEquals("NO_BACKUP", refusal { CloudApi.downloadBackup(session.token) })

        // Logout drops the DEK, and the old token no longer opens the inbox.
        CloudApi.logout(session.token)
        assertNull(CloudApi.dek)
        assertEquals("UNAUTHORIZED", refusal { CloudApi.messages(session.token) })
    }
}
