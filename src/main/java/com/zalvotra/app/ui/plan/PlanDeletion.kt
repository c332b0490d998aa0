/*
 * Deletes a plan from the store by id, then calls onBack afterward.
 */
package com.zalvotra.app.ui.plan

import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan

internal suspend fun deletePlan(
    store: PlanStore,
    plan: TravelPlan,
    onBack: () -> Unit,
) {
    store.delete(plan.id)
    onBack()
}
