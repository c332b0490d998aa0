/*
 * Queries the EMU service for trainsets on the IO dispatcher and maps each data entry to an EmuCar
 * with its id, model, bureau and depot.
 */
package com.zalvotra.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * EMU-Info：车组搜索（GET /api/car/query?keyword=&keywordType=）。
 * 纯数字按车组号搜，其它按车型搜；HTTP 错误透出状态信息。
 */
suspend fun RailGo.emu(keyword: String): List<RailGo.EmuCar> = withContext(Dispatchers.IO) {
    // An all-digit keyword such as 3001 searches by number, and anything else, such as CR400AF,
    // searches by model; an empty keyword also passes all, so it counts as Number.
    val kt = if (keyword.all { it.isDigit() }) "Number" else "Model"
    val j = try {
        RailGo.get(
            "https://emu-api.example", "/api/car/query",
            mapOf("keyword" to keyword, "keywordType" to kt)
        )
    } catch (e: RailGo.HttpStatus) {
        val retry = if (e.code >= 500) " 可稍后重试，或先到「列车图鉴」查看车型资料。" else ""
        throw RailGo.RailError(
            "查询失败：${e.message}$retry",
            RailGo.Kind.FAIL,
            "查询失败"
        )
    }
    val arr = j.optJSONArray("data")
    if (arr == null || arr.length() == 0) {
        throw RailGo.RailError(
            "$keyword 没有匹配的车型或车组号。车型可试 CR400AF / CR400BF / CR200J。",
            RailGo.Kind.EMPTY, "未找到车组"
        )
    }
    val list = ArrayList<RailGo.EmuCar>()
    // At most the first 200 entries are read.
    for (i in 0 until minOf(arr.length(), 200)) {
        val o = arr.optJSONObject(i) ?: continue
        list.add(
            RailGo.EmuCar(
                id = o.optString("id"),
                model = o.optString("model"),
                bureau = o.optString("bureau"),
                depot = o.optString("depot")
            )
        )
    }
    list
}
