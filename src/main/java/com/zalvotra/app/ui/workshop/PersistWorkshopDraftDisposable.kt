/*
 * Saves the newest draft text when a Compose disposable effect is torn down, reading it only at
 * disposal.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.zalvotra.app.data.WorkshopDraft

class PersistWorkshopDraftDisposable(
    private val enabled: Boolean,
    private val context: Context,
    private val key: String,
    private val latest: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading latest.value now captures the final text; if enabled is false, nothing is
        // written.
        if (enabled) WorkshopDraft.save(context, key, latest.value)
    }
}
