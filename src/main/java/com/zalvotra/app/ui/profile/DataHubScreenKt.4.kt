package com.zalvotra.app.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudBackupRepository
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette
import kotlinx.coroutines.launch

@Composable
private fun dataHubActions(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    repository: RecordRepository,
    planStore: PlanStore,
    backupDirPath: String?,
    settingsStore: SettingsStore,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busy: MutableState<Boolean>,
    snapshot: MutableState<BackupFiles.Snapshot?>,
    rollbackSnapshot: MutableState<BackupFiles.Snapshot?>,
) {
    // ---- 完整备份 / 恢复：票根 + 计划 + 资料 ----
    ProfileRow(
        icon = Lucide.download, title = "导出完整备份", sub = "票根、计划与资料打包，可原样恢复（JSON）",
        onClick = {
            if (!isBusy(busy)) {
                // Busy is set before the coroutine is launched, so a second tap that arrives
                // before the export starts fails the isBusy check.
                setBusy(busy, true)
                scope.launch {
                    exportFullBackup(
                        context, repository, planStore, backupDirPath, settingsStore, busy,
                    )
                }
            }
        },
    )
    ProfileRow(
        icon = Lucide.upload, title = "导入备份 JSON", sub = "与网页端 / 5.5 备份互通，导入前自动快照",
        onClick = {
            if (!isBusy(busy)) importLauncher.launch(
                arrayOf("application/json", "text/plain", "*/*"),
            )
        },
    )
    ProfileRow(
        icon = Lucide.rotateCcw, title = "回滚上次导入",
        sub = lastSnapshot(snapshot)?.let {
            "恢复到 ${formatTime(it.at)} 的自动快照 · ${it.count} 条"
        } ?: "尚未导入过备份，暂无快照",
        onClick = {
            if (!isBusy(busy)) {
                // The snapshot is read again at tap time rather than reusing the value captured
                // for the subtitle.
                val snap = lastSnapshot(snapshot)
                if (snap == null) showToast(context, "没有可回滚的快照（导入备份后才会生成）")
                else setSnapshot(rollbackSnapshot, snap)
            }
        },
    )
}

// ---- 导出动作 ----

/** 导出全部票根；没有票根时只提示。 */
private fun exportTicketsAction(
    records: List<TicketRecord>, context: Context,
    scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>,
) {
    if (isBusy(busy)) return
    if (records.isEmpty()) { Toast.makeText(context, "还没有票根可以导出", Toast.LENGTH_SHORT).show(); return }
    // Busy is set only after the empty check, so an empty list returns without ever marking the
    // screen busy.
    setBusy(busy, true)
    scope.launch { exportTickets(context, records, busy) }
}

/** 导出日历：日期中至少含 8 位数字的票根才计入，一张都没有时只提示。 */
private fun exportCalendarAction(
    records: List<TicketRecord>, context: Context,
    scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>,
) {
    if (isBusy(busy)) return
    // A null date counts as empty. A date with fewer than eight digits, such as "12-3" with three,
    // is left out of the count.
    val dated = records.count { it.date.orEmpty().count(Char::isDigit) >= 8 }
    if (dated == 0) {
        Toast.makeText(context, "没有带日期的票根，暂时无法生成日历", Toast.LENGTH_SHORT).show()
        return
    }
    setBusy(busy, true)
    // The dated count is handed over, so the exporter receives the number already checked to be
    // non-zero.
    scope.launch { exportCalendar(context, records, busy, dated) }
}

// ---- 加密云备份：账号密码派生密钥加密（AES-GCM），服务端只存密文 ----

@Composable
private fun LazyItemScope.cloudSummaryItem(
    records: List<TicketRecord>,
    p: JddPalette,
    cloudSession: CloudSession?,
    plans: State<List<TravelPlan>>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("当前 ${records.size} 张票根 · ${plans.value.size} 份计划；导出写入系统「下载/迹点点」。", color = p.text3, style = Jdd.type.caption)
        // The encryption note appears only with a cloud session, since cloud backup needs an
        // account.
        if (cloudSession != null) {
            Spacer(Modifier.height(4.dp))
            Text("云端备份用账号密码派生的密钥加密（AES-GCM），服务端只存密文；每次上传保留一个版本，最多 3 个。", color = p.text3, style = Jdd.type.caption)
        }
    }
}

/** 清除所选版本后，按该版本执行恢复。 */
private fun restoreCloudBackupAction(
    version: CloudBackupMeta,
    pickedVersion: MutableState<CloudBackupMeta?>,
    cloudSession: CloudSession,
    plans: () -> List<TravelPlan>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    cloudBackupRepository: CloudBackupRepository,
    settingsStore: SettingsStore,
    cloudWorking: MutableState<Boolean>,
    snapshot: MutableState<BackupFiles.Snapshot?>,
    rollbackSnapshot: MutableState<BackupFiles.Snapshot?>,
    context: Context,
) {
    // The selection is cleared before the restore starts. The chosen version still reaches
    // runRestore as knownMeta.
    setCloudMeta(pickedVersion, null)
    runRestore(
        session = cloudSession,
        plans = plans,
        scope = scope, busy = busy,
        cloudBackupRepository = cloudBackupRepository, settingsStore = settingsStore,
        cloudWorking = cloudWorking, snapshot = snapshot, rollbackSnapshot = rollbackSnapshot,
        context = context,
        knownMeta = version,
    )
}
