package com.zalvotra.app.ui.map

/** 城对次数（[count]=出现次数；[km]=该段距离） */
class MapPair(val a: String, val b: String, val count: Int, val km: Double)
