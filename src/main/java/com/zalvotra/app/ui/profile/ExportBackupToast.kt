package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.TicketRecord

/** Export the records as an .ics file and toast the outcome either way. */
private suspend fun exportBackupToast(
    context: Context,
    records: List<TicketRecord>,
    busy: MutableState<Boolean>,
    dated: Int,
) {
    // A null result from BackupExport.ics is reported as unwritable storage; otherwise the toast
    // shows where the file went.
    val display =
        BackupExport.ics(context, records)?.let { "已导出 $dated 个日程到 $it" } ?: "导出失败：存储不可写"
    busy.value = false
    Toast.makeText(context, display, Toast.LENGTH_LONG).show()
}
