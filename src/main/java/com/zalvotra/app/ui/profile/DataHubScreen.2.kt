package com.zalvotra.app.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.RecordRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state readers and writers used by the data hub screen, a toast helper,
// and the import file-picker callback.

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun readText12(state: MutableState<String>): String = state.value

private fun readMeta15(state: MutableState<CloudBackupMeta>): CloudBackupMeta = state.value

private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMetaList21(state: MutableState<List<CloudBackupMeta>>): List<CloudBackupMeta> = state.value

private fun readFlag24(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMeta27(state: MutableState<CloudBackupMeta>): CloudBackupMeta = state.value

private fun readCount30(state: MutableState<Int?>): Int? = state.value

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAction36(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun readFlag39(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSnapshot42(state: MutableState<BackupFiles.Snapshot>): BackupFiles.Snapshot = state.value

private fun readPreview45(state: MutableState<ImportPreview>): ImportPreview = state.value

private fun readSnapshot48(state: MutableState<BackupFiles.Snapshot>): BackupFiles.Snapshot = state.value

/**
 * Toast.makeText needs a thread with a Looper, normally the main thread. LENGTH_LONG keeps the
 * message up for the longer of the two standard durations.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

// Ignores a cancelled pick and a pick made while an import is already running.
private fun onImportPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    isImporting: MutableState<Boolean>,
    preview: MutableState<ImportPreview?>,
    context: Context,
    repository: RecordRepository,
    lastSnapshot: MutableState<BackupFiles.Snapshot?>,
    uri: Uri?,
) {
    if (uri == null) return
    // Read before launching, so a pick made while isImporting is true starts no coroutine at all.
    // The same state is then handed to importFromUri.
    if (readFlag9(isImporting)) return
    // The import runs in scope, so this callback returns at once, and the work is cancelled along
    // with that scope.
    scope.launch {
        // preview changes only when importFromUri calls onPrepared, which turns the snapshot into
        // an ImportPreview. Until then preview keeps its previous value, which may be null.
        importFromUri(
            context = context,
            repository = repository,
            isImporting = isImporting,
            lastSnapshot = lastSnapshot,
            uri = uri,
            onPrepared = { snapshot ->
                preview.value = snapshot.toImportPreview(context)
            },
        )
    }
}
