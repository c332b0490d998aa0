package com.zalvotra.app.data

/**
 * 备份结果 = 云端元数据 + 记录数。
 */
data class BackupResult(
    val meta: CloudBackupMeta,
    val recordCount: Int,
)
