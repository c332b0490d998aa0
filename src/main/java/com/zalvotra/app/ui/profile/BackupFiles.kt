/*
 * Keeps a single backup snapshot in the app's private files directory and pulls plans, profile and
 * metadata out of exported backup JSON. read and write share one fixed file, and each write
 * replaces the previous snapshot. The extractors are pure functions that turn parse failures into
 * null or empty results.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 本地备份与旅行计划提取。快照落在私有目录的一个文件里，其余是解析导出 JSON 的纯函数。
 */
object BackupFiles {
  private const val FILE = "backup-snapshot.json"

  data class Snapshot(val at: Long, val recordsJson: String, val plansJson: String, val count: Int)

  private fun file(context: Context): File = File(context.filesDir, FILE)

  /** 读上次落盘的快照；没有、坏掉或记录为空就返回 null。 */
  fun read(context: Context): Snapshot? {
    val f = file(context)
    if (!f.isFile) return null
    /**
     * Unreadable JSON becomes null, and so does a snapshot whose records string is blank. Missing
     * numeric keys read as 0.
     */
    return runCatching {
      val o = JSONObject(f.readText())
      Snapshot(o.optLong("at"), o.optString("records"), o.optString("plans"), o.optInt("count"))
    }.getOrNull()?.takeIf { it.recordsJson.isNotBlank() }
  }

  /** 把当前记录 JSON 与计划 JSON 落盘为快照；写失败不抛，返回 false。 */
  fun write(context: Context, recordsJson: String, plansJson: String, count: Int): Boolean =
    runCatching {
      // writeText overwrites the file, so only the latest snapshot survives.
      file(context).writeText(
        JSONObject()
          .put("at", System.currentTimeMillis())
          .put("count", count)
          .put("records", recordsJson)
          .put("plans", plansJson)
          .toString(),
      )
    }.isSuccess

  /**
   * 从导出 JSON 里抽出旅行计划数组（紧凑 JSON 串）。兼容两种布局：
   * `data.plans` 以及顶层 `plans`。没有或为空返回 null。
   */
  @Throws(JSONException::class)
  fun extractPlans(text: String): String? = runCatching {
    // Leading BOM and surrounding whitespace are removed first, because JSONObject would reject
    // them.
    val root = JSONObject(text.removePrefix("\uFEFF").trim())
    val raw: Any? = when {
      // When both layouts exist, data.plans wins over the top-level plans key.
      root.optJSONObject("data")?.has("plans") == true -> root.getJSONObject("data").opt("plans")
      root.has("plans") -> root.opt("plans")
      else -> null
    } ?: return@runCatching null
    // Plans may be an array, a string holding an array, or an object wrapping a plans array. An
    // unparseable string or a wrong type returns null.
    val array = when (raw) {
      is JSONArray -> raw
      is String -> runCatching { JSONArray(raw) }.getOrNull()
      is JSONObject -> raw.optJSONArray("plans")
      else -> null
    } ?: return@runCatching null
    if (array.length() == 0) return@runCatching null
    array.toString()
  }.getOrNull()

  /**
   * 从导出 JSON 的 `data["trip-ledger.profile.v1"]`（或 `data.profile`）中取出资料的名字与头像，
   * 资料可以是对象或 JSON 串；名字和头像都为空时返回 null。
   */
  fun extractProfile(text: String): Pair<String, String>? = runCatching {
    val root = JSONObject(text.removePrefix("\uFEFF").trim())
    val data = root.optJSONObject("data") ?: return@runCatching null
    // The versioned key is checked before the plain profile key.
    val raw = data.opt("trip-ledger.profile.v1") ?: data.opt("profile") ?: return@runCatching null
    val o = when (raw) {
      is JSONObject -> raw
      is String -> runCatching { JSONObject(raw) }.getOrNull()
      else -> null
    } ?: return@runCatching null
    val name = o.optString("name")
    val avatar = o.optString("avatar")
    if (name.isBlank() && avatar.isBlank()) null else name to avatar
  }.getOrNull()

  /** 备份的版本与导出时间；解析不出返回空串。 */
  fun meta(text: String): Pair<String, String> = runCatching {
    val root = JSONObject(text.removePrefix("\uFEFF").trim())
    // Missing keys come back as empty strings, not null.
    root.optString("version") to root.optString("exportedAt")
  }.getOrDefault("" to "")
}
