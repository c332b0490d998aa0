package com.zalvotra.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 设计 · 纸白 墨蓝 —— 界面纯色（含半透明）。
 */
object PaperInk {
    // 主色：纸面
    val paper = Color(0xFFFFFFFF)
    // 墨蓝
    val navy = Color(0xFF132F58)
    // text 墨色系
    val text2 = Color(0xFF4E5F7A)
    val text3 = Color(0xFF66748A)
    val blueDeep = Color(0xFF1E66D0)
    // hairline/frame 线色系（navy 半透明）
    val line = Color(0x29132F58)      // navy 16%
    /**
     * Alpha bytes over navy's RGB: 0x14 = 20/255 ≈ 8%, 0x29 = 41/255 ≈ 16%, 0x47 = 71/255 ≈ 28%.
     */
    val line2 = Color(0x14132F58)     // navy 8%
    val line3 = Color(0x47132F58)     // navy 28%
    val stub = Color(0xFFFAFBFD)        // 占位底色
}
