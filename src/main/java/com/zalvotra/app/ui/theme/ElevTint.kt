/*
 * Maps an elevation depth to its shadow tint colour.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// elevation tonal 阴影色（0xAARRGGBB），按 Elev 档位取值
object ElevTint {
    val e1 = Color(0x0F14243D)
    val e2 = Color(0x1214243D)
    val e3 = Color(0x1A14243D)
    val e4 = Color(0x2E14243D)

    /**
     * Matches by exact Dp equality, so any other depth, such as 10.dp, gets e4.
     */
    fun of(level: Dp): Color = when (level) {
        Elev.e1 -> e1
        Elev.e2 -> e2
        Elev.e3 -> e3
        else -> e4
    }
}
