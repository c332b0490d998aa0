/*
 * Wraps a caller-owned MutableState so composables can show and read a toast message.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.runtime.MutableState

class PlanToastState(private val holder: MutableState<String?>) {
    val message: String? get() = holder.value
    fun show(text: String) {
        holder.value = text
    }
}
