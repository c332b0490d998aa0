package com.zalvotra.app.ui.workshop

// 表单字段的输入类型；字段默认 Text
enum class RoadType { Text, Number, Date, Time }
