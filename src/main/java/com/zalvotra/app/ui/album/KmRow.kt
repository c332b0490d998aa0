/*
 * Immutable row pairing a route string and a date string with an integer km value.
 */
package com.zalvotra.app.ui.album

internal data class KmRow(val route: String, val date: String, val km: Int)
