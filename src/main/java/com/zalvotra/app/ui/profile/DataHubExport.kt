/*
 * Builds a local JSON backup from the repository, the raw plans JSON and the current profile name
 * and avatar, then clears the busy flag and shows the result in a long toast.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SettingsStore

import kotlinx.coroutines.flow.first

suspend fun exportBackup(
    context: Context,
    repo: RecordRepository,
    planStore: PlanStore,
    versionName: String,
    settings: SettingsStore,
    busy: MutableState<Boolean>,
) {
    val plansJson = planStore.rawJson()
    // first() reads the current value of each settings flow once instead of collecting it.
    val name = settings.profileName.first()
    val avatar = settings.profileAvatar.first()
    val path = BackupExport.backupJson(
        context,
        repo,
        plansJson,
        versionName,
        name,
        avatar,
    )
    busy.value = false
    val msg = if (path == null) "导出失败：存储不可写" else "已导出到 ${path}"
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
