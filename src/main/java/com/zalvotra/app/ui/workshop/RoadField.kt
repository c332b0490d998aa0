/*
 * Describes one form field: key, label, placeholder, required and mono flags, and input type.
 */
package com.zalvotra.app.ui.workshop

internal data class RoadField(val k: String, val label: String, val ph: String = "",
                              val req: Boolean = false, val mono: Boolean = false,
                              val type: RoadType = RoadType.Text)
