/*
 * Immutable value holding three counts, two doubles and a list of KmRow entries.
 */
package com.zalvotra.app.ui.album

internal data class KmInfo(
    val routed: Int, val missing: Int, val addedCount: Int,
    val before: Double, val after: Double,
    val rows: List<KmRow>,
)
