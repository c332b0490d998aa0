/*
 * Searches the atlas by trimmed keyword, setting the state to loading first, then ok or err.
 */
package com.zalvotra.app.ui.query

import com.zalvotra.app.data.RailGo

internal suspend fun loadAtlas(atlasState: AtlasState, kw: String) {
    atlasState.load()
    runCatching { RailGo.atlas(kw.trim()) }
        .onSuccess { atlasState.ok(it) }
        .onFailure { atlasState.err(it) }
}
