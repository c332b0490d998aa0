package com.zalvotra.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** 获取与当前 View 绑定的触感反馈器。 */
@Composable
fun rememberJddHaptics(): JddHaptics {
    val view = LocalView.current
    // Keyed on the view, so a new View gets a new JddHaptics.
    return remember(view) { JddHaptics(view) }
}
