/*
 * Searches the atlas service by keyword on the IO dispatcher, always asking for page 1 with up to
 * 60 models, and maps each model object into an AtlasModel with its reference photos. A failed
 * request becomes a NET RailError; a false success flag and an absent or empty models array both
 * become the same EMPTY error.
 */
package com.zalvotra.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 图鉴搜索（GET model_search.php → success + models[]）。 */
suspend fun RailGo.atlas(keyword: String): List<RailGo.AtlasModel> = withContext(Dispatchers.IO) {
    val j = try {
        RailGo.get(
            "https://atlas-api.example/api", "/model_search.php",
            mapOf("q" to keyword, "page" to "1", "per_page" to "60")
        )
    } catch (e: Exception) {
        throw RailGo.RailError(e.message ?: "图鉴服务暂时不可用", RailGo.Kind.NET, "图鉴检索失败")
    }
    if (!j.optBoolean("success")) {
        throw RailGo.RailError("「$keyword」没有匹配的车型资料。", RailGo.Kind.EMPTY, "未找到车型")
    }
    val arr = j.optJSONArray("models")
    if (arr == null || arr.length() == 0) throw RailGo.RailError("「$keyword」没有匹配的车型资料。", RailGo.Kind.EMPTY, "未找到车型")
    val models = ArrayList<RailGo.AtlasModel>()
    for (i in 0 until arr.length()) {
        // Non-object entries are skipped, so the result can be shorter than the array.
        val m = arr.optJSONObject(i) ?: continue
        // A missing reference_photos array gives no photos, so cover becomes an empty string and
        // totalPhotos falls back to 0 when total_photos is absent.
        val photos = m.optJSONArray("reference_photos")?.let { pa ->
            (0 until pa.length()).mapNotNull { RailGo.photoOf(pa.optJSONObject(it)) }
        } ?: emptyList()
        models.add(
            RailGo.AtlasModel(
                modelCode = RailGo.str(m, "model_code"),
                modelName = RailGo.str(m, "model_name").ifBlank { RailGo.str(m, "model_code") },
                manufacturer = RailGo.str(m, "manufacturer", "—"),
                totalPhotos = m.optInt("total_photos", photos.size),
                color = RailGo.str(m, "model_color", "#2E7FF2"),
                cover = photos.firstOrNull()?.small ?: "",
                description = RailGo.str(m, "description"),
                photos = photos
            )
        )
    }
    models
}
