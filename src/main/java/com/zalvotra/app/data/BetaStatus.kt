package com.zalvotra.app.data

/**
 * 内测状态纯值。appStatus = beta 申请审核状态。
 */
data class BetaStatus(
    val hasBeta: Boolean,
    val betaVersionName: String?,
    val canApply: Boolean,
    val blockedReason: String?,
    val channel: String,
    val granted: Boolean,
    val appStatus: String?,
    val appVersionName: String?,
    val reviewNote: String?,
)
