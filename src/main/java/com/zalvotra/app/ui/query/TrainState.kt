package com.zalvotra.app.ui.query

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvotra.app.data.RailGo

internal class TrainState : TabState<RailGo.Train>() {
    var savedNo by mutableStateOf<String?>(null)
    /** The date the shown result was queried for; the converted ticket carries this one. */
    var queried by mutableStateOf("")
    /**
     * savedNo is reset on each load, together with title and error.
     */
    override fun load() { super.load(); savedNo = null }
}
