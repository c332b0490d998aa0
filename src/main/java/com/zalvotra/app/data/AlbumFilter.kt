package com.zalvotra.app.data

/**
 * 相册筛选器。
 */
data class AlbumFilter(
    val stat: StatBucket = StatBucket.All,
    /** "全部" 或类型名。 */
    val kind: String = "全部",
    /** "" = 不限。 */
    val year: String = "",
    /** "" = 不限，否则市名。 */
    val city: String = "",
) {
    /** 是否有任一筛选生效。 */
    val isActive: Boolean
        get() = stat != StatBucket.All || kind != "全部" || year.isNotEmpty() || city.isNotEmpty()
}
