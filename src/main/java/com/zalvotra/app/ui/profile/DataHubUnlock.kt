/*
 * Unlocks the session vault with the entered password; on success it hides the lock prompt, clears
 * the password and runs any action that was waiting for the unlock.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession

suspend fun unlockVault(
    active: CloudSession,
    password: MutableState<String>,
    lockVisible: MutableState<Boolean>,
    pendingUnlock: MutableState<(() -> Unit)?>,
    error: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    try {
        val pw = password.value
        CloudApi.unlockDek(pw, active.vault)
        lockVisible.value = false
        password.value = ""
        val resume = pendingUnlock.value
        // Cleared before the call, so a new action that the callback sets is not wiped afterward.
        pendingUnlock.value = null
        resume?.invoke()
    } catch (e: Exception) {
        error.value = readable(e, "解锁失败")
    } finally {
        checking.value = false
    }
}
