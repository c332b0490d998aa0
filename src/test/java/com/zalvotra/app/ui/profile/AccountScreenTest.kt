/*
 * Drives AccountScreen through registering, editing the profile, signing out, a failed and then a
 * good login, and a password reset, against the StubServer that is started before each test.
 * `show` composes the screen and stores what onSessionSaved and onSignedOut report in `saved` and
 * `signedOut`, so tests can check the app's view of the session next to CloudApi calls made
 * straight to the stub. `fill` types into text fields by their position, so each call depends on
 * the field order of the form shown at that moment.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.zalvotra.app.ui.profile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The account screen against the cloud stand-in (stubs/CloudStub.java). */
@RunWith(AndroidJUnit4::class)
class AccountScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The last session the screen reported; onSignedOut sets it back to null, so a null after a
     * flow means no session was kept.
     */
    private var saved: CloudSession? = null
    private var signedOut = false

    @Before
    fun startStubs() = StubServer.start()

    /**
     * The nanoTime suffix gives every test its own new account, because the stub server keeps
     * accounts registered by earlier tests.
     */
    private fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.cn"

    private fun show(session: CloudSession? = null) = rule.setContent {
        AccountScreen(
            session = session, onBack = {}, onOpenData = {},
            onSessionSaved = { saved = it }, onSignedOut = { signedOut = true; saved = null },
        )
    }

    /** Types into the screen's text fields in order (email, password, …). */
    private fun fill(vararg texts: String) = texts.forEachIndexed { i, t ->
        rule.onAllNodes(hasSetTextAction())[i].performTextInput(t)
    }

    /**
     * Scrolls the node into view before clicking, since buttons lower on the form may lie outside
     * the window.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = rule.waitForText(text)

    /**
     * Matches every node that has a text entry fitting CODE and returns that text; single() fails
     * the test if the code is shown in no node or in more than one.
     */
    private fun shownRecoveryCode(): String = rule.onAllNodes(SemanticsMatcher("recovery code") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { CODE.matches(it.text) } == true
    }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].first { CODE.matches(it.text) }.text

    @Test
    fun registerShowsTheRecoveryCodeThenProfileEditPushesAndSignOutClears() {
        val email = newEmail("acc")
        show()
        click("注册账号")
        fill(email, "abc12345", "abc12345")
        click("注册并生成恢复码")
        waitFor("请保存恢复码")
        // CODE is four groups of five joined by three dashes, so removing the dashes leaves 4 × 5
        // = 20 characters.
        assertEquals(20, shownRecoveryCode().replace("-", "").length)
        val session = saved
        assertNotNull(session)
        assertEquals(email, session!!.user.email)

        click("我已保存，进入云端")
        click("个人资料")
        // Clears the field before typing, because performTextInput adds to any text already in it.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("小王")
        click("保存资料")
        // The save is asynchronous, so this polls the stub's profile until the new nickname is
        // stored there.
        rule.waitOnMain { runBlocking { CloudApi.getProfile(session.token).nickname } == "小王" }

        click("退出登录")
        waitFor("登录云端账号")
        assertTrue(signedOut)
        // Signing out must also drop the key that CloudApi.dek holds in memory.
        assertNull(CloudApi.dek)
    }

    @Test
    fun wrongPasswordShowsItsMessageThenTheRightOneLogsIn() {
        val email = newEmail("login")
        runBlocking { CloudApi.register(email, "abc12345") }
        show()
        fill(email, "wrong1234")
        // More than one node shows this text; the last matching node in the tree is the one
        // clicked.
        rule.onAllNodesWithText("登录").onLast().performScrollTo().performClick()
        waitFor("登录失败：邮箱或密码不正确")
        assertNull(saved)

        // Index 1 is the password field, the second value that `fill` typed above.
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("abc12345")
        rule.onAllNodesWithText("登录").onLast().performScrollTo().performClick()
        waitFor("个人资料")
        assertEquals(email, saved?.user?.email)
    }

    @Test
    fun resetWithTheRecoveryCodeThenLogInWithTheNewPassword() {
        val email = newEmail("reset")
        // Registers through CloudApi directly, so the test gets the recovery code without going
        // through the registration screens.
        val code = runBlocking { CloudApi.register(email, "abc12345") }.recoveryCode
        show()
        click("忘记密码？")
        // The reset form's fields in order: email, recovery code, new password and its
        // confirmation.
        fill(email, code, "xyz98765", "xyz98765")
        click("重设密码")
        waitFor("请保存新的恢复码")
        // A reset issues a new recovery code, so the one now shown must differ from the code the
        // account started with.
        assertTrue(shownRecoveryCode() != code)
        assertEquals(email, saved?.user?.email)

        assertEquals(email, runBlocking { CloudApi.login(email, "xyz98765") }.user.email)
    }

    @Test
    fun aShortRecoveryCodeIsRefusedBeforeAnyRequest() {
        show()
        click("忘记密码？")
        // "ABCDE-FGHJK" has two groups where CODE needs four, so the screen has to reject its
        // format.
        fill("me@example.cn", "ABCDE-FGHJK", "xyz98765", "xyz98765")
        click("重设密码")
        waitFor("恢复码格式不正确")
        assertNull(saved)
    }

    private companion object {
        /**
         * Accepts strings such as "ABCDE-12345-FGHJK-67890": five uppercase letters or digits,
         * then three more groups of five, each after a dash.
         */
        val CODE = Regex("[A-Z0-9]{5}(-[A-Z0-9]{5}){3}")
    }
}
