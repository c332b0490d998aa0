package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.ImportResult
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.TicketRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Restore a saved snapshot: back up the live set, clear it, import the snapshot's records and
// plans, then refresh the shown snapshot.
private fun runRollback(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    repo: RecordRepository,
    planStore: PlanStore,
    snapshot: BackupFiles.Snapshot,
    snapshotState: MutableState<BackupFiles.Snapshot?>,
    context: Context,
    currentRecords: List<TicketRecord>,
    appVersion: String,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true; busyLabel.value = "正在回滚…"
        try {
            // Before wiping the live set, write a backup of what's there right now,
            // so a rollback can itself be undone.
            val expected = repo.previewCount(snapshot.recordsJson)
            // This export is kept in memory so the failure branch can restore the live set from
            // it.
            val currentJson = repo.exportJson(appVersion)
            BackupFiles.write(context, currentJson, planStore.rawJson(), currentRecords.size)
            repo.clear()
            // An empty snapshot skips the import, so the rollback leaves the live set cleared and
            // reports 0 records.
            val result = if (expected > 0) repo.importJson(snapshot.recordsJson) else ImportResult(0, null)
            if (result.error != null) {
                // Re-import the pre-rollback records so we never leave a half-restored set.
                repo.importJson(currentJson)
                toast(context, "回滚失败：${result.error}")
            } else {
                // A blank plans payload keeps the current plans. On a failed import, plans are
                // never touched.
                if (snapshot.plansJson.isNotBlank()) { planStore.replaceAll(snapshot.plansJson) }
                // Re-read from disk so the shown snapshot reflects the backup written before
                // clearing.
                snapshotState.value = withContext(Dispatchers.IO) { BackupFiles.readSnapshot(context) }
                val planNote = if (snapshot.plansJson.isNotBlank()) " · 计划已恢复" else ""
                toast(context, "已回滚到 ${formatTime(snapshot.at)} 的快照 · ${result.count} 条$planNote")
            }
        } catch (e: Exception) {
            // A null or blank exception message falls back to a generic text.
            toast(context, "回滚失败：${e.message?.takeIf { it.isNotBlank() } ?: "未知错误"}")
        } finally { busy.value = false; busyLabel.value = "" }
    }
}

// Run an action that needs the data key; prompt for the passphrase first if it isn't in memory.
private fun requireDek(
    pendingAction: MutableState<(() -> Unit)?>,
    dekDialogOpen: MutableState<Boolean>,
    action: () -> Unit,
) {
    // Only one action waits at a time. A second call before the key arrives replaces the first.
    if (CloudApi.dek != null) action() else { pendingAction.value = action; dekDialogOpen.value = true }
}
