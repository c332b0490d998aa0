/*
 * Holds precomputed figures for the map page: totals, date span, monthly counts, pins, rankings,
 * mode and city-pair stats, and trip legs. Per-city lookups scan pins.
 */
package com.zalvotra.app.ui.map

/** 地图页统计 */
class MapStats(
    val total: Int,
    val km: Double,
    val spend: Double,
    /** 行程段数 */
    val trips: Int,
    val lit: Int,
    val visited: Int,
    val range: String,
    val firstDate: String,
    val lastDate: String,
    val avgGap: Int,
    val peakMonth: Int,
    val peakCount: Int,
    val months: List<Int>,
    val pins: List<MapPin>,
    val kinds: List<MapKindStat>,
    /** 城市排行（名称+数值） */
    val cityRank: List<Pair<String, Int>>,
    val modes: List<MapModeStat>,
    val pairs: List<MapPair>,
    val legs: List<MapLeg>,
    val avgLegKm: Int,
    val avgTicket: Int,
    /** 每公里花费（已格式化为文本） */
    val perKm: String,
    val travelDays: Int,
) {
    /**
     * Emptiness depends only on total being above zero, not on the lists. The lookups below scan
     * pins by exact name, so a duplicated name yields its first pin.
     */
    val hasAny: Boolean get() = total > 0
    /** 某城市的去过次数（不在列表中为 0） */
    fun countOf(city: String): Int = pins.find { it.name == city }?.count ?: 0
    /** 某城市的亮起级别（不在列表中为 0） */
    fun levelOf(city: String): Int = pins.find { it.name == city }?.level ?: 0
}
