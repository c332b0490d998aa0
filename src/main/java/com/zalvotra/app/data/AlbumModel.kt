/*
 * Turns a list of TicketRecord into what an album screen shows. It covers kind tabs and bucket
 * counts, year and city choices, a totals ledger, month groups, and each ticket's title, subtitle
 * and detail rows. Every function works only on the list or record passed in, so callers can run
 * filter and then groupByMonth on its result. The city always comes from cityOf, which asks
 * CityResolver first and then falls back to the record's own trimmed city. Dates are handled as
 * text and rely on a year-month prefix rather than being parsed.
 */
package com.zalvotra.app.data

object AlbumModel {
    /** Kind tabs shown in the album toolbar. */
    val kinds = listOf("全部", "火车", "航班", "影演", "景区", "市内")

    /**
     * Most kinds label as themselves, unknown kinds show unchanged, and a blank kind falls back to
     * the generic ticket label.
     */
    fun kindLabel(kind: String) = when (kind) {
        "火车" -> "火车"; "航班" -> "航班"; "电影" -> "电影"; "演唱会" -> "演唱会"
        "地铁" -> "地铁"; "公交" -> "公交"; "景区" -> "景区"; "出租车" -> "出租车"
        "船" -> "轮渡"; "客运" -> "客运"; else -> kind.ifBlank { "票根" }
    }

    /**
     * The two combined tabs each accept a pair of kinds. Any other filter must equal the kind
     * exactly, so a kind such as "出租车" appears only under "全部".
     */
    fun matchesKind(kind: String, filter: String): Boolean = when (filter) {
        "全部" -> true
        "市内" -> kind == "地铁" || kind == "公交"
        "影演" -> kind == "电影" || kind == "演唱会"
        else -> kind == filter
    }

    /**
     * Every bucket starts at zero, so buckets with no records still appear. Each record adds one
     * to All and one to the bucket that StatBucket.of picks.
     */
    fun counts(records: List<TicketRecord>): Map<StatBucket, Int> {
        val map = StatBucket.entries.associateWith { 0 }.toMutableMap()
        for (r in records) {
            map[StatBucket.All] = (map[StatBucket.All] ?: 0) + 1
            val bucket = StatBucket.of(r.kind)
            map[bucket] = (map[bucket] ?: 0) + 1
        }
        return map
    }

    fun yearOf(r: TicketRecord): String = DateText.year(r.date).orEmpty()

    fun cityOf(r: TicketRecord): String =
        CityResolver.cityOfRecord(r) ?: r.city?.trim().orEmpty()

    /**
     * Records without a readable year are dropped, and the years are listed newest first.
     */
    fun years(records: List<TicketRecord>): List<String> =
        records.map { yearOf(it) }.filter { it.isNotEmpty() }.distinct().sortedDescending()

    fun cities(records: List<TicketRecord>): List<String> =
        records.map { cityOf(it) }.filter { it.isNotEmpty() }.distinct().sorted()

    /**
     * Only distinct non-empty cities are counted, and a missing km or price adds 0.0 to its total.
     */
    fun ledger(records: List<TicketRecord>): AlbumLedger = AlbumLedger(
        records.size,
        records.map { cityOf(it) }.filter { it.isNotEmpty() }.distinct().size,
        records.sumOf { it.km ?: 0.0 },
        records.sumOf { it.price ?: 0.0 },
    )

    /**
     * The month key is the first seven characters of the date, the year and month of a yyyy-MM-dd
     * text. Dates shorter than that are ignored. Within the latest month, sorting on date plus
     * departure text puts later days and times first.
     */
    fun latestMonthRecords(records: List<TicketRecord>, limit: Int = 5): List<TicketRecord> {
        val valid = records.filter { (it.date ?: "").length >= 7 }
        // Plain string max finds the latest month because a zero-padded year-month sorts lexically
        // in time order.
        val latest = valid.maxOfOrNull { (it.date ?: "").take(7) } ?: return emptyList()
        return valid.filter { (it.date ?: "").take(7) == latest }
            .sortedWith(compareByDescending<TicketRecord> { (it.date ?: "") + (it.dep ?: "") })
            .take(limit)
    }

    /**
     * A record is kept only if it passes every active criterion. "全部" and an empty year or city
     * each mean no restriction.
     */
    fun filter(records: List<TicketRecord>, f: AlbumFilter): List<TicketRecord> = records.filter { r ->
        when {
            f.stat != StatBucket.All && StatBucket.of(r.kind) != f.stat -> false
            f.kind != "全部" && !matchesKind(r.kind, f.kind) -> false
            f.year.isNotEmpty() && yearOf(r) != f.year -> false
            f.city.isNotEmpty() && cityOf(r) != f.city -> false
            else -> true
        }
    }

    fun groupByMonth(records: List<TicketRecord>): List<MonthGroup> {
        // Records are sorted newest first before grouping, so each group keeps that order and the
        // linked map keeps the months in first-seen order.
        val sorted = records.sortedWith(compareByDescending<TicketRecord> {
            (it.date ?: "") + (it.dep ?: "")
        })
        val groups = linkedMapOf<String, MutableList<TicketRecord>>()
        for (r in sorted) {
            val date = r.date.orEmpty()
            // Every key that is not four digits, a dash and two digits falls into one shared
            // "unknown" group.
            val key = date.take(7).takeIf { it.matches(Regex("^\\d{4}-\\d{2}$")) } ?: "unknown"
            groups.getOrPut(key) { mutableListOf() }.add(r)
        }
        // Unknown sorts as an empty string, which places it after every real month in descending
        // order.
        return groups.entries
            .sortedByDescending { if (it.key == "unknown") "" else it.key }
            .map {
                MonthGroup(
                    it.key,
                    if (it.key == "unknown") "日期未知" else {
                        // toInt drops a leading zero, so a month part of "05" is shown as 5.
                        val parts = it.key.split("-")
                        "${parts[0]} 年 ${parts[1].toInt()} 月"
                    },
                    it.value,
                )
            }
    }

    /**
     * Whole amounts print without decimals and others with two, and the sign goes after the
     * currency mark. For example, -1234.5 becomes "1234.50", then "1,234.50", then "¥-1,234.50".
     */
    fun priceText(price: Double?): String {
        if (price == null) return "—"
        val abs = kotlin.math.abs(price)
        val body = if (abs % 1.0 == 0.0) abs.toLong().toString() else "%.2f".format(abs)
        // A comma goes before each run of three digits that ends at a non-digit or at the end. The
        // two decimal digits are too short to match.
        val withSep = body.replace(Regex("\\B(?=(\\d{3})+(?!\\d))"), ",")
        return "¥" + (if (price < 0) "-" else "") + withSep
    }

    /**
     * Films, concerts and scenic spots prefer a trimmed title and then their venue fields. Other
     * kinds try the route, then one end, then the title, then the kind label.
     */
    fun titleOf(r: TicketRecord): String {
        val from = (r.from ?: r.fromCity).orEmpty().trim()
        val to = (r.to ?: r.toCity).orEmpty().trim()
        val note = r.title?.trim().orEmpty()
        return when {
            r.kind == "电影" -> if (note.isNotEmpty()) note else (r.cinema ?: r.venue ?: kindLabel(r.kind))
            r.kind == "演唱会" -> if (note.isNotEmpty()) note else (r.venue ?: kindLabel(r.kind))
            r.kind == "景区" -> if (note.isNotEmpty()) note else (r.entrance ?: kindLabel(r.kind))
            from.isNotEmpty() && to.isNotEmpty() -> "$from → $to"
            from.isNotEmpty() -> from
            to.isNotEmpty() -> to
            note.isNotEmpty() -> note
            else -> kindLabel(r.kind)
        }
    }

    fun subtitle(r: TicketRecord): String {
        // Blank parts are removed and the rest are joined with " · ". For a train with number G1
        // and seat 08A in carriage 5, this gives "G1 次 · 5 车 08A" plus any seat class.
        val parts = when (r.kind) {
            "电影" -> listOfNotNull(r.cinema ?: r.venue, r.hall, r.format, r.seat)
            "演唱会", "景区" -> listOfNotNull(
                cityOf(r).ifEmpty { null },
                r.district,
                (r.format ?: r.ticketType)?.let { t -> r.count?.let { "$t ×$it" } ?: t },
            )
            else -> listOfNotNull(
                r.train?.let { if (r.kind == "火车") "$it 次" else it },
                r.seatClass ?: r.format,
                r.seat?.let { seat -> r.carriage?.let { "$it 车 $seat" } ?: seat },
            )
        }
        return parts.filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { kindLabel(r.kind) }
    }

    fun detailRows(r: TicketRecord): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()

        // Only non-blank values become rows.
        fun add(label: String, value: String?) {
            if (!value.isNullOrBlank()) rows.add(label to value)
        }
        add("票种", kindLabel(r.kind) + (r.emu ?: r.model)?.let { " · $it" }.orEmpty())
        add("出发 / 到达", listOfNotNull(r.from, r.to).joinToString(" → "))
        add("日期 / 时间", listOfNotNull(r.date, listOfNotNull(r.dep, r.arr).joinToString(" → ").ifBlank { null }).joinToString(" · "))
        add("席别", listOfNotNull(r.seatClass, r.format).joinToString(" · ").ifBlank { null })
        // Transport kinds show carriage and seat, while all other kinds show seat and head count.
        if (r.kind == "火车" || r.kind == "航班" || r.kind == "客运" || r.kind == "船") {
            add("车厢 / 座位", listOfNotNull(r.carriage?.let { "$it 车" }, r.seat).joinToString(" ").ifBlank { null })
        } else {
            add("座位 / 人数", listOfNotNull(r.seat, r.count?.let { "$it 人" }).joinToString(" · ").ifBlank { null })
        }
        add("票价", r.price?.let(::priceText))
        add("里程", r.km?.let { "${it.toLong()} km" })
        // The status is shown only when no punctuality is set and the status is not "正常".
        add("正晚点", r.punctuality ?: r.status?.takeIf { it != "正常" })
        add("城市", cityOf(r).ifEmpty { null })
        add("区县", r.district)
        add("场馆", r.venue ?: r.cinema)
        add("厅 / 分区", listOfNotNull(r.hall, r.zone).joinToString(" · ").ifBlank { null })
        add("检票 / 入口", r.gate ?: r.entrance)
        add("取票码", r.ticketCode)
        add("票号", r.ticketNo)
        add("订单号", r.orderNo)
        add("备注", r.note)
        // addedAt is read as epoch milliseconds and shown in the device zone. The first 16
        // characters of the ISO text give date, hour and minute, and a failed conversion just
        // leaves the row out.
        add("入册时间", r.addedAt?.let {
            runCatching {
                java.time.Instant.ofEpochMilli(it)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime().toString().replace("T", " ").take(16)
            }.getOrNull()
        })
        return rows
    }

    fun todayText(): String = java.time.LocalDate.now().toString()
}
