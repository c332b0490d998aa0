/*
 * Renders the data and backup hub: cloud backup rows, local full-backup import and rollback, CSV
 * and calendar export, and a clear-all action, together with the confirm dialogs and the version
 * sheet those actions open. DataHubScreen owns the screen state as remembered MutableState objects
 * and passes the state objects themselves to private helpers. The helpers write that state from
 * coroutines launched on the main dispatcher in the screen's scope. The long operations check one
 * shared busy flag before starting and share one busy label, and the cloud backup row shows that
 * label as its progress text. Actions that need the cloud data key go through requireDek, which
 * either runs them at once or parks them behind the unlock dialog. Dialogs open when a target or
 * flag state is set and close when it is cleared.
 */
package com.zalvotra.app.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudBackupRepository
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.JddDatabase
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvotra.app.data.CloudException
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.theme.JddPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.zalvotra.app.data.ImportResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Screen entry point. records drives the counts, the CSV and calendar exports and the record count
 * written with each pre-import backup. session decides whether cloud rows act or send the user to
 * onOpenAccount. onClearAll is called only from the clear confirm dialog. onBack is handed to the
 * header and to runRestore, which calls it when no session is present.
 */
@Composable
fun DataHubScreen(
    records: List<TicketRecord>,
    versionName: String,
    session: CloudSession?,
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
    onClearAll: () -> Unit,
) {
    val colors = Jdd.colors
    val context = LocalContext.current
    // Every long operation launches into this scope, so its coroutines are cancelled when the
    // screen leaves composition, including any import, rollback or restore still in flight.
    val scope = rememberCoroutineScope()
    // The stores and repositories are built once and reused across recompositions;
    // backupRepository receives the same RecordRepository instance that local import and rollback
    // use.
    val store = remember { PlanStore(context) }
    val settings = remember { SettingsStore(context) }
    val repository = remember { RecordRepository(JddDatabase.get(context).records()) }
    val backupRepository = remember { CloudBackupRepository(context, repository) }
    // Kept as a State object as well as delegated, so cloudSummaryItem can read plans itself;
    // until the store emits, the plan count shown in the summary and the clear dialog is 0.
    val plansState = store.plans.collectAsState(initial = emptyList())
    val plans by plansState
    var showClearConfirm by remember { mutableStateOf(false) }
    // Shared by every long operation in this file: the helpers that start them check it first and
    // return if it is already true, so taps during a running job are dropped rather than queued.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The progress text the long operations set while they run.
    val busyLabelState = remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Null while logged out, while the status is still loading, after a failed fetch and when no
    // backup exists; cloudEmpty tells the loaded-but-empty case apart from loading.
    val latestState = remember { mutableStateOf<CloudBackupMeta?>(null) }
    var latest by latestState
    // True once the status fetch finished without finding a backup.
    val cloudEmptyState = remember { mutableStateOf(false) }
    var cloudEmpty by cloudEmptyState
    // Filled only by loadVersions after a successful fetch; the versions sheet reads it when it is
    // shown.
    val versionsState = remember { mutableStateOf<List<CloudBackupMeta>>(emptyList()) }
    var versions by versionsState
    val showVersionsState = remember { mutableStateOf(false) }
    var showVersions by showVersionsState
    // Non-null opens the restore confirm dialog for that version; set by the restore row for the
    // latest version or by a row in the versions sheet.
    val restoreTargetState = remember { mutableStateOf<CloudBackupMeta?>(null) }
    var restoreTarget by restoreTargetState
    // Version number of the restore in progress, used by the versions sheet to relabel that row's
    // button; null when no restore is running.
    val restoringVersionState = remember { mutableStateOf<Int?>(null) }
    var restoringVersion by restoringVersionState
    val showUnlockState = remember { mutableStateOf(false) }
    var showUnlock by showUnlockState
    // Action parked by requireDek while the data key is missing; the unlock dialog clears it when
    // cancelled or dismissed.
    val pendingUnlockState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingUnlock by pendingUnlockState
    val showDeleteCloudState = remember { mutableStateOf(false) }
    var showDeleteCloud by showDeleteCloudState
    // Latest automatic pre-import snapshot shown by the rollback row; null until the effect below
    // has loaded one.
    val snapshotState = remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    var snapshot by snapshotState
    val importPreviewState = remember { mutableStateOf<ImportPreview?>(null) }
    var importPreview by importPreviewState
    // Non-null opens the rollback confirm dialog for that snapshot; set from the rollback row.
    val rollbackTargetState = remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    var rollbackTarget by rollbackTargetState

    // Runs once when the screen enters composition; the snapshot is read on the IO dispatcher and
    // the result is written back on the effect's own context.
    LaunchedEffect(Unit) {
        snapshot = withContext(Dispatchers.IO) { loadSnapshot(context) }
    }
    // OpenDocument delivers null when the picker is cancelled; that case writes the inline message
    // under the cloud group instead of toasting. A picked document goes to onImportPicked, whose
    // preview opens the import dialog.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            message = "未选择恢复文件。"
            return@rememberLauncherForActivityResult
        }
        onImportPicked(scope, busyState, importPreviewState, context, repository, busyLabelState, uri)
    }
    val token = session?.token
    // This is keyed on the token, so the cloud status is fetched again when the account changes or
    // the user logs out. A failed fetch is swallowed by runCatching and shows the same as having
    // no backup. cloudEmpty is set either way.
    LaunchedEffect(token) {
        if (session == null) {
            latest = null
            cloudEmpty = false
        } else {
            // backupMeta suspends inside the effect; if the token changes mid-request the effect
            // is cancelled and restarted, so the old account's result is not written.
            latest = runCatching { CloudApi.backupMeta(session.token) }.getOrNull()
            cloudEmpty = latest == null
        }
    }

    // Each group is one list item in fixed order; the dialogs and the sheet further down are
    // emitted after the list, each gated by its own state.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding()
                .navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item {
            HubHead("数据与备份", "导出、云端备份与清除", onBack)
        }

        item {
            // The MutableState objects, not their values, are passed so the rows and the
            // coroutines they start can write screen state directly.
            ProfileGroup("云端备份", "CLOUD") {
                CloudBackupRows(
                    session, onOpenAccount, scope, settings, backupRepository, context,
                    busyState, busyLabelState, latestState, cloudEmptyState, pendingUnlockState, showUnlockState,
                    restoreTargetState, versionsState, showVersionsState, showDeleteCloudState,
                )
                // message is written only when the picker returns no file; all other outcomes in
                // this file report through toasts.
                if (message.isNotBlank()) {
                    Text(
                        message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = colors.text3,
                        style = Jdd.type.caption,
                    )
                }
            }
        }

        item {
            ProfileGroup("备份与恢复", "LOCAL") {
                dataHubActions(
                    scope, context, repository, store, versionName, settings, importLauncher,
                    busyState, snapshotState, rollbackTargetState,
                )
            }
        }

        item {
            ProfileGroup("导出", "EXPORT") {
                // Both exports use the records list passed to the screen, not a fresh read from
                // the repository.
                ProfileRow(
                    Lucide.upload,
                    "导出表格文件",
                    "按票根逐行整理（CSV）",
                    { exportTicketsAction(records, context, scope, busyState) },
                )
                ProfileRow(
                    Lucide.calendar,
                    "导出日历文件",
                    "把行程写进系统日历（ICS）",
                    { exportCalendarAction(records, context, scope, busyState) },
                )
            }
        }

        item {
            ProfileGroup("危险操作", "DANGER") {
                // Tapping only opens the confirm dialog; onClearAll runs from that dialog's
                // confirm button.
                ProfileRow(
                    Lucide.trash,
                    "清除全部数据",
                    "保留 AI Key 与登录状态",
                    { showClearConfirm = true },
                    true,
                )
            }
        }

        item {
            cloudSummaryItem(records, colors, session, plansState)
        }

        item {
            ProfileFoot("TraceDot · V$versionName 预览版")
        }
    }

    // Copied to a local val so it can be smart-cast to non-null; a delegated var cannot be.
    val meta = restoreTarget
    if (meta != null) {
        // Dismiss and cancel are ignored while busy, and a confirm tap while busy does nothing, so
        // the dialog stays as it is until the running job ends.
        AlertDialog(
            onDismissRequest = { if (!busy) restoreTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (session == null) {
                            // If the session is gone by the time confirm is tapped, the dialog
                            // closes and the user is sent to sign in instead of restoring.
                            restoreTarget = null
                            onOpenAccount()
                        } else if (!busy) {
                            // The dialog closes at once; the restore reports through a toast.
                            restoreCloudBackupAction(
                                meta, restoreTargetState, session, onBack, scope, busyState, backupRepository,
                                settings, restoringVersionState, busyLabelState, latestState, context,
                            )
                        }
                    },
                ) {
                    Text("开始恢复", color = colors.blueDeep, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!busy) restoreTarget = null }) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("从云端恢复？", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Text(
                    "将从云端 v${meta.version} 恢复：${formatTime(meta.createdAt)} · ${meta.recordCount} 条 · ${formatSize(meta.size)}。\n\n与本地按记录时间合并：云端较新的会覆盖本地，本地独有的不会丢；云端删除过的也会同步删除。",
                    color = colors.text2,
                    style = Jdd.type.bodySm,
                )
            },
            containerColor = colors.bg,
        )
    }

    if (showDeleteCloud) {
        AlertDialog(
            onDismissRequest = { if (!busy) showDeleteCloud = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (session != null && !busy) {
                            // busy is raised before the call, so from here on the dialog ignores
                            // dismiss, cancel and a second confirm until busy is lowered again.
                            scope.launch(Dispatchers.Main) {
                                busy = true
                                deleteCloudBackup(session, busyState, busyLabelState, latestState, versionsState, context)
                                // The dialog closes only after the delete succeeded (latest is
                                // cleared then); after a failure it stays open.
                                if (latest == null) showDeleteCloud = false
                            }
                        }
                    },
                ) {
                    Text("确认删除", color = colors.danger, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!busy) showDeleteCloud = false }) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("删除云端备份？", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Text(
                    "将删除该账号在云端的全部备份版本，删除后无法找回；本机票根与计划不受影响。",
                    color = colors.text2,
                    style = Jdd.type.bodySm,
                )
            },
            containerColor = colors.bg,
        )
    }

    if (showVersions) {
        // Read once per composition; the sheet shows only what the last successful loadVersions
        // stored.
        val versionList = versions
        JddBottomSheet(
            { showVersions = false },
            "历史版本",
            "云端最多保留 3 个版本；恢复同样按记录时间合并。",
        ) {
            // An empty list shows a note here, but the trailing hint below is still drawn.
            if (versionList.isEmpty()) {
                Text("云端还没有备份版本。", color = colors.text2, style = Jdd.type.bodySm)
            }
            versionList.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Tags the row whose version equals the current latest meta; with no
                        // latest meta, no row is tagged.
                        val latestMeta = latest
                        Text(
                            "v${item.version}" + if (latestMeta != null && item.version == latestMeta.version) " · 最新" else "",
                            color = colors.text,
                            style = Jdd.type.cardTitle,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            "${formatTime(item.createdAt)} · ${item.recordCount} 条 · ${formatSize(item.size)}",
                            color = colors.text3,
                            style = Jdd.type.caption,
                        )
                    }
                    // Restoring from the sheet closes it and routes through the same confirm
                    // dialog as the restore row, so no restore starts from the sheet directly.
                    TextButton(
                        onClick = {
                            showVersions = false
                            restoreTarget = item
                        },
                        enabled = !busy,
                    ) {
                        // Only the row matching restoringVersion shows the in-progress label,
                        // while every row's button is disabled as long as busy is true.
                        Text(
                            if (restoringVersion == item.version) "恢复中…" else "恢复",
                            color = colors.blueDeep,
                            style = Jdd.type.button,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text("恢复前会再次显示版本与时间供确认。", color = colors.text3, style = Jdd.type.caption)
        }
    }

    if (showUnlock) {
        // These are remembered inside the if, so they are forgotten when the dialog leaves
        // composition; each opening starts with an empty password, no error and unlocking false.
        val unlockPasswordState = remember { mutableStateOf("") }
        var unlockPassword by unlockPasswordState
        val unlockErrorState = remember { mutableStateOf("") }
        var unlockError by unlockErrorState
        val unlockingState = remember { mutableStateOf(false) }
        var unlocking by unlockingState
        AlertDialog(
            onDismissRequest = {
                if (!unlocking) {
                    showUnlock = false
                    pendingUnlock = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (session != null && !unlocking) {
                            // A blank password is rejected inline and no coroutine starts; only a
                            // non-blank one reaches unlockVault.
                            if (unlockPassword.isBlank()) {
                                unlockError = "请输入账号密码。"
                            } else {
                                scope.launch(Dispatchers.Main) {
                                    // unlocking is raised before the call, which disables the
                                    // password field and blocks dismiss and cancel until it is
                                    // lowered again.
                                    unlocking = true
                                    // The unlock must succeed before the dialog closes; the
                                    // pending action then runs once. A failure leaves the dialog
                                    // open with the action still pending.
                                    unlockVault(session, unlockPasswordState, showUnlockState, pendingUnlockState, unlockErrorState, unlockingState)
                                }
                            }
                        }
                    },
                ) {
                    Text(if (unlocking) "解锁中…" else "解锁", color = colors.blueDeep, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!unlocking) {
                            showUnlock = false
                            pendingUnlock = null
                        }
                    },
                ) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("解锁云端备份", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Column {
                    Text(
                        "备份密钥只存在内存里，重启后需要再输入一次账号密码解锁。密码不会上传。",
                        color = colors.text2,
                        style = Jdd.type.bodySm,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = unlockPassword,
                        onValueChange = {
                            unlockPassword = it
                            unlockError = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !unlocking,
                        label = { Text("账号密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    if (unlockError.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(unlockError, color = colors.danger, style = Jdd.type.bodySm)
                    }
                }
            },
            containerColor = colors.bg,
        )
    }

    val preview = importPreview
    if (preview != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) importPreview = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy) {
                            // preview was captured above, so clearing importPreview closes the
                            // dialog while runImport still receives the parsed file.
                            importPreview = null
                            runImport(scope, busyState, context, repository, versionName, store, records, busyLabelState, settings, snapshotState, preview)
                        }
                    },
                ) {
                    Text("开始导入", color = colors.blueDeep, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!busy) importPreview = null }) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("导入备份？", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Text("${preview.name}\n将导入 ${preview.count} 条票根", color = colors.text2, style = Jdd.type.bodySm)
            },
            containerColor = colors.bg,
        )
    }

    val target = rollbackTarget
    if (target != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) rollbackTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy) {
                            // target is the captured snapshot, so clearing rollbackTarget closes
                            // the dialog without losing what runRollback needs.
                            rollbackTarget = null
                            runRollback(scope, busyState, busyLabelState, repository, store, target, snapshotState, context, records, versionName)
                        }
                    },
                ) {
                    Text("确认回滚", color = colors.blueDeep, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!busy) rollbackTarget = null }) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("回滚上次导入？", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Text(
                    "将把本机数据恢复到 ${formatTime(target.at)} 导入之前的状态。",
                    color = colors.text2,
                    style = Jdd.type.bodySm,
                )
            },
            containerColor = colors.bg,
        )
    }

    if (showClearConfirm) {
        // Confirm calls onClearAll first and then closes; the counts in the text come from records
        // and the collected plans at the time of composition.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onClearAll()
                        showClearConfirm = false
                    },
                ) {
                    Text("确认清除", color = colors.danger, style = Jdd.type.button)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text("取消", color = colors.text2, style = Jdd.type.button)
                }
            },
            title = {
                Text("清除全部数据？", color = colors.text, style = Jdd.type.detailTitle)
            },
            text = {
                Text(
                    "将删除本机 ${records.size} 条票根与 ${plans.size} 个计划，此操作无法撤销。",
                    color = colors.text2,
                    style = Jdd.type.bodySm,
                )
            },
            containerColor = colors.bg,
        )
    }
}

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

private fun showToast(context: Context, message: String) {
    // Uses the long toast duration.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

// Ignores a cancelled pick and a pick made while an import is already running.
private fun onImportPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    isImporting: MutableState<Boolean>,
    preview: MutableState<ImportPreview?>,
    context: Context,
    repository: RecordRepository,
    busyLabel: MutableState<String>,
    uri: Uri?,
) {
    if (uri == null) return
    // Read before launching, so a pick made while isImporting is true starts no coroutine at all.
    // The same state is then handed to importBackup.
    if (readFlag9(isImporting)) return
    scope.launch(Dispatchers.Main) {
        // preview changes only when importBackup has read a usable file. Until then preview keeps
        // its previous value, which may be null.
        importBackup(context, uri, repository, isImporting, busyLabel, preview)
    }
}

// Restores one cloud version (null = latest) into the local store and reports the counts.
private fun runRestore(
    session: CloudSession?,
    onBack: () -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    restoringVersionState: MutableState<Int?>,
    busyLabelState: MutableState<String>,
    repository: CloudBackupRepository,
    settings: SettingsStore,
    latestMetaState: MutableState<CloudBackupMeta?>,
    ctx: Context,
    target: CloudBackupMeta?,
) {
    // Delegated locals let the coroutine below write the passed states as if they were plain vars.
    var busy by busyState
    var restoringVersion by restoringVersionState
    var busyLabel by busyLabelState
    var latestMeta by latestMetaState
        // Without a session this calls onBack and returns before busy is checked or changed.
        val s = session ?: run {
            onBack()
            return
        }
        if (busy) return
        scope.launch(Dispatchers.Main) {
            // The three states are set together here and reset together in finally, so the sheet's
            // row label and the backup row's progress text clear on success and failure alike.
            busy = true; restoringVersion = target?.version; busyLabel = "正在下载并合并…"
            try {
                // The key is read again when the job runs; if it is gone, the CloudException lands
                // in the catch below and is reported through readable.
                val sessionDek = CloudApi.dek ?: throw CloudException("LOCKED", "请先解锁云端备份")
                val result = repository.restore(
                    token = s.token,
                    userId = s.user.id,
                    dek = sessionDek,
                    version = target?.version,
                )
                // Overwrite local profile only when the backup actually carries
                // one; otherwise keep what the user already has.
                if (result.profileName.isNotBlank() || result.profileAvatar.isNotBlank()) {
                    // Example: the backup has a name and a blank avatar, so the name comes from
                    // the backup and the avatar is re-read from settings; setProfile always
                    // receives both values.
                    val name = settings.profileName.first()
                    val avatar = settings.profileAvatar.first()
                    settings.setProfile(
                        name = result.profileName.ifBlank { name },
                        avatar = result.profileAvatar.ifBlank { avatar },
                    )
                }
                // If the refresh fails or returns null, the previous latest meta is kept rather
                // than cleared, so the status row does not fall back to its loading text.
                latestMeta = runCatching { CloudApi.backupMeta(s.token) }.getOrNull() ?: latestMeta
                // Example: skipped = 2 appends a note with that count; skipped = 0 appends
                // nothing.
                val skipNote =
                    if (result.skipped > 0) " · 跳过 ${result.skipped} 条无法识别的记录" else ""
                toast(
                    ctx,
                    "已恢复 v${result.meta.version}：新增 ${result.added} · 更新 ${result.updated} · 删除 ${result.removed}$skipNote",
                )
            } catch (e: Exception) {
                toast(ctx, readable(e, "恢复失败"))
            } finally {
                busy = false; restoringVersion = null; busyLabel = ""
            }
        }
    }

// Cloud backup section: loading the list of saved versions in the background, and the
// rows that let the user back up, restore, browse or delete cloud copies.
@Composable
private fun CloudBackupRows(
    session: CloudSession?,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    store: SettingsStore,
    repo: CloudBackupRepository,
    context: Context,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    backupMeta: MutableState<CloudBackupMeta?>,
    cloudEmpty: MutableState<Boolean>,
    pendingAfterDek: MutableState<(() -> Unit)?>,
    needDekDialog: MutableState<Boolean>,
    restoreMeta: MutableState<CloudBackupMeta?>,
    versions: MutableState<List<CloudBackupMeta>>,
    versionsOpen: MutableState<Boolean>,
    confirmDeleteCloud: MutableState<Boolean>,
) {
    // Read once per composition and shared by both subtitles and the check for the delete row.
    val meta = backupMeta.value
    // Branch order matters: logged out first, then a known backup, then a confirmed empty cloud;
    // anything else, including the first composition, reads as still loading.
    val backupSub = when {
        session == null -> "未登录 · 点此去登录"
        meta != null -> "最新 v${meta.version} · ${formatTime(meta.createdAt)} · ${meta.recordCount} 条"
        cloudEmpty.value -> "云端还没有备份，先上传一份"
        else -> "正在读取云端状态…"
    }
    // A tap while logged out goes straight to login; otherwise the upload goes through requireDek,
    // so without the key it is parked behind the unlock dialog.
    val doBackup: () -> Unit = {
        if (session == null) {
            onLogin()
        } else {
            requireDek(pendingAfterDek, needDekDialog) {
                runBackup(session, onLogin, scope, busy, store, repo, busyLabel, backupMeta, context)
            }
        }
    }
    // busy is shared, so this title shows the label of whichever long operation is running, not
    // only uploads.
    ProfileRow(Lucide.cloud, if (busy.value) busyLabel.value else "备份到云端", backupSub, doBackup)

    val restoreSub = when {
        session == null -> "未登录 · 点此去登录"
        meta == null && cloudEmpty.value -> "云端还没有备份"
        meta != null -> "合并最新版本，恢复前会显示版本与时间"
        else -> "正在读取云端状态…"
    }
    // Reads backupMeta at tap time rather than the meta read during composition. With no backup it
    // only toasts; with one, the confirm dialog opens only once the key is available.
    val doRestoreCloud: () -> Unit = {
        if (session == null) {
            onLogin()
        } else {
            val target = backupMeta.value
            if (target == null) {
                toast(context, "云端还没有备份，先点「备份到云端」")
            } else {
                requireDek(pendingAfterDek, needDekDialog) {
                    restoreMeta.value = target
                }
            }
        }
    }
    ProfileRow(Lucide.download, "从云端恢复", restoreSub, doRestoreCloud)

    val historySub = if (session == null) "未登录 · 点此去登录" else "查看全部备份并逐版本恢复"
    // The version list is fetched only after the key check, through the same parking path as the
    // other cloud actions.
    val doLoadVersions: () -> Unit = {
        if (session == null) {
            onLogin()
        } else {
            requireDek(pendingAfterDek, needDekDialog) {
                loadVersions(session, onLogin, scope, busy, busyLabel, versions, versionsOpen, context)
            }
        }
    }
    ProfileRow(Lucide.calendar, "历史版本", historySub, doLoadVersions)

    // 仅在该账号已有云端备份时提供「删除云端备份」（同样需先解锁密钥）
    if (session != null && meta != null) {
        val doDeleteCloud: () -> Unit = {
            requireDek(pendingAfterDek, needDekDialog) {
                confirmDeleteCloud.value = true
            }
        }
        ProfileRow(
            Lucide.trash, "删除云端备份",
            "删除该账号全部历史备份，本机数据不受影响",
            doDeleteCloud, danger = true,
        )
    }
}

/**
 * The sheet opens only after a successful fetch, even when the list is empty; on failure the error
 * is toasted and the sheet stays closed. busy covers the fetch, so other guarded actions return
 * early until it ends.
 */
private fun loadVersions(
    session: CloudSession?,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String>,
    versions: MutableState<List<CloudBackupMeta>>,
    versionsOpen: MutableState<Boolean>,
    context: Context,
) {
    if (session == null) { onLogin(); return }
    if (busy.value) return
    scope.launch(Dispatchers.Main) {
        busy.value = true; busyLabel.value = "正在读取版本列表…"
        try {
            val list = CloudApi.backupVersions(session.token)
            versions.value = list
            versionsOpen.value = true
        } catch (e: Exception) {
            toast(context, readable(e, "读取版本失败"))
        } finally {
            busy.value = false; busyLabel.value = ""
        }
    }
}

/**
 * A CloudException message is used as it is, even when blank, and the fallback is used only when
 * it is null; for other exceptions a blank message also falls back. Example: an exception with an
 * empty message that is not a CloudException yields the fallback text.
 */
internal fun readable(e: Exception, fallback: String): String = when (e) {
    is CloudException -> e.message ?: fallback
    else -> e.message?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * at is taken as milliseconds since the epoch, as Date expects; zero or negative returns the
 * unknown-time text. The pattern gives minute precision in the device's default time zone.
 */
private fun formatTime(at: Long): String {
    if (at <= 0L) return "时间未知"
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return fmt.format(Date(at))
}

/**
 * Uses binary units with one decimal place: 512 gives "512 B", 1536 gives 1536 / 1024 = "1.5 KB",
 * and 3145728 gives "3.0 MB". Locale.US keeps the decimal point a dot on every device.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    if (bytes < 1024) return "$bytes B"
    if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f)
    return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
}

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
    snapshot: MutableState<BackupFiles.Snapshot?>,
    preview: ImportPreview,
) {
    // Returns without doing anything while another operation holds busy.
    if (importBusy.value) return
    scope.launch(Dispatchers.Main) {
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
            // A preview with zero records skips importJson, so a file carrying only plans or a
            // profile still reaches the plan and profile steps.
            val result = if (preview.count > 0) repository.importJson(preview.text)
            else ImportResult(0, null)
            // A record import error stops here: plans and profile are left untouched and the
            // snapshot is not re-read, although the pre-import backup above was already written.
            if (result.error != null) {
                toast(context, "导入失败：${result.error}")
            } else {
                // A null from extractPlans skips the merge; the merged count is converted to Int
                // and added to the toast only when it is above zero.
                val planCount = BackupFiles.extractPlans(preview.text)?.let { planStore.mergeJson(it).toInt() } ?: 0
                // Restore the profile name and avatar if the backup has them;
                // a blank value keeps the current one.
                BackupFiles.extractProfile(preview.text)?.let { (title, avatar) ->
                    val nextTitle = title.ifBlank { settings.profileName.first() }
                    val nextAvatar = avatar.ifBlank { settings.profileAvatar.first() }
                    settings.setProfile(nextTitle, nextAvatar)
                }
                // The snapshot is re-read on the IO dispatcher and stored, which updates the
                // rollback row's subtitle.
                val refreshed = withContext(Dispatchers.IO) { readImportSnapshot(context) }
                setSnapshot(snapshot, refreshed)
                toast(
                    context,
                    "导入完成：新增 ${result.added} · 更新 ${result.updated}" +
                        (if (planCount > 0) " · 计划 $planCount" else ""),
                )
            }
        } catch (e: Exception) {
            toast(context, "导入失败：${e.message?.takeIf { it.isNotBlank() } ?: "未知错误"}")
        } finally {
            // Reset in finally, so both error paths, the toast-only error branch and success all
            // leave the screen idle.
            setBusy(importBusy, false)
            setBusyLabel(busyLabel, "")
        }
    }
}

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
    // Returns without doing anything while another operation holds busy.
    if (busy.value) return
    scope.launch(Dispatchers.Main) {
        busy.value = true; busyLabel.value = "正在回滚…"
        var clearedFrom: String? = null
        try {
            // Before wiping the live set, write a backup of what's there right now,
            // so a rollback can itself be undone.
            val expected = repo.previewCount(snapshot.recordsJson)
            val currentJson = repo.exportJson(appVersion)
            BackupFiles.write(context, currentJson, planStore.rawJson(), currentRecords.size)
            // clearedFrom is set just before the clear, so the catch below re-imports records only
            // once the clear may have run; an exception thrown earlier leaves the data untouched
            // and nothing is re-imported.
            clearedFrom = currentJson
            repo.clear()
            val result = if (expected > 0) repo.importJson(snapshot.recordsJson) else ImportResult(0, null)
            if (result.error != null) {
                // Re-import the pre-rollback records so we never leave a half-restored set.
                repo.importJson(currentJson)
                toast(context, "回滚失败：${result.error}")
            } else {
                // Plans are replaced wholesale only when the snapshot carries plans text;
                // otherwise the current plans stay as they are while the records are swapped.
                if (snapshot.plansJson.isNotBlank()) { planStore.replaceAll(snapshot.plansJson) }
                snapshotState.value = withContext(Dispatchers.IO) { readRollbackSnapshot(context) }
                val planNote = if (snapshot.plansJson.isNotBlank()) " · 计划已恢复" else ""
                // The count shown is the one reported by the import result.
                toast(context, "已回滚到 ${formatTime(snapshot.at)} 的快照 · ${result.count} 条$planNote")
            }
        } catch (e: Exception) {
            // Once the live set was cleared, put the pre-rollback records back before reporting.
            clearedFrom?.let { json -> runCatching { repo.clear(); repo.importJson(json) } }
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
    // The key check is synchronous: with a key the action runs immediately on the caller's thread.
    // Without one, only a single action is parked, and a later call replaces an earlier one.
    if (CloudApi.dek != null) action() else { pendingAction.value = action; dekDialogOpen.value = true }
}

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
    // Checked only after the session check, so a tap while logged out always reaches the login
    // path.
    if (busy.value) return
    scope.launch(Dispatchers.Main) {
        busy.value = true; busyLabel.value = "正在加密上传…"
        try {
            // The key is read again when the job runs, not when the tap was made, so a key dropped
            // in between is reported as a locked error.
            val dek = CloudApi.dek ?: throw CloudException("LOCKED", "请先解锁云端备份")
            val profileName = settings.profileName.first()
            val profileAvatar = settings.profileAvatar.first()
            val result = repository.push(session.token, session.user.id, dek, profileName, profileAvatar)
            // The returned meta becomes latest directly, so the status row shows the new version
            // without another fetch; a non-null meta takes priority over cloudEmpty in both
            // subtitles.
            latest.value = result.meta
            toast(context, "已备份 v${result.meta.version} · ${result.recordCount} 条 · ${formatSize(result.meta.size)}")
        } catch (e: Exception) {
            toast(context, readable(e, "备份失败"))
        } finally {
            busy.value = false; busyLabel.value = ""
        }
    }
}

/**
 * Builds the three local backup rows; each one checks busy before doing anything.
 */
@Composable
private fun dataHubActions(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    repository: RecordRepository,
    planStore: PlanStore,
    versionName: String,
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
                // busy is raised before launching, so a second tap before the coroutine starts is
                // ignored; exportBackup receives the same state object.
                setBusy(busy, true)
                scope.launch(Dispatchers.Main) {
                    exportBackup(
                        context, repository, planStore, versionName, settingsStore, busy,
                    )
                }
            }
        },
    )
    // The picker opens only when idle; the MIME list ends with a wildcard so files saved under
    // other types can still be picked, and importBackup checks the content afterwards.
    ProfileRow(
        icon = Lucide.upload, title = "导入备份 JSON", sub = "与网页端 / 5.5 备份互通，导入前自动快照",
        onClick = {
            if (!isBusy(busy)) importLauncher.launch(
                arrayOf("application/json", "text/plain", "*/*"),
            )
        },
    )
    // The subtitle comes from the current snapshot state, so it changes after an import or a
    // rollback re-reads it.
    ProfileRow(
        icon = Lucide.rotateCcw, title = "回滚上次导入",
        sub = lastSnapshot(snapshot)?.let {
            "恢复到 ${formatTime(it.at)} 的自动快照 · ${it.count} 条"
        } ?: "尚未导入过备份，暂无快照",
        onClick = {
            if (!isBusy(busy)) {
                // Setting rollbackSnapshot only opens the rollback confirm dialog in
                // DataHubScreen; nothing is changed on disk here.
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
    // An empty list toasts and returns before busy is raised, so an export that has nothing to
    // write never marks the screen busy.
    if (records.isEmpty()) { Toast.makeText(context, "还没有票根可以导出", Toast.LENGTH_SHORT).show(); return }
    setBusy(busy, true)
    scope.launch(Dispatchers.Main) { exportCsv(context, records, busy) }
}

/** 导出日历：日期中至少含 8 位数字的票根才计入，一张都没有时只提示。 */
private fun exportCalendarAction(
    records: List<TicketRecord>, context: Context,
    scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>,
) {
    if (isBusy(busy)) return
    // Digits are counted anywhere in the string, so separators do not matter; a null date counts
    // as empty. A value holding only six digits is left out of the count.
    val dated = records.count { it.date.orEmpty().count(Char::isDigit) >= 8 }
    if (dated == 0) {
        Toast.makeText(context, "没有带日期的票根，暂时无法生成日历", Toast.LENGTH_SHORT).show()
        return
    }
    setBusy(busy, true)
    // dated is passed along, so the success toast reports the count made here rather than a number
    // returned by the export.
    scope.launch(Dispatchers.Main) { exportBackupToast(context, records, busy, dated) }
}

// ---- 加密云备份：账号密码派生密钥加密（AES-GCM），服务端只存密文 ----

@Composable
private fun LazyItemScope.cloudSummaryItem(
    records: List<TicketRecord>,
    p: JddPalette,
    cloudSession: CloudSession?,
    plans: State<List<TravelPlan>>,
) {
    // The second line appears only while signed in; the counts come from the passed records and
    // the plans State read inside this item.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("当前 ${records.size} 张票根 · ${plans.value.size} 份计划；导出写入系统「下载/迹点点」。", color = p.text3, style = Jdd.type.caption)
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
    onBack: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    cloudBackupRepository: CloudBackupRepository,
    settingsStore: SettingsStore,
    restoringVersion: MutableState<Int?>,
    busyLabel: MutableState<String>,
    latestMeta: MutableState<CloudBackupMeta?>,
    context: Context,
) {
    // Clearing pickedVersion is what closes the confirm dialog; runRestore then makes its own
    // session and busy checks.
    setCloudMeta(pickedVersion, null)
    runRestore(
        session = cloudSession,
        onBack = onBack,
        scope = scope, busyState = busy,
        restoringVersionState = restoringVersion, busyLabelState = busyLabel,
        repository = cloudBackupRepository, settings = settingsStore,
        latestMetaState = latestMeta,
        ctx = context,
        target = version,
    )
}

/** Export the records as an .ics file and toast the outcome either way. */
private suspend fun exportBackupToast(
    context: Context,
    records: List<TicketRecord>,
    busy: MutableState<Boolean>,
    dated: Int,
) {
    // A null result from BackupExport.ics becomes the failure text; otherwise the returned value
    // is put after the count. busy is cleared before the toast in both cases.
    val display =
        BackupExport.ics(context, records)?.let { "已导出 $dated 个日程到 $it" } ?: "导出失败：存储不可写"
    busy.value = false
    Toast.makeText(context, display, Toast.LENGTH_LONG).show()
}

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
    // busy is raised here, inside the coroutine; onImportPicked has already checked it before
    // launching.
    busy.value = true
    busyLabel.value = "正在读取备份…"
    try {
        // The whole document is read into memory and decoded as UTF-8; a null stream gives null
        // text, which is handled the same as an empty file.
        val text = kotlinx.coroutines
            .withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use {
                        it.readBytes().toString(Charsets.UTF_8)
                    }
                }

        if (text.isNullOrBlank()) {
            toast(context, "导入失败：文件是空的")
            // Early returns still pass through finally, so busy and its label are cleared on these
            // paths too.
            return
        }
        // The record count is worked out on the default dispatcher and later shown in the import
        // dialog and used by runImport to decide whether records are imported.
        val incoming = kotlinx.coroutines.withContext(Dispatchers.Default) { repo.previewCount(text) }
        // A backup is usable if it has records, plans or a profile.
        val hasPlans = BackupFiles.extractPlans(text) != null ||
            BackupFiles.extractProfile(text) != null
        // Example: zero records but a profile section is accepted; zero records with no plans and
        // no profile is rejected with a toast.
        if (incoming <= 0 && !hasPlans) {
            toast(context, "导入失败：备份里没有可识别的票根或计划")
            return
        }
        val meta = BackupFiles.meta(text)
        val displayName = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // runCatching turns a failing query into null, so a provider that cannot report a name
            // falls back to the generic label instead of failing the import.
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
        // The preview is set only after every check passed; a non-null value opens the import
        // confirm dialog in DataHubScreen.
        importPreview.value = ImportPreview(
            if (displayName.isNullOrBlank()) "备份文件" else displayName,
            text,
            incoming,
            meta.first,
            meta.second,
        )
    } catch (e: Exception) {
        toast(context, "导入失败：${e.message?.takeIf { it.isNotBlank() } ?: "无法读取文件"}")
    } finally {
        busy.value = false
        busyLabel.value = ""
    }
}

/**
 * Returns the current snapshot; the rollback row reads it both for its subtitle and again at tap
 * time.
 */
private fun lastSnapshot(state: MutableState<BackupFiles.Snapshot?>) = state.value

private fun setSnapshot(state: MutableState<BackupFiles.Snapshot?>, value: BackupFiles.Snapshot?) {
    state.value = value
}

/**
 * Used with null to close the restore confirm dialog.
 */
private fun setCloudMeta(state: MutableState<CloudBackupMeta?>, value: CloudBackupMeta?) {
    state.value = value
}

private fun setBusyLabel(state: MutableState<String>, value: String) {
    state.value = value
}
