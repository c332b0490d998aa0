/*
 * Immutable description of one venue kind: texts, a default style, style pairs and two field
 * lists.
 */
package com.zalvotra.app.ui.workshop

import kotlin.Pair

internal data class VenueKind(
    val label: String,
    val mode: String,
    val title: String,
    val defaultStyle: String,
    val styles: List<Pair<String, String>>,
    val fields: List<VenueField>,
    val details: List<VenueField>,
)
