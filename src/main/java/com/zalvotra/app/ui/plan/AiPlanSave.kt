package com.zalvotra.app.ui.plan

import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan

private suspend fun savePlan(
    store: PlanStore,
    plan: TravelPlan,
    onSaved: (String) -> Unit,
    error: MutableState<String>,
    stage: MutableState<AiStage>,
    saving: MutableState<Boolean>,
) {
    try {
        store.save(plan)
        // Reached only after save returns, so the id belongs to a stored plan.
        onSaved(plan.id)
    } catch (e: Exception) {
        error.value = "保存失败：${e.message ?: "未知错误"}"
        stage.value = AiStage.Error
    } finally {
        // Runs after success, failure or cancellation, so the saving flag is always cleared.
        saving.value = false
    }
}
