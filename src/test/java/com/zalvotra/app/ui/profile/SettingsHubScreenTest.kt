/*
 * Tests SettingsHubScreen, with ForceUpdateGate composed in the same Box, against StubServer. It
 * checks that appearance choices reach SettingsStore, that an update check caches a newer version
 * taken from a stub directory named by a system property, and that a beta application submitted
 * with a session ends as pending on the stub.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.UpdateStore
import com.zalvotra.app.ui.update.ForceUpdateGate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The settings hub: appearance, update check (stubs/UpdateStub.java) and beta application (stubs/CloudStub.java). */
@RunWith(AndroidJUnit4::class)
class SettingsHubScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStubs() = StubServer.start()

    private fun show(session: CloudSession?) = rule.setContent {
        // ForceUpdateGate is composed beside the screen, so it takes part in the same update
        // check.
        Box {
            SettingsHubScreen(versionName = "6.0.3", session = session, onBack = {}, onOpenAccount = {})
            ForceUpdateGate()
        }
    }

    private fun click(text: String) = rule.clickListRow(text)

    private fun waitFor(text: String) = rule.waitForText(text)

    @Test
    fun appearanceChoicesAreStored() {
        val store = SettingsStore(context)
        show(null)
        click("界面与显示")
        rule.onNodeWithText("深色").performClick()
        rule.onNodeWithText("特大").performClick()
        // Finds the slider as the node that has a SetProgress action; onNode fails if there is
        // more than one, and invoking the action sets the value to 90.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        // Store writes are asynchronous, so the test waits for the last one, the slider's 90,
        // before reading the other values.
        rule.waitOnMain { runBlocking { store.uiScale.first() } == 90 }
        assertEquals("dark", runBlocking { store.theme.first() })
        // Choosing the largest font option is stored as 124.
        assertEquals(124, runBlocking { store.fontScale.first() })
    }

    @Test
    fun checkForUpdateReportsTheNewerVersion() {
        show(null)
        // Points the update stub at a directory holding a newer app; the finally block clears it
        // so later tests see the default again.
        System.setProperty("stubs.app.dir", "stubs/app-newer")
        try {
            click("检查新版本")
            rule.waitOnMain { UpdateStore.cached(context) != null }
        } finally {
            System.clearProperty("stubs.app.dir")
        }
        // The cached update has version code 610, which the screen shows as v6.1.0.
        assertEquals(610, UpdateStore.cached(context)?.versionCode)
        waitFor("发现新版本 v6.1.0")
    }

    @Test
    fun betaApplicationIsStoredAsPending() {
        val session = runBlocking { CloudApi.register("beta-${System.nanoTime()}@example.cn", "abc12345") }.session
        show(session)
        click("申请内测版")
        // Before submitting, the beta page shows the status for not yet applied.
        waitFor("未申请")
        // The application reason goes into the first text field on the page.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("想提前体验车站大屏")
        rule.onNodeWithText("提交申请").performScrollTo().performClick()
        waitFor("审核中")
        // The server must hold the submitted application as "pending".
        assertEquals("pending", runBlocking { CloudApi.betaStatus(session.token) }.appStatus)
    }
}
