/*
 * Fetches train timetables, station details, EMU unit records and photo-gallery models over plain
 * HTTP GETs, and turns the JSON replies into the immutable data classes declared here. Each public
 * suspend function moves onto Dispatchers.IO and calls one private loader. Most loaders try a
 * static mirror path first and fall back to a backend endpoint. Every request goes through get or
 * getArray, which wrap the blocking getRaw. Transport and status failures travel as HttpStatus
 * until baseGet or asRail turns them into a RailError with a Kind and a title for the UI, and the
 * object keeps no mutable state between calls.
 */
package com.zalvotra.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * RailGo 数据源：纯 HttpURLConnection + org.json 轻量解析，协程 IO 线程。
 */
object RailGo {
    /**
     * getRaw joins these hosts with a path and query string; DATA serves the static mirror files,
     * while RG and GAL are reached through baseGet.
     */
    private const val RG = "https://rg-api.railgo.example"
    private const val DATA = "https://data.railgo.example"
    private const val GAL = "https://train.gallery.example/api"

    /**
     * EMU serves the unit-detail fallback and the gallery search, reflist and modelinfo calls.
     */
    private const val EMU = "https://emu.railgo.example"

    /** 错误种类：NET=网络；EMPTY=空结果；FAIL=其它失败。 */
    enum class Kind { NET, EMPTY, FAIL }
    /**
     * This is what callers of the public functions see; kind defaults to FAIL and title to an
     * empty string when a throw site omits them.
     */
    class RailError(override val message: String, val kind: Kind = Kind.FAIL, val title: String = "") : Exception(message)
    /**
     * Carries a non-2xx status with its error body, or code -1 with the IOException message when
     * no response arrived; it is private, so baseGet converts it before it leaves the object.
     */
    private class HttpStatus(val code: Int, val body: String) : Exception("HTTP $code")

    // ============================================================
    // 公开数据模型
    // ============================================================
    data class Stop(
        val station: String,
        val telecode: String,
        val arrive: String,
        val depart: String,
        val stopMin: Int,
        val km: Double?,
        val runMin: Int?,
        val delay: String,
        val day: String?
    )

    data class Train(
        val no: String,
        val numberFull: String,
        val from: String,
        val to: String,
        val kind: String,
        val car: String,
        val runner: String,
        val depot: String,
        val spendMin: Int,
        val rundays: String,
        val stops: List<Stop>
    )

    data class EmuCar(val id: String, val model: String, val bureau: String, val depot: String)

    data class EmuInfo(
        val id: String,
        val model: String,
        val subModel: String,
        val bureau: String,
        val depot: String,
        val mf: String,
        val month: String,
        val first: String,
        val biz: String,
        val toilet: String,
        val socket: String,
        val publicGroup: String,
        val note: String
    )

    /**
     * parseBigRows fills no and seg with the same joined code and leaves port empty.
     */
    data class BigRow(val no: String, val seg: String, val status: String, val time: String, val port: String)

    data class Station(
        val name: String,
        val telecode: String,
        val pinyin: String,
        val triple: String,
        val belong: String,
        val bureau: String,
        val city: String,
        val province: String,
        val level: String,
        val sameCity: List<String>,
        val trains: List<String>,
        val big: List<BigRow>,
        val bigNote: String
    )

    /** 主题图鉴一款车型。 */
    data class AtlasModel(
        val code: String, val name: String, val mf: String, val photos: Int,
        val color: String, val cover: String, val desc: String = "",
        val refs: List<AtlasPhoto> = emptyList()
    )

    /** 主题图鉴一张车体照片（缩略图/原图 + 拍摄信息，供放大浏览）。 */
    data class AtlasPhoto(
        val title: String, val thumb: String, val image: String,
        val station: String, val bureau: String, val author: String, val date: String
    ) {
        /** 放大时用的原图优先，退回缩略图。 */
        val full: String get() = image.ifBlank { thumb }
        /** 网格缩略用的小图，退回原图。 */
        val small: String get() = thumb.ifBlank { image }
        // Only the non-blank parts are joined, in a fixed order; for example, title "X", blank
        // station and bureau, author "Y" and a blank date give "X · Y".
        val caption: String get() = listOf(title, station, bureau, author, date).filter { it.isNotBlank() }.joinToString(" · ")
    }

    // ============================================================
    // 公开 API（suspend，IO 线程）
    // ============================================================
    suspend fun train(code: String, date: String): Train = withContext(Dispatchers.IO) { loadTrain(date, code) }

    /**
     * The switch to Dispatchers.IO is needed because getRaw blocks the calling thread on connect
     * and read, each for up to the 12-second timeouts.
     */
    suspend fun station(raw: String): Station = withContext(Dispatchers.IO) { loadStation(raw) }

    suspend fun emu(keyword: String): List<EmuCar> = withContext(Dispatchers.IO) { loadEmu(keyword) }

    suspend fun emuInfo(id: String): EmuInfo = withContext(Dispatchers.IO) { loadEmuInfo(id) }

    suspend fun atlas(keyword: String): List<AtlasModel> = withContext(Dispatchers.IO) { loadAtlas(keyword) }

    /** 车型详情页：分页照片 + 总数。 */
    suspend fun atlasPhotos(model: String, page: Int = 1, perPage: Int = 24): Pair<Int, List<AtlasPhoto>> =
        withContext(Dispatchers.IO) { loadAtlasPhotos(model, page, perPage) }

    // ============================================================
    // 车次：镜像优先，后端兜底
    // ============================================================
    private suspend fun loadTrain(date: String, code: String): Train {
        // The mirror path uses the date's first four characters as a folder, so date "abcdefgh"
        // and code G1 give /json/train/abcd/abcdefgh/G1.json. Any failure here, including a reply
        // without a "train" object, falls through to the backend. In that case the backend's whole
        // reply is used as the train object.
        val jTrain = try {
            val j = get(DATA, "/json/train/${date.take(4)}/$date/$code.json", emptyMap())
            j["train"] as? JSONObject ?: throw RailError("镜像未命中")
        } catch (e: Throwable) {
            // Errors here are not caught, so a backend failure ends the call with the RailError
            // built by baseGet.
            baseGet(RG, "/api/v1/trainse/$date/$code")
        }

        // The extra file is optional: any failure leaves extra null, and every field derived from
        // it falls back below.
        val extra = try {
            get(DATA, "/json/train-extra/${date.take(4)}/$date/$code.json", emptyMap())["extra"] as? JSONObject
        } catch (e: Throwable) {
            null
        }

        val stopsArr = jTrain.optJSONArray("trainStopStations")
        val stops = ArrayList<Stop>()
        if (stopsArr != null) {
            for (i in 0 until stopsArr.length()) {
                val s = stopsArr.optJSONObject(i) ?: continue
                val arrive = str(s, "arrivalTime")
                val depart = str(s, "departureTime")
                val ae = minutes(arrive)
                val de = minutes(depart)
                // Dwell time wraps past midnight: arrive 23:58 (1438) and depart 00:03 (3) give (3
                // - 1438 + 1440) % 1440 = 5. A time that minutes cannot split into two parts gives
                // 0.
                val stopMin = if (ae >= 0 && de >= 0) (de - ae + 1440) % 1440 else 0
                // optDouble yields NaN for a missing or non-numeric krCorrect, which becomes a
                // null km. An arrivalDayDiff that is absent or below 0 becomes a null runMin, and
                // a blank operateDate becomes a null day.
                stops.add(
                    Stop(
                        station = str(s, "stationName"),
                        telecode = str(s, "stationTelecode"),
                        arrive = arrive,
                        depart = depart,
                        stopMin = stopMin,
                        km = s.optDouble("krCorrect").let { if (it.isNaN()) null else it },
                        runMin = s.optInt("arrivalDayDiff", -1).let { if (it >= 0) it else null },
                        delay = delayText(s.optJSONObject("delay")),
                        day = s.optString("operateDate").takeIf { it.isNotBlank() }
                    )
                )
            }
        }

        // The extra-derived fields fall back differently. numberFull and kind take the base train
        // values only when extra is null, so an extra with both keys blank yields an empty string.
        // car and depot show "—" in both cases.
        return Train(
            no = str(jTrain, "trainCode"),
            numberFull = extra?.let { str(it, "longNumber").ifBlank { str(it, "showNumber") } }
                ?: str(jTrain, "trainCode"),
            from = str(jTrain, "startStationName"),
            to = str(jTrain, "endStationName"),
            kind = extra?.let { str(it, "typeName").ifBlank { str(it, "typeCode") } }
                ?: str(jTrain, "trainType", "—"),
            car = extra?.let { str(it, "carTypeName").ifBlank { str(it, "carTypeCode") } }?.ifBlank { "—" } ?: "—",
            runner = str(jTrain, "runTime", "—"),
            depot = extra?.let { str(it, "depotName").ifBlank { str(it, "depotCode") } }?.ifBlank { "—" } ?: "—",
            spendMin = jTrain.optInt("spendTimeMinute", 0),
            rundays = rundays(jTrain.optJSONArray("runDates")),
            stops = stops
        )
    }

    /** 日期周期：runDates（yyyyMMdd 数组）→ 超过 4 天显示首尾范围，否则以顿号连接。 */
    private fun rundays(a: JSONArray?): String {
        // A missing or empty runDates array shows "—".
        if (a == null || a.length() == 0) return "—"
        val days = (0 until a.length()).map { fmtDay(a.optString(it)) }
        // Five entries give "first ~ last" with "（共 5 天）" appended; four or fewer are listed in
        // order, joined with "、".
        if (days.size > 4) return "${days.first()} ~ ${days.last()}（共 ${days.size} 天）"
        return days.joinToString("、")
    }

    /** 20260712 → 2026-07-12（其它长度原样返回）。 */
    private fun fmtDay(s: String): String =
        if (s.length == 8) "${s.take(4)}-${s.substring(4, 6)}-${s.substring(6, 8)}" else s

    /**
     * A stop without a delay object shows "—".
     */
    private fun delayText(d: JSONObject?): String {
        if (d == null) return "—"
        val code = d.optString("delayStatusCode")
        val min = d.optInt("delayTime", 0)
        // Checks run in order, so an explicit on-time code wins even with a positive delayTime.
        // Any code containing LATE or DELAY, or any positive minute count, reads as late: code
        // LATE with delayTime 0 gives "晚点 —", and an unknown code with delayTime 7 gives "晚点 7 分".
        // Only when nothing matches does the raw delayStatus text show, or "—" if it is blank.
        return when {
            code == "ON_TIME_PREDICTION" || code == "ON_TIME" -> "正点"
            code.contains("LATE", true) || code.contains("DELAY", true) || min > 0 ->
                "晚点 ${if (min > 0) "$min 分" else "—"}"
            code.contains("EARLY", true) -> "早到"
            else -> d.optString("delayStatus").ifBlank { "—" }
        }
    }

    /**
     * "08:30" → 510. Anything not split into exactly two parts gives -1, and non-numeric parts
     * count as 0.
     */
    private fun minutes(hm: String): Int {
        // For example, "8" gives -1 and "ab:30" gives 30.
        val p = hm.split(":")
        if (p.size != 2) return -1
        return (p[0].toIntOrNull() ?: 0) * 60 + (p[1].toIntOrNull() ?: 0)
    }

    private fun intOf(o: JSONObject, key: String): Int {
        val n = o.optInt(key, -1)
        return if (n >= 0) n else (o.optString(key).toIntOrNull() ?: 0)
    }

    /**
     * optString gives "" for a missing key. The placeholders "null", "undefined" and "-" are
     * treated as blank too, so str(o, "trainType", "—") returns "—" for any of them; other values
     * come back trimmed.
     */
    private fun str(o: JSONObject, key: String, def: String = ""): String {
        val v = o.optString(key).trim()
        return if (v.isBlank() || v == "null" || v == "undefined" || v == "-") def else v
    }

    /** 从输入中提取车次号（大写后匹配首个 G/D/C/Z/T/K/L/S/Y + 1~5 位数字），没有则 null。 */
    private fun normTrain(raw: String?): String? {
        val s = raw?.trim()?.uppercase() ?: return null
        if (s.isBlank()) return null
        return Regex("([GDCZTKLSY])\\d{1,5}").find(s)?.value
    }

    // ============================================================
    // 车站
    // ============================================================
    private suspend fun loadStation(raw: String): Station {
        // The trimmed keyword is both the key into the mirror station index and, URI-encoded, the
        // segment in the backend paths.
        val keyword = raw.trim()
        // A failed index fetch only leaves meta null; the lookup still proceeds from the backend.
        val idx = try {
            get(DATA, "/idx/stations.json", emptyMap())
        } catch (e: Throwable) {
            null
        }
        // The index maps a station name to an object of entries, and only the entry under its
        // first key is used as meta.
        val meta = idx?.optJSONObject("stations")?.optJSONObject(keyword)?.keys()?.let { keys ->
            // 取首个 key
            idx.optJSONObject("stations")!!.optJSONObject(keyword)!!.getJSONObject(keys.next())
        }

        // 基础信息：后端百科，镜像索引补缺
        var name = keyword
        var telecode = ""
        var pinyin = ""
        var triple = ""
        var belong = "—"
        var bureau = "—"
        var city = "—"
        var province = "—"
        var level = "—"

        // Unlike the index, this backend call is required: a RailError from it ends the whole
        // station lookup.
        val base = baseGet(RG, "/api/v1/station/${android.net.Uri.encode(keyword)}/baike")
        val info = base["info"] as? JSONObject
        // name and telecode prefer the backend info, then meta. For example, info with a blank
        // name and no meta entry makes ifBlank yield null, so name stays the trimmed keyword.
        name = info?.let { str(it, "name") }?.ifBlank { meta?.let { str(it, "name") } } ?: name
        telecode = info?.let { str(it, "telecode") }?.ifBlank { meta?.let { str(it, "telecode") } } ?: telecode
        // pinyin and triple have no meta fallback. The remaining five descriptive fields show "—"
        // when info is absent or their value is blank.
        pinyin = info?.let { str(it, "pinyin") } ?: ""
        triple = info?.let { str(it, "pinyinInitials") } ?: ""
        belong = info?.let { str(it, "belong") }?.ifBlank { "—" } ?: "—"
        bureau = info?.let { str(it, "railroadBureau") }?.ifBlank { "—" } ?: "—"
        city = info?.let { str(it, "city") }?.ifBlank { "—" } ?: "—"
        province = info?.let { str(it, "province") }?.ifBlank { "—" } ?: "—"
        level = info?.let { str(it, "stationLevel") }?.ifBlank { "—" } ?: "—"

        val sameCity = ArrayList<String>()
        // optJSON turns JSON null into Kotlin null, and the safe cast then rejects non-arrays, so
        // either case gives an empty list.
        val sameCityArr = base.optJSON("sameCityStations") as? JSONArray
        if (sameCityArr != null) {
            for (i in 0 until sameCityArr.length()) {
                val v = sameCityArr.optString(i).trim()
                // Blank entries and the station's own resolved name are left out.
                if (v.isNotBlank() && v != name) sameCity.add(v)
            }
        }
        val trains = ArrayList<String>()
        val trainArr = base.optJSONArray("trainList")
        if (trainArr != null) {
            for (i in 0 until trainArr.length()) {
                val o = trainArr.optJSONObject(i) ?: continue
                // Each train becomes "code departure→arrival", with empty text for any missing
                // field.
                trains.add("${str(o, "trainCode")} ${str(o, "departureTime")}→${str(o, "arrivalTime")}")
            }
        }

        // 大站表：镜像优先，后端兜底；bigTables 优先，退回 results。
        val big = ArrayList<BigRow>()
        // The mirror file is keyed by the telecode resolved above, not by the keyword. A mirror
        // reply with neither array gives an empty table without a backend call. A failed request
        // or parse falls to the backend, and a second failure leaves the table empty without
        // failing the lookup.
        try {
            val bj = get(DATA, "/json/baike_big/$telecode.json", emptyMap())
            val all = bj.optJSONArray("bigTables") ?: bj.optJSONArray("results")
            big.addAll(parseBigRows(all))
        } catch (e: Throwable) {
            try {
                val bj = baseGet(RG, "/api/v1/station/${android.net.Uri.encode(keyword)}/big")
                val all = bj.optJSONArray("bigTables") ?: bj.optJSONArray("results")
                big.addAll(parseBigRows(all))
            } catch (e2: Throwable) {}
        }

        // telecode can still fall back to the reply's trainsTelecode here. triple falls back to
        // the uppercased first pinyin letter, so "beijing" gives "B". bigNote counts rows before
        // the 50-row cap, so 73 rows show 50 with a note citing 73.
        return Station(
            name = name,
            telecode = telecode.ifBlank { str(base, "trainsTelecode") },
            pinyin = pinyin,
            triple = triple.ifBlank { pinyin.firstOrNull()?.uppercase()?.toString() ?: "" },
            belong = belong,
            bureau = bureau,
            city = city,
            province = province,
            level = level,
            sameCity = sameCity.take(12),
            trains = trains.take(12),
            big = big.take(50),
            bigNote = if (big.size > 50) "共 ${big.size} 站（展示前 50 条）" else "共 ${big.size} 站"
        )
    }

    /** 车次字段的格式：含 "-" 的车次/区间，或 C/G/D 加数字。 */
    private val BIG_TRAIN_CODE = Regex("""\d+[GDCZTKL字快特普]?-\S|[CGD]\d+""")

    /**
     * A field containing "-" anywhere counts. Otherwise the whole field must match: "G101" does,
     * while "G101," and "12:30" do not.
     */
    private fun isTrainCode(s: String): Boolean = s.contains('-') || s.matches(BIG_TRAIN_CODE)

    /** 解析大站表的行数组：按格式找出车次字段，其前后字段为起止时间。 */
    private fun parseBigRows(arr: JSONArray?): List<BigRow> {
        val out = ArrayList<BigRow>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            // Each row must be a JSON array of strings; any other entry is skipped.
            val f = arr.optJSONArray(i) ?: continue
            val stops = (0 until f.length()).map { f.optString(it).trim() }
            // 跳过表头行
            if (stops.any { it == "硬车" || it == "通过车" || it == "停靠车次" }) continue
            // 车次号/区间 = 第一个"含 - 或形如车次号"的字段；其前一字段为开始时间，其后一字段为结束时间
            val codeIdx = stops.indexOfFirst { isTrainCode(it) }
            // Rows without a recognisable code field are dropped.
            if (codeIdx < 0) continue
            val codeField = stops[codeIdx]
            // The neighbouring fields give the time span, and a missing side is empty, so
            // ["G101","07:15"] gives time "—07:15".
            val timeFrom = stops.getOrNull(codeIdx - 1) ?: ""
            val timeTo = stops.getOrNull(codeIdx + 1) ?: ""
            // The field is split on commas and each piece is cut to its first code match, so
            // "1G-2,G5" becomes "1G-2 / G5". If no piece remains, the raw field is kept.
            val pieces = codeField.split(Regex("[,]"))
                .map { s -> BIG_TRAIN_CODE.find(s.trim())?.value?.trim() ?: s.trim() }
                .filter { it.isNotBlank() && it != "-" }
            val code = pieces.joinToString(" / ").ifBlank { codeField }
            // Status is the first keyword found in the joined code, tested in this order; a code
            // matching none is labelled 通过车.
            val status = when {
                code.contains("综合") -> "综合车"
                code.contains("直连") -> "直连车"
                code.contains("编组") -> "编组车"
                code.contains("那格") -> "那格车"
                code.contains("大憨") -> "大憨车"
                else -> "通过车"
            }
            out.add(BigRow(no = code, seg = code, status = status, time = "$timeFrom—$timeTo", port = ""))
        }
        return out
    }

    // ============================================================
    // 动车组
    // ============================================================
    /** 查动车组：镜像按关键词分片优先，后端兜底。 */
    private suspend fun loadEmu(raw: String): List<EmuCar> {
        // The keyword is uppercased for the mirror file name but sent to the backend as typed.
        val q = raw.trim()
        val items: JSONArray = try {
            val j = get(DATA, "/json/emu/detail/${q.uppercase()}.json", emptyMap())
            // A mirror file without a data array returns an empty list at once; only a failed
            // request or an unparsable body reaches the backend.
            j.optJSONArray("data") ?: return emptyList()
        } catch (e: Throwable) {
            try {
                // Failures of the fallback are swallowed, so a failed lookup returns an empty list
                // rather than throwing.
                getArray(EMU, "/detail", mapOf("runner" to q, "group" to ""))
            } catch (e2: Throwable) {
                return emptyList()
            }
        }

        val out = ArrayList<EmuCar>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            out.add(EmuCar(id = str(o, "id"), model = str(o, "model"), bureau = str(o, "bureau", "—"), depot = str(o, "depot", "—")))
        }
        // At most the first 20 units are returned, in reply order.
        return out.take(20)
    }

    private suspend fun loadEmuInfo(id: String): EmuInfo {
        // 镜像优先
        return try {
            // The mirror file name is the id uppercased with hyphens turned into underscores, so
            // "crh380a-4001" gives CRH380A_4001. A missing data object makes !! throw, which, like
            // any other mirror failure, routes to the backend.
            val j = get(DATA, "/json/emu/info/${id.uppercase().replace("-", "_")}.json", emptyMap())
            val o = j.optJSONObject("data")!!
            EmuInfo(
                id = str(o, "id"), model = str(o, "model"),
                subModel = str(o, "subModel").ifBlank { str(o, "sub_model") },
                bureau = str(o, "bureau", "—"), depot = str(o, "depot", "—"),
                mf = str(o, "mf").ifBlank { "—" }, month = str(o, "month").ifBlank { "—" },
                first = str(o, "first").ifBlank { "—" }, biz = str(o, "biz").ifBlank { "—" },
                toilet = str(o, "toilet").ifBlank { "—" }, socket = str(o, "socket").ifBlank { "—" },
                publicGroup = str(o, "public").ifBlank { "—" }, note = str(o, "note")
            )
        } catch (e: Throwable) {
            // 后端兜底：snake_case 字段
            val ec = baseGet(RG, "/api/v1/emu/$id")
            // Both backend calls must succeed, and they use the id unchanged; a RailError from
            // either ends the lookup.
            val di = baseGet(GAL, "/vehicle/delegateTrainInfo.action", mapOf("trainNo" to id))
            // Only an explicit "N" flag gives the negative text. Any other value, including a
            // missing flag, reads as present or public.
            EmuInfo(
                id = id,
                model = str(ec, "model"),
                subModel = str(ec, "sub_model"),
                bureau = str(ec, "bureaugroup_name", "—"),
                depot = str(ec, "vehicle_depot"),
                mf = str(di, "manufacture_date").ifBlank { "—" },
                month = str(di, "review_month").ifBlank { "—" },
                first = str(di, "car_service_date").ifBlank { "—" },
                biz = str(di, "operate_kilo").ifBlank { "—" },
                toilet = if (str(di, "toilet_flag") == "N") "无（无动车组标识）" else "有",
                socket = if (str(di, "power_flag") == "N") "无（无动车组标识）" else "有",
                publicGroup = if (str(di, "public_train_no_flag") == "N") "不可公开" else "可公开",
                note = str(di, "other_note")
            )
        }
    }

    // ============================================================
    // 主题图鉴
    // ============================================================
    private suspend fun loadAtlas(raw: String): List<AtlasModel> {
        val q = raw.trim()
        // A blank query returns an empty list without any request.
        if (q.isBlank()) return emptyList()
        val data: JSONObject = try {
            get(EMU, "/search", mapOf("query" to q))
        } catch (e: Throwable) {
            // Network, status and parse failures all give an empty list instead of an error.
            return emptyList()
        }
        val results = data.optJSONArray("results") ?: return emptyList()
        // Only the first result block is read.
        val block = results.optJSONObject(0) ?: return emptyList()
        val arr = block.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<AtlasModel>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                AtlasModel(
                    code = str(o, "code"), name = str(o, "name"),
                    mf = str(o, "manufacturers"), photos = o.optInt("photos", 0),
                    color = str(o, "color"), cover = str(o, "coverBase64")
                )
            )
        }
        // desc and refs keep their empty defaults, and at most the first eight models are
        // returned.
        return out.take(8)
    }

    /** 车型详情页照片：reflist 给分页照片，modelinfo 汇总总数。 */
    private suspend fun loadAtlasPhotos(model: String, page: Int, perPage: Int): Pair<Int, List<AtlasPhoto>> {
        // page and perPage are sent as given. A failed page request gives total 0 and no photos,
        // and modelinfo is then not queried.
        val data = try {
            get(EMU, "/reflist", mapOf("model" to model, "page" to page.toString(), "perPage" to perPage.toString()))
        } catch (e: Throwable) {
            return 0 to emptyList()
        }
        val arr = data.optJSONArray("results")
        val photos = ArrayList<AtlasPhoto>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                photoOf(arr.optJSONObject(i))?.let { photos.add(it) }
            }
        }
        // 总数 = modelinfo 各条目 photos 之和；取不到时退回本页张数。
        val total = try {
            val info = get(EMU, "/modelinfo", mapOf("model" to model, "page" to "1"))
            // Items are read from carTypes when that object exists, else from the top level; items
            // with photos 30 and 12 give 42. A failure or a zero sum falls back to the number of
            // photos on this page.
            val items = (info.optJSONObject("carTypes") ?: info).optJSONArray("items") ?: JSONArray()
            (0 until items.length()).sumOf { items.optJSONObject(it)?.optInt("photos", 0) ?: 0 }
        } catch (e: Throwable) {
            0
        }
        return (if (total > 0) total else photos.size) to photos
    }

    private fun photoOf(o: JSONObject?): AtlasPhoto? {
        if (o == null) return null
        val thumb = str(o, "thumbnail_url")
        val image = str(o, "image_url")
        // Entries with neither a thumbnail nor an image URL are dropped, so a page can hold fewer
        // photos than the results array.
        if (thumb.isBlank() && image.isBlank()) return null
        return AtlasPhoto(
            title = str(o, "title"), thumb = thumb, image = image,
            station = str(o, "station_name"), bureau = str(o, "railway_bureau"),
            author = o.optJSONObject("author")?.let { str(it, "nickname") } ?: "",
            date = str(o, "shoot_date")
        )
    }

    /** 任意异常 → RailError：HTTP 码 <= 0 视为网络不通。 */
    private fun Throwable.asRail(): RailError {
        // Errors that are already RailError pass through unchanged.
        if (this is RailError) return this
        if (this is HttpStatus) {
            // A code of 0 or below comes from getRaw's IOException path, so it is reported as a
            // network failure, like any non-HttpStatus throwable. A real status code gives a FAIL
            // error that quotes it.
            if (code <= 0) {
                return RailError("请求没有到达数据服务。若开启了代理软件，请确认 RailGo 接口可直连；也可稍后重试。", Kind.NET, "网络连接失败")
            }
            return RailError("服务返回 HTTP $code，请稍后重试。", Kind.FAIL, "查询失败")
        }
        return RailError("请求没有到达数据服务。若开启了代理软件，请确认 RailGo 接口可直连；也可稍后重试。", Kind.NET, "网络连接失败")
    }

    // ============================================================
    // 网络
    // ============================================================
    @Throws(RailError::class)
    private fun get(base: String, path: String, params: Map<String, String>): JSONObject {
        // An HttpStatus from getRaw is not caught here and reaches the caller unchanged; only a
        // body that is not a JSON object becomes a FAIL RailError.
        val raw = getRaw(base, path, params)
        return try {
            JSONObject(raw)
        } catch (e: Throwable) {
            throw RailError("服务返回了无法解析的数据，请稍后重试。", Kind.FAIL, "查询失败")
        }
    }

    @Throws(RailError::class)
    private fun getArray(base: String, path: String, params: Map<String, String>): JSONArray {
        // Works like get, but for a body whose top level is a JSON array, as the unit fallback
        // returns.
        val raw = getRaw(base, path, params)
        return try {
            JSONArray(raw)
        } catch (e: Throwable) {
            throw RailError("服务返回了无法解析的数据，请稍后重试。", Kind.FAIL, "查询失败")
        }
    }

    /** 请求后端；HTTP 错误时按返回体里的 detail 转成 RailError。 */
    private suspend fun baseGet(base: String, path: String, params: Map<String, String> = emptyMap()): JSONObject {
        // A RailError for an unparsable body passes through from get unchanged.
        return try {
            get(base, path, params)
        } catch (e: HttpStatus) {
            // No response at all (code <= 0) is a network failure, mapped as asRail does.
            if (e.code <= 0) throw e.asRail()
            // The error body is read as JSON for its "detail" code. {"detail":"rateLimited"} gives
            // errMsg's rate-limit text with Kind.FAIL, while "networkError" or "serviceError" give
            // Kind.NET. A body that is not JSON, or has no detail, becomes "requestError" and gets
            // the generic text.
            val detail = try { JSONObject(e.body) } catch (x: Throwable) { null }
            val msg = detail?.let { str(it, "detail") } ?: ""
            val err = msg.ifBlank { "requestError" }
            throw RailError(errMsg(err), if (err == "networkError" || err == "serviceError") Kind.NET else Kind.FAIL, "查询失败")
        }
    }

    private fun getRaw(base: String, path: String, params: Map<String, String>): String {
        // Keys and values are form-encoded with URLEncoder; an empty map still leaves a trailing
        // "?" on the URL.
        val qs = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val conn = (URL("$base$path?$qs").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connecting and reading each time out after 12 seconds; a timeout is an IOException
            // and so becomes HttpStatus(-1).
            connectTimeout = 12000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Zalvotra/6.0 (Android)")
        }
        try {
            val code = conn.responseCode
            // For a non-2xx code, the error-stream body is kept for baseGet, and a missing stream
            // gives an empty body. This HttpStatus is not an IOException, so the catch below
            // leaves it as it is.
            if (code !in 200..299) throw HttpStatus(code, conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // Any IOException, including one from responseCode when no connection can be made,
            // becomes code -1 with its message as the body.
            throw HttpStatus(-1, e.message ?: "网络错误")
        } finally {
            // disconnect runs on every path, after the body has been read in full.
            conn.disconnect()
        }
    }

    /**
     * opt returns JSONObject.NULL for an explicit JSON null; mapping it to null lets callers rely
     * on safe casts.
     */
    private fun JSONObject.optJSON(key: String): Any? {
        val v = opt(key)
        return if (v == JSONObject.NULL) null else v
    }

    private fun asArray(v: Any?): JSONArray {
        if (v is JSONArray) return v
        if (v is JSONObject) return v.optJSONArray("data") ?: JSONArray()
        return JSONArray()
    }

    /**
     * Maps backend detail codes to user-facing messages; unknown codes, including "requestError",
     * get the generic fallback.
     */
    private fun errMsg(code: String) = when (code) {
        "invalidFormat" -> "格式不对：请从车组列表点选，或输入 CRH380A-4001 这类“车型-车组号”。"
        "trainNotFound", "emuNotFound" -> "没找到这个车组号，请核对后再试。"
        "trainWaitingData" -> "这个车组刚纳入数据库，详情还在录入，稍后再试。"
        "networkError", "serviceError" -> "数据源当前无法连接，请稍后重试。"
        "rateLimited" -> "查询过于频繁，请稍等片刻再试。"
        else -> "这次没查到结果，请稍后重试。"
    }

}
