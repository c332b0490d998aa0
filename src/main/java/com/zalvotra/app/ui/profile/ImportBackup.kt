package com.zalvotra.app.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.RecordRepository
import kotlinx.coroutines.Dispatchers

/**
 * Read the picked backup and build the review sheet. The file is read and its display name looked
 * up on the IO dispatcher, and the record count is computed on the default dispatcher. The busy
 * state is cleared whatever the outcome.
 */
private suspend fun importBackup(
    context: Context,
    uri: Uri,
    repo: RecordRepository,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    importPreview: MutableState<ImportPreview?>,
) {
    busy.value = true
    busyLabel.value = "正在读取备份…"
    try {
        val text = kotlinx.coroutines
            .withContext(Dispatchers.IO) {
                    // A null stream gives null text, which the blank check below reports as an
                    // empty file.
                    context.contentResolver.openInputStream(uri)?.use {
                        it.readBytes().toString(Charsets.UTF_8)
                    }
                }

        if (text.isNullOrBlank()) {
            toast(context, "导入失败：文件是空的")
            return
        }
        val incoming = kotlinx.coroutines.withContext(Dispatchers.Default) { repo.previewCount(text) }
        // A backup is usable if it has records, plans or a profile.
        val hasPlans = BackupFiles.extractPlans(text) != null ||
            BackupFiles.extractProfile(text) != null
        // A backup with zero records is still accepted when it carries plans or a profile.
        if (incoming <= 0 && !hasPlans) {
            toast(context, "导入失败：备份里没有可识别的票根或计划")
            return
        }
        val meta = BackupFiles.meta(text)
        val displayName = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // A failed or empty name lookup falls back to a generic label instead of aborting the
            // import.
            runCatching {
                context.contentResolver
                    .query(
                        uri,
                        arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
        }
        importPreview.value = ImportPreview(
            if (displayName.isNullOrBlank()) "备份文件" else displayName,
            text,
            incoming,
            meta.first,
            meta.second,
        )
    } catch (e: Exception) {
        // A blank exception message is replaced with generic wording so the toast never ends in
        // nothing.
        toast(context, "导入失败：${e.message?.takeIf { it.isNotBlank() } ?: "无法读取文件"}")
    } finally {
        // This also runs after the early returns, so no path leaves the busy overlay showing.
        busy.value = false
        busyLabel.value = ""
    }
}

private fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
