/*
 * Loads offline lookup tables from the app's assets into one volatile index, then maps free-text
 * place strings from ticket records to city names, coordinates and provinces. cityOfPlace expands
 * a place into spelling variants and tries them against the city and station tables, city-name
 * prefixes, airport keys and scenic names, in that order. The record helpers (routeOf, citiesOf,
 * arrivalCityOf) combine a record's fields and title through it. Every lookup returns null until
 * init has succeeded, and a failed load leaves the index null, so a later init retries.
 */
package com.zalvotra.app.data

import android.content.Context
import org.json.JSONObject

/**
 * 地点 → 城市 归一工具（离线、纯本地）。
 *
 * 依据本地资源表把票面上的地点原文归一到城市名，用于城市维度聚合。无法判定则返回 null。
 */
object CityResolver {

    /**
     * Immutable snapshot built by load and published in a single assignment, so readers never see
     * some tables filled and others missing.
     */
    private class Index(
        /** 城市名 → 坐标对，来自 map/coords.json 的 cities。 */
        val cityCoords: Map<String, Pair<Float, Float>>,
        /** 地点名 → 城市名，来自 map/coords.json 的 stationCities。 */
        val stationCity: Map<String, String>,
        /** 城市名 → 省份名，来自 map/coords.json 的 cityProvince。 */
        val province: Map<String, String>,
        /** 机场键 → 城市，来自 data/airports.txt。 */
        val airportCity: Map<String, String>,
        /** 风景名 → 城市，来自 data/scenic.txt。 */
        val scenicCity: Map<String, String>,
        /** 城市名按长度降序，用于前缀匹配时优先命中更长的名字。 */
        val cityNames: List<String>,
    )

    /**
     * Read without locking by every lookup; null means either not yet loaded or the last load
     * threw.
     */
    @Volatile
    private var index: Index? = null

    /** 交通类票种。 */
    private val TRANSPORT = setOf(
        "火车", "航班", "客运", "地铁", "公交", "出租车", "船",
    )

    /** 依次尝试剥除的名称后缀，剥掉后得到可查表的名字。 */
    private val SUFFIXES = listOf("国际机场", "机场", "火车站", "站", "风景区", "景区")

    /** 应用启动时调用一次，幂等。静默失败，不影响主流程。 */
    fun init(context: Context) {
        if (index != null) return
        synchronized(this) {
            if (index != null) return
            // Any exception while loading, such as a missing asset or malformed JSON, becomes null
            // here instead of propagating.
            index = runCatching { load(context.applicationContext) }.getOrNull()
        }
    }

    /** 将一个"地点原文"归一为城市名；无法识别返回 null。 */
    fun cityOfPlace(raw: String?): String? {
        // The index is read once, so the whole lookup runs against one snapshot.
        val idx = index ?: return null
        val variants = variants(raw) ?: return null

        // 1) 直接命中城市表或站点表
        for (v in variants) {
            // Within each variant an exact city name wins over a station mapping, and earlier
            // variants (the unstripped name first) win over later ones.
            if (v in idx.cityCoords) return v
            idx.stationCity[v]?.let { return it }
        }
        // 2) 以某个城市名开头
        for (v in variants) {
            if (v.length < 2) continue
            // cityNames is sorted longest first, so if both "AB" and "ABC" are cities, the variant
            // "ABCD" resolves to "ABC".
            idx.cityNames.firstOrNull { v.startsWith(it) }?.let { return it }
        }
        // 3) 机场表
        for (v in variants) {
            if (v.length < 2) continue
            idx.airportCity[v]?.let { return it } // 精确命中
            // 键与名称互为前缀或互相包含
            idx.airportCity.entries.firstOrNull {
                it.key.length >= 2 &&
                    (it.key.startsWith(v) || v.startsWith(it.key) || v.contains(it.key) || it.key.contains(v))
            }?.let { return it.value }
        }
        // 4) 风景名兜底（最后查）
        for (v in variants) {
            idx.scenicCity[v]?.let { return it }
        }
        return null
    }

    /** 城市坐标；未知城市返回 null。 */
    fun coordOf(city: String?): Pair<Float, Float>? {
        if (city == null) return null
        val idx = index ?: return null
        return idx.cityCoords[city]
    }

    /** 城市名 → 省份名；未知返回 null。 */
    fun provinceOf(city: String?): String? {
        if (city == null) return null
        val idx = index ?: return null
        return idx.province[city]
    }

    /**
     * 解析一条记录的"出发 → 到达"城市对。
     * 优先 fromCity/toCity → from/to，缺失的一端用 title 解析结果补齐。
     * 返回 null 表示无法识别。
     */
    fun routeOf(r: TicketRecord): Pair<String, String>? {
        // Explicit city fields are tried before the raw from/to text.
        val fromC = cityOfPlace(r.fromCity) ?: cityOfPlace(r.from)
        val toC = cityOfPlace(r.toCity) ?: cityOfPlace(r.to)
        if (fromC != null && toC != null) return fromC to toC

        // 兜底：解析 title
        val parsed = titleRoute(r)
        // With only one end known, the other end comes from the title. If neither end is known,
        // the title pair (or null) is returned. If one end is known but the title fails, the
        // result is null.
        if (fromC != null && parsed != null) return fromC to parsed.second
        return if (toC != null && parsed != null) parsed.first to toC else parsed
    }

    /** 一条记录参与的城市集合（city + 出发/到达 + 非交通票的场馆/影院，去重）。 */
    fun citiesOf(r: TicketRecord): Set<String> {
        // Insertion order is city, from, to, venue, cinema, which is why firstOrNull on the result
        // picks the earliest resolvable field.
        val out = LinkedHashSet<String>()
        cityOfPlace(r.city)?.let { out.add(it) }
        routeOf(r)?.let { (a, b) ->
            out.add(a); out.add(b)
        }
        if (r.kind !in TRANSPORT) {
            cityOfPlace(r.venue)?.let { out.add(it) }
            cityOfPlace(r.cinema)?.let { out.add(it) }
        }
        return out
    }

    /** 一条记录的"到达城市"：交通票优先到达地，其他票优先 city/场馆/影院。 */
    fun arrivalCityOf(r: TicketRecord): String? {
        if (r.kind in TRANSPORT) {
            cityOfPlace(r.toCity)?.let { return it }
            cityOfPlace(r.to)?.let { return it }
            routeOf(r)?.let { return it.second }  // 含 title 兜底
            // 再无到达：依次回退 city、fromCity、from
            cityOfPlace(r.city)?.let { return it }
            cityOfPlace(r.fromCity)?.let { return it }
            cityOfPlace(r.from)?.let { return it }
            return null
        }
        cityOfPlace(r.city)?.let { return it }
        cityOfPlace(r.venue)?.let { return it }
        cityOfPlace(r.cinema)?.let { return it }
        return citiesOf(r).firstOrNull()
    }

    /**
     * 一条记录的"归属城市"：先取 [arrivalCityOf]，查不到再回退到 [citiesOf] 的第一个。
     */
    fun cityOfRecord(r: TicketRecord): String? = arrivalCityOf(r) ?: citiesOf(r).firstOrNull()

    /** 批量：一组记录到达城市所属的所有省份。 */
    fun provincesOf(records: List<TicketRecord>): Set<String> =
        records.mapNotNull { provinceOf(arrivalCityOf(it)) }.toSet()

    /** 一组城市归属的所有省份。 */
    fun provincesOfCities(cities: Collection<String>): Set<String> =
        cities.mapNotNull { provinceOf(it) }.toSet()

    // ── 内部 ─────────────────────────────────────────────

    /** 从 title 解析出发+到达。 */
    private fun titleRoute(r: TicketRecord): Pair<String, String>? {
        // A null title is handled like an empty one.
        val t = r.title?.trim() ?: ""
        if (t.isEmpty()) return null
        // Both arrow spellings split, but only the first two non-empty parts are used, so "A→B→C"
        // yields A to B.
        val parts = t.split("→", "->")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        return cityOfPlace(parts[0])?.let { a -> cityOfPlace(parts[1])?.let { b -> a to b } }
    }

    /** 生成地点的查表变体（原名 + 逐个剥后缀 + 剥末尾字符）。 */
    private fun variants(raw: String?): List<String>? {
        if (raw == null) return null
        // All whitespace is removed, including interior spaces, so "A B站" is looked up as "AB站".
        val clean = raw.trim()
            .replace(Regex("\\s+"), "")
        if (clean.isEmpty()) return null

        val base = clean
        val out = LinkedHashSet<String>()
        out.add(base)
        var cur = base
        for (s in SUFFIXES) {
            // Suffixes are stripped cumulatively in list order, each at most once and only when
            // text remains. For example, "X火车站" gives the variants "X火车站" and "X", and "站" no
            // longer matches after "火车站" was removed.
            if (cur.length > s.length && cur.endsWith(s)) {
                cur = cur.removeSuffix(s); out.add(cur)
            }
        }
        // A copy is iterated because adding to the set while iterating it would throw
        // ConcurrentModificationException.
        for (sc in out.toList()) {
            if (sc.length > 1 && sc.endsWith("市")) out.add(sc.dropLast(1))
        }
        val last = cur.lastOrNull()
        // Only the fully stripped name loses a trailing direction character, and only above two
        // characters. "ABC东站" adds "ABC东" and then "ABC", while "A东" stays unchanged.
        if (last != null && "东南西北".contains(last) && cur.length > 2) {
            out.add(cur.dropLast(1))
        }
        return out.toList()
    }

    // ── 加载 ────────────────────────────────────────────

    private fun load(context: Context): Index {
        // coords.json：cities / stationCities / cityProvince 三张表
        val json = JSONObject(readAsset(context, "map/coords.json"))
        val coords = LinkedHashMap<String, Pair<Float, Float>>()
        json.optJSONObject("cities")?.let { c ->
            for (k in c.keys()) {
                val arr = c.optJSONArray(k) ?: continue
                if (arr.length() < 2) continue
                val lat = arr.optDouble(0)
                val lng = arr.optDouble(1)
                // optDouble yields NaN for a missing or non-numeric element, so the isFinite check
                // drops such entries.
                if (lat.isFinite() && lng.isFinite()) coords[k] = lat.toFloat() to lng.toFloat()
            }
        }
        val stations = LinkedHashMap<String, String>()
        json.optJSONObject("stationCities")?.let { s ->
            for (k in s.keys()) {
                // A missing or blank city value leaves the station out of the table.
                val v = s.optString(k, "")
                if (v.isNotBlank()) stations[k] = v
            }
        }
        val province = LinkedHashMap<String, String>()
        json.optJSONObject("cityProvince")?.let { p ->
            for (k in p.keys()) {
                val v = p.optString(k, "")
                if (v.isNotBlank()) province[k] = v
            }
        }

        // airports.txt：第 4 列 → 第 2 列
        val airport = LinkedHashMap<String, String>()
        // Lines are pipe-separated; the fourth field is the key and the second is the city, and a
        // later duplicate key overwrites an earlier one. A missing file throws, which fails the
        // whole load.
        readLines(context, "data/airports.txt").forEach { line ->
            val f = line.split("|")
            if (f.size >= 4) {
                val city = f[1].trim(); val code = f[3].trim()
                if (city.isNotEmpty() && code.isNotEmpty()) airport[code] = city
            }
        }

        // scenic.txt：风景名 → 城市
        val scenic = LinkedHashMap<String, String>()
        readLines(context, "data/scenic.txt").forEach { line ->
            val f = line.split("|")
            if (f.size >= 2) {
                val name = f[0].trim(); val city = f[1].trim()
                if (name.isNotEmpty() && city.isNotEmpty()) scenic[name] = city
            }
        }

        // sortedByDescending is stable, so names of equal length keep their file order when prefix
        // matching.
        val names = coords.keys.sortedByDescending { it.length }
        return Index(
            cityCoords = coords,
            stationCity = stations,
            province = province,
            airportCity = airport,
            scenicCity = scenic,
            cityNames = names
        )
    }

    /**
     * use closes the asset stream even if reading throws.
     */
    private fun readAsset(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    private fun readLines(context: Context, name: String): List<String> =
        context.assets.open(name).bufferedReader().use { it.readLines() }
}
