/*
 * Produces a fixed list of demo TicketRecord objects for rail, flight, road and venue tickets from
 * four private seed lists. build walks the lists in a set order and passes each seed to
 * buildCommon, which fills id, kind, mode, date, style, the sample flag and timestamps. build then
 * overlays the fields for that kind with copy. Dates count back in whole weeks from the given day,
 * so a list built today always spreads over recent weeks. Each seed's list index also drives its
 * ticket and order numbers, so reordering seeds changes these values.
 */
package com.zalvotra.app.data

import java.time.LocalDate

/**
 * Builds the demo ticket list from fixed seeds: 火车, 航班,
 * 公交·地铁·出租车·客运·船 and 电影·景区·演唱会, each seed carrying its own style.
 */
object SampleTickets {

    // region seeds

    private data class RailSeed(
        val style: String, val from: String, val to: String, val train: String,
        val seatClass: String, val carriage: String, val seat: String,
        val price: Double, val km: Double, val dep: String, val arr: String,
        val name: String, val idNo: String, val marks: String?,
    )

    /**
     * Each field maps one to one onto the record, and a null marks means the ticket carries no
     * mark. The index also sets the date: rail i is dated i weeks before now, so the first seed
     * falls on now itself.
     */
    private val RAILS = listOf(
        RailSeed("blue", "北京南", "上海虹桥", "G101", "二等座", "06车", "12A",
            553.0, 1318.0, "08:00", "12:36", "陈星野", "110101199003074512", null),
        RailSeed("red", "广州南", "深圳北", "G6241", "一等座", "03车", "08F",
            94.5, 102.0, "09:12", "09:48", "林一舟", "440304199512183329", "学"),
        RailSeed("blueMag", "杭州东", "南京南", "G7642", "商务座", "01车", "02A",
            398.0, 256.0, "14:05", "15:22", "苏晚", "330106199807211640", null),
        RailSeed("redPaper", "成都东", "重庆北", "D5102", "硬卧", "09车", "018下铺",
            96.0, 308.0, "19:40", "21:55", "周叙", "510107198709132210", "网"),
    )

    /**
     * Unlike rail, two time fields feed the record: dep and arr become dep and arr, while takeoff
     * becomes depTime. The cabin field ends up as seatClass.
     */
    private data class AirSeed(
        val style: String, val fromCity: String, val toCity: String,
        val from: String, val fromCode: String, val to: String, val toCode: String,
        val airline: String, val code: String, val no: String,
        val dep: String, val takeoff: String, val arr: String,
        val gate: String, val seat: String, val cabin: String,
        val price: Double, val km: Double, val tail: String, val actype: String,
    )

    /**
     * code becomes airlineCode and no becomes train. The ticket number appends 2345678900 + i to
     * "781", so i = 1 gives 7812345678901.
     */
    private val AIRS = listOf(
        AirSeed("classic", "北京", "上海", "首都国际机场", "PEK",
            "虹桥国际机场", "SHA", "中国东方航空", "MU", "MU5137",
            "07:20", "08:05", "10:20", "C12", "32A", "经济舱", 780.0, 1080.0,
            "B-2019", "A330-300"),
        AirSeed("p1", "广州", "成都", "白云国际机场", "CAN",
            "天府国际机场", "TFU", "中国国际航空", "CA", "CA4302",
            "13:35", "14:20", "17:05", "B06", "18F", "公务舱", 1680.0, 1245.0,
            "B-5916", "A320neo"),
        AirSeed("p2", "深圳", "杭州", "宝安国际机场", "SZX",
            "萧山国际机场", "HGH", "中国南方航空", "CZ", "CZ3863",
            "18:50", "19:35", "21:40", "A21", "27C", "经济舱", 620.0, 1090.0,
            "B-6621", "A321"),
        AirSeed("p5", "西安", "昆明", "咸阳国际机场", "XIY",
            "长水国际机场", "KMG", "海南航空", "HU", "HU7311",
            "10:15", "11:00", "13:25", "D09", "11A", "经济舱", 890.0, 1480.0,
            "B-1542", "B737-800"),
    )

    /**
     * kind is the label stored on the record, while mode is the key that build tests to decide on
     * ship and ticketNo. Any mode other than ferry, metro or bus gets neither.
     */
    private data class RoadSeed(
        val style: String, val kind: String, val mode: String, val city: String,
        val line: String, val from: String, val to: String,
        val price: Double, val km: Double, val dep: String, val seat: String,
    )

    /**
     * The twenty seeds sit in blocks of four per mode: bus, metro, taxi, coach, then ferry. build
     * derives the date and ticket number from the index, so moving a seed changes both.
     */
    private val ROADS = listOf(
        RoadSeed("b1", "公交", "bus", "北京", "1路", "天安门东", "国贸",
            2.0, 12.0, "07:42", "无座"),
        RoadSeed("b2", "公交", "bus", "上海", "71路", "外滩", "虹桥枢纽",
            2.0, 15.0, "18:06", "无座"),
        RoadSeed("b3", "公交", "bus", "杭州", "7路", "灵隐", "城站火车站",
            3.0, 11.0, "09:15", "无座"),
        RoadSeed("b4", "公交", "bus", "成都", "47路", "春熙路", "宽窄巷子",
            2.0, 8.0, "16:38", "无座"),
        RoadSeed("m1", "地铁", "metro", "上海", "2号线", "人民广场", "陆家嘴",
            4.0, 9.0, "08:12", "无座"),
        RoadSeed("m2", "地铁", "metro", "北京", "10号线", "国贸", "三元桥",
            3.0, 11.0, "18:44", "无座"),
        RoadSeed("m3", "地铁", "metro", "广州", "3号线", "体育西路", "珠江新城",
            4.0, 6.0, "12:26", "无座"),
        RoadSeed("m4", "地铁", "metro", "深圳", "1号线", "会展中心", "世界之窗",
            5.0, 14.0, "21:03", "无座"),
        RoadSeed("t1", "出租车", "taxi", "杭州", "出租车", "西湖风景区", "杭州东站",
            38.0, 18.0, "17:20", "无座"),
        RoadSeed("t2", "出租车", "taxi", "上海", "出租车", "虹桥机场 T2", "静安寺",
            86.0, 22.0, "09:05", "无座"),
        RoadSeed("t3", "出租车", "taxi", "北京", "出租车", "三里屯", "北京南站",
            54.0, 16.0, "06:48", "无座"),
        RoadSeed("t4", "出租车", "taxi", "成都", "出租车", "宽窄巷子", "双流机场",
            71.0, 21.0, "20:31", "无座"),
        RoadSeed("c1", "客运", "coach", "南京", "宁杭高速班线", "南京汽车客运站",
            "杭州汽车东站", 88.0, 246.0, "07:30", "12号座"),
        RoadSeed("c2", "客运", "coach", "厦门", "厦漳快线", "梧村汽车站",
            "漳州客运中心", 24.0, 52.0, "10:10", "8号座"),
        RoadSeed("c3", "客运", "coach", "昆明", "昆大班线", "西部客运站",
            "大理汽车站", 96.0, 330.0, "08:40", "21号座"),
        RoadSeed("c4", "客运", "coach", "青岛", "青潍快客", "青岛长途站",
            "潍坊汽车站", 55.0, 158.0, "15:25", "5号座"),
        RoadSeed("s1", "船", "ferry", "厦门", "轮渡", "厦门轮渡码头",
            "鼓浪屿三丘田码头", 35.0, 2.0, "09:30", "无座"),
        RoadSeed("s2", "船", "ferry", "珠海", "九洲港快船", "九洲港", "蛇口港",
            175.0, 36.0, "11:00", "经济舱"),
        RoadSeed("s3", "船", "ferry", "大连", "大连—烟台", "大连港客运站",
            "烟台港", 210.0, 87.0, "20:30", "三等舱"),
        RoadSeed("s4", "船", "ferry", "舟山", "沈家门—普陀山",
            "沈家门码头", "普陀山码头", 28.0, 6.0, "07:55", "无座"),
    )

    /**
     * mode picks the copy branch in build. Any mode other than movie or scenic, such as concert,
     * takes the last branch.
     */
    private data class VenueSeed(
        val style: String, val kind: String, val mode: String, val title: String,
        val city: String, val place: String, val hall: String, val seat: String,
        val price: Double, val dep: String,
    )

    /**
     * place becomes cinema or venue, depending on mode. hall becomes hall or zone. Scenic records
     * use neither hall nor seat, and they always set count to 2.
     */
    private val VENUES = listOf(
        VenueSeed("f1", "电影", "movie", "星际穿越", "北京",
            "万达影城（朝阳大悦城店）", "6号厅", "7排 8座", 45.0, "19:30"),
        VenueSeed("f2", "电影", "movie", "流浪地球 2", "上海",
            "百丽宫影城（港汇恒隆店）", "2号厅", "5排 6座", 58.0, "20:10"),
        VenueSeed("s1", "电影", "movie", "海上钢琴师", "杭州",
            "CGV影城（西溪印象城店）", "4号厅", "9排 11座", 39.0, "18:40"),
        VenueSeed("s2", "电影", "movie", "爱在黎明破晓前", "成都",
            "太平洋影城（王府井店）", "3号厅", "6排 5座", 35.0, "21:00"),
        VenueSeed("j1", "景区", "scenic", "西湖", "杭州", "西湖风景名胜区",
            "断桥残雪入口", "成人票 2 张", 70.0, "08:30"),
        VenueSeed("j2", "景区", "scenic", "黄山", "黄山", "黄山风景区",
            "云谷寺入口", "成人票 1 张", 190.0, "07:00"),
        VenueSeed("j3", "景区", "scenic", "故宫博物院", "北京", "故宫博物院",
            "午门入口", "成人票 2 张", 60.0, "09:00"),
        VenueSeed("j4", "景区", "scenic", "鼓浪屿", "厦门", "鼓浪屿风景名胜区",
            "三丘田码头", "成人票 2 张", 100.0, "10:30"),
        VenueSeed("g1", "演唱会", "concert", "五月天「回到那一天」", "上海",
            "上海体育场", "内场 A 区", "A-12", 855.0, "19:30"),
        VenueSeed("g2", "演唱会", "concert", "林俊杰 JJ20 世界巡回演唱会", "北京",
            "国家体育场（鸟巢）", "看台 105 区", "12排 18号", 680.0, "20:00"),
        VenueSeed("g3", "演唱会", "concert", "薛之谦「天外来物」", "广州",
            "广州体育馆", "内场 B 区", "B-08", 588.0, "19:00"),
        VenueSeed("g4", "演唱会", "concert", "周杰伦「嘉年华」", "杭州",
            "杭州奥体中心体育场", "看台 218 区", "8排 21号", 1080.0, "19:45"),
    )

    // endregion

    // region builders

    /** Builds all sample tickets, dated relative to [now]. */
    fun build(now: LocalDate = LocalDate.now()): List<TicketRecord> {
        // This is read once per call, so every record from one build shares one base, and that
        // base comes from the wall clock even when now is passed in.
        val base = System.currentTimeMillis()
        // The capacity is the sum of the four list sizes, 4 + 4 + 20 + 12 = 40 here. Each of the
        // 40 records therefore gets a distinct stamp from 0 to 39.
        val out = ArrayList<TicketRecord>(RAILS.size + AIRS.size + ROADS.size + VENUES.size)
        // each ticket's timestamps are one millisecond later than the previous one's
        var stamp = 0
        // The rail index feeds both the week offset and the ticket number. For example, i = 2
        // gives ticketNo E120000274 and a date 14 days before now. The remaining train details are
        // the same for every rail sample.
        RAILS.forEachIndexed { i, s ->
            out += buildCommon(
                base, stamp++, now, "smp-rail-$i", "火车", "train", s.style, i,
            ).copy(
                train = s.train, from = s.from, to = s.to,
                seatClass = s.seatClass, carriage = s.carriage, seat = s.seat,
                price = s.price, km = s.km, dep = s.dep,
                arr = s.arr, name = s.name,
                idNo = s.idNo, marks = s.marks,
                gate = "2A",
                ticketNo = "E${120000000 + i * 137}",
                seatPosition = "0452", refundRule = "报销凭证 遗失不补 退票改签时必须交回车站",
                model = "CR400AF",
                emu = "CR400AF-2019",
                bureau = "北京局集团", owner = "北京动车段",
                status = "正点", deviation = 0.0,
                depPlatform = "3", arrPlatform = "6",
            )
        }
        // The name and nameEn lists are indexed by i and hold four entries, one per AIRS seed. A
        // fifth seed would go out of bounds unless both lists grow with it. The date is set from
        // the same week index i that buildCommon received.
        AIRS.forEachIndexed { i, s ->
            out += buildCommon(
                base, stamp++, now, "smp-air-$i", "航班", "flight", s.style, i,
            ).copy(
                date = buildDay(now, i),
                train = s.no, fromCity = s.fromCity, toCity = s.toCity,
                from = s.from, to = s.to,
                fromCode = s.fromCode, toCode = s.toCode,
                name = listOf("陈星野", "林一舟", "苏晚", "周叙")[i],
                nameEn = listOf("CHEN XINGYE", "LIN YIZHOU", "SU WAN", "ZHOU XU")[i],
                dep = s.dep, arr = s.arr, price = s.price, km = s.km,
                seatClass = s.cabin, seat = s.seat,
                gate = s.gate,
                ticketNo = "781${2345678900L + i}",
                note1 = "请提前 40 分钟到达登机口",
                tail = s.tail, actype = s.actype,
                acmfr = "AIRBUS",
                status = "正点", deviation = 0.0,
                depPlatform = "T2", arrPlatform = "T3",
                airline = s.airline, airlineCode = s.code,
                depTime = s.takeoff,
            )
        }
        // j * 4 + i % 4 adds back up to i, so the offset is i + 1 weeks. For example, i = 5 (the
        // second metro seed) gives j = 1 and 4 + 1 + 1 = 6 weeks, which is 42 days back. The same
        // i gives ticketNo 2100 followed by 30000000 + 5 * 613, so 210030003065.
        ROADS.forEachIndexed { i, s ->
            val j = i / 4
            // Only ferries get a ship and only metro and bus a ticketNo. Coach and taxi tickets get
            // neither.
            out += buildCommon(
                base, stamp++, now, "smp-road-$i", s.kind, s.mode, s.style,
                dayOffset = j * 4 + i % 4 + 1,
            ).copy(
                train = s.line,
                from = s.from, to = s.to,
                dep = s.dep, price = s.price,
                km = s.km, seat = s.seat,
                city = s.city, note1 = null,
                ship = if (s.mode == "ferry") s.line else null,
                ticketNo = if (s.mode == "metro" || s.mode == "bus")
                    "2100${30000000 + i * 613}" else null,
            )
        }
        // Venue offsets are i + 2 weeks by the same arithmetic as roads. The first venue is
        // therefore two weeks back and the last, i = 11, is thirteen weeks back.
        VENUES.forEachIndexed { i, s ->
            val j = i / 4
            // Numbers come from the index within VENUES, not within a mode. For example, the first
            // movie gets orderNo 88421000 and the first scenic seed (i = 4) gets orderNo SC600524.
            // The first concert (i = 8) gets gate 9 号门. The concert session day moves one day
            // later per index.
            out += buildCommon(
                base, stamp++, now, "smp-venue-$i", s.kind, s.mode, s.style,
                dayOffset = j * 4 + i % 4 + 2,
            ).let { record ->
                when (s.mode) {
                    "movie" -> record.copy(
                        cinema = s.place, hall = s.hall, seat = s.seat,
                        price = s.price, dep = s.dep, title = s.title,
                        city = s.city, orderNo = "8842${1000 + i * 37}",
                        ticketNo = "0210${80000000 + i * 421}",
                        format = "2D", language = "原版",
                        serviceFee = 3.0,
                        saleTime = "2026-10-2$i 12:0$i",
                        ticketCode = "A10$i",
                        channel = "官方小程序",
                        invoiceNo = "DD2026102${i + 1000}",
                    )
                    "scenic" -> record.copy(
                        title = s.title, city = s.city,
                        price = s.price, dep = s.dep,
                        zone = null, count = 2, venue = s.place,
                        invoiceNo = "JQ2026${70000 + i}",
                        ticketType = "成人票",
                        entrySlot = "${s.dep} 入园",
                        orderNo = "SC${600000 + i * 131}",
                        validity = "当日有效",
                        refundRule = "未使用可退，使用后不可退",
                    )
                    else -> record.copy(
                        title = s.title,
                        venue = s.place, zone = s.hall,
                        seat = s.seat, price = s.price, dep = s.dep,
                        gate = "${i + 1} 号门",
                        session = "${LocalDate.of(2026, 11, 20).plusDays(i.toLong())} 19:30", city = s.city,
                        orderNo = "CN${900000 + i * 173}",
                        invoiceNo = "YC2026${50000 + i}",
                        attendee = "陈星野",
                        tier = "看台票",
                        ticketFormat = "电子票",
                    )
                }
            }
        }
        // Records come back in seed order: rails, then flights, then road tickets, then venues.
        // Within that order their createdAt values rise by one millisecond each.
        return out
    }

    /** The date [weekIndex] weeks before [date], as an ISO string. */
    private fun buildDay(date: LocalDate, weekIndex: Int): String =
        date.minusDays(weekIndex * 7L).toString()

    /** The base sample record shared by every ticket kind. */
    private fun buildCommon(
        base: Long, stamp: Int, now: LocalDate, id: String, kind: String,
        mode: String, style: String, dayOffset: Int,
    ): TicketRecord {
        // createdAt and updatedAt start equal, so a sample counts as never edited. The stamp keeps
        // the order of creation unique within one build.
        val t = base + stamp
        // dayOffset is a count of weeks, not days, because buildDay multiplies it by seven. For
        // example, 3 gives the date 21 days before now.
        val date = buildDay(now, dayOffset)
        // Every field not named here keeps its TicketRecord default until build overlays the
        // kind-specific values with copy.
        return TicketRecord(
            id = id, kind = kind, mode = mode, date = date,
            faceStyle = style, sample = true, createdAt = t,
            updatedAt = t,
        )
    }

    // endregion
}
