/*
 * Checks a remote JSON manifest for a newer APK and keeps one pending update in private
 * preferences. fetch picks the stable or beta URL through endpoint, downloads and validates the
 * manifest, and returns Offline for any network, HTTP or format failure. It returns Ok(null) when
 * the version code is not above 603, and otherwise Ok with an UpdateInfo. save persists such an
 * entry, cached reads it back, and cached calls clear once the entry is unreadable or no longer
 * above 603.
 */
package com.zalvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 强制/必要更新清单。
 *
 * 端点由 BetaChannel 决定（beta 渠道读 latest-beta.json，正式渠道读 latest.json）。
 * 读取失败（离线 / 网络异常 / 清单无效）一律返回 Offline。
 */
object UpdateStore {

    private const val PREFS = "jdd-update"
    /**
     * The whole saved update lives under this one key as a JSON string, so a new save replaces the
     * previous entry.
     */
    private const val KEY_FORCED = "forced.v1"

    private const val TAG = "JddUpdate"

    fun endpoint(context: Context): String =
        if (BetaChannel.isBeta(context)) "https://app-host.example/app/latest-beta.json"
        else "https://app-host.example/app/latest.json"

    /** 拉远端清单 → 比当前版本（603）新的返回 Ok(info)；不比当前新则 Ok(null)；其余情况 Offline。 */
    suspend fun fetch(context: Context): UpdateFetch {
        val endpoint = endpoint(context)
        // The channel is looked up again only for the log line below; endpoint has already applied
        // it to the URL.
        val beta = BetaChannel.isBeta(context)
        Log.d(TAG, "fetch start: $endpoint, channel=${if (beta) "beta" else "stable"}, current=603")
        val body = runCatching {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 10000
                    instanceFollowRedirects = true
                    setRequestProperty("accept", "application/json")
                    setRequestProperty("cache-control", "no-cache")
                }
                val code = conn.responseCode
                Log.d(TAG, "http $code")
                // This return leaves fetch itself, not just the runCatching block, so a non-2xx
                // status gives Offline without reading the body; the finally block still
                // disconnects.
                if (code !in 200..299) return UpdateFetch.Offline
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn?.disconnect()
            }
        }.getOrElse {
            Log.w(TAG, "fetch failed", it)
            return UpdateFetch.Offline
        }

        return runCatching { JSONObject(body) }.getOrElse {
            Log.w(TAG, "bad json", it)
            return UpdateFetch.Offline
        }.let { json ->
            val apk = json.optJSONObject("apk") ?: return@let UpdateFetch.Offline
            val versionName = apk.optString("versionName").orEmpty()
            val versionCode = apk.optInt("versionCode", 0)
            Log.d(TAG, "manifest $versionName / $versionCode")
            // Missing fields fall back to an empty name or code 0, so
            // {"apk":{"versionName":"2.0"}} gives Offline rather than Ok(null).
            if (versionName.isBlank() || versionCode <= 0) return@let UpdateFetch.Offline
            // For example, versionCode 603 gives Ok(null), while 604 goes on to build an
            // UpdateInfo.
            if (versionCode <= 603) return@let UpdateFetch.Ok(null)   // 不比我新，无事发生

            val changelog = mutableListOf<String>()
            // The list under "apk" wins, and the top-level "changelog" is read only when apk has
            // none; blank entries are dropped below.
            val arr = apk.optJSONArray("changelog") ?: json.optJSONArray("changelog")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).orEmpty()
                    if (s.isNotBlank()) changelog += s
                }
            }
            val apkUrl = apk.optString("url").orEmpty()
            // Fallback order is "page", then the APK url, then the fixed website download anchor,
            // so pageUrl is never blank.
            val pageUrl = apk.optString("page").ifBlank {
                if (apkUrl.isNotBlank()) apkUrl else "https://app-host.example/website/#download"
            }
            UpdateFetch.Ok(
                UpdateInfo(
                    versionName = versionName,
                    versionCode = versionCode,
                    apkUrl = apkUrl,
                    pageUrl = pageUrl,
                    changelog = changelog,
                )
            )
        }
    }

    /** 本机已缓存且仍"比当前新"的那条；否则 null。 */
    fun cached(context: Context): UpdateInfo? {
        val raw = prefs(context).getString(KEY_FORCED, null).orEmpty()
        if (raw.isBlank()) return null
        // A stored value that is not valid JSON is removed, so later calls do not parse it again.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: run {
            clear(context)
            return null
        }
        val info = UpdateInfo(
            versionName = j.optString("versionName"),
            versionCode = j.optInt("versionCode", 0),
            apkUrl = j.optString("apkUrl"),
            pageUrl = j.optString("pageUrl"),
            changelog = buildList {
                val a = j.optJSONArray("changelog")
                if (a != null) for (i in 0 until a.length()) add(a.optString(i))
            },
        )
        // 当前版本已经 >= 该版本（或版本名为空）→ 清掉
        if (info.versionCode <= 603 || info.versionName.isBlank()) {
            clear(context)
            return null
        }
        return info
    }

    fun save(context: Context, info: UpdateInfo) {
        val obj = JSONObject()
            .put("versionName", info.versionName)
            .put("versionCode", info.versionCode)
            .put("apkUrl", info.apkUrl)
            .put("pageUrl", info.pageUrl)
            .put("changelog", JSONArray(info.changelog))
            .put("at", System.currentTimeMillis())
        // commit writes to disk before returning, unlike the apply used elsewhere.
        prefs(context).edit().putString(KEY_FORCED, obj.toString()).commit()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_FORCED).commit()
    }

    /**
     * Going through the application context reaches the same preference file whichever Context is
     * passed in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
