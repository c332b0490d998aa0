package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudCrypto
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.ProfileSync
import com.zalvotra.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onEditProfile(
    profile: String,
    session: CloudSession,
    avatar: Int,
    editName: MutableState<String>,
    editAvatar: MutableState<Int>,
    photoDataUrl: State<String>,
    photoAvatar: MutableState<String>,
    error: MutableState<String>,
    success: MutableState<String>,
    view: MutableState<AccountView>,
) {
    // 默认昵称时，用邮箱 @ 前的部分作为编辑初值
    val defaultName = session.user.email.substringBefore('@')
    setName(editName, if (profile == "TraceDot用户") defaultName else profile)
    setEditAvatar(editAvatar, avatar)
    // Only a data:image/ URL is kept as the photo, so anything else leaves it empty and saving
    // falls back to the preset index.
    setPhotoAvatar(photoAvatar, if (photoDataUrlValue(photoDataUrl).startsWith("data:image/")) photoDataUrlValue(photoDataUrl) else "")
    clearFeedback(error, success)
    setView(view, AccountView.Edit)
}

private fun saveProfile(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    editName: MutableState<String>,
    profileStore: SettingsStore,
    photoAvatar: MutableState<String>,
    editAvatar: MutableState<Int>,
    session: MutableState<CloudSession?>,
    context: Context,
    view: MutableState<AccountView>,
) {
    // Ignores repeated taps while a save is still running.
    if (isLoading(loading)) return
    clearFeedback(error, success)
    val name = profileNameValue(editName).trim()
    if (name.isEmpty()) {
        setError(error, "昵称不能为空")
        return
    }
    setLoading(loading, true)
    scope.launch {
        // An uploaded photo data URL wins; otherwise the preset avatar index is stored as text,
        // e.g. 3 becomes "3".
        val avatarValue = photoAvatarValue(photoAvatar).ifBlank { editAvatarValue(editAvatar).toString() }
        // 先写本地。
        profileStore.setProfile(name, avatarValue)
        // 已登录时再同步到云端；同步失败只提示，本地保存不受影响。
        val current = currentSession(session)
        if (current != null) {
            val cloudError = ProfileSync.push(current.token, name, avatarValue)
            // push returns null on success and an error text otherwise.
            if (cloudError != null) toast(context, "已保存到本机，云端同步失败：$cloudError")
        }
        setLoading(loading, false)
        setView(view, AccountView.Panel)
        toast(context, "资料已保存")
    }
}

private fun signOut(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    onLogout: () -> Unit,
    session: MutableState<CloudSession?>,
    email: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    recoveryInput: MutableState<String>,
    recoveryCode: MutableState<String>,
    authTab: MutableState<AuthTab>,
    accountView: MutableState<AccountView>,
    error: MutableState<String>,
    success: MutableState<String>,
    context: Context,
) {
    if (isLoading(loading)) return
    setLoading(loading, true)
    scope.launch {
        // 服务端登出失败也照常清理本地状态
        currentSession(session)?.let {
            try {
                CloudApi.logout(it.token)
            } catch (e: Exception) {
            }
        }
        onLogout()
        setCurrent(session, null)
        setEmail(email, "")
        setPassword(password, "")
        setPassword2(password2, "")
        setRecoveryInput(recoveryInput, "")
        setRecoveryCode(recoveryCode, "")
        setLoading(loading, false)
        // Always returns to the Login tab after signing out.
        leaveToAuth(authTab, accountView, password, password2, recoveryInput, error, success, AuthTab.Login)
        toast(context, "已退出登录")
    }
}

private fun onResetPassword(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    session: MutableState<CloudSession?>,
    email: MutableState<String>,
    recoveryInput: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSignedIn: (CloudSession) -> Unit,
    authTab: MutableState<AuthTab>,
    accountView: MutableState<AccountView>,
    recoveryCode: MutableState<String>,
    recoveryInputForLogin: MutableState<String>,
) {
    if (isLoading(loading)) return
    clearFeedback(error, success)
    // A signed-in user's own email takes precedence over whatever is in the email field.
    val em = currentSession(session)?.user?.email ?: emailValue(email)
    val ms = CloudCrypto.normalizeEmail(em)
    val rc = CloudCrypto.normalizeRecoveryCode(recoveryInputValue(recoveryInput))
    // Blank fields are caught first, so they get the combined prompt rather than the format error.
    if (rc.isEmpty() || passwordValue(password).isEmpty() || password2Value(password2).isEmpty()) {
        setError(error, "请填写恢复码和两次新密码")
        return
    }
    // The length check runs on the normalized code; four groups of five characters make 20.
    if (rc.length != 20) {
        setError(error, "恢复码格式不正确，应为四组五位字符")
        return
    }
    // passwordProblem returns null for an acceptable password; any message gets the rule hint
    // appended.
    CloudCrypto.passwordProblem(passwordValue(password))?.let { msg ->
        setError(error, "$msg（8–128 位，需字母与数字）")
        return
    }
    if (passwordValue(password) != password2Value(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    setLoading(loading, true)
    scope.launch {
        resetPasswordFlow(
            ms,
            rc,
            onSignedIn,
            password,
            session,
            authTab,
            accountView,
            recoveryCode,
            password2,
            recoveryInput,
            recoveryInputForLogin,
            success,
            error,
            loading,
        )
    }
}

private suspend fun resetPasswordFlow(
    email: String,
    recoveryCode: String,
    onSignedIn: (CloudSession) -> Unit,
    password: MutableState<String>,
    currentSession: MutableState<CloudSession?>,
    authTab: MutableState<AuthTab>,
    accountView: MutableState<AccountView>,
    recoveryCodeState: MutableState<String>,
    password2: MutableState<String>,
    recoveryInput: MutableState<String>,
    recoveryInputForLogin: MutableState<String>,
    success: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        CloudApi.resetPassword(email, recoveryCode, passwordValue(password))
        // 重置成功后用新密码登录取会话
        val loggedIn = CloudApi.login(email, passwordValue(password))
        setCurrent(currentSession, loggedIn)
        onSignedIn(loggedIn)
        setPassword(password, "")
        setPassword2(password2, "")
        setRecoveryInput(recoveryInput, "")
        setError(error, "")
        success.value = "密码已重置，已为你登录"
        setView(accountView, AccountView.Panel)
    } catch (e: Exception) {
        setError(error, e.message ?: "重置失败，请检查恢复码或稍后重试")
    } finally {
        // Clears loading whether the reset succeeded or threw.
        setLoading(loading, false)
    }
}
