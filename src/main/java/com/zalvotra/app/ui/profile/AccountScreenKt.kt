package com.zalvotra.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudCrypto
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 注册：email + 两次一致密码。本地先查（有空项 / 邮箱格式不对 / 密码不合要求 / 两次不一致 → 阻断，不发网络），
 * 再调 [CloudApi.register]。成功 → 登录并收下恢复码展示。
 */
private fun submitRegister(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    current: MutableState<CloudSession?>,
    settingsStore: SettingsStore,
    localName: State<String>,
    localAvatar: State<String>,
    recoveryCode: MutableState<String?>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    view: MutableState<AccountView>,
) {
    // Guards against a second submit while a request is in flight; the flag is raised before
    // launch and only cleared in the finally block.
    if (isLoading(loading)) return
    clearFeedback(error, notice)
    val mail = CloudCrypto.normalizeEmail(emailText(email))
    if (mail.isEmpty() || passwordText(password).isEmpty() || password2Text(password2).isEmpty()) {
        setError(error, "请填写邮箱和两次密码")
        return
    }
    if (!CloudCrypto.validEmail(mail)) {
        setError(error, "邮箱格式不正确，请检查后重试")
        return
    }
    // Password rules are checked before the match check, so a weak password reports its rule even
    // when the two entries also differ.
    val problem = CloudCrypto.passwordProblem(passwordText(password))
    if (problem != null) {
        setError(error, problem + "（8–128 位，需字母与数字）")
        return
    }
    if (passwordText(password) != password2Text(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    // Set before launching so a repeated tap returns at the guard even before the coroutine
    // starts.
    setLoading(loading, true)
    scope.launch {
        try {
            val result = CloudApi.register(mail, passwordText(password))
            // The session is stored and handed to the caller before the name step and before
            // switching views.
            setCurrent(current, result.session)
            onSessionSaved(result.session)
            acceptName(scope, settingsStore, localName, localAvatar, result.session)
            setRecoveryCode(recoveryCode, result.recoveryCode)
            // False marks a fresh registration; the recovery flow sets true, so the Recovery view
            // can tell the two cases apart.
            setRecoveryAfterReset(recoveryAfterReset, false)
            setCopied(copied, false)
            // Passwords are cleared only on success; on failure they stay filled so the user can
            // retry.
            setPassword(password, "")
            setPassword2(password2, "")
            setView(view, AccountView.Recovery)
        } catch (e: CloudException) {
            setError(error, cloudMessage(e, "register"))
        } catch (e: Exception) {
            setError(error, "注册失败：" + (e.message ?: e.javaClass.simpleName) + "，请稍后重试。")
        } finally {
            // Runs on success and on every failure, so loading never stays stuck.
            setLoading(loading, false)
        }
    }
}

/**
 * 用恢复码重置密码：email + 恢复码 + 两次一致的新密码。本地校验通过后调 [CloudApi.recover]，
 * 成功 → 登录并展示新的恢复码。
 */
private fun submitRecover(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    email: MutableState<String>,
    recoveryInput: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    onSessionSaved: (CloudSession) -> Unit,
    current: MutableState<CloudSession?>,
    settingsStore: SettingsStore,
    localName: State<String>,
    localAvatar: State<String>,
    recoveryCode: MutableState<String?>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    view: MutableState<AccountView>,
) {
    if (isLoading(loading)) return
    clearFeedback(error, notice)
    val mail = CloudCrypto.normalizeEmail(emailText(email))
    val code = CloudCrypto.normalizeRecoveryCode(recoveryInputText(recoveryInput))
    if (mail.isEmpty() || code.isEmpty() || passwordText(password).isEmpty() || password2Text(password2).isEmpty()) {
        setError(error, "请填写邮箱、恢复码和两次新密码")
        return
    }
    if (!CloudCrypto.validEmail(mail)) {
        setError(error, "邮箱格式不正确，请检查后重试")
        return
    }
    // 规范化后的恢复码为四组五位，共 20 个字符
    if (code.length != 20) {
        setError(error, "恢复码格式不正确，应为四组五位字符")
        return
    }
    val problem = CloudCrypto.passwordProblem(passwordText(password))
    if (problem != null) {
        setError(error, problem + "（8–128 位，需字母与数字）")
        return
    }
    if (passwordText(password) != password2Text(password2)) {
        setError(error, "两次输入的密码不一致")
        return
    }
    setLoading(loading, true)
    scope.launch {
        try {
            val result = CloudApi.recover(mail, code, passwordText(password))
            setCurrent(current, result.session)
            onSessionSaved(result.session)
            acceptName(scope, settingsStore, localName, localAvatar, result.session)
            setRecoveryCode(recoveryCode, result.recoveryCode)
            setRecoveryAfterReset(recoveryAfterReset, true)
            setCopied(copied, false)
            setPassword(password, "")
            setPassword2(password2, "")
            // The entered code is cleared because the result carries a new one to show.
            setRecoveryInput(recoveryInput, "")
            setView(view, AccountView.Recovery)
        } catch (e: CloudException) {
            setError(error, cloudMessage(e, "recover"))
        } catch (e: Exception) {
            setError(error, "重置失败：" + (e.message ?: e.javaClass.simpleName) + "，请稍后重试。")
        } finally {
            setLoading(loading, false)
        }
    }
}
