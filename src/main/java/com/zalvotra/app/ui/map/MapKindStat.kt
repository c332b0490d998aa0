package com.zalvotra.app.ui.map

/** 按种类统计的一格（次数、花费、里程） */
class MapKindStat(val key: String, val name: String, val color: Long, val count: Int, val money: Double, val km: Double)
