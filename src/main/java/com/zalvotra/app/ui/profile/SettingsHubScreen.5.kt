/*
 * Shows a bottom sheet for applying to a beta build and sends that request. BetaSheet keeps the
 * form's values in remembered MutableState holders and passes them all to betaSheetSubmit.
 * betaSheetSubmit checks the input, runs the request in the sheet's coroutine scope and writes the
 * outcome back into those same holders, which redraws the sheet. On success the sheet marks the
 * application as submitted, shows a toast and closes. On failure the server message appears above
 * the button, and the submitting flag is cleared in every case.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.BetaStatus
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 申请内测版本（简：填写用途 + 邮件通知 → 提交申请；按后端反馈的版本/状态展示）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BetaSheet(
    session: CloudSession,
    status: BetaStatus?,
    onClose: () -> Unit,
) {
    val c = Jdd.colors
    val t = Jdd.type
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val purpose = remember { mutableStateOf("") }
    // The email is prefilled from the session, or left empty when the session has none.
    val email = remember { mutableStateOf(session.email.orEmpty()) }
    val notify = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This is seeded from the status, so a null status or a false value leaves the button enabled.
    // Only true disables it, even before any submit in this sheet.
    val submitted = remember { mutableStateOf(status?.submittedApp) }

    ModalBottomSheet(onDismissRequest = onClose, containerColor = c.surface2) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 28.dp)) {
            Text("获取内测版本", color = c.text, style = t.h3)
            // This is true only when a status exists, the version is not new and there is no
            // application status. For example, isNewVersion=false with appStatus=null selects the
            // "already applied" text.
            val switching = status != null && !status.isNewVersion &&
                status.appStatus == null
            Spacer(Modifier.height(4.dp))
            Text(
                if (switching) {
                    "当前版本已提交过申请，新版本发布后可再次申请。"
                } else {
                    "当前正式版本不变；已填写用途后可申请版本最新的内测资格。"
                },
                color = c.text3, style = t.bodySm,
            )
            status?.let {
                Spacer(Modifier.height(10.dp))
                // The latest beta name is kept only when it differs from the release name. A null
                // or equal name gives the shorter single-version row.
                val latest = it.latestAppName?.takeIf { l ->
                    l != it.appName
                }
                val versionRow = if (latest == null) {
                    "正式版本：${it.appName ?: "未识别"}"
                } else {
                    "正式版本：${it.appName ?: "未识别"} · 最新内测：$latest"
                }
                Text(
                    versionRow,
                    color = c.text2,
                    style = t.bodySm,
                    fontFamily = Poppins,
                )
                // A blank status string is hidden in the same way as a null one.
                if (!status.appStatus.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "申请状态：${status.appStatus}",
                        color = c.blueDeep,
                        style = t.caption,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            LabeledInput("申请用途 *", purpose, "例如：内测新版本功能、提交反馈…", length = 100)

            Spacer(Modifier.height(12.dp))
            LabeledInput("邮箱", email, "选填…", length = 54)

            Spacer(Modifier.height(12.dp))
            CheckRow(
                checked = notify.value,
                label = "开通内测通知结果（通过/未通过）",
                onToggle = { notify.value = !notify.value },
            )

            // The error is shown only when it is non-null. betaSheetSubmit sets it on a failed
            // check or request and clears it before each new request.
            error.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = c.red, style = t.caption)
            }

            Spacer(Modifier.height(16.dp))
            // In the label, submitted takes priority over submitting. The button stays disabled
            // both during a request and after a success, which blocks duplicate applications.
            DarkPillButton(
                if (submitted.value == true) "已提交申请（等待开通）"
                else if (submitting.value) "提交中…" else "提交申请",
                enabled = !submitting.value && submitted.value != true,
                trailingArrow = false,
                onClick = {
                    betaSheetSubmit(
                        scope, purpose, email, error, notify, submitting,
                        session, submitted, status, context, onClose,
                    )
                },
            )
        }
    }
}

/**
 * The checks run in order, so a missing purpose is reported before any email problem. Nothing is
 * sent unless both checks pass.
 */
private fun betaSheetSubmit(
    scope: CoroutineScope,
    purpose: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String?>,
    notify: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    session: CloudSession,
    submitted: MutableState<Boolean?>,
    status: BetaStatus?,
    context: Context,
    onClose: () -> Unit,
) {
    val p = purpose.value.trim()
    val e = email.value.trim()
    when {
        p.isEmpty() -> error.value = "请填写申请用途"
        // An email is required only when notification is checked. The only check is for an "@", so
        // for example "a@" passes.
        notify.value && !e.contains("@") -> error.value = "勾选邮件通知时请填写正确的邮箱"
        else -> {
            // The flag is set before launching so the button disables on the very next
            // recomposition, before the request starts.
            submitting.value = true
            error.value = null
            scope.launch {
                try {
                    // The trimmed email is sent even when notification is off. targetAppId is null
                    // when there is no status.
                    when (val r = IntranetApi.beta.applyBeta(
                        session, p, e,
                        notifyOnReview = notify.value,
                        targetAppId = status?.betaAppId,
                    )) {
                        is IntranetApi.NetResult.Success -> {
                            // The flag is set before onClose, so the button label changes even if
                            // the sheet remains shown.
                            submitted.value = true
                            android.widget.Toast.makeText(
                                context,
                                r.value.message ?: "内测版本申请已提交",
                                android.widget.Toast.LENGTH_SHORT,
                            ).show()
                            onClose()
                        }
                        is IntranetApi.NetResult.Failure -> error.value = r.message
                    }
                } finally {
                    // A finally block also runs if the coroutine is cancelled, so the button
                    // cannot stay locked.
                    submitting.value = false
                }
            }
        }
    }
}
