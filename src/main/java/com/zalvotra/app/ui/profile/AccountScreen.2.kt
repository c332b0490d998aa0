package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudCrypto
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.ProfileSync
import com.zalvotra.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun viewOf(state: MutableState<AccountView>) = state.value

private fun authTabOf(state: MutableState<AuthTab>) = state.value

private fun sessionOf(state: MutableState<CloudSession?>) = state.value

private fun emailOf(state: MutableState<String>) = state.value

private fun passwordOf(state: MutableState<String>) = state.value

private fun nameOf(state: MutableState<String>) = state.value

private fun avatarOf(state: MutableState<String>) = state.value

private fun errorOf(state: MutableState<String>) = state.value

private fun noticeOf(state: MutableState<String>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun keyOf(state: MutableState<String>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isVisible(state: MutableState<Boolean>) = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun tagOf(state: MutableState<String>) = state.value

private fun tabIndexOf(state: MutableState<Int>) = state.value

private fun setTabIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun titleOf(state: MutableState<String>) = state.value

private fun clearFeedback(errorState: MutableState<String>, noticeState: MutableState<String>) {
    setError(errorState, "")
    setNotice(noticeState, "")
}

private fun leaveToAuth(
    tabState: MutableState<AuthTab>,
    viewState: MutableState<AccountView>,
    passwordState: MutableState<String>,
    emailState: MutableState<String>,
    nameState: MutableState<String>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    tab: AuthTab,
) {
    // Credentials and name are wiped so the auth form opens empty.
    setAuthTab(tabState, tab)
    setView(viewState, AccountView.Auth)
    setPassword(passwordState, "")
    setEmail(emailState, "")
    setName(nameState, "")
    clearFeedback(errorState, noticeState)
}

private fun goBack(
    onBack: () -> Unit,
    viewState: MutableState<AccountView>,
    sessionState: MutableState<CloudSession?>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
) {
    when (viewOf(viewState)) {
        AccountView.Recovery, AccountView.Edit, AccountView.Password -> {
            // Back from a sub-view returns to the panel when signed in, otherwise to the auth
            // form.
            setView(
                viewState,
                if (sessionOf(sessionState) != null) AccountView.Panel else AccountView.Auth,
            )
            clearFeedback(errorState, noticeState)
        }

        AccountView.Auth, AccountView.Panel -> onBack()
    }
}

private fun toast(context: Context, s: String) = Toast.makeText(context, s, Toast.LENGTH_SHORT).show()

// Replaces the default local name with the part of the email before '@', then syncs the profile.
private fun acceptName(
    scope: CoroutineScope,
    store: SettingsStore,
    nameState: State<String>,
    avatarState: State<String>,
    session: CloudSession,
) {
    scope.launch {
        if (localNameOf(nameState) == "TraceDot用户") {
            store.setProfile(session.user.email.substringBefore('@'), localAvatarOf(avatarState))
        }
        // Sync runs whether or not the name was replaced.
        ProfileSync.afterLogin(session.token, store)
    }
}

private fun submitLogin(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    sessionState: MutableState<CloudSession?>,
    store: SettingsStore,
    localNameState: State<String>,
    localAvatarState: State<String>,
    viewState: MutableState<AccountView>,
    context: Context,
) {
    // Re-entry guard: loading is set before the coroutine starts and cleared only in finally, so a
    // second tap during a login request returns here instead of sending another.
    if (isLoading(loadingState)) return

    clearFeedback(errorState, noticeState)
    // The empty and format checks run on the normalized email, not on the raw field text.
    val email = CloudCrypto.normalizeEmail(emailOf(emailState))
    if (email.isEmpty() || passwordOf(passwordState).isEmpty()) {
        setError(errorState, "请输入邮箱和密码")
        return
    }
    if (!CloudCrypto.validEmail(email)) {
        setError(errorState, "邮箱格式不正确，请检查后重试")
        return
    }

    setLoading(loadingState, true)
    scope.launch {
        try {
            val session = CloudApi.login(email, passwordOf(passwordState))
            setSession(sessionState, session)
            onSessionSaved(session)
            // Runs as its own coroutine in the same scope, so profile sync does not hold back the
            // switch to the panel, and its failures are not caught by the handlers below.
            acceptName(scope, store, localNameState, localAvatarState, session)
            // The password is cleared only on success; after a failed login it stays in the field
            // for a retry.
            setPassword(passwordState, "")
            setView(viewState, AccountView.Panel)
            toast(context, "已登录")
        } catch (e: CloudException) {
            setError(errorState, cloudMessage(e, "login"))
        } catch (e: Exception) {
            setError(errorState, "登录失败：${e.message ?: e.javaClass.simpleName}，请稍后重试。")
        } finally {
            setLoading(loadingState, false)
        }
    }
}
