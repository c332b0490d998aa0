/*
 * Reads pipe-separated text assets into lists of FuzzyItem and ranks those lists against a user
 * query. Each library getter loads its file once, stores the result in a volatile field, and uses
 * double-checked locking on the object so concurrent first calls load it only once. Callers first
 * fetch a list from stations, airports, cities or scenics and then pass it to match,
 * matchContains, matchScenics or matchAirports. Every scoring routine drops items that score zero
 * or less, sorts the rest by score descending with name as the tie-break, and keeps at most limit
 * items.
 */
package com.zalvotra.app.data

import android.content.Context

/**
 * 出行检索用的本地模糊匹配:
 *
 *  - 数据 = assets 下 `data/` 目录里的 `|` 分隔文本,首次访问时读取,之后常驻内存
 *  - 高铁站每行格式 `名称|拼音全拼|拼音首字`
 *  - 匹配 = 名称前缀 / 名称包含优先,字母查询再看拼音全拼、首字前缀与全拼包含
 *  - 空 query 返空 list
 */
object Fuzzy {

    /** 各库懒加载,首次访问时读取 assets,双重检查加锁 */
    @Volatile private var scenics: List<FuzzyItem>? = null
    /**
     * Each field stays null until its getter runs. A failed asset read produces an empty list, and
     * that empty list is cached too, so later calls return it without reading again.
     */
    @Volatile private var stations: List<FuzzyItem>? = null
    @Volatile private var airports: List<FuzzyItem>? = null
    @Volatile private var cities: List<FuzzyItem>? = null

    fun stations(context: Context): List<FuzzyItem> {
        // This fast path takes no lock. Because the field is volatile, a list published by another
        // thread is visible here in full.
        stations?.let { return it }
        synchronized(this) {
            // The check is repeated inside the lock so that a thread which waited on the lock
            // returns the list another thread just loaded instead of loading it again.
            stations?.let { return it }
            // load only passes rows with at least three parts, so p[2] always exists.
            val loaded = load(context, "data/stations.txt") { p ->
                FuzzyItem(p[0], p[1], p[2])
            }
            // The field is assigned only after the whole list is built, so no reader ever sees a
            // partial list.
            stations = loaded
            return loaded
        }
    }

    /**
     * 航空(机场)库。每行 `iata|城市中文名|城市拉丁名|展示名`。
     * 条目 name = 展示名(缺则城市中文名,再缺则城市拉丁名),py = 城市拉丁名(小写去空格),
     * short = IATA 小写,随后依次是原样 IATA 与城市中文名。name 为空的行丢弃。
     */
    fun airports(context: Context): List<FuzzyItem> {
        airports?.let { return it }
        synchronized(this) {
            airports?.let { return it }
            val loaded = load(context, "data/airports.txt") { p ->
                val iata = p[0]
                val cityZh = if (1 < p.size) p[1] else ""
                val cityEn = if (2 < p.size) p[2] else ""
                // The fourth part is optional. For example, the row "ABC|X|New York" gives py
                // "newyork", short "abc", and a name that falls back to "X" because the display
                // part is empty.
                val display = if (3 < p.size) p[3] else ""
                // 展示名优先;缺则退回城市中文名 / 城市拉丁名
                val name = display.ifBlank { cityZh }.ifBlank { cityEn }
                FuzzyItem(
                    name,
                    cityEn.lowercase().replace(" ", ""),
                    iata.lowercase(),
                    iata,
                    cityZh,
                )
            }.filter { it.name.isNotBlank() }
            airports = loaded
            return loaded
        }
    }

    /**
     * 城市库,同样取自 airports.txt。name = 城市中文名(缺则拉丁名),
     * py = 拉丁化城市名(小写去空格),short = IATA 小写,city = 城市中文名。
     * 按 name 去重,保留首次出现的条目。
     */
    fun cities(context: Context): List<FuzzyItem> {
        cities?.let { return it }
        synchronized(this) {
            cities?.let { return it }
            // The same airports.txt is read again, separately from airports(). distinctBy keeps
            // only the first row for each name, so a city listed under several IATA codes appears
            // once and carries the short code of its first row.
            val loaded = load(context, "data/airports.txt") { p ->
                val cityZh = if (1 < p.size) p[1] else ""
                val cityEn = if (2 < p.size) p[2] else ""
                val displayZh = cityZh.ifBlank { cityEn }
                FuzzyItem(
                    displayZh,                              // 展示 + 打分用 = 中文市名
                    cityEn.lowercase().replace(" ", ""),    // 拉丁化城市名
                    p[0].lowercase(),
                    p[0],
                    cityZh,
                )
            }.filter { it.name.isNotBlank() }
              .distinctBy { it.name }
            cities = loaded
            return loaded
        }
    }

    /**
     * 景区库(scenic.txt)。每行第 0 段为景点名,第 1~3 段原样保存到条目里,
     * 其中非空的几段再用 " · " 拼成一行副标题。name 为空的行丢弃。
     */
    fun scenics(context: Context): List<FuzzyItem> {
        scenics?.let { return it }
        synchronized(this) {
            scenics?.let { return it }
            val loaded = load(context, "data/scenic.txt") { p ->
                val city = if (1 < p.size) p[1] else ""
                val level = if (2 < p.size) p[2] else ""
                val intro = if (3 < p.size) p[3] else ""
                // Empty parts are skipped before joining. For example, city "A", level "" and
                // intro "B" give "A · B".
                val sub = listOf(city, level, intro).filter { it.isNotBlank() }.joinToString(" · ")
                // py and short are empty here, so when these items go through match() they can
                // only score on name.
                FuzzyItem(p[0], "", "", sub, city, intro, level)
            }.filter { it.name.isNotBlank() }
            scenics = loaded
            return loaded
        }
    }

    /** 景区专用模糊:query 先经 normScenic 归一化,再按子串 / 按序散字打分 */
    fun matchScenics(list: List<FuzzyItem>, raw: String, limit: Int = 8): List<FuzzyItem> {
        // The query is normalised so that spaces, separators and punctuation do not block a
        // substring hit. For example, "A-B" becomes "ab".
        val q = normScenic(raw)
        if (q.isEmpty() || list.isEmpty()) return emptyList()
        val scored = ArrayList<Pair<FuzzyItem, Int>>(32)
        for (it in list) {
            // 分数 = max(名字里的得分, 城市+名字里的得分 × 0.86);0 = 没关系→丢
            var s = fuzzyScore(it.name, q)
            if (it.city.isNotEmpty()) {
                // Scoring city followed by name lets a query that runs from the city into the name
                // still hit as a substring. Scaling by 0.86 keeps a name-only hit ahead. For
                // example, a substring at index 0 of a six-character text with a four-character
                // query scores 998, and 998 × 0.86 truncates to 858.
                s = maxOf(s, (fuzzyScore(it.city + it.name, q) * 0.86f).toInt())
            }
            if (s <= 0) continue
            // 名气补分:5A 景区额外 +30
            scored.add(it to s + when (it.level) {
                "5A" -> 30
                else -> 0
            })
        }
        // Sorting by name on equal scores keeps the order of results stable between calls.
        scored.sortWith(compareByDescending<Pair<FuzzyItem, Int>> { it.second }.thenBy { it.first.name })
        return scored.take(limit).map { it.first }
    }

    /** 去首尾空白、小写,再去掉空白、· ・ - — _ 括号及常见中英文标点 */
    private fun normScenic(raw: String): String =
        raw.trim().lowercase()
            .replace(Regex("[\\s·・\\-—_（）()【】\\[\\]、,，.。/]"), "")

    private fun fuzzyScore(text: String, q: String): Int {
        if (q.isEmpty() || text.isEmpty()) return 0
        // rank 1: 子串出现越靠前越优 → 1000 - i*10;文本比 q 多出的字符越少越优 → -min(delta,20)
        val idx = text.indexOf(q)
        // For example, text "abcdef" and q "cd" give idx 2, so the score is 1000 − 20 − min(4, 20)
        // = 976.
        if (idx >= 0) return 1000 - idx * 10 - minOf(text.length - q.length, 20)
        // rank 2: q 的字符按次序散落在 text 中,连续命中 12 分、否则 4 分;远低于 rank 1
        var qi = 0;    var s = 0;    var lastMatched = -2
        for (i in text.indices) {
            if (qi >= q.length) break
            if (text[i] == q[qi]) {
                // For example, text "axbc" and q "abc" give a at 0 for 4, b at 2 for 4, and c at 3
                // for 12, a total of 20.
                s += if (i == lastMatched + 1) 12 else 4   // 前向连串
                lastMatched = i; qi++
            }
        }
        // Every character of q must be found in order. A partial run scores 0.
        return if (qi == q.length) s else 0
    }

    /**
     * 模糊打分,根据 query 是否含 CJK 区分:
     *  - 先看 name.startsWith / name.contains
     *  - 含 CJK(中文字符)→ 到此为止
     *  - 否则再走 py.startsWith / short.startsWith / py.contains
     *
     * q 已 trim,lq 为其小写,从 match() 透传给 score。
     */
    fun match(list: List<FuzzyItem>, raw: String, limit: Int = 8): List<FuzzyItem> {
        val q = raw.trim()
        if (q.isEmpty() || list.isEmpty()) return emptyList()
        // The query counts as CJK if any of its characters falls in the basic unified ideograph
        // block 0x4E00..0x9FFF.
        val isCJK = q.any { it.code in 0x4E00..0x9FFF }
        val lq = q.lowercase()
        val scored = ArrayList<Pair<FuzzyItem, Int>>(16)
        for (it in list) {
            val sc = score(it, q, lq, isCJK)
            if (sc > 0) scored.add(it to sc)
        }
        scored.sortWith(compareByDescending<Pair<FuzzyItem, Int>> { it.second }.thenBy { it.first.name })
        return scored.take(limit).map { it.first }
    }

    /**
     * match 的兄弟:按 name 忽略大小写 contains (任意位置) 过滤,
     * 不参考 short/py,不做评分,按原列表顺序返回前 limit 条。
     */
    fun matchContains(list: List<FuzzyItem>, raw: String, limit: Int = 8): List<FuzzyItem> {
        val q = raw.trim()
        if (q.isEmpty()) return emptyList()
        return list.filter { it.name.contains(q, ignoreCase = true) }.take(limit)
    }

    private fun score(it: FuzzyItem, q: String, lq: String, isCJK: Boolean): Int {
        val nm = it.name
        // name 前缀 (极优) → name 包含
        if (nm.startsWith(q)) return 100 - q.length
        // The score 70 ranks below any prefix hit as long as q has fewer than 30 characters.
        if (nm.contains(q)) return 70
        // 中文查询不参考拼音
        if (isCJK) return 0
        // 字母查询:全拼前缀 → 首字前缀 → 全拼包含 (至少 3 个字母)
        return when {
            // The name checks above are case-sensitive on q, while the py and short checks use the
            // lowercased lq.
            it.py.isNotEmpty()    && it.py.startsWith(lq)    ->   60 - lq.length
            it.short.isNotEmpty() && it.short.startsWith(lq) ->   50 - lq.length
            // Matching lq inside py, rather than as a prefix, scores only when the query has at
            // least three characters.
            lq.length >= 3        && it.py.contains(lq)      ->   30
            else                                              ->   0
        }
    }

    /**
     * 航空专用模糊(match 的特化):
     *  - CJK query:`city == q` 210,`city.startsWith(q)` 170-len,`city.contains(q)` 130,
     *    退到 `name.startsWith(q)` 110,`name.contains(q)` 90。city 优先于 name
     *  - 字母 query:`short == lq` 220,`py == lq` 190,`py.startsWith` 160,
     *    3 字母且 `short.startsWith` 155,按序子序列 145,`py.contains` 100
     *  - CJK 命中后,与命中条目 py 相同的其他机场也以 85 分补进结果
     */
    fun matchAirports(list: List<FuzzyItem>, raw: String, limit: Int = 8): List<FuzzyItem> {
        val q = raw.trim()
        if (q.isEmpty() || list.isEmpty()) return emptyList()
        val isCJK = q.any { it.code in 0x4E00..0x9FFF }
        val lq = q.lowercase()
        val scored = ArrayList<Pair<FuzzyItem, Int>>(32)
        // This set collects the py values of directly hit items and is used only for CJK queries.
        val matchedCities = HashSet<String>(8)
        for (it in list) {
            val sc = scoreAirport(it, q, lq, isCJK)
            if (sc > 0) {
                scored.add(it to sc)
                // CJK 命中就收集城市拉丁名,供后续把同城的兄弟机场一起捞出来
                if (isCJK && it.py.isNotBlank()) matchedCities.add(it.py)
            }
        }
        // CJK 命中的所属城市里还没命中的其他机场,也补进去(固定 85 分)
        if (isCJK && matchedCities.isNotEmpty()) {
            for (item in list) {
                if (item.py.isNotBlank() && matchedCities.contains(item.py)) {
                    // Items are compared by identity, so only the exact object already scored is
                    // skipped. Same-city airports added here at 85 rank below every direct CJK
                    // hit, whose lowest score is 90.
                    if (scored.none { pair -> pair.first === item }) scored.add(item to 85)
                }
            }
        }
        scored.sortWith(compareByDescending<Pair<FuzzyItem, Int>> { it.second }.thenBy { it.first.name })
        return scored.take(limit).map { it.first }
    }

    private fun scoreAirport(it: FuzzyItem, q: String, lq: String, isCJK: Boolean): Int {
        if (isCJK) {
            val city = it.city
            val nm   = it.name
            return when {
                city.isNotEmpty() -> when {
                    city == q               -> 210   // city exact(如输"北京"命中)
                    // For example, a two-character query that is a prefix of the city scores 168.
                    city.startsWith(q)      -> 170 - q.length
                    city.contains(q)        -> 130
                    else                    -> scoreAirportName(nm, q)
                }
                else -> scoreAirportName(nm, q)
            }
        }
        // 字母查询:short (IATA) / py 完全相等 → 高分;
        // py.startsWith / 子序列 / py.contains 依次兜底
        val sh = it.short
        val py = it.py
        return when {
            // short holds the lowercased IATA code, so it is compared with lq, not q.
            sh.isNotEmpty() && sh == lq                    -> 220
            py.isNotEmpty() && py == lq                    -> 190   // 整串相等才赢 startsWith
            py.isNotEmpty() && py.startsWith(lq)           -> 160
            lq.length == 3 && sh.startsWith(lq)            -> 155
            // For example, lq "nyk" is a subsequence of py "newyork" because n, y and k appear in
            // that order, so it scores 145.
            py.isNotEmpty() && subsequence(lq, py)         -> 145   // lq 的字母按次序出现在 py 中
            py.isNotEmpty() && py.contains(lq)            -> 100
            else                                            -> 0
        }
    }

    /** 中文查询下,name(机场名)的得分:startsWith 优先(“浦”匹配“浦东”),contains 次之 */
    private fun scoreAirportName(nm: String, q: String): Int = when {
        nm.startsWith(q) -> 110
        nm.contains(q)   -> 90
        else             -> 0
    }

    /** q 的字符是否按次序全部出现在 target 中;q 为空时返回 false */
    private fun subsequence(q: String, target: String): Boolean {
        if (q.isEmpty()) return false
        var i = 0
        // i advances only on a match. Once i reaches q.length, the remaining characters of target
        // are ignored.
        for (c in target) { if (i < q.length && c == q[i]) i++ }
        return i == q.length
    }

    /**
     * 通用读取器:读取失败返回空表;否则逐行 trim 后按 `|` 拆分,交给调用方构造条目。
     * 少于 3 段的行静默跳过。
     */
    private fun load(
        context: Context,
        path: String,
        build: (List<String>) -> FuzzyItem,
    ): List<FuzzyItem> {
        // Any exception thrown while opening or reading the asset becomes null, which makes load
        // return an empty list.
        val text = runCatching {
            context.assets.open(path).bufferedReader(Charsets.UTF_8).use { r -> r.readText() }
        }.getOrNull() ?: return emptyList()
        return text.lineSequence().mapNotNull { line ->
            val parts = line.trim().split("|")
            if (parts.size < 3) return@mapNotNull null
            build(parts)
        }.toList()
    }
}
