/*
 * Loads one trainset's record from the EMU service on the IO dispatcher and flattens its data
 * object, plus an optional remark object, into display strings for EmuInfo. Request failures
 * become FAIL RailErrors, and a missing data object becomes an EMPTY one.
 */
package com.zalvotra.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** EMU-Info：车组档案（GET /api/car/info?id= → data）。 */
suspend fun RailGo.emuInfo(id: String): RailGo.EmuInfo = withContext(Dispatchers.IO) {
    val j = try {
        RailGo.get("https://emu-api.example", "/api/car/info", mapOf("id" to id))
    } catch (e: Exception) {
        throw RailGo.RailError(e.message ?: "未检索到该车组的详细档案", RailGo.Kind.FAIL, "档案加载失败")
    }
    val d = j.optJSONObject("data")
        ?: throw RailGo.RailError("未检索到该车组的详细档案", RailGo.Kind.EMPTY, "档案加载失败")
    val r = d.optJSONObject("remark") ?: JSONObject()
    // Blank values map to the default dash; inside this helper the d parameter shadows the data
    // object.
    fun nz(v: String, d: String = "—"): String = if (v.isBlank()) d else v
    RailGo.EmuInfo(
        id = d.optString("id", id),
        model = d.optString("model"),
        sub = d.optString("sub_model").let { if (it.isBlank() || it == "-") "" else it },
        bureau = nz(d.optString("bureau")),
        depot = nz(d.optString("train_depot").ifBlank { d.optString("depot") }),
        builder = nz(d.optString("trainset_manufacturer").ifBlank { r.optString("trailer_manufacturer") }),
        built = nz(d.optString("manufacture_month")),
        firstClassPower = if (d.optBoolean("first_class_power_legrest")) "有" else "—",
        business = nz(d.optString("business_seat_type")),
        toilet = nz(d.optString("toilet_status")),
        socket = nz(d.optString("socket_location")),
        isPublic = if (d.optBoolean("is_public")) "是" else "否",
        remarkModel = r.optString("model").let { if (it.isBlank() || it == "—") "" else it }
    )
}
