/*
 * Converts travel plans to and from org.json trees, and decodes a JSON array string into a list of
 * plans. TravelPlan.toJson writes each day with its items, plus weather, tips, packing lists and
 * flags. planFromJson reads one object back leniently: it fills defaults, skips malformed entries
 * and returns null on failure. decodePlans applies planFromJson to every element of the array, and
 * optNumberOrNull reads the optional numeric fields. newPlanId and nowIso produce an id and a
 * timestamp string.
 */
package com.zalvotra.app.data

import java.time.Instant
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

val PlanTypes = setOf("spot", "food", "hotel", "move")

val PACKING_ORDER = listOf("证件", "衣物", "电子", "其他")

/**
 * Any type outside PlanTypes, including an empty string, gets the same label as "spot".
 */
fun planTypeLabel(type: String): String = when (type) {
    "spot" -> "行程点"
    "food" -> "美食"
    "hotel" -> "住宿"
    "move" -> "交通"
    else -> "行程点"
}

fun TravelPlan.toJson(): JSONObject {
    val daysJson = JSONArray()
    for (day in days) {
        val itemsJson = JSONArray()
        for (item in day.items) {
            itemsJson.put(
                JSONObject().apply {
                    put("time", item.time)
                    put("type", item.type)
                    put("title", item.title)
                    put("note", item.note)
                },
            )
        }
        daysJson.put(
            JSONObject().apply {
                put("day", day.day)
                put("theme", day.theme)
                put("items", itemsJson)
            },
        )
    }

    val weatherJson = JSONArray()
    for (w in weather) {
        weatherJson.put(
            JSONObject().apply {
                put("day", w.day)
                put("text", w.text)
                // A missing temperature is written as an explicit JSON null rather than omitted,
                // and optNumberOrNull reads that back as null.
                w.high?.let { put("high", it) } ?: put("high", JSONObject.NULL)
                w.low?.let { put("low", it) } ?: put("low", JSONObject.NULL)
            },
        )
    }

    val packingJson = JSONObject()
    for ((k, v) in packing) {
        packingJson.put(k, JSONArray(v))
    }

    return JSONObject().apply {
        put("id", id)
        put("title", title)
        put("need", need)
        put("days", daysJson)
        put("weather", weatherJson)
        put("tips", JSONArray(tips))
        put("packing", packingJson)
        put("createdAt", createdAt)
        put("ai", ai)
        // Unlike high and low, wantDays is left out entirely when null, which also reads back as
        // null.
        wantDays?.let { put("wantDays", it) }
        put("truncated", truncated)
    }
}

fun planFromJson(obj: JSONObject): TravelPlan? {
    // Any exception while reading yields null instead of propagating, so one bad plan cannot abort
    // decodePlans.
    return runCatching {
        val daysArr = obj.optJSONArray("days") ?: JSONArray()
        val weatherArr = obj.optJSONArray("weather") ?: JSONArray()
        val tipsArr = obj.optJSONArray("tips") ?: JSONArray()
        val packingObj = obj.optJSONObject("packing") ?: JSONObject()

        val days = buildList {
            for (i in 0 until daysArr.length()) {
                // Entries that are not objects are skipped, but later days still default their
                // number from the raw index i. For example, if index 1 is skipped, the object at
                // index 2 gets day 3.
                val d = daysArr.optJSONObject(i) ?: continue
                val itemsArr = d.optJSONArray("items") ?: JSONArray()
                val items = buildList {
                    for (j in 0 until itemsArr.length()) {
                        val it = itemsArr.optJSONObject(j) ?: continue
                        add(
                            PlanItem(
                                time = it.optString("time"),
                                type = it.optString("type").ifEmpty { "spot" },
                                title = it.optString("title"),
                                note = it.optString("note"),
                            ),
                        )
                    }
                }
                add(
                    PlanDay(
                        day = d.optInt("day", i + 1),
                        theme = d.optString("theme"),
                        items = items,
                    ),
                )
            }
        }

        val weather = buildList {
            for (i in 0 until weatherArr.length()) {
                val w = weatherArr.optJSONObject(i) ?: continue
                add(
                    PlanWeather(
                        day = w.optInt("day", i + 1),
                        text = w.optString("text").ifEmpty { "未知" },
                        high = w.optNumberOrNull("high"),
                        low = w.optNumberOrNull("low"),
                    ),
                )
            }
        }

        val tips = buildList {
            for (i in 0 until tipsArr.length()) {
                val t = tipsArr.optString(i)
                // Blank tips are dropped, so an array like ["", "bring cash"] yields one tip.
                if (t.isNotBlank()) add(t)
            }
        }

        val packing = buildMap<String, List<String>> {
            val keys = packingObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val arr = packingObj.optJSONArray(k) ?: continue
                val list = buildList {
                    for (i in 0 until arr.length()) {
                        val s = arr.optString(i)
                        if (s.isNotBlank()) add(s)
                    }
                }
                // Categories whose lists end up empty after dropping blanks are omitted from the
                // map.
                if (list.isNotEmpty()) put(k, list)
            }
        }

        TravelPlan(
            id = obj.optString("id"),
            title = obj.optString("title"),
            need = obj.optString("need"),
            days = days,
            weather = weather,
            tips = tips,
            packing = packing,
            createdAt = obj.optString("createdAt"),
            ai = obj.optBoolean("ai", true),
            wantDays = obj.optNumberOrNull("wantDays")?.toInt(),
            truncated = obj.optBoolean("truncated", false),
        ).takeIf { it.id.isNotBlank() }
    }.getOrNull()
}

/** 仅接受有限的数字或数字字符串 */
private fun JSONObject.optNumberOrNull(key: String): Double? {
    // isNull is true both for a missing key and for an explicit JSON null.
    if (isNull(key)) return null
    val v = opt(key)
    return when (v) {
        is Number -> v.toDouble().takeIf { r -> r.isFinite() }
        is String -> v.trim().toDoubleOrNull()?.takeIf { r -> r.isFinite() }
        else -> null
    }
}

/**
 * Null, blank or unparseable input all yield an empty list. Individual plans that fail
 * planFromJson are skipped.
 */
fun decodePlans(raw: String?): List<TravelPlan> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                planFromJson(o)?.let { add(it) }
            }
        }
    }.getOrDefault(emptyList())
}

fun newPlanId(): String {
    val random = Random()
    val suffix = CharArray(4) { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }
    // The id is "p", then the current epoch milliseconds in base 36, then four random base-36
    // characters.
    return "p" + System.currentTimeMillis().toString(36) + String(suffix)
}

/**
 * Instant.toString gives an ISO-8601 instant in UTC, ending in "Z".
 */
fun nowIso(): String = Instant.now().toString()
