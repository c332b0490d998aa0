package com.zalvotra.app.data

/** 云端会话：token、过期时间、用户信息与 vault 包。 */
data class CloudSession(
    val token: String,
    val expiresAt: Long,
    val user: CloudUser,
    val vault: CloudVault,
)
