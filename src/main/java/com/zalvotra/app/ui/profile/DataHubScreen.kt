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

/**
 * This screen covers cloud backup and restore, local backup export and import with rollback, CSV
 * and ICS export, and clearing all data. Long operations run in the composition scope and take
 * turns through the busy flag.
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
    val scope = rememberCoroutineScope()
    val store = remember { PlanStore(context) }
    val settings = remember { SettingsStore(context) }
    val repository = remember { RecordRepository(JddDatabase.get(context).records()) }
    val backupRepository = remember { CloudBackupRepository(context, repository) }
    val plans by store.plans.collectAsState(initial = emptyList())
    var showClearConfirm by remember { mutableStateOf(false) }
    // One flag is shared by every long-running operation. Each launch clears it in finally, so a
    // failure never leaves the buttons and dialogs locked.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var latest by remember { mutableStateOf<CloudBackupMeta?>(null) }
    var metaLoaded by remember { mutableStateOf(false) }
    var versions by remember { mutableStateOf<List<CloudBackupMeta>?>(null) }
    var showVersions by remember { mutableStateOf(false) }
    var restoreTarget by remember { mutableStateOf<CloudBackupMeta?>(null) }
    var restoringVersion by remember { mutableStateOf<Int?>(null) }
    var showUnlock by remember { mutableStateOf(false) }
    // This holds the cloud action waiting for the backup key. Every cancel path nulls it, so a
    // later unlock cannot run an old action.
    var pendingUnlock by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showDeleteCloud by remember { mutableStateOf(false) }
    // This is the pre-import state used by the rollback row. It is read from disk on first
    // composition, so rollback stays available after leaving and reopening this screen.
    var snapshot by remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    var importPreview by remember { mutableStateOf<ImportPreview?>(null) }
    var rollbackTarget by remember { mutableStateOf<BackupFiles.Snapshot?>(null) }

    LaunchedEffect(Unit) {
        // Reading the snapshot touches storage, so it runs on the IO dispatcher.
        snapshot = withContext(Dispatchers.IO) { BackupFiles.loadSnapshot(context) }
    }
    // OpenDocument yields null when the picker is cancelled.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            message = "未选择恢复文件。"
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            run {
                    busy = true
                    try {
                        val text = withContext(Dispatchers.IO) { BackupFiles.readBackupText(context, uri) }
                        // Nothing is applied here. The text and its summary are held for the
                        // confirm dialog, and only "开始导入" imports them.
                        importPreview = ImportPreview("本地文件", text, AppBackupCodec.summarize(text))
                    } catch (throwable: Throwable) {
                        // This falls back to a generic text when the exception carries no message.
                        // The same pattern is used in every catch below.
                        message = throwable.message ?: "读取本地备份失败。"
                    } finally {
                        busy = false
                    }
                }
        }
    }
    val token = session?.token
    // This is keyed on the token, so the cloud status is fetched again when the account changes or
    // the user logs out. A failed fetch is swallowed by runCatching and shows the same as having
    // no backup. metaLoaded is set either way.
    LaunchedEffect(token) {
        if (session == null) {
            latest = null
            metaLoaded = true
        } else {
            latest = runCatching { CloudApi.backupMeta(session.token) }.getOrNull()
            metaLoaded = true
        }
    }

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
            ProfileGroup("云端备份", "CLOUD") {
                if (session == null) {
                    ProfileRow(Lucide.cloud, "登录后启用云端备份", "备份在本机加密后上传", onOpenAccount)
                } else {
                    // Cloud actions need the in-memory backup key; ask for the password first when it is missing.
                    val withBackupKey: (() -> Unit) -> Unit = { action ->
                        if (CloudApi.hasBackupKey()) {
                            action()
                        } else {
                            pendingUnlock = action
                            showUnlock = true
                        }
                    }
                    // Copying delegated state into a local val allows the null check to
                    // smart-cast.
                    val latestMeta = latest
                    ProfileRow(
                        Lucide.upload,
                        "立即备份到云端",
                        when {
                            // This check must come before the null test, otherwise "no backup"
                            // would show while the first fetch is still running.
                            !metaLoaded -> "正在读取云端状态…"
                            latestMeta == null -> "云端还没有备份"
                            else -> "最新 v${latestMeta.version} · ${formatTime(latestMeta.createdAt)}"
                        },
                        {
                            if (!busy) {
                                withBackupKey {
                                    scope.launch {
                                        busy = true
                                        try {
                                            // upload returns the new metadata. Storing it updates
                                            // the subtitle and makes restore target the version
                                            // just uploaded.
                                            latest = backupRepository.upload(session.token)
                                            message = "云端备份已完成。"
                                        } catch (throwable: Throwable) {
                                            message = throwable.message ?: "云端备份失败。"
                                        } finally {
                                            busy = false
                                        }
                                    }
                                }
                            }
                        },
                    )
                    ProfileRow(
                        Lucide.download,
                        "从云端恢复",
                        "恢复最近一次云端备份",
                        {
                            // Restore only proceeds once latest is known. It stays null when there
                            // is no backup or the status fetch failed, and then a tap does
                            // nothing.
                            val target = latest
                            if (!busy && target != null) {
                                // The backup key is required before the confirm dialog opens, not
                                // when restore starts.
                                withBackupKey { restoreTarget = target }
                            }
                        },
                    )
                    ProfileRow(
                        Lucide.calendar,
                        "历史版本",
                        "查看云端保留的备份版本",
                        {
                            if (!busy) {
                                scope.launch {
                                    busy = true
                                    try {
                                        // The list is fetched again each time the sheet is opened,
                                        // and it needs only the token, not the backup key.
                                        versions = CloudApi.backupVersions(session.token)
                                        showVersions = true
                                    } catch (throwable: Throwable) {
                                        message = throwable.message ?: "读取历史版本失败。"
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                        },
                    )
                    ProfileRow(
                        Lucide.trash,
                        "删除云端备份",
                        "删除该账号在云端的全部版本",
                        { showDeleteCloud = true },
                        true,
                    )
                }
                // message is shared by cloud, import and rollback actions, and the last one to
                // finish wins. It is shown inside the cloud group even for local actions.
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
                ProfileRow(
                    Lucide.fileOutput,
                    "导出备份文件",
                    "票根、计划与设置（JSON）",
                    {
                        if (!busy) {
                            scope.launch {
                                busy = true
                                try {
                                    // The file is written on the IO dispatcher. Sharing then
                                    // starts on the main thread.
                                    val file = withContext(Dispatchers.IO) {
                                        BackupFiles.exportBackup(context, repository, store, settings, versionName)
                                    }
                                    BackupFiles.share(context, file)
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                )
                ProfileRow(
                    Lucide.download,
                    "从备份文件导入",
                    "导入前先预览内容",
                    {
                        if (!busy) {
                            // This MIME list is broad, so backup files saved under a generic type
                            // can still be picked.
                            importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                        }
                    },
                )
                // This is a local copy for the smart cast. The rollback row appears only while a
                // snapshot exists.
                val lastImport = snapshot
                if (lastImport != null) {
                    ProfileRow(
                        Lucide.download,
                        "回滚上次导入",
                        "恢复到导入前的本机数据",
                        { if (!busy) rollbackTarget = lastImport },
                    )
                }
            }
        }

        item {
            ProfileGroup("导出", "EXPORT") {
                ProfileRow(
                    Lucide.upload,
                    "导出表格文件",
                    "按票根逐行整理（CSV）",
                    {
                        scope.launch {
                            busy = true
                            try {
                                val file = withContext(Dispatchers.IO) { ExportFiles.writeCsv(context, records) }
                                ExportFiles.share(context, file, "text/csv")
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
                ProfileRow(
                    Lucide.calendar,
                    "导出日历文件",
                    "把行程写进系统日历（ICS）",
                    {
                        scope.launch {
                            busy = true
                            try {
                                val file = withContext(Dispatchers.IO) { ExportFiles.writeIcs(context, records) }
                                ExportFiles.share(context, file, "text/calendar")
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
            }
        }

        item {
            ProfileGroup("危险操作", "DANGER") {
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
            // This status line counts the records passed in and the plans from PlanStore, and
            // notes when no one is logged in.
            Text(
                "本机 ${records.size} 条票根 · ${plans.size} 个计划" + if (session == null) " · 未登录" else "",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                color = colors.text3,
                style = Jdd.type.caption,
            )
        }

        item {
            ProfileFoot("TraceDot · V$versionName 预览版")
        }
    }

    val meta = restoreTarget
    if (meta != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) restoreTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (session == null) {
                            restoreTarget = null
                            onOpenAccount()
                        } else if (!busy) {
                            scope.launch {
                                busy = true
                                // This lets the version list mark the row being restored as
                                // "恢复中…". It is reset in finally.
                                restoringVersion = meta.version
                                try {
                                    val restored = backupRepository.restore(session.token, meta.version)
                                    message = "已从云端 v${meta.version} 恢复 $restored 条。"
                                    // The dialog closes only on success. After a failure it stays
                                    // open with the error message, so the user can retry.
                                    restoreTarget = null
                                } catch (throwable: Throwable) {
                                    message = throwable.message ?: "云端恢复失败。"
                                } finally {
                                    restoringVersion = null
                                    busy = false
                                }
                            }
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
                            scope.launch {
                                busy = true
                                try {
                                    CloudApi.deleteBackups(session.token)
                                    // Clearing both leaves the restore row inert and makes the
                                    // version sheet show as empty until new data is fetched.
                                    latest = null
                                    versions = null
                                    message = "云端备份已删除。"
                                    // The dialog closes only after the delete succeeds. After a
                                    // failure it stays open to show the error.
                                    showDeleteCloud = false
                                } catch (throwable: Throwable) {
                                    message = throwable.message ?: "删除云端备份失败。"
                                } finally {
                                    busy = false
                                }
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
        // A list that was never fetched or was cleared after deletion is shown as empty.
        val versionList = versions ?: emptyList()
        JddBottomSheet(
            { showVersions = false },
            "历史版本",
            "云端最多保留 3 个版本；恢复同样按记录时间合并。",
        ) {
            if (versionList.isEmpty()) {
                Text("云端还没有备份版本。", color = colors.text2, style = Jdd.type.bodySm)
            }
            versionList.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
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
                    // Restoring from the sheet closes it and reuses the same confirm dialog as the
                    // main restore row.
                    TextButton(
                        onClick = {
                            showVersions = false
                            restoreTarget = item
                        },
                        enabled = !busy,
                    ) {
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
        // This state is remembered inside the if, so it is dropped when the dialog closes. Each
        // time the dialog opens, the password and error start empty.
        var unlockPassword by remember { mutableStateOf("") }
        var unlockError by remember { mutableStateOf("") }
        var unlocking by remember { mutableStateOf(false) }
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
                            // A blank password is rejected locally, without a network call.
                            if (unlockPassword.isBlank()) {
                                unlockError = "请输入账号密码。"
                            } else {
                                scope.launch {
                                    unlocking = true
                                    try {
                                        // The unlock must succeed before the dialog closes. The
                                        // stored action is read and cleared before it is invoked,
                                        // so it runs exactly once. A failure leaves the dialog
                                        // open with the action still pending.
                                        CloudApi.unlockBackupKey(session.token, unlockPassword)
                                        showUnlock = false
                                        val action = pendingUnlock
                                        pendingUnlock = null
                                        action?.invoke()
                                    } catch (throwable: Throwable) {
                                        // The error stays inside the unlock dialog rather than in
                                        // the shared message line.
                                        unlockError = throwable.message ?: "解锁失败。"
                                    } finally {
                                        unlocking = false
                                    }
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
                            // The dialog is closed before the launch. The coroutine works from the
                            // captured preview, not from importPreview.
                            importPreview = null
                            scope.launch {
                                busy = true
                                try {
                                    // importBackup hands back the snapshot of the data as it was
                                    // before the import, replacing any earlier one. Rollback
                                    // therefore only undoes the most recent import. If the import
                                    // throws, the previous snapshot is kept.
                                    snapshot = withContext(Dispatchers.IO) {
                                        BackupFiles.importBackup(context, preview, repository, store, settings, records, versionName)
                                    }
                                    message = "导入完成。"
                                } catch (throwable: Throwable) {
                                    message = throwable.message ?: "导入失败。"
                                } finally {
                                    busy = false
                                }
                            }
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
                Text("${preview.source}\n${preview.summary}", color = colors.text2, style = Jdd.type.bodySm)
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
                            // Clearing rollbackTarget closes the dialog at once. The coroutine
                            // keeps using the captured target.
                            rollbackTarget = null
                            scope.launch {
                                busy = true
                                try {
                                    withContext(Dispatchers.IO) {
                                        BackupFiles.rollback(context, target, repository, store, records, versionName)
                                    }
                                    // The snapshot is cleared only after a successful rollback. A
                                    // failed rollback keeps the row available so it can be
                                    // retried.
                                    snapshot = null
                                    message = "已回滚上次导入。"
                                } catch (throwable: Throwable) {
                                    message = throwable.message ?: "回滚失败。"
                                } finally {
                                    busy = false
                                }
                            }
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
                    "将把本机数据恢复到 ${formatTime(target.createdAt)} 导入之前的状态。",
                    color = colors.text2,
                    style = Jdd.type.bodySm,
                )
            },
            containerColor = colors.bg,
        )
    }

    if (showClearConfirm) {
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
