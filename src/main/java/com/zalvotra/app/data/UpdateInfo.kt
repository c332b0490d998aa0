package com.zalvotra.app.data

/** 更新信息：版本、安装包地址、说明页地址与更新日志。 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val pageUrl: String,
    val changelog: List<String>,
)
