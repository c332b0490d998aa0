package com.zalvotra.app.data

/**
 * 相册筛选下的账本。
 *
 * @param total 命中足迹数
 * @param cities 涉及城市数
 * @param km 累计行程 km
 * @param spend 命中足迹总花费 ¥
 */
data class AlbumLedger(
    val total: Int,
    val cities: Int,
    val km: Double,
    val spend: Double,
)
