package com.zalvotra.app.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// State readers and writers of the AI plan screen.
private fun readPrompt(prompt: MutableState<String>): String = prompt.value
private fun readStage(stage: MutableState<AiStage>): AiStage = stage.value
private fun setPromptError(promptError: MutableState<Boolean>, value: Boolean) { promptError.value = value }
private fun isPromptError(promptError: MutableState<Boolean>): Boolean = promptError.value
private fun readMessage(message: MutableState<String>): String = message.value
private fun readPlan(plan: MutableState<TravelPlan?>): TravelPlan? = plan.value
private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun isGenerating(generating: MutableState<Boolean>): Boolean = generating.value
private fun setGenerating(generating: MutableState<Boolean>, value: Boolean) { generating.value = value }
private fun readSettings(settings: MutableState<AiSettings>): AiSettings = settings.value
private fun readStartTime(startTime: MutableState<Long>): Long = startTime.value
private fun setStartTime(startTime: MutableState<Long>, value: Long) { startTime.value = value }
private fun readElapsed(elapsed: MutableState<Long>): Long = elapsed.value
private fun setElapsed(elapsed: MutableState<Long>, value: Long) { elapsed.value = value }
private fun readProgress(progress: MutableState<Int>): Int = progress.value
private fun setProgress(progress: MutableState<Int>, value: Int) { progress.value = value }
private fun readStep(step: MutableState<Int>): Int = step.value
private fun setStep(step: MutableState<Int>, value: Int) { step.value = value }
private fun readJob(job: MutableState<Job?>): Job? = job.value
/**
 * Checks the prompt, resets the screen state, cancels any earlier generation and launches a new
 * one in the given scope.
 */
private fun startGeneration(
    scope: CoroutineScope,
    prompt: MutableState<String>,
    promptError: MutableState<Boolean>,
    message: MutableState<String>,
    plan: MutableState<TravelPlan?>,
    progress: MutableState<Int>,
    step: MutableState<Int>,
    startTime: MutableState<Long>,
    elapsed: MutableState<Long>,
    stage: MutableState<AiStage>,
    job: MutableState<Job?>,
    aiConfigStore: AiConfigStore
) {
    // Length is checked after trimming, so "  ab  " counts as two characters and fails; only the
    // trimmed text is sent.
    val text = readPrompt(prompt).trim()
    // Prompts shorter than four characters are rejected.
    if (text.length < 4) {
        // A rejected prompt returns before any reset, so the current stage, plan and any running
        // generation are left untouched.
        setPromptError(promptError, true)
        return
    }
    // Everything from the last run is cleared before entering Loading, so an old plan, message or
    // progress value never shows under the new request.
    setPromptError(promptError, false)
    setMessage(message, "")
    setPlan(plan, null)
    setProgress(progress, 0)
    setStep(step, 0)
    setStartTime(startTime, System.currentTimeMillis())
    setElapsed(elapsed, 0L)
    setStage(stage, AiStage.Loading)
    // A running generation is cancelled before a new one starts.
    readJob(job)?.cancel()
    val activeJob = scope.launch {
        runAiPlanning(
            aiConfigStore = aiConfigStore,
            text = text,
            progress = progress,
            step = step,
            plan = plan,
            stage = stage,
            message = message
        )
    }
    // The job is kept so the next call can cancel it before launching again.
    setJob(job, activeJob)
}
@Composable
private fun ColumnScope.aiPlanBottomBar(
    scope: CoroutineScope,
    store: PlanStore,
    setTab: (String) -> Unit,
    stage: MutableState<AiStage>,
    saving: MutableState<Boolean>,
    plan: MutableState<TravelPlan?>,
    savedPlan: MutableState<TravelPlan?>,
    palette: JddPalette
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Going back to the form only changes the stage; the current plan stays in state until the
        // next generation clears it.
        JddButton(
            text = "重新规划",
            variant = ButtonVariant.Secondary,
            modifier = Modifier.weight(1f),
            onClick = { setStage(stage, AiStage.Form) },
        )
        // The button is disabled while saving, so repeated taps cannot start a second save of the
        // same plan.
        JddButton(
            text = if (isSaving(saving)) "保存中…" else "保存为计划",
            modifier = Modifier.weight(1.35f),
            enabled = !isSaving(saving),
            onClick = { savePlan(scope, plan, saving, store, setTab, savedPlan, stage) },
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            "保存后可在旅行计划里继续看",
            style = Jdd.type.caption.copy(letterSpacing = 1.sp),
            color = palette.text3
        )
        // With no plan yet the count reads 0 days.
        Text(
            "共 ${readPlan(plan)?.dayCount ?: 0} 天",
            style = Jdd.type.caption.copy(letterSpacing = 1.sp),
            color = palette.text3
        )
    }
}
