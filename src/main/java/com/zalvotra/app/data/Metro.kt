/*
 * Loads metro lines once from a pipe-delimited asset and caches them for the process, even when
 * the asset fails and yields an empty list. City and line lookups then filter that cached list.
 */
package com.zalvotra.app.data

import android.content.Context

object Metro {
    data class Line(val city: String, val name: String, val stations: List<String>)

    @Volatile private var all: List<Line>? = null

    fun lines(context: Context): List<Line> {
        // Double-checked locking: the volatile read skips the lock once loaded, and the re-check
        // inside stops two threads from both parsing.
        all?.let { return it }
        return synchronized(this) {
            all ?: loadLines(context).also { all = it }
        }
    }

    private fun loadLines(context: Context): List<Line> {
        val raw = runCatching {
            context.assets.open("data/metros.txt").bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
        return raw.mapNotNull { line ->
            val p = line.trim().split("|")
            // Lines with fewer than three fields, blank lines included, are dropped; fields after
            // the third are ignored.
            if (p.size < 3) null
            else Line(p[0], p[1], p[2].split(",").filter { it.isNotBlank() })
        }
    }

    /** 支持地铁查询的城市（去重、保序） */
    fun cities(context: Context): List<String> = lines(context).map { it.city }.distinct()

    /** 某城市的所有线路 */
    fun linesOf(context: Context, city: String): List<Line> {
        val c = city.trim()
        if (c.isEmpty()) return emptyList()
        return lines(context).filter { it.city == c }
    }

    /** 某城市某条线的站点列表 */
    fun stations(context: Context, city: String, line: String): List<String> {
        val l = line.trim()
        return linesOf(context, city).firstOrNull { it.name == l }?.stations ?: emptyList()
    }
}
