/*
 * Corner radii in dp. At 999dp, full is wider than ordinary element heights, so corners become
 * fully round.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 设计令牌 —— 圆角。full 用于胶囊形。
 */
object Radii {
    val r1: Dp = 4.dp
    val r2: Dp = 8.dp
    val r3: Dp = 12.dp
    val r4: Dp = 16.dp
    val r5: Dp = 24.dp
    val full: Dp = 999.dp
}
