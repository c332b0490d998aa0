/*
 * Adds to the EmuCar list tab its own info, loading flag and error, tracked apart from the list's
 * state.
 */
package com.zalvotra.app.ui.query

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvotra.app.data.RailGo

internal class EmuState : TabState<List<RailGo.EmuCar>>() {
    var info: RailGo.EmuInfo? by mutableStateOf(null)
    var infoLoading by mutableStateOf(false)
    var infoError by mutableStateOf<String?>(null)
}
