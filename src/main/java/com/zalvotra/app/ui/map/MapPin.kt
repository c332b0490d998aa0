package com.zalvotra.app.ui.map

/** 地图标记：坐标 + 去过次数 + 亮起级别 */
class MapPin(
    val name: String, val x: Float, val y: Float,
    val count: Int, val level: Int,
    val up: Boolean = false, val left: Boolean = false, val right: Boolean = false,
)
