/*
 * Durations are compile-time Int milliseconds that can be passed straight to tween durationMillis,
 * next to cubic-bezier easings. easePop's second control point has y = 1.56, above 1, so it
 * overshoots the target before settling.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/**
 * 设计令牌 —— 动效时长（毫秒）与缓动曲线。
 */
object Motion {
    const val press = 90
    const val state = 140
    const val move = 200
    const val enter = 320
    const val exit = 300
    const val overlay = 320
    const val loop = 1600

    /** 渐近曲线 */
    val ease: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
    /** 进场曲线 */
    val easeEnter: Easing = CubicBezierEasing(0.22f, 0.61f, 0.36f, 1f)
    /** 缓入缓出曲线 */
    val easeIo: Easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
    /** 弹性曲线，带回弹 */
    val easePop: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
}
