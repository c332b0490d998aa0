/*
 * Holds the atlas tab's list of models plus the one currently open; starting a new load closes it.
 */
package com.zalvotra.app.ui.query

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvotra.app.data.RailGo

internal class AtlasState : TabState<List<RailGo.AtlasModel>>() {
    var open by mutableStateOf<RailGo.AtlasModel?>(null)
    override fun load() {
        super.load()
        open = null
    }
}
