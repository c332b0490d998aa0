/*
 * Shows a full-screen modal that blocks the app whenever UpdateGateController.info is non-null,
 * with the target and current version, an optional changelog, download progress and a one-line
 * status note. One button hands info.pageUrl to the browser. The other button reuses a cached APK
 * for the same versionCode, or downloads info.apkUrl with progress, and then calls startInstall.
 * If installing needs the unknown-sources permission, startInstall stores the APK in pendingFile
 * and opens the permission page through installLauncher, whose callback retries the install when
 * the user returns. The remembered download, note and pendingFile states are shared by the
 * buttons, the launcher callback and startInstall, which writes them through setter lambdas.
 */
package com.zalvotra.app.ui.update

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.jddShadow

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 强制更新遮罩层。
 *
 *  - UpdateGateController.info 不为空即显示；没有"关闭"按钮，也不提供"暂不更新"。
 *  - dismissOnBackPress=false / dismissOnClickOutside=false / BackHandler → 拦截返回键。
 */
@Composable
fun ForceUpdateGate() {
    // info 为空 => 不渲染。
    val info = UpdateGateController.info ?: return
    val colors = Jdd.colors
    val type = Jdd.type
    val context = LocalContext.current
    // The version name is read once per context. A null versionName becomes an empty string, so
    // the subtitle then shows a bare "v".
    val currentVersion = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    // Coroutines started from this scope are cancelled when the gate leaves composition, for
    // example when info becomes null partway through a download.
    val scope = rememberCoroutineScope()

    // ---- 下载/安装状态机 -------------------------------------------------------
    var download by remember { mutableStateOf<DownloadUi>(DownloadUi.Idle) }
    // 向用户解释"刚才发生了什么"的一行说明。
    var note by remember { mutableStateOf<String?>(null) }
    // 记住刚下载好的 apk，供授权页返回后继续完成安装。
    var pendingFile by remember { mutableStateOf<File?>(null) }

    // 承载"未知来源授权页"。返回后若有待安装的 apk，再尝试打开安装器；
    // 仍提示需要授权时等待片刻再试一次。
    val installLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The callback runs on any return from the permission page, and the result code is
        // ignored. With no pending APK (pendingFile is null), it does nothing.
        val apk = pendingFile ?: return@rememberLauncherForActivityResult
        // Resets the download state so the local download button is enabled again whatever the
        // outcome.
        download = DownloadUi.Idle
        scope.launch {
            var result = ApkInstaller.launchInstall(context, apk)
            // The install is retried only once, after 700 ms. A second NEED_PERMISSION falls
            // through to the NEED_PERMISSION branch below.
            if (result == InstallLaunch.NEED_PERMISSION) {
                delay(700L)
                result = ApkInstaller.launchInstall(context, apk)
            }
            when (result) {
                InstallLaunch.STARTED -> {
                    // Clearing the pending APK makes a later return through this launcher exit
                    // early instead of reopening the installer.
                    pendingFile = null
                    note = "已打开系统安装器，请按提示完成安装；安装完成后本提醒会自动消失。"
                    toast(context, "安装包已打开，请完成安装")
                }
                InstallLaunch.NEED_PERMISSION -> {
                    // pendingFile is kept here, so the APK is still remembered if the permission
                    // page is opened again.
                    note = "尚未获得「安装未知应用」授权。请重新点「本地下载」，系统会再次打开授权页。"
                    toast(context, "请允许安装未知应用后再试")
                }
                InstallLaunch.FAILED -> {
                    // The file is dropped so the next attempt does not reuse it from this
                    // callback.
                    pendingFile = null
                    note = "安装包无法打开，可能下载不完整。请重新点「本地下载」。"
                    toast(context, "安装包打开失败，请重新下载")
                }
            }
        }
    }

    // ---- 拦截返回，始终启用。 -------------------------------
    BackHandler(enabled = true) {
        // The back press is consumed and only updates the note, so the gate cannot be left this
        // way.
        note = "请先完成版本更新，更新完成前无法返回。"
    }

    // Neither back nor outside taps dismiss the dialog. With the default platform width turned
    // off, the scrim Box can fill the whole window.
    Dialog(
        onDismissRequest = { /* 点击外部不关闭：dismissOnClickOutside=false，空回调仅兜底 */ },
        properties = DialogProperties(
            dismissOnBackPress = false,   // 返回键拦截
            dismissOnClickOutside = false, // 点击灰色区不关闭
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // 全屏半透明遮罩，卡片居中。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = 0.58f)),
            contentAlignment = Alignment.Center
        ) {
            // One shape is shared by the shadow and the Surface so the shadow follows the rounded
            // corners.
            val shape = RoundedCornerShape(Radii.r5)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.s5)
                    .jddShadow(Elev.e4, shape),
                shape = shape,
                color = colors.bg
            ) {
                Column(modifier = Modifier.padding(Space.s5)) {
                    Text(
                        "发现新版本 v${info.versionName}",
                        color = colors.text,
                        style = type.sectionTitle
                    )
                    Spacer(Modifier.height(Space.s1))
                    Text(
                        "当前 v$currentVersion · 必须更新后才能继续使用，本机数据不会丢失",
                        color = colors.text3,
                        style = type.bodySm
                    )

                    // The changelog block, with its divider and title, is shown only when there is
                    // at least one entry.
                    if (info.changelog.isNotEmpty()) {
                        Spacer(Modifier.height(Space.s4))
                        HorizontalDivider(color = colors.line2)
                        Spacer(Modifier.height(Space.s3))
                        Text("版本更新日志", color = colors.text2, style = type.groupTitle)
                        Spacer(Modifier.height(Space.s2))
                        // 日志条目可能较多：限高 + 内部滚动，避免把底部按钮顶出屏外。
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(Space.s2)
                        ) {
                            // Each entry gets its own row. The bullet has a fixed width of
                            // Space.s3, so wrapped lines of an entry stay aligned to the right of
                            // the dot.
                            info.changelog.forEach { line ->
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(
                                        "·",
                                        color = colors.blueDeep,
                                        style = type.bodySm,
                                        modifier = Modifier.width(Space.s3)
                                    )
                                    Text(
                                        line,
                                        color = colors.text2,
                                        style = type.bodySm
                                    )
                                }
                            }
                        }
                    }

                    // --- 下载进度 / 状态行 ---------------------------------------
                    Spacer(Modifier.height(Space.s4))
                    HorizontalDivider(color = colors.line2)
                    Spacer(Modifier.height(Space.s3))
                    when (val st = download) {
                        is DownloadUi.Running -> {
                            // A negative percent means the total size is unknown. For example, pct
                            // = 45 shows "45%" and a determinate bar at 0.45, while pct = -1 shows
                            // the ellipsis text and an indeterminate bar.
                            val pct = st.percent
                            Text(
                                if (pct >= 0) "正在下载安装包 $pct%" else "正在下载安装包…",
                                color = colors.text2,
                                style = type.bodySm
                            )
                            Spacer(Modifier.height(Space.s2))
                            if (pct >= 0) {
                                LinearProgressIndicator(
                                    progress = { pct / 100f },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colors.blueDeep,
                                    trackColor = colors.surface3
                                )
                            } else {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colors.blueDeep,
                                    trackColor = colors.surface3
                                )
                            }
                        }
                        // When idle, only the divider is shown above the note.
                        DownloadUi.Idle -> Unit
                    }

                    // In the code shown, note is only ever set to strings and never back to null.
                    // Once any message appears, this line stays and is replaced only by the next
                    // message.
                    note?.let {
                        Spacer(Modifier.height(Space.s2))
                        Text(it, color = colors.text3, style = type.caption)
                    }

                    // --- 操作按钮：只有两个更新入口，没有取消 -----------------------
                    Spacer(Modifier.height(Space.s4))
                    // The two buttons share the width equally, and there is no cancel action.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s3),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Opening the browser changes only the note. The download state and
                        // pendingFile are left as they are.
                        JddButton(
                            text = "浏览器下载",
                            onClick = {
                                note = "已打开系统浏览器。下载安装完成后返回，本提醒会自动消失。"
                                ApkInstaller.openBrowser(context, info.pageUrl)
                            },
                            modifier = Modifier.weight(1f),
                            variant = ButtonVariant.Secondary
                        )
                        // A second tap during a download is blocked twice: the button is disabled
                        // while Running, and onClick also returns early.
                        JddButton(
                            text = if (download is DownloadUi.Running) "下载中" else "本地下载",
                            onClick = {
                                if (download is DownloadUi.Running) return@JddButton
                                // 同一 versionCode 的安装包已下好 => 不再重下，直接安装。
                                ApkInstaller.cachedApk(context, info.versionCode)?.let { cached ->
                                    note = "已找到下载好的安装包，正在打开安装器…"
                                    // A cached APK for this versionCode skips the network
                                    // entirely. The lambdas let startInstall write straight into
                                    // this composable's state.
                                    startInstall(context, installLauncher, download = { download = it }, note = { note = it }, pending = { pendingFile = it }, file = cached)
                                    return@JddButton
                                }
                                if (info.apkUrl.isBlank()) {
                                    // 清单没有给安装包直链。
                                    note = "云端清单没有提供安装包直链，请改用「浏览器下载」。"
                                    // If there is no direct link, no download is started and the
                                    // state stays Idle.
                                    toast(context, "暂无安装包直链，请用浏览器下载")
                                    return@JddButton
                                }
                                scope.launch {
                                    // Setting Running(0) first shows a determinate bar at 0% and
                                    // disables the button before any progress arrives.
                                    download = DownloadUi.Running(percent = 0)
                                    note = "正在下载安装包，请保持应用在前台…"
                                    // A null result means the download failed. onProgress replaces
                                    // the state with each reported percent, which may be negative
                                    // when the size is unknown.
                                    val file = ApkInstaller.download(
                                        context = context,
                                        url = info.apkUrl,
                                        versionCode = info.versionCode,
                                        onProgress = { pct -> download = DownloadUi.Running(pct) }
                                    )
                                    // On failure, going back to Idle re-enables the button so the
                                    // user can retry.
                                    if (file == null) {
                                        download = DownloadUi.Idle
                                        note = "下载失败，请检查网络后重试，或改用「浏览器下载」。"
                                        toast(context, "安装包下载失败，请重试")
                                    } else {
                                        // The state stays Running until startInstall runs, and
                                        // every branch there resets it to Idle.
                                        note = "下载完成，正在打开系统安装器…"
                                        startInstall(context, installLauncher, download = { download = it }, note = { note = it }, pending = { pendingFile = it }, file = file)
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            variant = ButtonVariant.Primary,
                            enabled = download !is DownloadUi.Running
                        )
                    }
                    Spacer(Modifier.height(Space.s3))
                    Text(
                        "更新完成前，此提醒不会消失；返回键、点击遮罩、切到后台都无法跳过。",
                        color = colors.text3,
                        style = type.caption
                    )
                }
            }
        }
    }
}

/** 触发安装：按结果给出提醒，并把需要继续完成的状态记到 pending。 */
private fun startInstall(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    download: (DownloadUi) -> Unit,
    note: (String) -> Unit,
    pending: (File?) -> Unit,
    file: File
) {
    // Each of the three install outcomes resets the download state and sets a note, so the caller
    // never has to clean up afterwards.
    when (ApkInstaller.launchInstall(context, file)) {
        InstallLaunch.STARTED -> {
            download(DownloadUi.Idle)
            note("已打开系统安装器，请按提示完成安装；安装完成后本提醒会自动消失。")
            toast(context, "安装包已打开，请完成安装")
        }
        InstallLaunch.NEED_PERMISSION -> {
            // The file is recorded before the launcher starts, so the launcher callback can find
            // it on return.
            pending(file)
            download(DownloadUi.Idle)
            note("首次安装需要允许「安装未知应用」，正在打开授权页…")
            // 打开"安装未知应用"授权页；没有此页面时提示重新点击。
            val i = ApkInstaller.unknownSourcesIntent(context)
            // If no permission intent is available, nothing is launched, so the callback will not
            // run. pendingFile stays set, and the user is asked to press local download again.
            if (i != null) launcher.launch(i) else note("当前系统不需要额外授权，请重新点「本地下载」。")
        }
        // Unlike the failure branch in the launcher callback, this branch leaves pendingFile
        // untouched.
        InstallLaunch.FAILED -> {
            download(DownloadUi.Idle)
            note("安装包无法打开，可能下载不完整。请重新点「本地下载」。")
            toast(context, "安装包打开失败，请重新下载")
        }
    }
}

/**
 * The application context is used, so the toast does not depend on the composable's own context,
 * and it is shown for the long duration.
 */
private fun toast(context: Context, text: String) {
    Toast.makeText(
        context.applicationContext, text, Toast.LENGTH_LONG
    ).show()
}

/**
 * Drives the progress area and the local download button. Running carries a percentage from 0 to
 * 100, or a negative value when progress is unknown.
 */
private sealed interface DownloadUi {
    data object Idle : DownloadUi
    data class Running(val percent: Int) : DownloadUi
}
