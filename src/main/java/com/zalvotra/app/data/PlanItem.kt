/*
 * One timeline entry in a day plan, as four strings.
 */
package com.zalvotra.app.data

data class PlanItem(val time: String, val type: String, val title: String, val note: String)
