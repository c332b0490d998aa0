package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudBackupRepository
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.icons.Lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val meta = backupMeta.value
    val backupSub = when {
        session == null -> "未登录 · 点此去登录"
        meta != null -> "最新 v${meta.version} · ${formatTime(meta.createdAt)} · ${meta.recordCount} 条"
        cloudEmpty.value -> "云端还没有备份，先上传一份"
        else -> "正在读取云端状态…"
    }
    val doBackup: () -> Unit = {
        if (session == null) {
            onLogin()
        } else {
            requireDek(pendingAfterDek, needDekDialog) {
                runBackup(session, onLogin, scope, busy, store, repo, busyLabel, backupMeta, context)
            }
        }
    }
    // While busy, the title shows the progress label instead of the action name.
    ProfileRow(Lucide.cloud, if (busy.value) busyLabel.value else "备份到云端", backupSub, doBackup)

    val restoreSub = when {
        session == null -> "未登录 · 点此去登录"
        // Order matters: a loaded meta wins, and a null meta without cloudEmpty means the status
        // is still loading.
        meta == null && cloudEmpty.value -> "云端还没有备份"
        meta != null -> "合并最新版本，恢复前会显示版本与时间"
        else -> "正在读取云端状态…"
    }
    val doRestoreCloud: () -> Unit = {
        if (session == null) {
            onLogin()
        } else {
            // Reads the state at tap time instead of the captured meta, so a backup that finishes
            // loading after composition is still used.
            val target = backupMeta.value
            if (target == null) {
                toast(context, "云端还没有备份，先点「备份到云端」")
            } else {
                requireDek(pendingAfterDek, needDekDialog) {
                    // No restore happens here; setting restoreMeta only hands the chosen version
                    // on for confirmation.
                    restoreMeta.value = target
                }
            }
        }
    }
    ProfileRow(Lucide.download, "从云端恢复", restoreSub, doRestoreCloud)

    val historySub = if (session == null) "未登录 · 点此去登录" else "查看全部备份并逐版本恢复"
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
            doDeleteCloud, isDanger = true,
        )
    }
}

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
    // A load already in progress makes this return without feedback, so repeated taps never start
    // a second request.
    if (busy.value) return
    scope.launch {
        busy.value = true; busyLabel.value = "正在读取版本列表…"
        try {
            val list = CloudApi.backupVersions(session.token)
            // The list is stored before opening, so the version view never opens on stale or empty
            // data from this call.
            versions.value = list
            versionsOpen.value = true
        } catch (e: Exception) {
            toast(context, e.readable("读取版本失败"))
        } finally {
            // Runs on success and failure alike, so the rows never stay stuck on the loading label
            // after a network error.
            busy.value = false; busyLabel.value = ""
        }
    }
}
