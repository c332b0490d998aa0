/*
 * Looks up a station by trimmed name: the state is set to loading, then ok or err.
 */
package com.zalvotra.app.ui.query

import com.zalvotra.app.data.RailGo

internal suspend fun loadStation(stationState: StationState, name: String) {
    stationState.load()
    runCatching { RailGo.station(name.trim()) }
        .onSuccess { stationState.ok(it) }
        .onFailure { stationState.err(it) }
}
