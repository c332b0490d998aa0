package com.zalvotra.app.ui.map

/** 一段行程（标题、里程、日期） */
class MapLeg(val title: String, val km: Double, val date: String)
