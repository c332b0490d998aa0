/*
 * Gives composables a haptic helper tied to their hosting View, which fires a JddHaptic's feedback
 * constant through that View.
 */
package com.zalvotra.app.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** 获取与当前 View 绑定的触感反馈器。 */
@Composable
fun rememberJddHaptics(): JddHaptics {
    val view = LocalView.current
    // Keyed on the View, so a new helper is made when the View changes.
    return remember(view) { JddHaptics(view) }
}

/** 触感反馈器：在绑定的 View 上触发 [JddHaptic] 对应的系统反馈。 */
class JddHaptics(private val view: View) {
    fun perform(haptic: JddHaptic) {
        view.performHapticFeedback(haptic.feedback)
    }
}
