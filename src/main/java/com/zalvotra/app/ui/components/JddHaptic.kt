package com.zalvotra.app.ui.components

import android.view.HapticFeedbackConstants

/** 触感反馈种类，对应 View 的 HapticFeedbackConstants。 */
enum class JddHaptic(val feedback: Int) {
    // 轻点：tab 切换等
    Tap(HapticFeedbackConstants.VIRTUAL_KEY),
}
