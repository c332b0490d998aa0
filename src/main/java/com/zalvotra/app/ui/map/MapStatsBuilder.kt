/*
 * Computes every figure the map page shows from a list of ticket records. `build` makes several
 * independent passes over the same list: a 12-slot month histogram, per-city mention counts, the
 * pins on the map, per-kind totals, kilometre splits, undirected route pairs, the longest legs and
 * the date span. The city counts feed both the pins and the city ranking. `safeBuild` wraps
 * `build` so that any exception falls back to the result for an empty list.
 */
package com.zalvotra.app.ui.map

import com.zalvotra.app.data.CityResolver
import com.zalvotra.app.data.DateText
import com.zalvotra.app.data.TicketRecord
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 为地图页构建全部统计数据 [MapStats]。
 * [safeBuild] 无论输入如何都返回非 null, 坏输入不会让地图页崩溃。
 */
object MapStatsBuilder {

    // 常驻的基准城市; x/y 为绘图坐标, up/left/right 控制标签落位避让。
    private class CityDef(
        val name: String,
        val x: Float,
        val y: Float,
        val up: Boolean = false,
        val left: Boolean = false,
        val right: Boolean = false,
    )

    /**
     * Every base city always becomes a pin, even with a count of 0, and uses its hand-set label
     * flags instead of the coordinate rule used for the other pins.
     */
    private val BASE_CITIES = listOf(
        CityDef("北京", 946.3f, 407.4f, up = true),
        CityDef("上海", 1034.3f, 593.0f, up = true),
        CityDef("杭州", 1012.1f, 613.0f, left = true),
        CityDef("拉萨", 506.9f, 624.9f, up = true),
        CityDef("成都", 731.7f, 604.6f, left = true),
        CityDef("西安", 816.4f, 528.7f, up = true),
        CityDef("厦门", 976.0f, 726.7f, right = true),
    )

    /**
     * Fixes the order in which kinds are visited before sorting; a record whose kind is not listed
     * here never appears in the kind breakdown.
     */
    private val KIND_ORDER = listOf("火车", "航班", "客运", "地铁", "公交", "出租车", "船", "电影", "演唱会", "景区")

    /** 各 kind 的展示名。 */
    private val KIND_NAME = mapOf(
        "火车" to "火车", "航班" to "航班", "客运" to "客运", "地铁" to "地铁",
        "公交" to "公交", "出租车" to "出租", "船" to "轮渡",
        "电影" to "电影", "演唱会" to "演唱会", "景区" to "景区",
    )

    private val KIND_COLOR = mapOf(
        "火车" to 0xFF2E7FF2, "航班" to 0xFFFE7030, "客运" to 0xFF5B8FD6, "地铁" to 0xFF7FAEF7,
        "公交" to 0xFF9AB0C9, "出租车" to 0xFFF0A63C, "船" to 0xFF6FB0C4,
        "电影" to 0xFF132F58, "演唱会" to 0xFFE8551C, "景区" to 0xFFA9C6EE,
    )

    /** [build] 抛出任何异常时退回空记录的 [MapStats], 保证调用方拿到非 null。 */
    fun safeBuild(records: List<TicketRecord>): MapStats =
        runCatching { build(records) }.getOrElse { build(emptyList()) }

    fun build(records: List<TicketRecord>): MapStats {
        // 有效日期(ISO yyyy-MM-dd), 升序。
        val dates = records.mapNotNull { DateText.isoDate(it.date) }.sorted()

        // 每月条数(下标 0-11)。
        val monthCounts = MutableList(12) { 0 }
        // Records whose date does not parse are left out of the histogram but still count toward
        // `total`.
        for (r in records) monthOf(r.date)?.let { monthCounts[it] += 1 }
        // `indexOf` returns the first month holding the maximum, so for counts [0,3,3,…] the peak
        // is index 1; when every month is 0, the peak is index 0.
        val peakIndex = monthCounts.indexOf(monthCounts.maxOrNull() ?: 0).coerceAtLeast(0)

        // 每个地名被多少张票提到, 按首次出现顺序保存。
        val cityCounts = LinkedHashMap<String, Int>()
        for (r in records) {
            for (c in CityResolver.citiesOf(r)) cityCounts[c] = (cityCounts[c] ?: 0) + 1
        }

        // 构建 pins: 基准城市常驻, 其余到访城市的 x/y 取 [CityResolver.coordOf]。
        val pinsUnsorted = ArrayList<MapPin>()
        // Collects the base names so that `extras` does not create a second pin for a base city.
        val baseKeys = HashSet<String>()
        for (b in BASE_CITIES) {
            baseKeys += b.name
            val n = cityCounts[b.name] ?: 0
            pinsUnsorted += MapPin(b.name, b.x, b.y, n, levelOf(n), b.up, b.left, b.right)
        }
        val extras = cityCounts
            .filterKeys { it !in baseKeys }
            .mapNotNull { (c, n) ->
                val xy = CityResolver.coordOf(c) ?: return@mapNotNull null
                // Label flags come from the coordinates: up when y < 500, left when x > 1140,
                // right when x < 330. A city at (1200, 450) gets both up and left. Cities without
                // a coordinate are dropped, so they get no pin and do not count toward `lit`.
                MapPin(c, xy.first, xy.second, n, levelOf(n), xy.second < 500f, xy.first > 1140f, xy.first < 330f)
            }
            .sortedWith(compareByDescending<MapPin> { it.count }.thenBy { it.name })
        // 与无偏移标签的已有落点过近时, 新落点的标签改放右侧。
        for (e in extras) {
            // Each extra is checked against every pin added so far, including earlier extras, so
            // the count-then-name order decides which of two close pins gets moved. Only pins with
            // no flags set count as blocking.
            val hasConflict = pinsUnsorted.any { abs(it.x - e.x) < 26f && abs(it.y - e.y) < 12f && !it.up && !it.left && !it.right }
            var pin = e
            // Only a flagless extra is moved; an extra that already has a flag from the coordinate
            // rule keeps it even when it is close to another pin.
            if (hasConflict && !e.up && !e.left && !e.right) pin = MapPin(e.name, e.x, e.y, e.count, e.level, right = true)
            pinsUnsorted += pin
        }
        // This single value fills both `lit` and `visited`.
        val litPinsActive = pinsUnsorted.count { it.count > 0 }

        // 「出行方式构成」—— 仅保留 count>0 的方式。
        val kinds = KIND_ORDER.map { k ->
            val sub = records.filter { it.kind == k }
            // A null price or km adds 0. The sort then puts higher counts first and breaks ties by
            // larger spend.
            MapKindStat(k, KIND_NAME[k] ?: k, KIND_COLOR[k] ?: 0xFFA9B6C9, sub.size, sub.sumOf { it.price ?: 0.0 }, sub.sumOf { it.km ?: 0.0 })
        }.filter { it.count > 0 }.sortedWith(compareByDescending<MapKindStat> { it.count }.thenByDescending { it.money })

        // 「高频城市」—— 降序取 7 城, 同条数按名字排序。
        val cities = cityCounts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(7).map { it.key to it.value }

        // 按交通大类汇总里程, 仅保留 km>0 的大类。
        val totalKm = records.sumOf { it.km ?: 0.0 }
        val totalMoney = records.sumOf { it.price ?: 0.0 }
        val kmRecords = records.filter { (it.km ?: 0.0) > 0.0 }
        // Only these kinds feed the three mode buckets, so km from other kinds (e.g. 景区) is part
        // of `totalKm` but appears in no bucket.
        val train = records.filter { it.kind == "火车" || it.kind == "客运" }.sumOf { it.km ?: 0.0 }
        val air = records.filter { it.kind == "航班" }.sumOf { it.km ?: 0.0 }
        val citywalk = records.filter { it.kind == "地铁" || it.kind == "公交" || it.kind == "出租车" || it.kind == "船" }.sumOf { it.km ?: 0.0 }
        val split = listOf(
            MapModeStat("铁路", 0xFF2E7FF2, train),
            MapModeStat("航空", 0xFFFE7030, air),
            MapModeStat("市内", 0xFF7FAEF7, citywalk),
        ).filter { it.km > 0.0 }

        // 「高频航线」—— 无向城市对计数取前 3, km 累加; 来回计同一对。
        val pairCounts = LinkedHashMap<String, MapPair>()
        val pairOrder = ArrayList<String>()
        for (r in records) {
            val ft = routeCities(r) ?: continue
            // A trip whose start and end are the same city is not treated as a route.
            if (ft.first == ft.second) continue
            // Sorting the two names makes A→B and B→A share one key. The first-seen direction is
            // kept in `a`/`b`: 上海→北京 followed by 北京→上海 yields count 2 with a = 上海.
            val key = listOf(ft.first, ft.second).sorted().joinToString("·")
            val prev = pairCounts[key]
            if (prev == null) {
                pairCounts[key] = MapPair(ft.first, ft.second, 1, r.km ?: 0.0); pairOrder += key
            } else {
                pairCounts[key] = MapPair(prev.a, prev.b, prev.count + 1, prev.km + (r.km ?: 0.0))
            }
        }
        // `sortedWith` is stable, so pairs tied on both count and km keep their first-seen order.
        val routes = pairOrder.mapNotNull { pairCounts[it] }
            .sortedWith(compareByDescending<MapPair> { it.count }.thenByDescending { it.km }).take(3)

        // km 最长的前 4 段, 标题取 from→to 或 title。
        val legs = kmRecords.sortedByDescending { it.km ?: 0.0 }.take(4).map {
            val f = it.from?.trim().orEmpty()
            val t = it.to?.trim().orEmpty()
            MapLeg(if (f.isNotEmpty() && t.isNotEmpty()) "$f → $t" else it.title.orEmpty().ifEmpty { "未命名行程" }, it.km ?: 0.0, it.date.orEmpty())
        }

        // 日期范围格式 yyyy.MM.dd – MM.dd; 间距为首末天数差除以间隔数。
        val tripDays = records.mapNotNull { it.date }.toSet().size
        val rangeStr = if (dates.isEmpty()) {
            ""
        } else {
            // The substring offsets rely on `isoDate` returning the yyyy-MM-dd form. Only the
            // first date shows its year.
            val f = dates.first(); val l = dates.last()
            "${f.take(4)}.${f.substring(5, 7)}.${f.substring(8, 10)} – ${l.substring(5, 7)}.${l.substring(8, 10)}"
        }
        val spacing = if (dates.size > 1) {
            val first = dayNumber(dates.first())
            val last = dayNumber(dates.last())
            // `dates` keeps duplicates, so the divisor is the number of dated records minus one.
            // For day numbers 100 and 121 across 4 dates: 21 / 3 = 7. Any positive span gives at
            // least 1. A failed parse gives 0, so `first > 0` yields a gap of 0.
            if (first > 0 && last > 0 && last > first) maxOf(1, ((last - first).toDouble() / (dates.size - 1)).roundToInt()) else 0
        } else {
            0
        }
        val pulseFirstDate = dates.firstOrNull().orEmpty()
        val pulseLastDate = dates.lastOrNull().orEmpty()

        // 平均每段距离=总 km 除有 km 记录数, 平均客单价=总花费除总条数。
        val kmAvg = if (kmRecords.isEmpty()) 0 else (totalKm / kmRecords.size).roundToInt()
        val spendAvg = if (records.isEmpty()) 0 else (totalMoney / records.size).roundToInt()
        // `Locale.US` forces a dot as the decimal separator whatever the device locale.
        val costPerKm = if (totalKm > 0) "%.2f".format(Locale.US, totalMoney / totalKm) else "0.00"

        return MapStats(
            total = records.size,
            km = totalKm,
            spend = totalMoney,
            trips = kmRecords.size,
            lit = litPinsActive,
            visited = litPinsActive,
            range = rangeStr,
            firstDate = pulseFirstDate,
            lastDate = pulseLastDate,
            avgGap = spacing,
            peakMonth = peakIndex,
            peakCount = monthCounts[peakIndex],
            months = monthCounts,
            pins = pinsUnsorted,
            kinds = kinds,
            cityRank = cities,
            modes = split,
            pairs = routes,
            legs = legs,
            avgLegKm = kmAvg,
            avgTicket = spendAvg,
            perKm = costPerKm,
            travelDays = tripDays,
        )
    }

    /** 记录的起止城市, 取自 [CityResolver.routeOf]。 */
    fun routeCities(r: TicketRecord): Pair<String, String>? = CityResolver.routeOf(r)

    /** 按起止城市坐标的直线距离估算公里数, 按交通方式乘以绕行系数; 无法估算 → null。 */
    fun estimateKm(r: TicketRecord): Int? {
        val (from, to) = routeCities(r) ?: return null
        val a = CityResolver.coordOf(from) ?: return null
        val b = CityResolver.coordOf(to) ?: return null
        val dx = (a.first - b.first).toDouble()
        val dy = (a.second - b.second).toDouble()
        val dist = sqrt(dx * dx + dy * dy)
        if (dist <= 0.0) return null
        val factor = when (r.kind) {
            "航班" -> 1.02
            "火车", "客运" -> 1.2
            else -> 1.35
        }
        // Example: a straight-line distance of 100 for a train gives 100 × 5.4 × 1.2 = 648. The
        // result is never below 1.
        return max(1, (dist * 5.4 * factor).roundToInt())
    }

    /** 落点档位: 0 未到 / 1 一至二次 / 2 三至四次 / 3 五次及以上。 */
    fun levelOf(n: Int): Int = when {
        n <= 0 -> 0
        // Example: n = 3 fails `2 >= n` but passes `4 >= n`, giving level 2.
        2 >= n -> 1
        4 >= n -> 2
        else -> 3
    }

    /** ISO yyyy-MM-dd → 0-11 月; 非法 → null。 */
    private fun monthOf(date: String?): Int? {
        val iso = DateText.isoDate(date) ?: return null
        val m = iso.substring(5, 7).toIntOrNull() ?: return null
        return if (m in 1..12) m - 1 else null
    }

    /** ISO → 自 1970-01-01 的天数; 无法解析 → 0。 */
    private fun dayNumber(date: String?): Long {
        // Returns 0 both for unparseable text and for 1970-01-01 itself; `build` treats any value
        // ≤ 0 as unusable.
        return runCatching { DateText.isoDate(date)?.let { LocalDate.parse(it).toEpochDay() } ?: 0L }.getOrDefault(0L)
    }
}
