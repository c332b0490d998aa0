package com.zalvotra.app.ui.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.data.TravelPlan
import kotlinx.coroutines.Job

// Writers and a reader for the plan screen's remembered state values.
private fun setQueryState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStageState(state: MutableState<AiStage>, value: AiStage) {
    state.value = value
}

private fun setMessageState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Takes a non-null plan, so this writer can fill the state but never reset it to null.
 */
private fun setPlanState(state: MutableState<TravelPlan?>, value: TravelPlan) {
    state.value = value
}

private fun setSettingsState(state: MutableState<AiSettings>, value: AiSettings) {
    state.value = value
}

private fun setJobState(state: MutableState<Job?>, value: Job) {
    state.value = value
}

/**
 * Reading value during composition makes the caller recompose whenever the float changes.
 */
private fun readFloatState(state: State<Float>): Float = state.value
