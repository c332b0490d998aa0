/*
 * Undoes a landscape display effect on dispose by showing the system bars again and restoring the
 * saved requested orientation.
 */
package com.zalvotra.app.ui.map

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Dispose writes prevOrientation back as given, so it must be captured before the orientation is
 * changed.
 */
internal class LandscapeEffectDisposable(
    private val controller: WindowInsetsControllerCompat, private val activity: Activity,
    private val prevOrientation: Int,
) : DisposableEffectResult { override fun dispose() { controller.show(WindowInsetsCompat.Type.systemBars()); activity.requestedOrientation = prevOrientation } }
