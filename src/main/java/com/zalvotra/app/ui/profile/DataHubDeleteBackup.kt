/*
 * Deletes the session's cloud backup under a busy flag and label, and clears the cached latest
 * backup and version list only after the server call returns.
 */
package com.zalvotra.app.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudSession

suspend fun deleteCloudBackup(
    active: CloudSession,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    latest: MutableState<CloudBackupMeta?>,
    versions: MutableState<List<CloudBackupMeta>>,
    context: Context,
) {
    busy.value = true
    busyLabel.value = "正在删除云端备份…"
    try {
        CloudApi.deleteBackup(active.token)
        latest.value = null
        versions.value = emptyList()
        toast(context, "云端备份已删除")
    } catch (e: Exception) {
        toast(context, readable(e, "删除失败"))
    } finally {
        busy.value = false
        busyLabel.value = ""
    }
}
