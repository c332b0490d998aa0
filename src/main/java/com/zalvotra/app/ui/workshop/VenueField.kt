/*
 * Field descriptor with RoadField's shape, plus span2 and an optional opts list.
 */
package com.zalvotra.app.ui.workshop

internal data class VenueField(
    val k: String, val label: String, val ph: String = "",
    val req: Boolean = false, val mono: Boolean = false,
    val span2: Boolean = false, val opts: List<String>? = null,
    val type: RoadType = RoadType.Text,
)
