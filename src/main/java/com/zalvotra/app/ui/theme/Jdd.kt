/*
 * Reads palette and typography from composition locals, so only composable code can call it.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.runtime.Composable

// 语义层访问入口
object Jdd {
    val colors: JddPalette
        @Composable get() = LocalJddPalette.current
    val type: JddTypography
        @Composable get() = LocalJddType.current
}
