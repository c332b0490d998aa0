package com.zalvotra.app.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * 设计令牌 —— 命名 spring 动效。
 */
object Springs {
    // 各 spring 参数：
//   Page 进出   dampingRatio .6  stiffness 250
//   Tab Bar     dampingRatio .7  stiffness 250
//   Fade in     dampingRatio .5  stiffness 300
//   Fade out    dampingRatio 1   stiffness 1000
//   Settle      dampingRatio .9  stiffness 322.2
    fun <T> page(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 250f)
    /**
     * Generic so one spec fits any animated type, and each call returns a new spec. Damping below
     * 1 overshoots; fadeIn at 0.5 bounces most, exit at 1 never overshoots.
     */
    fun <T> tab(): SpringSpec<T> = spring(dampingRatio = 0.7f, stiffness = 250f)
    fun <T> fadeIn(): SpringSpec<T> = spring(dampingRatio = 0.5f, stiffness = 300f)
    fun <T> exit(): SpringSpec<T> = spring(dampingRatio = 1f, stiffness = 1000f)
    fun <T> settle(): SpringSpec<T> = spring(dampingRatio = 0.9f, stiffness = 322.2f)
}
