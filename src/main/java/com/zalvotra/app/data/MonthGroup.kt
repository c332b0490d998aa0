package com.zalvotra.app.data

/** 某月的所有记录 */
data class MonthGroup(val ym: String, val label: String, val items: List<TicketRecord>)
