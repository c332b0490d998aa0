/*
 * Loads one page of a model's photos on the IO dispatcher: request failures become NET RailErrors,
 * a false success flag becomes an EMPTY one, and the result pairs the reported total with the
 * parsed photos.
 */
package com.zalvotra.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 车型图集（GET model_photos.php → success + photos[]）。 */
suspend fun RailGo.atlasPhotos(model: String, page: Int, perPage: Int): Pair<Int, List<RailGo.AtlasPhoto>> =
    withContext(Dispatchers.IO) {
        val j = try {
            RailGo.get(
                "https://atlas-api.example/api", "/model_photos.php",
                mapOf("model" to model, "page" to page.toString(), "per_page" to perPage.toString())
            )
        } catch (e: Exception) {
            throw RailGo.RailError(e.message ?: "图集服务暂时不可用", RailGo.Kind.NET, "图集加载失败")
        }
        if (!j.optBoolean("success")) throw RailGo.RailError("该车型暂无可用的实拍图集", RailGo.Kind.EMPTY, "暂无图集")
        val arr = j.optJSONArray("photos") ?: JSONArray()
        val photos = (0 until arr.length()).mapNotNull { RailGo.photoOf(arr.optJSONObject(it)) }
        // Without a total field the count falls back to this page's size, so 12 parsed photos give
        // a total of 12.
        Pair(j.optInt("total", photos.size), photos)
    }
