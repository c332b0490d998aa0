package com.zalvotra.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 颜色 token 全集（命名用 camelCase）。 */
data class JddPalette(
    // 页面
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val paper: Color,
    val navy: Color,
    // 文字
    val text: Color,
    val text2: Color,
    val text3: Color,
    // 分隔
    val line: Color,
    val line2: Color,
    val line3: Color,
    // 主色族
    val blue: Color,
    val blueDeep: Color,
    val blueDark: Color,
    val blueSoft: Color,
    val blueWash: Color,
    // 强调色族
    val orange: Color,
    val orangeDeep: Color,
    val orangeInk: Color,
    val orangeSoft: Color,
    // 状态族
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val info: Color,
    val infoSoft: Color,
    // 热力图强度阶梯
    val heat0: Color,
    val heat1: Color,
    val heat2: Color,
    val heat3: Color,
    val heat4: Color,
    // 图表色
    val chart1: Color,
    val chart2: Color,
    val chart3: Color,
    val scrim: Color,
    val onAction: Color,
    val isDark: Boolean,
)
