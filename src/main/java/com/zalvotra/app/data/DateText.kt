/*
 * Pulls a year (1900–2200) and an optional month and day out of free text, and formats them as an
 * ISO date, a year-month or a year. All three public functions share one parser, so they accept
 * and reject the same inputs.
 */
package com.zalvotra.app.data

import java.time.LocalDate

/**
 * Reads free-text dates only when they start with a plausible year (1900–2200),
 * optionally followed by month and day.
 */
object DateText {
    /**
     * Matches four digits, then up to two optional one- or two-digit groups, with any non-digits
     * between them; "2023年5月7日" and "20230507" both give 2023, 5, 7.
     */
    private val PARTS = Regex("(\\d{4})\\D*(\\d{1,2})?\\D*(\\d{1,2})?")

    fun isoDate(raw: String?): String? {
        val parsed = parts(raw) ?: return null
        val y = parsed.first; val m = parsed.second; val d = parsed.third
        // Rejects text without a month and day, and ranges that are plainly wrong; runCatching
        // then catches invalid days such as 2023-02-30 and returns null.
        if (m == null || d == null || m !in 1..12 || d !in 1..31) return null
        return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
    }

    fun isoMonth(raw: String?): String? {
        val parsed = parts(raw) ?: return null
        // A missing month defaults to 1, so "2023" becomes "2023-01".
        val y = parsed.first; val m = parsed.second ?: 1
        return if (m in 1..12) "%04d-%02d".format(y, m) else null
    }

    fun year(raw: String?): String? = parts(raw)?.first?.toString()

    private fun parts(raw: String?): Triple<Int, Int?, Int?>? {
        val s = raw?.trim().orEmpty()
        // Fewer than four characters cannot hold a year.
        if (s.length < 4) return null
        val m = PARTS.find(s) ?: return null
        val y = m.groupValues[1].toIntOrNull() ?: return null
        if (y !in 1900..2200) return null
        return Triple(y, m.groupValues[2].toIntOrNull(), m.groupValues[3].toIntOrNull())
    }
}
