package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudBackupRepository
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Starts an encrypted cloud backup: without a session it hands off to onMissingSession,
// otherwise it marks the screen busy, pushes the data with the unlocked key, then reports
// the result or the failure and clears the busy state.
private fun runBackup(
    session: CloudSession?,
    onMissingSession: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    settings: SettingsStore,
    repository: CloudBackupRepository,
    busyLabel: MutableState<String>,
    latest: MutableState<CloudBackupMeta?>,
    context: Context,
) {
    if (session == null) {
        onMissingSession()
        return
    }
    // Ignores repeat taps while a backup is already marked busy, so only one push runs at a time.
    if (busy.value) return
    scope.launch {
        busy.value = true; busyLabel.value = "正在加密上传…"
        try {
            // A missing key is thrown rather than returned, so it reaches the same failure toast
            // and busy reset.
            val dek = CloudApi.dek ?: throw CloudException("LOCKED", "请先解锁云端备份")
            // first() reads each profile setting once instead of collecting updates.
            val profileName = settings.profileName.first()
            val profileAvatar = settings.profileAvatar.first()
            val result = repository.push(session.token, session.user.id, dek, profileName, profileAvatar)
            latest.value = result.meta
            toast(context, "已备份 v${result.meta.version} · ${result.recordCount} 条 · ${formatSize(result.meta.size)}")
        } catch (e: Exception) {
            toast(context, readable(e, "备份失败"))
        } finally {
            // Runs after success or failure, so the screen never stays busy.
            busy.value = false; busyLabel.value = ""
        }
    }
}
