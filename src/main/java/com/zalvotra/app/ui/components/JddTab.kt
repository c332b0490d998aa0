package com.zalvotra.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部 tab 项：key 供选中比较，isMainAction 的 tab 以圆形主按钮（“+”）呈现，badge > 0 时显示角标。
 */
data class JddTab(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val isMainAction: Boolean = false,
    val badge: Int = 0,
)
