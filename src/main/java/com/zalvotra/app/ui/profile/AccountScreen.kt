package com.zalvotra.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.launch

private val AVATAR_COLORS = listOf(
    Color(0xFF2E7FF2), Color(0xFFD0603A), Color(0xFF2F6B4F), Color(0xFF6B4A8C), Color(0xFFB8891A),
)

@Composable
fun AccountScreen(
    session: CloudSession?,
    onBack: () -> Unit,
    onOpenData: () -> Unit,
    onSessionSaved: (CloudSession) -> Unit,
    onSignedOut: () -> Unit,
) {
    val c = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { SettingsStore(context) }
    // These initial values show until the store emits.
    val profileName by settings.profileName.collectAsState(initial = "TraceDot用户")
    val profileAvatar by settings.profileAvatar.collectAsState(initial = "0")

    // The starting view is chosen once from the first session value; a session arriving later does
    // not switch the view by itself.
    var view by remember { mutableStateOf(if (session != null) AccountView.Panel else AccountView.Auth) }
    var tab by remember { mutableStateOf(AuthTab.Login) }
    // Only a non-null session is adopted later, so a null passed in after sign-in does not clear
    // this copy; signOut does that.
    var current by remember { mutableStateOf(session) }
    var email by remember { mutableStateOf(session?.user?.email ?: "") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var recoveryInput by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var success by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var recoveryCode by remember { mutableStateOf("") }
    var recoveryAfterReset by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    var editName by remember { mutableStateOf("") }
    var editAvatar by remember { mutableStateOf(0) }
    var photoAvatar by remember { mutableStateOf("") }
    // Adopt a session handed in from outside once it is known.
    LaunchedEffect(session) { if (session != null) current = session }

    fun toast(context: android.content.Context, text: String) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show()
    }

    fun clearFeedback() { error = ""; success = "" }

    fun submitLogin() {
        if (email.isBlank() || password.isBlank()) {
            error = "请输入邮箱和密码"
            return
        }
        // Validation failures return before this, so loading is never left on for input errors.
        loading = true
        clearFeedback()
        scope.launch {
            cloudLogin(email, password)
                .onSuccess {
                    onSessionSaved(it)
                    current = it
                    toast(context, "登录成功")
                    view = AccountView.Panel
                }
                .onFailure { error = it.message ?: "登录失败" }
            // Runs after either outcome, so the form is usable again after a failure.
            loading = false
        }
    }

    fun submitRegister() {
        if (email.isBlank() || password.isBlank() || password2.isBlank()) {
            error = "请填写邮箱、密码和确认密码"
            return
        }
        if (password != password2) {
            error = "两次密码不一致"
            return
        }
        loading = true
        clearFeedback()
        scope.launch {
            cloudRegister(email, password)
                .onSuccess {
                    onSessionSaved(it)
                    current = it
                    // The session carries a fresh recovery code; copied is reset so the new code
                    // starts uncopied.
                    recoveryCode = it.recoveryCode
                    recoveryAfterReset = false
                    copied = false
                    view = AccountView.Recovery
                    success = "注册成功，请保存恢复码"
                }
                .onFailure { error = it.message ?: "注册失败" }
            loading = false
        }
    }

    fun submitRecover() {
        if (email.isBlank() || recoveryInput.isBlank() || password.isBlank() || password2.isBlank()) {
            error = "请填写邮箱、恢复码和新密码"
            return
        }
        if (password != password2) {
            error = "两次密码不一致"
            return
        }
        loading = true
        clearFeedback()
        scope.launch {
            cloudRecover(email, recoveryInput, password)
                .onSuccess {
                    onSessionSaved(it)
                    current = it
                    recoveryCode = it.recoveryCode
                    // Passed to RecoveryCard as isReset to tell a reset apart from a new
                    // registration.
                    recoveryAfterReset = true
                    copied = false
                    view = AccountView.Recovery
                    success = "密码已重置，请保存新的恢复码"
                }
                .onFailure { error = it.message ?: "重置失败" }
            loading = false
        }
    }

    fun goBack() {
        when (view) {
            AccountView.Panel -> onBack()
            AccountView.Auth -> onBack()
            // From the recovery code, back goes to the panel when a session exists, otherwise to
            // the sign-in form.
            AccountView.Recovery -> view = if (current != null) AccountView.Panel else AccountView.Auth
            AccountView.Edit, AccountView.Password -> { view = AccountView.Panel; clearFeedback() }
        }
    }

    fun leaveToAuth(target: AuthTab) {
        tab = target
        view = AccountView.Auth
        // Secrets are wiped when changing tabs this way, but the email is kept for the next form.
        password = ""; password2 = ""; recoveryInput = ""; clearFeedback()
    }

    fun saveProfile() {
        // Trimmed first, so a name of only spaces is rejected.
        val name = editName.trim()
        if (name.isEmpty()) { error = "请输入昵称"; return }
        loading = true; clearFeedback()
        scope.launch {
            runCatching {
                settings.setProfileName(name)
                // A chosen photo wins over the preset index; both are stored as a string in the
                // same setting.
                settings.setProfileAvatar(if (photoAvatar.isNotBlank()) photoAvatar else editAvatar.toString())
            }.onSuccess { success = "资料已保存"; view = AccountView.Panel }
                .onFailure { error = it.message ?: "保存失败" }
            loading = false
        }
    }

    // The cloud logout finishes before the caller is told, then every field including the email
    // and recovery code is wiped.
    fun signOut() {
        loading = true; clearFeedback()
        scope.launch {
            cloudLogout()
            onSignedOut()
            current = null
            email = ""; password = ""; password2 = ""; recoveryInput = ""; recoveryCode = ""
            tab = AuthTab.Login
            view = AccountView.Auth
            toast(context, "已退出登录")
            loading = false
        }
    }

    val subtitle = if (view == AccountView.Auth) "6.0.3 稳定版 · 账号与云端备份" else "账号与资料"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp),
    ) {
        AccountHead(title = subtitle, onBack = ::goBack)

        if (view == AccountView.Auth) {
            // Switching tabs here clears messages only; typed fields stay.
            AuthTabs(tab = tab, onTabChange = { tab = it; clearFeedback() })
        }

        when (view) {
            AccountView.Auth -> AuthCard(
                tab = tab, email = email, onEmail = { email = it },
                password = password, onPassword = { password = it },
                password2 = password2, onPassword2 = { password2 = it },
                recoveryInput = recoveryInput, onRecoveryInput = { recoveryInput = it },
                error = error, success = success, loading = loading,
                onLogin = ::submitLogin,
                onRegister = ::submitRegister,
                onRecover = ::submitRecover,
                onForgot = { leaveToAuth(AuthTab.Recover) },
                onRegisterNav = { leaveToAuth(AuthTab.Register) },
                onLoginNav = { leaveToAuth(AuthTab.Login) },
            )
            // The code is copied as plain text; copied stays true until a new code is issued.
            AccountView.Recovery -> RecoveryCard(
                code = recoveryCode, isReset = recoveryAfterReset, copied = copied,
                onCopy = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("TraceDot恢复码", recoveryCode))
                    copied = true; toast(context, "恢复码已复制")
                },
                onContinue = { view = AccountView.Panel; clearFeedback() },
            )
            // Picking a preset clears the photo, so saving then stores the index.
            AccountView.Edit -> EditCard(
                name = editName, onName = { editName = it },
                avatarIndex = editAvatar, photoDataUri = photoAvatar,
                onPickAvatar = { editAvatar = it; photoAvatar = "" },
                error = error, loading = loading,
                onSave = ::saveProfile,
                onDiscard = { clearFeedback(); view = AccountView.Panel },
            )
            // The account's email is used when signed in; the typed email is only the fallback.
            AccountView.Password -> PasswordCard(
                email = current?.user?.email ?: email,
                recoveryInput = recoveryInput, onRecoveryInput = { recoveryInput = it },
                password = password, onPassword = { password = it },
                password2 = password2, onPassword2 = { password2 = it },
                error = error, loading = loading,
                onSubmit = {
                    val target = current?.user?.email ?: email
                    if (recoveryInput.isBlank() || password.isBlank() || password2.isBlank()) {
                        error = "请填写恢复码和新密码"
                    } else if (password != password2) {
                        error = "两次密码不一致"
                    } else {
                        loading = true
                        clearFeedback()
                        scope.launch {
                            // Unlike submitRecover, this path sets no success message before
                            // showing the new recovery code.
                            cloudRecover(target, recoveryInput, password)
                                .onSuccess {
                                    onSessionSaved(it)
                                    current = it
                                    recoveryCode = it.recoveryCode
                                    recoveryAfterReset = true
                                    copied = false
                                    view = AccountView.Recovery
                                }
                                .onFailure { error = it.message ?: "重置失败" }
                            loading = false
                        }
                    }
                },
                onDiscard = { clearFeedback(); view = AccountView.Panel },
            )
            AccountView.Panel -> {
                val cur = current
                // Without a session the panel shows only the header.
                if (cur != null) {
                    val name = profileName
                    // A stored avatar that is not a number falls back to index 0, e.g. "3" gives
                    // 3, a photo string gives 0.
                    val avatarIdx = profileAvatar.toIntOrNull() ?: 0
                    UserCard(name = name, email = cur.user.email, avatarValue = profileAvatar)
                    PanelGroup(
                        listOf(
                            PanelRow(Lucide.user, "个人资料", "昵称与头像，可随时修改", onClick = {
                                editName = name
                                editAvatar = if (profileAvatar.all { it.isDigit() }) avatarIdx else 0
                                photoAvatar = if (profileAvatar.all { it.isDigit() }) "" else profileAvatar
                                error = ""; success = ""; view = AccountView.Edit
                            }),
                            PanelRow(Lucide.shield, "修改密码", "用恢复码重置，不影响本机数据", onClick = {
                                password = ""; password2 = ""; recoveryInput = ""
                                clearFeedback(); view = AccountView.Password
                            }),
                            PanelRow(Lucide.cloud, "云端备份", "上传 · 恢复 · 历史版本", onClick = { onOpenData() }),
                            PanelRow(Lucide.upload, "退出登录", "清除本机保存的登录凭据", danger = true, onClick = ::signOut),
                        ),
                    )
                    Text(
                        "昵称与头像会随账号同步；票根与计划的云端备份在「数据与备份」里手动上传。",
                        modifier = Modifier.padding(start = 22.dp, top = 2.dp, end = 22.dp, bottom = 4.dp),
                        style = Jdd.type.caption,
                        color = c.text3,
                    )
                }
            }
        }
    }
}
