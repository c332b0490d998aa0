package com.zalvotra.app.data

import org.json.JSONObject

/*
 * RecordRepository 读写备份 JSON 用的取值助手：缺键与 JSON null 一律给 null。
 */

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)

/** 数字或数字字符串；无法解析时为 null（NaN/Inf 交给 sanitize）。 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

internal fun JSONObject.optIntOrNull(key: String): Int? =
    optDoubleOrNull(key)?.toInt()

internal fun JSONObject.optLongOrNull(key: String): Long? = when (val v = if (isNull(key)) null else opt(key)) {
    null -> null
    is Number -> v.toLong()
    else -> v.toString().trim().toLongOrNull() ?: v.toString().trim().toDoubleOrNull()?.toLong()
}

/** 对象值（toJson 写入的 adjust/tk）回成 JSON 文本；字符串值原样返回。 */
internal fun JSONObject.optJsonText(key: String): String? = when (val v = if (isNull(key)) null else opt(key)) {
    null -> null
    is String -> v.ifBlank { null }
    else -> v.toString()
}

internal fun JSONObject.putIfNotNull(key: String, value: Any?): JSONObject =
    if (value != null) put(key, value) else this
