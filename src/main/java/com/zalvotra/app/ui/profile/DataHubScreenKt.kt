package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.ImportResult
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.TicketRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the import in a launched coroutine: it marks the screen busy, writes a backup, imports the
// records, plans and profile data, reports the outcome, and clears the busy state again.
private fun runImport(
    scope: CoroutineScope,
    importBusy: MutableState<Boolean>,
    context: Context,
    repository: RecordRepository,
    versionName: String,
    planStore: PlanStore,
    records: List<TicketRecord>,
    busyLabel: MutableState<String>,
    settings: SettingsStore,
    snapshot: MutableState<BackupFiles.Snapshot>,
    preview: ImportPreview,
) {
    if (importBusy.value) return
    scope.launch {
        setBusy(importBusy, true)
        setBusyLabel(busyLabel, "正在导入…")
        try {
            // Write a backup before importing.
            BackupFiles.write(
                context,
                repository.exportJson(versionName),
                planStore.rawJson(),
                records.size,
            )
            // An empty preview skips the record import but still merges plans and profile data
            // below, so a plans-only file can be imported.
            val result = if (preview.count > 0) repository.importJson(preview.text)
            else ImportResult(0, null)
            // A reported error stops here, before plans, profile or snapshot change, though the
            // backup is already written.
            if (result.error != null) {
                toast(context, "导入失败：${result.error}")
            } else {
                val planCount = BackupFiles.extractPlans(preview.text)?.let { planStore.mergeJson(it).toInt() } ?: 0
                // Restore the profile name and avatar if the backup has them;
                // a blank value keeps the current one.
                BackupFiles.extractProfile(preview.text)?.let { (title, avatar) ->
                    val nextTitle = title.ifBlank { settings.profileName.first() }
                    val nextAvatar = avatar.ifBlank { settings.profileAvatar.first() }
                    settings.setProfile(nextTitle, nextAvatar)
                }
                // Re-read after the backup is written so the screen lists the new file.
                val refreshed = withContext(Dispatchers.IO) { BackupFiles.snapshot(context) }
                setSnapshot(snapshot, refreshed)
                toast(
                    context,
                    "导入完成：新增 ${result.added} · 更新 ${result.updated}" +
                        (if (planCount > 0) " · 计划 $planCount" else ""),
                )
            }
        } catch (e: Exception) {
            // A null or blank message falls back to a generic text.
            toast(context, "导入失败：${e.message?.takeIf { it.isNotBlank() } ?: "未知错误"}")
        } finally {
            // Runs on failure and cancellation too; otherwise the guard above would block every
            // later import.
            setBusy(importBusy, false)
            setBusyLabel(busyLabel, "")
        }
    }
}
