/*
 * Holds composable lambdas for the plan detail screen: spacer items for a lazy list, and the title
 * and body text of a delete confirmation.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd

/**
 * Each val is built once with the object, so every access returns the same lambda instance.
 */
object PlanDetailSingletons {
    val spacer14First: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(14.dp)) }
    /**
     * Same height as spacer14First, but a separate instance.
     */
    val spacer14Second: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(14.dp)) }
    val spacer18: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(18.dp)) }

    val deleteTitle: @Composable () -> Unit = {
        Text(
            "删除这份计划？",
            style = Jdd.type.detailTitle,
        )
    }
    val deleteBody: @Composable () -> Unit = {
        Text(
            "删除后无法恢复；已经存好的票根不受影响。",
            style = Jdd.type.bodySm,
        )
    }
}
