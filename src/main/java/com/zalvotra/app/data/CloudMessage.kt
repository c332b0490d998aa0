package com.zalvotra.app.data

/** 收件箱里的一条消息；expiresAt / readAt 为空表示不过期 / 未读。 */
data class CloudMessage(
    val id: String,
    val title: String,
    val body: String,
    val linkUrl: String?,
    val createdAt: Long,
    val expiresAt: Long?,
    val readAt: Long?,
)
