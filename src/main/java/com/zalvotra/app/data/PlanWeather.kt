/*
 * Pairs a day number and text with optional high and low values.
 */
package com.zalvotra.app.data

data class PlanWeather(
    val day: Int,
    val text: String,
    val high: Double?,
    val low: Double?
)
