package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.BetaChannel
import com.zalvotra.app.data.BetaStatus
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Jdd
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun appearanceSheetSelectFirst(
    scope: CoroutineScope,
    store: SettingsStore,
    key: String,
) {
    // Launched in the caller's scope so the store write runs outside the click handler.
    scope.launch { applyAppearanceChoice1(store, key) }
}

private fun appearanceSheetSelectSecond(
    scope: CoroutineScope,
    store: SettingsStore,
    key: String,
) {
    scope.launch { applyAppearanceChoice2(store, key) }
}

private fun appearanceSheetSizeChanged(
    scope: CoroutineScope,
    sizeValue: State<Int>,
    store: SettingsStore,
    raw: Float,
) {
    // Snap the slider to steps of 5 within 80..110.
    val next = (raw / 5f).roundToInt() * 5
    val clamped = next.coerceIn(80, 110)
    // Only writes when the snapped value changes, so dragging within one step launches no repeated
    // store writes.
    if (clamped != sizeValue.value) {
        scope.launch {
            applyAppearanceSize(store, clamped)
        }
    }
}
@Composable
private fun BetaSheet(
    session: CloudSession?,
    versionName: String,
    onNeedLogin: () -> Unit,
    onDone: () -> Unit,
) {
    val colors = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val retryCount = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<BetaStatus?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val reason = remember { mutableStateOf("") }
    // Filled once from the session when first composed. Later session changes do not overwrite
    // what was typed.
    val email = remember { mutableStateOf(session?.user?.email.orEmpty()) }
    val subscribed = remember { mutableStateOf(false) }
    val followTikTok = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val applyError = remember { mutableStateOf<String?>(null) }
    // Re-runs when the token changes or the retry button bumps retryCount. With no session it
    // returns at once, so status stays null.
    LaunchedEffect(session?.token, retryCount.value) {
        val token = session?.token ?: return@LaunchedEffect
        loading.value = true
        loadError.value = null
        val result = runCatching { CloudApi.betaStatus(token) }
        result.onSuccess { fetched ->
            status.value = fetched
            // The channel is synced only after a successful fetch. On failure the last fetched
            // status is kept and only the error text is set.
            BetaChannel.sync(context, fetched)
        }
        result.exceptionOrNull()?.let { error ->
            loadError.value = error.message ?: "内测状态读取失败"
        }
        // Cleared after both success and failure, so the screen leaves the loading text either
        // way.
        loading.value = false
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
    ) {
        if (session == null) {
            Text(
                "内测按账号开通，需要先登录云端账号。登录只是换取一枚内测授权，票根仍保存在本机。",
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
            Spacer(Modifier.height(16.dp))
            JddButton("去登录", onClick = onNeedLogin, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            return@Column
        }
        // Checked before the error and the status, so a retry shows the loading text instead of
        // the old error.
        if (loading.value) {
            Text("正在读取内测状态…", color = colors.text2, style = Jdd.type.bodySm)
            return@Column
        }
        loadError.value?.let { errText ->
            Text(errText, color = colors.danger, style = Jdd.type.bodySm)
            Spacer(Modifier.height(12.dp))
            JddButton(
                "重试",
                onClick = { retryCount.value = retryCount.value + 1 },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Secondary,
            )
            Spacer(Modifier.height(4.dp))
            return@Column
        }
        // With no error and no status yet, this returns before the close button, so nothing below
        // is drawn.
        val current = status.value ?: return@Column
        // A grant or the beta channel wins over appStatus, so a granted account never shows a
        // review state.
        val satisfied = current.granted || current.channel == "beta"
        val (statusText, statusColor) = if (satisfied) {
            "已开通内测" to colors.blueDeep
        } else {
            when (current.appStatus) {
                "pending" -> "审核中" to colors.orangeInk
                "approved" -> "已通过审核" to colors.blueDeep
                "rejected", "revoked" -> "未通过" to colors.danger
                else -> "未申请" to colors.text3
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(statusText, color = statusColor, style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold))
            }
            Spacer(Modifier.width(8.dp))
            Text(
                current.betaVersionName?.let { "内测版本 $it" } ?: "当前为正式通道",
                color = colors.text2,
                style = Jdd.type.bodySm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (!current.hasBeta) {
            Spacer(Modifier.height(12.dp))
            Text(
                "当前没有可用的内测版本，正式版 V$versionName 已是最新。",
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
        }
        // The review note is shown only for "rejected", not for "revoked".
        if (current.appStatus == "rejected" && current.reviewNote != null) {
            Spacer(Modifier.height(12.dp))
            Text("审核备注：${current.reviewNote}", color = colors.text2, style = Jdd.type.bodySm)
        }
        if (current.canApply) {
            Spacer(Modifier.height(16.dp))
            SectionLabel("申请用途")
            Spacer(Modifier.height(8.dp))
            SheetField(
                reason.value,
                "想在内测里验证什么？常用哪类票根？",
                { v -> reason.value = v.take(500) },
                84.dp,
            )
            Spacer(Modifier.height(14.dp))
            SectionLabel("接收通知的邮箱（可选）")
            Spacer(Modifier.height(8.dp))
            SheetField(
                email.value,
                "name@example.com",
                { v -> email.value = v.trim().take(120) },
                44.dp,
            )
            Spacer(Modifier.height(12.dp))
            CheckRow(
                followTikTok.value,
                "我的抖音已关注TraceDot",
                { followTikTok.value = !followTikTok.value },
            )
            Spacer(Modifier.height(4.dp))
            CheckRow(
                subscribed.value,
                "审核结果同时发到上面的邮箱",
                { subscribed.value = !subscribed.value },
            )
            applyError.value?.let { errText ->
                Spacer(Modifier.height(10.dp))
                Text(errText, color = colors.danger, style = Jdd.type.bodySm)
            }
            Spacer(Modifier.height(16.dp))
            // Keyed only on scope, session, current and context. The typed fields are passed as
            // State holders, so the lambda reads their latest values without being rebuilt.
            val submit = remember(scope, session, current, context) {
                {
                    btpSubmitApplication(
                        scope,
                        reason,
                        email,
                        applyError,
                        subscribed,
                        submitting,
                        session,
                        followTikTok,
                        current,
                        context,
                        status,
                    )
                }
            }
            JddButton(
                "提交申请",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value && reason.value.isNotBlank(),
                loading = submitting.value,
            )
        } else {
            Spacer(Modifier.height(12.dp))
            Text(
                blockedText(current.blockedReason, current),
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
        }
        Spacer(Modifier.height(14.dp))
        JddButton("关闭", onClick = onDone, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Quiet)
        Spacer(Modifier.height(4.dp))
    }
}
