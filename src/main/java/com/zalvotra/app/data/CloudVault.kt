package com.zalvotra.app.data

/** vault 包：KEK 盐、KDF 迭代次数、封装的 DEK 及可选的恢复用封装 DEK。 */
data class CloudVault(
    val kekSalt: String,
    val kdfIter: Int,
    val wrappedDek: String,
    val wrappedDekRecovery: String?,
)
