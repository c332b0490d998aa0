package com.zalvotra.app.data

/** 相册统计分桶：All 为全部，其余按票种归类。 */
enum class StatBucket {
    All, Rail, Flight, Show, Scenic, City, Other;

    companion object {
        /** 票种 → 分桶；不认识的票种归 Other，不会落到 All。 */
        fun of(kind: String): StatBucket = when (kind.trim()) {
            "火车" -> Rail
            "航班" -> Flight
            "电影", "演唱会" -> Show
            "景区" -> Scenic
            "地铁", "公交" -> City
            else -> Other
        }
    }
}
