package com.zalvotra.app.data

/** 行程规划：某一天的计划（时间轴） */
data class PlanDay(val day: Int, val theme: String, val items: List<PlanItem>)
