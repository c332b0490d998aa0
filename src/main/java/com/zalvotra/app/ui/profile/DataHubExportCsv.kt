/*
 * Exports the given records to CSV, clears the busy flag and shows the outcome in a long toast.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.TicketRecord

suspend fun exportCsv(
    context: Context,
    records: List<TicketRecord>,
    busy: MutableState<Boolean>,
) {
    val path = BackupExport.csv(context, records)
    busy.value = false
    // A null path from the writer signals failure.
    val msg = if (path == null) "导出失败：存储不可写" else "已导出 ${records.size} 张票根到 ${path}"
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
