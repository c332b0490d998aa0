/*
 * Keeps list decorations as single lambda instances that lazy lists can reuse: vertical spacers
 * for gaps between items, and an atlas image renderer sized to fill its box.
 */
package com.zalvotra.app.ui.query

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the query screen's lists. */
internal object QuerySingletons {
    /**
     * Draws a 24 dp gap, wider than the 14 dp spacers below.
     */
    val largeItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The numbered spacers all draw the same 14 dp gap, but each is a distinct instance.
     */
    val itemSpacer1: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    val itemSpacer2: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    val itemSpacer3: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    val itemSpacer4: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    /** Shows an atlas image filling the available space, scaled to fit. */
    val fitAtlasImage: @Composable (String) -> Unit = { url ->
        AtlasImage(url, Modifier.fillMaxSize(), ContentScale.Fit, 2048, true)
    }
}
