package com.zalvotra.app.ui.map

/** 按方式统计的一格（名称、颜色、里程） */
class MapModeStat(val name: String, val color: Long, val km: Double)
