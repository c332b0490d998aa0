package com.zalvotra.app.ui.workshop

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// OMDb 不内置 Key：由运行环境给出（系统属性 omdb.apikey）；没有时 OMDb 拒绝查询，界面提示手动上传。
private val OMDB_KEY: String get() = System.getProperty("omdb.apikey").orEmpty()

/**
 * 按片名查电影海报：中文片名先经 AI 换成拉丁字母片名（换不成就用原名），再用 OMDb 的片名查询取 Poster 地址并下载图片。
 * 查不到或网络失败返回 null（网络异常向上抛，由调用方兜底）。
 */
suspend fun omdbPoster(aiStore: AiConfigStore, title: String): ImageBitmap? {
    val latin = if (title.all { it.code < 0x2E80 }) title
    else runCatching { AiClient.titleKeywordText(AiClient.resolve(aiStore), title).trim() }.getOrNull()?.ifEmpty { null } ?: title
    val query = "https://www.omdbapi.com/?t=" + URLEncoder.encode(latin.trim(), "UTF-8") + "&apikey=" + OMDB_KEY
    val json = JSONObject(httpGet(query).toString(Charsets.UTF_8))
    if (!json.optString("Response").equals("True", ignoreCase = true)) return null
    val poster = json.optString("Poster").takeIf { it.startsWith("http") } ?: return null
    val bytes = httpGet(poster)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}

private fun httpGet(url: String): ByteArray {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
        return conn.inputStream.use { it.readBytes() }
    } finally {
        conn.disconnect()
    }
}
