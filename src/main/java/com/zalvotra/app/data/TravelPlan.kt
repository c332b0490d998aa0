/*
 * Holds one travel plan and derives counts and an ordered packing list from its fields, recomputed
 * on every property read.
 */
package com.zalvotra.app.data

/** 一份旅行计划：行程、天气、提示与装备清单。 */
data class TravelPlan(
    val id: String,
    val title: String,
    val need: String = "",
    val days: List<PlanDay> = emptyList(),
    val weather: List<PlanWeather> = emptyList(),
    val tips: List<String> = emptyList(),
    val packing: Map<String, List<String>> = emptyMap(),
    val createdAt: String = "",
    val ai: Boolean = true,
    val wantDays: Int? = null,
    val truncated: Boolean = false,
) {
    val dayCount: Int get() = days.size
    /**
     * Counts only items whose type is "spot" across all days; two days with 3 and 2 spots give 5.
     */
    val spotCount: Int get() = days.sumOf { d -> d.items.count { it.type == "spot" } }
    /** createdAt 的前 10 个字符。 */
    val createdDate: String get() = createdAt.take(10)

    /** 装备按 PACKING_ORDER 排序；未知分类排在后面，空分类略去。 */
    val packingGroups: List<Pair<String, List<String>>>
        get() {
            val known = PACKING_ORDER.mapNotNull { cat -> packing[cat]?.takeIf { it.isNotEmpty() }?.let { cat to it } }
            // Categories outside PACKING_ORDER keep the map's own iteration order and follow the
            // known ones.
            val extra = packing.filterKeys { it !in PACKING_ORDER }.filterValues { it.isNotEmpty() }.toList()
            return known + extra
        }
}
