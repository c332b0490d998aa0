package com.zalvotra.app.data

/**
 * 云备份元数据。
 */
data class CloudBackupMeta(
    val version: Int,
    val size: Long,
    val recordCount: Int,
    val createdAt: Long,
    val sha256: String = ""
)
