/*
 * Exercises DataHubScreen with the app's own stores, RecordRepository over the JddDatabase records
 * and PlanStore, which are emptied and seeded with two tickets and one plan before each test.
 * Exports are written to shadow MediaStore Downloads URIs whose bytes are kept in `written`.
 * Imports come back through a replacement ActivityResultRegistry that answers any launch with
 * `picked`, so the bytes of one export can be fed into the next import. Cloud backup, restore,
 * delete and key unlock run against StubServer, and the waits poll toasts or screen text while
 * idling the main looper.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.zalvotra.app.ui.profile

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.JddDatabase
import com.zalvotra.app.data.PlanDay
import com.zalvotra.app.data.PlanItem
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.TravelPlan
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The data hub with the app's own stores; cloud rows against stubs/CloudStub.java. */
@RunWith(AndroidJUnit4::class)
class DataHubScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = RecordRepository(JddDatabase.get(context).records())
    private val plans = PlanStore(context)

    /** What each export wrote, by the Downloads entry the (shadow) MediaStore handed out. */
    private val written = linkedMapOf<Int, ByteArrayOutputStream>()

    /** The file the import picker hands back. */
    private var picked: Uri? = null

    /**
     * The seed records; the expected texts that mention 2 tickets come from this list's size.
     */
    private val before = listOf(
        TicketRecord(id = "a", kind = "火车", train = "G1", from = "北京南", to = "上海虹桥", date = "2024-05-01", price = 553.0),
        TicketRecord(id = "b", kind = "电影", title = "星际穿越", date = "2024-06-01", dep = "19:30"),
    )

    /**
     * runBlocking lets the suspend store calls finish before the test starts, and clearing first
     * keeps rows from earlier tests out of every count.
     */
    @Before
    fun setUp() = runBlocking {
        StubServer.start()
        repo.clear()
        before.forEach { repo.save(it) }
        plans.clear()
        // The single seeded plan; the clear-all dialog is expected to report 1 plan.
        plans.save(TravelPlan(id = "p1", title = "杭州三天", days = listOf(PlanDay(1, "西湖", listOf(PlanItem("09:00", "spot", "断桥", ""))))))
        // The test host has no MediaStore: each inserted Downloads entry gets an in-memory stream.
        (1..20).forEach { n ->
            shadowOf(context.contentResolver).registerOutputStreamSupplier(
                Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$n"),
            ) { ByteArrayOutputStream().also { written[n] = it } }
        }
    }

    private fun show(session: CloudSession?, onClearAll: () -> Unit = {}) = rule.setContent {
        // Answers every launch at once with `picked`, whatever the contract is, so no system
        // picker ever starts; while `picked` is null the result delivered is null.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                dispatchResult(requestCode, picked)
            }
        }
        val owner = object : ActivityResultRegistryOwner {
            // Provided through LocalActivityResultRegistryOwner below, so the screen's result
            // launchers register with this registry and not with the activity's.
            override val activityResultRegistry = registry
        }
        // Collected as state so the screen recomposes when backups, imports or clears change the
        // repository.
        val records by repo.records.collectAsState(initial = emptyList())
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            DataHubScreen(records, "6.0.3", session, onBack = {}, onOpenAccount = {}, onClearAll = onClearAll)
        }
    }

    /**
     * Hub rows sit in a lazy list, so clickListRow scrolls the row into view before clicking it.
     */
    private fun click(text: String) = rule.clickListRow(text)

    /**
     * Dialog buttons are not inside the list, so they are clicked without scrolling.
     */
    private fun clickInDialog(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Only the start of the toast is matched, so messages that end in counts or file names still
     * match.
     */
    private fun waitToast(prefix: String) = rule.waitOnMain {
        ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
    }

    private fun waitFor(text: String) = rule.waitForText(text)

    @Test
    fun cloudBackupThenVersionRestoreIntoAnEmptiedStoreThenDelete() {
        val session = runBlocking { CloudApi.register("hub-${System.nanoTime()}@example.cn", "abc12345") }.session
        show(session)
        // A freshly registered account has no backup, so the hub shows the empty cloud state
        // first.
        waitFor("云端还没有备份")
        click("备份到云端")
        waitToast("已备份 v1 · 2 条")

        // Sorted by id so the comparison after the restore does not depend on the order rows come
        // back in.
        val saved = runBlocking { repo.all() }.sortedBy { it.id }
        runBlocking { repo.clear() }
        click("历史版本")
        waitFor("v1 · 最新")
        clickInDialog("恢复")
        clickInDialog("开始恢复")
        // Restoring into the emptied store adds both backed-up records.
        waitToast("已恢复 v1：新增 2")
        assertEquals(saved, runBlocking { repo.all() }.sortedBy { it.id })

        click("删除云端备份")
        clickInDialog("确认删除")
        waitToast("云端备份已删除")
        // After deletion the stub lists no backup versions for this account.
        assertEquals(emptyList<Any>(), runBlocking { CloudApi.backupVersions(session.token) })
    }

    @Test
    fun cloudRowsAskForTheKeyAfterARestartAndAWrongPasswordKeepsItLocked() {
        val email = "lock-${System.nanoTime()}@example.cn"
        val session = runBlocking { CloudApi.register(email, "abc12345") }.session
        // A restart keeps the saved session but not the key held in memory: another session's
        // sign-out leaves the same empty key.
        runBlocking { CloudApi.logout(CloudApi.register("other-${System.nanoTime()}@example.cn", "abc12345").session.token) }
        // The session is still valid, but no key is open, so cloud actions must first ask for the
        // password.
        show(session)
        click("备份到云端")
        // Pressing backup without a key opens the unlock dialog instead of running the backup.
        waitFor("解锁云端备份")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("wrong9999")
        clickInDialog("解锁")
        waitFor("密钥解开失败，密码或恢复码不正确")
        // A wrong password must leave CloudApi.dek unset.
        assertTrue(CloudApi.dek == null)

        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("abc12345")
        clickInDialog("解锁")
        // The waiting backup runs once the key is open.
        waitToast("已备份 v1")
    }

    @Test
    fun exportABackupThenImportItWithItsPreviewThenRollBack() {
        show(null)
        click("导出完整备份")
        waitToast("已导出到 下载/迹点点/迹点点备份_")
        // The last stream written is the export just made; it is copied to a file so the import
        // picker can hand back a file URI.
        val file = File(context.cacheDir, "picked.json").apply { writeBytes(written.values.last().toByteArray()) }
        picked = Uri.fromFile(file)

        val extra = TicketRecord(id = "c", kind = "飞机", train = "MU5101", date = "2024-07-01")
        // Replaces the seed with one different ticket, so the import has to add "a" and "b" next
        // to "c".
        runBlocking { repo.clear(); repo.save(extra) }
        click("导入备份 JSON")
        waitFor("将导入 2 条票根")
        clickInDialog("开始导入")
        waitToast("导入完成：新增 2")
        assertEquals(listOf("a", "b", "c"), runBlocking { repo.all() }.map { it.id }.sorted())

        // The import leaves an automatic snapshot whose row enables the rollback below.
        waitFor("的自动快照")
        click("回滚上次导入")
        clickInDialog("确认回滚")
        waitToast("已回滚到")
        // The rollback returns the store to its state before the import, which held only "c".
        assertEquals(listOf("c"), runBlocking { repo.all() }.map { it.id })
    }

    @Test
    fun csvExportHoldsTheRecords() {
        show(null)
        click("导出表格文件")
        waitToast("已导出 2 张票根到 下载/迹点点/迹点点票根_")
        // The last stream written is the CSV export, decoded as UTF-8 text.
        val csv = written.values.last().toString(Charsets.UTF_8.name())
        // Fields are quoted; the values come from both seeded records, the train number and
        // station from "a" and the date from "b".
        assertTrue(csv, csv.contains("\"G1\"") && csv.contains("\"北京南\"") && csv.contains("\"2024-06-01\""))
    }

    @Test
    fun clearAllEmptiesRecordsAndPlans() {
        // onClearAll as the app root hands it in.
        show(null) { runBlocking { repo.clear(); plans.clear() } }
        // The screen's clear-all callback empties both stores, the way the lambda given to `show`
        // above does.
        click("清除全部数据")
        waitFor("将删除本机 2 条票根与 1 个计划")
        clickInDialog("确认清除")
        assertEquals(emptyList<TicketRecord>(), runBlocking { repo.all() })
        // Plans are cleared too, so PlanStore has no plan left.
        assertEquals(emptyList<TravelPlan>(), runBlocking { plans.latest() })
    }
}
