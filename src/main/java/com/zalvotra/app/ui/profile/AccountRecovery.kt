package com.zalvotra.app.ui.profile

import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.CloudSession

internal suspend fun recoverAccount(
    mail: String,
    code: String,
    onSessionSaved: (CloudSession) -> Unit,
    password: MutableState<String>,
    current: MutableState<CloudSession?>,
    recoveryCode: MutableState<String>,
    recoveryAfterReset: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    password2: MutableState<String>,
    recoveryInput: MutableState<String>,
    view: MutableState<AccountView>,
    success: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // The session is stored and saved before the recovery code is shown. Password fields are wiped
    // only after success.
    try {
        val result = CloudApi.recover(mail, code, password.value)
        current.value = result.session
        onSessionSaved(result.session)
        recoveryCode.value = result.recoveryCode
        recoveryAfterReset.value = true
        copied.value = false
        password.value = ""
        password2.value = ""
        recoveryInput.value = ""
        view.value = AccountView.Recovery
        success.value = ""
    } catch (exception: CloudException) {
        error.value = cloudMessage(exception, "recover")
    } catch (exception: Exception) {
        error.value = "重置失败：${exception.message ?: exception.javaClass.simpleName}，请稍后重试。"
    } finally {
        loading.value = false
    }
}
