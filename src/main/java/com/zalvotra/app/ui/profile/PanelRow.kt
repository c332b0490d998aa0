/*
 * Holds one clickable row's icon, title, sub string and click callback, with a danger flag that
 * defaults to false.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

internal class PanelRow(
    val icon: ImageVector,
    val title: String,
    val sub: String,
    val danger: Boolean = false,
    val onClick: () -> Unit
)
