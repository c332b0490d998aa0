/*
 * One search entry: name with py and short keys, optional fields default empty.
 */
package com.zalvotra.app.data

data class FuzzyItem(
    val name: String, val py: String, val short: String,
    val sub: String = "", val city: String = "", val district: String = "", val level: String = ""
)
