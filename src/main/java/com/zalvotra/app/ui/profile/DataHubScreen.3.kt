/*
 * Shows cloud backup state for the signed-in session and runs manual backups. Whenever the session
 * token changes, an effect loads the latest backup meta, checks for a local key and reloads the
 * version list. runBackup reads the profile settings, uploads through the repository, and then
 * refreshes latestMeta and versions. The busy flag keeps a second backup from starting while one
 * is already running.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudBackupMeta
import com.zalvotra.app.data.CloudBackupRepository
import com.zalvotra.app.data.CloudException
import com.zalvotra.app.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun DataHubScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpenImport: (String?) -> Unit,
) {
    val context = LocalContext.current
    // Remembered once, so the repository and settings store below are built from the application
    // context instead of the current Activity context.
    val ctx = remember { context.applicationContext }
    val scope = rememberCoroutineScope()
    val csvImport = rememberCsvImport(vm)

    val repository = remember { CloudBackupRepository(ctx) }
    val settings = remember { SettingsStore.get(ctx) }

    val session by vm.cloudSession.collectAsStateWithLifecycle()
    val unlocked by CloudApi.dekFlow.collectAsStateWithLifecycle()

    var latestMeta by remember { mutableStateOf<CloudBackupMeta?>(null) }
    var versions by remember { mutableStateOf<List<CloudBackupMeta>>(emptyList()) }
    var haveLocal by remember { mutableStateOf(false) }

    var busy by remember { mutableStateOf(false) }
    var busyLabel by remember { mutableStateOf("") }

    // confirm dialogs
    var pullConfirm by remember { mutableStateOf<CloudBackupMeta?>(null) }

    var historyOpen by remember { mutableStateOf(false) }
    // Does nothing without a session. If listVersions fails, versions is set to an empty list and
    // no error is shown.
    fun refreshVersions() {
        val s = session ?: return
        scope.launch {
            versions = runCatching { CloudApi.listVersions(s.token) }.getOrDefault(emptyList())
        }
    }

    // Keyed on the token, so it runs again after sign-in or a token change. With no session it
    // returns early and leaves the earlier state as it was.
    LaunchedEffect(session?.token) {
        val s = session ?: return@LaunchedEffect
        // If the meta request fails, latestMeta becomes null.
        latestMeta = runCatching { CloudApi.backupMeta(s.token) }.getOrNull()
        haveLocal = repository.hasLocalKey(s.user.id)
        refreshVersions()
    }

    fun runBackup() {
        if (session == null || busy) return
        scope.launch {
            busy = true
            try {
                val dek = CloudApi.dek
                // When a local key exists but CloudApi.dek is null, no upload happens and only a
                // toast is shown.
                if (haveLocal && dek == null) {
                    toast(ctx, "请先在「同步云端」页面解锁，再备份")
                } else {
                    // first() takes the current profile name and avatar once, as a snapshot for
                    // this upload.
                    val s = settings.profileName.first()
                    val a = settings.profileAvatar.first()
                    val meta = repository.upload(
                        accessToken = session!!.token,
                        userId = session!!.user.id,
                        profileName = s,
                        profileAvatar = a,
                        sessionDek = dek,
                    )
                    latestMeta = meta
                    refreshVersions()
                    // The suffix is added only when contentRev is greater than pulledRev. If both
                    // are 5, it stays empty.
                    val pulled =
                        if (meta.contentRev > meta.pulledRev)
                            " ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×² ×#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —#8719; —"
                        else ""
                    // Both messages include the version, and meta.encrypted decides which one is
                    // used.
                    toast(
                        ctx, if (meta.encrypted) "·备份成功 v${meta.version}$pulled" else "已备份 v${meta.version}$pulled"
                    )
                }
            } catch (e: Exception) {
                // Any exception from the settings reads or the upload becomes a toast, with
                // readable given a fallback message.
                toast(ctx, e.readable("备份失败"))
            } finally {
                // Runs on success, refusal and failure, so busy is always cleared.
                busy = false
            }
        }
    }

    // -------- restore / pull --------

}
