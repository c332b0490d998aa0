/*
 * Provides one once-created lazy-list item rendering the plan list footer text.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object PlanListSingletons {
    val planFoot: @Composable LazyItemScope.() -> Unit = {
        PlanFoot("— 计划里的每一段，抵达后都能存成票根 —")
    }
}
