/*
 * Renders a scrolling data-management screen that combines cloud backup, encrypted restore, local
 * file import with a preview step, rollback to an automatic local snapshot, and clearing local
 * data. All state lives in remembered mutable values inside DataHubScreen. Button handlers set a
 * busy flag, launch work on the screen's coroutine scope, and then write results or an error
 * string back, which recomposes the status lines and cards. Restore, import, rollback and clear
 * each go through a nullable field or boolean; while it is set, an AlertDialog asks for
 * confirmation before that work starts. The two local composables, onHeader and onBody, are drawn
 * one after the other in one scrolling column, and the dialogs are emitted after that column.
 */
package com.zalvotra.app.ui.profile

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The screen takes the ticket list and cloud session from the caller. A null session hides the
 * account text and makes every cloud action return early. Local clearing is handed to onClearLocal
 * and is not done here.
 */
@Composable
fun DataHubScreen(
    records: List<TicketRecord>,
    userId: String,
    cloudSession: CloudSession?,
    onBack: () -> Unit,
    onOpenCloud: () -> Unit,
    onClearLocal: () -> Unit,
) {
    // The palette is read once per composition and passed to the private helpers below, so they
    // draw with the same colors as the screen.
    val p = Jdd.palette
    val ctx = LocalContext.current
    // This scope is tied to the composable, so jobs launched from the buttons are cancelled when
    // the screen leaves composition. Their finally blocks still run on cancellation.
    val scope = rememberCoroutineScope()
    // Each store is built once per screen instance through remember, so recompositions reuse the
    // same objects instead of constructing new ones.
    val repository = remember { RecordRepository(ctx) }
    val planStore = remember { PlanStore(ctx) }
    val settings = remember { SettingsStore(ctx) }
    // collectAsState is called without an initial value, which requires plans to be a StateFlow.
    // The State is passed whole to deleteSummary, so the plan count in the clear dialog follows
    // later changes.
    val plans = planStore.plans.collectAsState()

    var cloudMeta by remember { mutableStateOf<CloudBackupMeta?>(null) }
    // Every cloud action except unlock checks cloudBusy and returns early while it is true. Only
    // one of those jobs runs at a time from this screen.
    var cloudBusy by remember { mutableStateOf(false) }
    // Only the header backup clears errorMessage. The other actions leave an earlier message in
    // place, so the status line and the error line can show at the same time.
    var statusText by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    // The password typed in the restore card is also sent by the header backup, unlock, the legacy
    // restore button and the confirmed restore. Whatever is typed there affects all of them.
    var password by remember { mutableStateOf("") }
    var verifying by remember { mutableStateOf(false) }
    var backupList by remember { mutableStateOf<List<CloudBackupMeta>>(emptyList()) }
    // While restoringVersion is non-null, every row restore button is disabled, the matching row
    // reads 恢复中…, and the confirm dialog's dismiss paths do nothing.
    var restoringVersion by remember { mutableStateOf<Int?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    // A non-null selectedBackup is what shows the restore confirmation dialog. Tapping a list row
    // sets it.
    var selectedBackup by remember { mutableStateOf<CloudBackupMeta?>(null) }
    var confirmOpen by remember { mutableStateOf(false) }

    // loadLocalMeta fills snapshotMeta and latestSnapshot from two separate BackupFiles calls. The
    // first feeds the "latest snapshot" line. The second drives the rollback button and the
    // rollback dialog.
    var snapshotMeta by remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    var latestSnapshot by remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    // Setting importPreview or rollbackSnapshot opens its own dialog. importBusy stops either
    // dialog from being dismissed and disables both import buttons.
    var importPreview by remember { mutableStateOf<ImportPreview?>(null) }
    var rollbackSnapshot by remember { mutableStateOf<BackupFiles.Snapshot?>(null) }
    var importBusy by remember { mutableStateOf(false) }
    var clearDialogOpen by remember { mutableStateOf(false) }

    // The picker returns a null uri when it is cancelled, and then nothing happens. The MIME types
    // are supplied by the buttons that launch it.
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // 先读出预览，确认后再真正导入
        scope.launch {
            try {
                // The confirm dialog opens only once importPreview is set. If the read fails,
                // importPreview stays null and errorMessage gets readable's text with the given
                // fallback.
                importPreview = BackupFiles.preview(ctx, uri)
            } catch (e: Exception) {
                errorMessage = readable(e, "无法读取该文件")
            }
        }
    }

    // The auto snapshot is read on the IO dispatcher. latestSnapshot is read on the caller's
    // dispatcher. It is called when the screen opens and after a successful cloud backup.
    suspend fun loadLocalMeta() {
        // withContext moves only the auto-snapshot lookup to the IO dispatcher. It then resumes on
        // the caller's context, so the state write happens there.
        snapshotMeta = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            BackupFiles.latestAutoSnapshot(ctx)
        }
        latestSnapshot = BackupFiles.latestSnapshot(ctx)
    }

    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { loadLocalMeta() }

    // onHeader is a local composable that closes over all the state above. It reads and writes
    // that state directly and recomposes with the parent.
    @Composable
    fun onHeader(ext: Modifier) {
    // The ext modifier is applied to this outer column; the only caller passes a plain Modifier.
    Column(ext) {
  Row(Modifier.fillMaxWidth().background(p.surface).padding(horizontal = Jdd.spacing.md, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    IconReplica(MetaIcon.Back, "返回", p.text2, Modifier.size(22.dp))
                }
                Text("数据中心", Modifier.weight(1f), color = p.text, style = Jdd.type.body, textAlign = TextAlign.Center)
                // The click returns early with no session or while a cloud job runs. Otherwise it
                // sets cloudBusy before launching, so a repeated tap is ignored until the job
                // finishes.
                TextButton(onClick = {
                    if (cloudSession == null || cloudBusy) return@TextButton
                    cloudBusy = true
                    errorMessage = ""
                    statusText = "正在备份到云端…"
                    scope.launch {
                        try {
                            // The backup sends the current password field. After it succeeds, the
                            // list is refetched without a password and local snapshot data is
                            // reloaded. If either of those later steps throws, the catch clears
                            // the success text and shows the failure message.
                            val meta = CloudService.backup(cloudSession, ctx, password)
                            cloudMeta = meta
                            backupList = CloudService.listBackups(cloudSession.accessToken)
                            statusText = "备份成功 · ${formatSize(meta.sizeBytes)}"
                            loadLocalMeta()
                        } catch (e: Exception) {
                            statusText = ""
                            errorMessage = readable(e, "备份失败，请检查网络")
                        } finally { cloudBusy = false }
                    }
                }, enabled = !cloudBusy) { Text("备份", color = if (cloudBusy) p.mutedText else p.blueDeep) }
            }
            // Both lines are drawn only when non-blank, so setting a value to an empty string
            // hides it.
            if (statusText.isNotBlank()) Text(statusText, Modifier.padding(horizontal = Jdd.spacing.md), color = p.text2, style = Jdd.type.bodySm)
            if (errorMessage.isNotBlank()) Text(errorMessage, Modifier.padding(horizontal = Jdd.spacing.md), color = p.text2, style = Jdd.type.bodySm)

            Column(Modifier.fillMaxSize().padding(horizontal = Jdd.spacing.md),
                verticalArrangement = Arrangement.spacedBy(Jdd.spacing.md)) {
                CardDiv(Modifier) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionTitle("入口迁移防丢失", Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp)) {
                        Text("若同时安装过 com.zalvotra.app 与 com.zalvotra.planner，规划与记录可能分散在两个独立数据库。" +
                            " 下方导出个人/导入兼容备份前，请先点「导入其他入口数据」合并记录（即便已升到 1.3.0）。换手机后可再「导入应用备份」恢复。",
                            color = p.text2, style = Jdd.type.bodySm)
                    }
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    // This button launches the same document picker as the button in onBody. Both
                    // lead to the same preview dialog.
                    OutlinedButton(
                        onClick = { importPicker.launch(arrayOf("application/json", "text/json", "text/plain")) },
                        enabled = !importBusy,
                        border = BorderStroke(1.dp, p.line),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // While importBusy is true, the button shows a small spinner in place of
                        // its label.
                        if (importBusy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = p.blueDeep)
                        else Text("导入其他入口数据…", color = p.blueDeep, style = Jdd.type.button)
                    }
                }

                CardDiv(Modifier) {
                    SectionTitle("云端备份")
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    // With no session, the card shows only the login prompt and leaves the CardDiv
                    // content lambda early, skipping the account line and the encryption notice.
                    if (cloudSession == null) {
                        Text("登录后可把明文或加密备份同步到云端。", color = p.text2, style = Jdd.type.bodySm)
                        TextButton(onClick = onOpenCloud) {
                            Text("去登录", color = p.blueDeep, style = Jdd.type.button)
                        }
                        return@CardDiv
                    }
                    Text("账号：${cloudSession.email}", color = p.text2, style = Jdd.type.bodySm)
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp)) {
                        Text("加密备份用 AES-256-GCM（PBKDF2-SHA256 310000 轮）。密码本机保存，恢复时需填写同一密码；个人/导入兼容备份为明文 JSON。",
                            color = p.text2, style = Jdd.type.bodySm)
                    }
                }

                CardDiv(Modifier) {
                    SectionTitle("快速操作")
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Unlike the header backup, this passes an empty string rather than the
                        // typed password. It also leaves errorMessage as it was and does not
                        // reload local snapshots.
                        OutlinedButton(onClick = {
                            if (cloudSession == null || cloudBusy) return@OutlinedButton
                            cloudBusy = true
                            scope.launch {
                                try {
                                    CloudService.backup(cloudSession, ctx, "")
                                    statusText = "已导出应用内个人备份到云端"
                                    backupList = CloudService.listBackups(cloudSession.accessToken)
                                } catch (e: Exception) { errorMessage = readable(e, "导出失败") } finally { cloudBusy = false }
                            }
                        }, enabled = !cloudBusy, border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp)) {
                            Text("把应用内数据转为个人备份", color = p.blueDeep, style = Jdd.type.button)
                        }
                        OutlinedButton(onClick = {
                            if (cloudSession == null || cloudBusy) return@OutlinedButton
                            cloudBusy = true
                            scope.launch {
                                try {
                                    // r.count is shown in the status line as the number of records
                                    // the legacy import reported.
                                    val r = CloudService.importLegacy(cloudSession)
                                    statusText = "导入成功 · ${r.count} 条记录"
                                    // This is the same list refresh as the other actions, written
                                    // with let. A failure here lands in the catch even though the
                                    // import already returned.
                                    CloudService.listBackups(cloudSession.accessToken).let { backupList = it }
                                } catch (e: Exception) { errorMessage = readable(e, "导入失败") } finally { cloudBusy = false }
                            }
                        }, enabled = !cloudBusy, border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp)) {
                            Text("导入旧版备份", color = p.blueDeep, style = Jdd.type.button)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("旧版远端备份支持：票根去重合并 + 版本锁双重保护。", color = p.mutedText, style = Jdd.type.bodySm)
                }

                CardDiv(Modifier) {
                    SectionTitle("恢复加密备份")
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp)) {
                        Text("每台设备的每个版本只能恢复一次。解锁前先「恢复」会列表为空；服务端有冷却期，连续失败过多会临时锁定几分钟。",
                            color = p.text2, style = Jdd.type.bodySm)
                    }
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    // Every keystroke updates password. That also enables or disables the 恢复
                    // button below through its isNotBlank check.
                    OutlinedTextField(value = password, onValueChange = { password = it },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("备份加密密码", color = p.mutedText, style = Jdd.type.bodySm) },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = p.blueDeep, unfocusedBorderColor = p.line,
                            cursorColor = p.blueDeep, focusedTextColor = p.text, unfocusedTextColor = p.text2,
                            focusedContainerColor = p.surface, unfocusedContainerColor = p.surface))
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    // Unlock uses its own verifying flag rather than cloudBusy, so it can run
                    // while a backup or restore is in progress.
                    TextButton(onClick = {
                        if (cloudSession == null || verifying) return@TextButton
                        if (password.isBlank()) { errorMessage = "请输入密码"; return@TextButton }
                        verifying = true
                        scope.launch {
                            try {
                                // The list is replaced by the password-based result first.
                                // describeLatestRaw runs only if that call succeeded. A null
                                // result keeps the previous cloudMeta.
                                backupList = CloudService.listBackups(cloudSession.accessToken, password)
                                val fresh = CloudService.describeLatestRaw(cloudSession.accessToken, password)
                                if (fresh != null) cloudMeta = fresh
                            } catch (e: Exception) {
                                errorMessage = readable(e, "密码错误或远端备份已损坏")
                            } finally { verifying = false }
                        }
                    }, enabled = !verifying, border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp)) {
                        Text(if (verifying) "验证中…" else "解锁", color = p.blueDeep, style = Jdd.type.button)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The button is enabled only when no cloud job runs and the password is not
                    // blank. The handler still checks the session and busy state again.
                    OutlinedButton(onClick = {
                        if (cloudSession == null || cloudBusy) return@OutlinedButton
                        cloudBusy = true
                        scope.launch {
                            try {
                                // The returned value is not read here; only success or failure is
                                // reported.
                                CloudService.importLegacy(cloudSession, password)
                                statusText = "恢复成功"
                            } catch (e: Exception) { errorMessage = readable(e, "恢复失败") } finally { cloudBusy = false }
                        }
                    }, enabled = !cloudBusy && password.isNotBlank(), border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp)) {
                        if (cloudBusy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = p.blueDeep)
                        else Text("恢复", color = p.blueDeep, style = Jdd.type.button)
                    }
                    // The list appears only after a list call returned rows. Each row offers a
                    // restore of that version.
                    if (backupList.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text("云端备份列表（${backupList.size}）", color = p.mutedText, style = Jdd.type.small)
                        backupList.forEach { b ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("v${b.version} · ${b.mode.name} · ${b.savedAt}", color = p.text2, style = Jdd.type.bodySm)
                                    Text("${formatSize(b.sizeBytes)} · hash=${b.sizeBytes > 0}", color = p.mutedText, style = Jdd.type.small)
                                }
                                // Tapping a row only stores the selection; the dialog driven by
                                // selectedBackup asks before any restore starts. All rows are
                                // disabled while restoringVersion is set.
                                TextButton(onClick = { pickerOpen = false; selectedBackup = b },
                                    enabled = restoringVersion == null) {
                                    restoreButtonLabel(b, p, restoringVersion)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun onBody(ext: Modifier) {
        // This column draws the local-data cards: file import, automatic snapshot and rollback,
        // and clearing local data.
        Column(Modifier.fillMaxSize().background(p.bg)) {
            Column(Modifier.fillMaxSize().padding(horizontal = Jdd.spacing.md),
                verticalArrangement = Arrangement.spacedBy(Jdd.spacing.md)) {

                CardDiv(Modifier) {
                    SectionTitle("导入备份")
                    Spacer(Modifier.height(Jdd.spacing.sm))
                    OutlinedButton(onClick = { importPicker.launch(arrayOf("application/json", "text/json", "text/plain")) },
                        enabled = !importBusy, border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp)) {
                        if (importBusy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = p.blueDeep)
                        else Text("选择导入文件…", color = p.blueDeep, style = Jdd.type.button)
                    }
                    Text("支持应用 JSON 备份、旧版个人导出、预览后同 id 覆盖更新。", color = p.mutedText, style = Jdd.type.bodySm)
                }

                CardDiv(Modifier) {
                    SectionTitle("自动备份")
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp)) {
                        Text("每次写入成功后静默保存本地快照，不计入云端 5 版限制。失败只提示，不阻断原操作。",
                            color = p.text2, style = Jdd.type.bodySm)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Delegated state cannot be smart-cast, hence the !! after the null test. Both
                    // reads happen in the same composition pass.
                    if (latestSnapshot != null) Text("回滚候选：${formatTime(latestSnapshot!!.at)} · ${latestSnapshot!!.count} 条", color = p.text2, style = Jdd.type.bodySm)
                    else Text("暂无本地快照。执行一次增删改后将自动保留。", color = p.mutedText, style = Jdd.type.bodySm)
                    // The button only copies the candidate into rollbackSnapshot, which opens the
                    // rollback dialog. It is disabled when there is no candidate.
                    OutlinedButton(onClick = {
                        latestSnapshot?.let { rollbackSnapshot = it }
                    }, enabled = latestSnapshot != null, border = BorderStroke(1.dp, p.line), shape = RoundedCornerShape(12.dp), modifier = Modifier.padding(top = 6.dp)) {
                        Text("回滚上次导入", color = p.blueDeep, style = Jdd.type.button)
                    }
                    // This line is drawn only when the auto-snapshot lookup returned a snapshot.
                    snapshotMeta?.let { s ->
                        Spacer(Modifier.height(4.dp))
                        Text(text = "最近快照：${formatTime(s.at)} · ${s.count} 条", color = p.text2, style = Jdd.type.bodySm)
                    }
                }

                CardDiv(Modifier) {
                    SectionTitle("清空本机数据")
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp)) {
                        Text("仅清除本机票根与计划，不影响云端备份。适合换号或重装前使用。",
                            color = p.text2, style = Jdd.type.bodySm)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The button opens a confirmation only; nothing is deleted until the dialog's
                    // confirm action runs.
                    OutlinedButton(
                        onClick = { clearDialogOpen = true },
                        border = BorderStroke(1.dp, p.line),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("清除本机票根与计划", color = p.text2, style = Jdd.type.button)
                    }
                }
            }
        }
    }

    // The whole screen scrolls as one column. The dialogs below are emitted outside it, so they do
    // not scroll with the content.
    Column(Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState())) {
        onHeader(Modifier)
        onBody(Modifier)
    }

    // 恢复前由用户再确认一次
    selectedBackup?.let { sel ->
        AlertDialog(
            onDismissRequest = { if (restoringVersion == null) { confirmOpen = false; selectedBackup = null } },
            title = { Text("恢复加密备份？", color = p.text, style = Jdd.type.h3) },
            text = {
                Text(
                    "确认恢复到 v${sel.version} 备份？恢复时会先在本地留一份加密快照。合并去重后不会覆盖本地未同步记录。每台设备每个版本只能恢复一次；恢复期间请勿关闭应用。",
                    color = p.text2, style = Jdd.type.bodySm
                )
            },
            confirmButton = {
                Text("确认恢复", color = p.blueDeep, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable {
                        // confirmOpen is cleared first, but the dialog stays on screen until
                        // selectedBackup becomes null inside the launched job.
                        confirmOpen = false
                        // With no session, or while a cloud job runs, the tap is ignored and the
                        // dialog stays open because selectedBackup is still set.
                        if (cloudSession == null) return@clickable
                        if (cloudBusy) return@clickable
                        scope.launch {
                            // The selection is read again inside the job. If the dialog was
                            // dismissed in the meantime, the job ends without restoring.
                            val b = selectedBackup ?: return@launch
                            // Clearing the selection here closes the dialog once the job starts.
                            selectedBackup = null
                            // cloudBusy is set inside the job, not before the launch.
                            // restoringVersion then locks the row buttons for the length of the
                            // restore.
                            cloudBusy = true
                            restoringVersion = b.version
                            try {
                                // The restore sends the typed password and the chosen backup's
                                // metadata. Its outcome is reported by Toast rather than through
                                // statusText.
                                CloudService.restore(cloudSession, ctx, b, password)
                                Toast.makeText(ctx, "恢复成功", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(ctx, readable(e, "恢复失败"), Toast.LENGTH_SHORT).show()
                            } finally {
                                // Both flags are reset in finally, so the row buttons and cloud
                                // actions come back even when the restore throws.
                                cloudBusy = false
                                restoringVersion = null
                            }
                        }
                    }
                )
            },
            dismissButton = {
                Text("取消", color = p.mutedText, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable { if (restoringVersion == null) { confirmOpen = false; selectedBackup = null } })
            }
        )
    }

    // 导入前预览确认
    importPreview?.let { pv ->
        AlertDialog(
            onDismissRequest = { if (!importBusy) importPreview = null },
            title = { Text("确认导入？", color = p.text, style = Jdd.type.h3) },
            text = { importSummary(p, pv) },
            confirmButton = {
                Text("开始导入", color = p.blueDeep, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable {
                        // importPreview is cleared first, which closes the dialog. pv still holds
                        // the preview captured by let and is handed to runImport.
                        importPreview = null
                        runImport(pv)
                    })
            },
            dismissButton = {
                Text("取消", color = p.mutedText, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable { if (!importBusy) importPreview = null })
            }
        )
    }

    // 回滚确认（自动快照）
    rollbackSnapshot?.let { snap ->
        AlertDialog(
            onDismissRequest = { if (!importBusy) rollbackSnapshot = null },
            title = { Text("回滚上次导入？", color = p.text, style = Jdd.type.h3) },
            text = { rollbackSummary(p, snap) },
            confirmButton = {
                Text("确认回滚", color = p.blueDeep, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable {
                        // rollbackSnapshot is cleared to close the dialog. snap keeps the captured
                        // snapshot for runRollback.
                        rollbackSnapshot = null
                        runRollback(snap)
                    })
            },
            dismissButton = {
                Text("取消", color = p.mutedText, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable { if (!importBusy) rollbackSnapshot = null })
            }
        )
    }

    // 清除本机数据确认
    if (clearDialogOpen) {
        // The counts in this dialog come from the records list passed in and the current plan
        // state.
        AlertDialog(
            onDismissRequest = { clearDialogOpen = false },
            title = { Text("清除本机数据？", color = p.text, style = Jdd.type.h3) },
            text = { deleteSummary(records, p, plans) },
            confirmButton = {
                Text("确认清除", color = p.blueDeep, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable {
                        // The dialog closes, then onClearLocal performs the deletion in the
                        // caller. The toast is shown as soon as that call returns; nothing here
                        // checks whether the clearing worked.
                        clearDialogOpen = false
                        onClearLocal()
                        Toast.makeText(ctx, "已清除本机票根与计划", Toast.LENGTH_SHORT).show()
                    }
                )
            },
            dismissButton = {
                Text("取消", color = p.mutedText, style = Jdd.type.bodySm,
                    modifier = Modifier.padding(12.dp).clickable { clearDialogOpen = false })
            }
        )
    }
}

/**
 * The label is chosen by comparing versions. For example, with restoringVersion 3 the v3 row reads
 * 恢复中… and every other row reads 恢复.
 */
@Composable
private fun RowScope.restoreButtonLabel(meta: CloudBackupMeta, p: JddPalette, restoringVersion: Int?) {
    Text(
        if (restoringVersion == meta.version) "恢复中…" else "恢复",
        color = p.blueDeep, style = Jdd.type.button
    )
}

/**
 * Each optional line (version and export time) is appended with its own newline only when its
 * value is non-blank, so a missing field leaves no empty line.
 */
@Composable
private fun importSummary(p: JddPalette, pv: ImportPreview) {
    val extra = buildString {
        val v = pv.version
        if (v.isNotBlank()) append("备份版本：v").append(v).append('\n')
        val at = pv.exportedAt
        // take(19) keeps at most the first 19 characters, and 'T' becomes a space. An ISO-8601
        // date-time therefore loses its fractional seconds and zone suffix, while a shorter value
        // is kept whole.
        if (at.isNotBlank()) append("导出时间：").append(at.take(19).replace('T', ' ')).append('\n')
    }
    // When extra is non-empty it already ends with a newline, and another \n follows it, so a
    // blank line comes before the count.
    Text("文件：${pv.name}\n$extra\n将导入 ${pv.count} 条票根：同 id 覆盖更新，其余新增；备份里带计划与资料时一并恢复。\n\n导入前会自动留一份快照，可在「回滚上次导入」恢复。", color = p.text2, style = Jdd.type.bodySm)
}

@Composable
private fun rollbackSummary(p: JddPalette, snap: BackupFiles.Snapshot) {
    // Whether the text says plans are restored as well depends only on plansJson being non-blank.
    Text("将恢复到 ${formatTime(snap.at)} 的自动快照。\n\n快照记录数：${snap.count} 条${if (snap.plansJson.isNotBlank()) "，计划一并恢复。" else "。"}\n\n当前状态也会先存一份，回滚后还能再回滚回来。", color = p.text2, style = Jdd.type.bodySm)
}

/**
 * The State is taken rather than a plain list, and its value is read here, so this text recomposes
 * when plans change.
 */
@Composable
private fun deleteSummary(ticketList: List<TicketRecord>, p: JddPalette, plans: State<List<TravelPlan>>) {
    // Both numbers are plain sizes: the ticket list passed in and the current plan list.
    Text("将删除 ${ticketList.size} 张票根与 ${plans.value.size} 份计划，且无法恢复。建议先备份到云端或导出一份完整备份。", color = p.text2, style = Jdd.type.bodySm)
}
