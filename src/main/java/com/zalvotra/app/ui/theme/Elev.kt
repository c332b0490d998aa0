/*
 * Four fixed elevation depths, which ElevTint.of uses to pick a shadow tint.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shadow/Elevation — 4 档
object Elev {
    val e1: Dp = 2.dp
    val e2: Dp = 6.dp
    val e3: Dp = 16.dp
    val e4: Dp = 32.dp
}
