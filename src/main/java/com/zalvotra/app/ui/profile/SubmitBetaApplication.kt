package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.BetaStatus
import com.zalvotra.app.data.CloudApi
import com.zalvotra.app.data.CloudSession

private suspend fun submitBetaApplication(
    session: CloudSession, channel: String, mail: String, douyin: MutableState<Boolean>, consentMail: MutableState<Boolean>, status: BetaStatus, context: Context, statusState: MutableState<BetaStatus>, submitError: MutableState<String?>, submitting: MutableState<Boolean>
) {
    // Exceptions from betaApply land in onFailure instead of propagating to the caller.
    runCatching {
        CloudApi.betaApply(
            session.token,
            channel,
            "android",
            douyin.value,
            consentMail.value,
            mail,
        )
    }.onSuccess {
        // Mark the application as pending locally until the server reviews it
        statusState.value = status.copy(canApply = false, status = "pending", betaVersionName = status.betaVersionName)
        Toast.makeText(context, "申请已提交，审核结果会按你的选择通知", Toast.LENGTH_SHORT).show()
    }.onFailure {
        // An exception without a message falls back to the fixed retry text.
        submitError.value = it.message ?: "提交失败，请稍后重试"
    }
    // Runs after either outcome, so submitting clears on success and on failure.
    submitting.value = false
}
