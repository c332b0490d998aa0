/*
 * Stores one JSON draft string per category key in a private preference file, so venue, transit,
 * flight and rail drafts never overwrite each other. load returns null when the key is absent or
 * its text is not a JSON object, and save and clear write asynchronously with apply and swallow
 * any exception.
 */
package com.zalvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 去向工坊的本地草稿（每类独立）。
 * 四类 key：venue（场馆）/ transit（行程）/ flight（航班）/ rail（火车/高铁），互不串。
 */
object WorkshopDraft {
    const val VENUE = "venue"
    const val TRANSIT = "transit"
    const val FLIGHT = "flight"
    const val RAIL = "rail"

    private const val PREFS = "jdd_workshop_draft_v1"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context, key: String): JSONObject? = runCatching {
        prefs(context).getString(key, null)?.let { JSONObject(it) }
    }.getOrNull()

    /**
     * The string is stored unchecked; invalid JSON here later makes load return null for that key.
     */
    fun save(context: Context, key: String, json: String) {
        runCatching { prefs(context).edit().putString(key, json).apply() }
    }

    fun clear(context: Context, key: String) {
        runCatching { prefs(context).edit().remove(key).apply() }
    }
}
