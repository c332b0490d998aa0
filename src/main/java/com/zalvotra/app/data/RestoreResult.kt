package com.zalvotra.app.data

/**
 * 云备份恢复结果：新增、更新、删除条数，所恢复版本的元数据，备份里的昵称头像（没有为空串）与跳过条数。
 */
data class RestoreResult(
    val added: Int,
    val updated: Int,
    val removed: Int,
    val meta: CloudBackupMeta,
    val profileName: String,
    val profileAvatar: String,
    val skipped: Int,
)
