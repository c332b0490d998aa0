/*
 * Spacing scale in dp, with s0..s10 all on a 4dp grid. section, block and row point to s7, s4 and
 * s3 and follow them if those change. iconGap, iconGapLg and pageH are fixed values off the grid.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 设计令牌 —— 间距。s0~s10 为基础刻度，下方为语义别名。
 */
object Space {
    val s0: Dp = 0.dp
    val s1: Dp = 4.dp
    val s2: Dp = 8.dp
    val s3: Dp = 12.dp
    val s4: Dp = 16.dp
    val s5: Dp = 20.dp
    val s6: Dp = 24.dp
    val s7: Dp = 32.dp
    val s8: Dp = 40.dp
    val s9: Dp = 48.dp
    val s10: Dp = 64.dp

    val iconGap: Dp = 6.dp    // Icon 与文字紧凑间距
    val iconGapLg: Dp = 10.dp  // Icon 与更大文字块间距
    val pageH: Dp = 22.dp   // 页面左右边距
    val section: Dp = s7    // 大区块垂直距离
    val block: Dp = s4      // 区块内块距
    val row: Dp = s3        // 行内内容距
}
