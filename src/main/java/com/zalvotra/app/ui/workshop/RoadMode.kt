/*
 * Bundles one mode's label, mode string, style pairs, field list and hint.
 */
package com.zalvotra.app.ui.workshop

internal data class RoadMode(
    val label: String, val mode: String, val styles: List<Pair<String, String>>,
    val fields: List<RoadField>, val hint: String,
)
