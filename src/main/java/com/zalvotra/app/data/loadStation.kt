/*
 * Turns a typed station name into a RailGo.Station. It searches by keyword, fetches the details by
 * telecode, and fills each field from the detail first and the search hit second, with "—" when
 * both are blank. Failures in the search or detail calls end the load with a RailGo error. A
 * failed or empty waiting-screen call only sets screenError and leaves the screen list empty.
 */
package com.zalvotra.app.data

import org.json.JSONArray
import org.json.JSONObject

// 按名称预选车站，再查询车站详情、经停车次、同城车站和候车大屏
internal suspend fun loadStation(raw: String): RailGo.Station {
    val queries = mutableListOf(raw)
    // A trailing 站 gives a second keyword only when the name is longer than two characters. For
    // example, "上海站" searches "上海站" and then "上海", while "南站" searches only itself.
    if (raw.endsWith("站") && raw.length > 2) queries += raw.removeSuffix("站")
    var hit: JSONObject? = null
    for (q in queries) {
        val arr: JSONArray = try {
            RailGo.getArray("https://data.railgo.example", "/api/station/preselect", mapOf("keyword" to q))
        } catch (e: Throwable) { throw RailGo.asRail(e) }
        // The first keyword that returns any result wins, and only its first entry is kept.
        if (arr.length() > 0) { hit = arr.optJSONObject(0); break }
    }
    val found = hit ?: throw RailGo.RailError("$raw 不在车站列表中，请检查名称。", RailGo.Kind.EMPTY, "未找到车站")
    val tele = found.optString("telecode")
    val detail = try {
        RailGo.get("https://data.railgo.example", "/api/station/query", mapOf("telecode" to tele))
    } catch (e: RailGo.HttpStatus) {
        throw RailGo.RailError("车站详情暂时取不到，请稍后重试。", RailGo.Kind.FAIL, "车站详情失败")
    }
    val d = detail.optJSONObject("data") ?: JSONObject()

    val trainList = mutableListOf<String>()
    val trainsArr = detail.optJSONArray("trains")
    if (trainsArr != null) {
        for (i in 0 until trainsArr.length()) {
            val t = trainsArr.opt(i)
            // Entries may be strings, numbers or objects. An object's numberFull array is joined
            // with slashes, so ["G1","G2"] becomes "G1/G2". Entries for which normTrain returns
            // null are dropped.
            val num = when (t) {
                is String -> t
                is Number -> t.toString()
                is JSONObject -> t.optJSONArray("numberFull")?.let { arr ->
                    (0 until arr.length()).joinToString("/") { arr.optString(it) }
                } ?: t.optString("number")
                else -> ""
            }
            RailGo.normTrain(num)?.let(trainList::add)
        }
    }
    // data.trainList is read only when the top-level trains array produced no train.
    if (trainList.isEmpty()) {
        d.optJSONArray("trainList")?.let { arr ->
            for (i in 0 until arr.length()) RailGo.normTrain(arr.optString(i))?.let(trainList::add)
        }
    }

    val sameCity = mutableListOf<String>()
    (d.optJSONArray("sameCityStationList") ?: found.optJSONArray("sameCityStationList"))?.let { arr ->
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i)?.optString("stationName").orEmpty()
            // The station's own name is left out, using the detail name or, if that is blank, the
            // search hit's name.
            if (n.isNotBlank() && n != (d.optString("name").ifBlank { found.optString("name") })) sameCity += n
        }
    }

    var screen = emptyList<RailGo.BigRow>()
    var screenError = ""
    // Any exception here is caught, so the station still loads with an empty screen list and a
    // message.
    try {
        val s = RailGo.get("https://rg-api.railgo.example", "/api/v2/getStationBigScreen", mapOf("stationTelecode" to tele))
        if (!s.optBoolean("success")) screenError = "大屏数据暂不可用"
        else {
            val data = s.optJSONArray("data")
            // At most 40 rows are read, and non-object entries are skipped, so fewer rows may
            // result.
            if (data == null || data.length() == 0) screenError = "当前无列车候车信息"
            else screen = (0 until minOf(data.length(), 40)).mapNotNull { i ->
                val o = data.optJSONObject(i) ?: return@mapNotNull null
                val ports = o.optJSONArray("bigScreenPort")?.let { arr ->
                    (0 until arr.length()).joinToString("、") { arr.optString(it) }
                } ?: ""
                RailGo.BigRow(o.optString("trainNum"), o.optString("trainStartStation") + " → " + o.optString("trainEndStation"),
                    o.optString("bigScreenStatus").ifBlank { "—" }, o.optString("time"), ports)
            }
        }
    } catch (e: Throwable) { screenError = "大屏数据暂不可用" }

    // Duplicate trains are removed, keeping the order in which each was first seen.
    return RailGo.Station(
        d.optString("name").ifBlank { found.optString("name") },
        d.optString("telecode").ifBlank { tele },
        d.optString("pinyin").ifBlank { "—" },
        d.optString("pinyinTriple").ifBlank { "—" },
        d.optString("belong").ifBlank { found.optString("belong") }.ifBlank { "—" },
        d.optString("bureau").ifBlank { found.optString("bureau") }.ifBlank { "—" },
        d.optString("city").ifBlank { found.optString("city") }.ifBlank { "—" },
        d.optString("province").ifBlank { found.optString("province") }.ifBlank { "—" },
        d.optString("level").ifBlank { "—" },
        sameCity, trainList.distinct(), screen, screenError,
    )
}
