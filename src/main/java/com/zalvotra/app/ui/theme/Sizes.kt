package com.zalvotra.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 设计令牌 —— 元素尺寸。
 */
object Sizes {
    val rowMin = 56.dp                // 列表行最小高度
    val controlH = 48.dp              // 标准交互控件高度

    // ── 图标尺寸 ──
    val iconSm = 14.dp
    val iconMd = 16.dp
    val iconRow = 19.dp       // 列表行图标
    val iconTab = 21.dp       // 底部 tab 图标
    val iconLg = 24.dp
    const val ICON_STROKE = 1.8f // 图标线宽
    val touch = 44.dp         // 最小触控区域
    val iconBtn = 38.dp       // 圆形图标按钮

    // ── 布局系统尺寸 ──
    val statusBar = 32.dp
    val bottomInset = 24.dp
    val tabBar = 64.dp        // 底部 tab 栏高度
    /**
     * Exceeds tabBar 64 + bottomInset 24 = 88dp by 24dp; keep it above that sum if either grows.
     */
    val contentBottom = 112.dp // 内容底部留白，防内容被 tab bar 遮挡
}
