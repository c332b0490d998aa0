/*
 * Registers an account on StubServer, then composes MessageCenterScreen and switches to
 * MessageDetailScreen whenever a message is opened, with the open id kept in remembered state. It
 * checks that the new account's welcome message is listed and that opening it marks it read both
 * on the stub and in MessageCenter's unread count. MessageCenter.state is shared across tests, so
 * the test waits for loading to end before composing and for this account's message afterwards.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.zalvotra.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.MessageCenter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The message center against the inbox of stubs/CloudStub.java. */
@RunWith(AndroidJUnit4::class)
class MessageCenterScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) = rule.waitForText(text)

    @Test
    fun listsTheWelcomeMessageAndOpeningItMarksItRead() {
        StubServer.start()
        val session = runBlocking { CloudApi.register("inbox-${System.nanoTime()}@example.cn", "abc12345") }.session
        // `first` is the message list; a new account holds exactly one message, and single() fails
        // the test otherwise.
        val welcome = runBlocking { CloudApi.messages(session.token) }.first.single().id
        // refresh returns early while an earlier refresh is loading.
        rule.waitOnMain { !MessageCenter.state.value.loading }
        rule.setContent {
            // Null shows the list; otherwise it holds the id of the opened message.
            var open by remember { mutableStateOf<String?>(null) }
            val id = open
            if (id == null) MessageCenterScreen(session, onBack = {}, onOpen = { open = it })
            else MessageDetailScreen(id, session, onBack = { open = null })
        }
        // MessageCenter outlives a test class: wait for this account's list, not an earlier one's.
        rule.waitOnMain { MessageCenter.state.value.let { s -> !s.loading && s.messages.any { it.id == welcome } } }
        waitFor("欢迎使用云同步")
        rule.onNodeWithText("欢迎使用云同步").performClick()
        waitFor("账号已创建")
        // Marking a message read happens asynchronously, so this polls the stub until its second
        // value drops to 0.
        rule.waitOnMain { runBlocking { CloudApi.messages(session.token) }.second == 0 }
        // The welcome message now carries a read time on the stub.
        assertNotNull(runBlocking { CloudApi.messages(session.token) }.first.single().readAt)
        // The shared state must also show no unread messages once the detail has been opened.
        assertEquals(0, MessageCenter.state.value.unread)
    }
}
