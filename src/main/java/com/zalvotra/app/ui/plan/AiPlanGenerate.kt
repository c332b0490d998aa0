package com.zalvotra.app.ui.plan

import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.TravelPlan
import java.util.concurrent.CancellationException

private suspend fun generatePlan(
    store: AiConfigStore,
    text: String,
    done: MutableState<Int>,
    total: MutableState<Int>,
    plan: MutableState<TravelPlan?>,
    stage: MutableState<AiStage>,
    error: MutableState<String>,
) {
    try {
        val result =
            AiClient.generate(store, text) { d, t ->
                done.value = d
                total.value = t
            }
        // Plan is set before stage, so the Result stage never sees a null plan.
        plan.value = result
        stage.value = AiStage.Result
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled instead of showing up as an error
        // stage.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "生成失败，请重试"
        stage.value = AiStage.Error
    }
}
