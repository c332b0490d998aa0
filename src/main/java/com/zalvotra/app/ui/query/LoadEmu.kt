/*
 * Searches emus by keyword, moving the state through load, then ok or err.
 */
package com.zalvotra.app.ui.query

import com.zalvotra.app.data.RailGo

internal suspend fun loadEmu(emuState: EmuState, kw: String) {
    emuState.load()
    // A keyword like " cr400af " is queried as "CR400AF".
    runCatching { RailGo.emu(kw.trim().uppercase()) }
        .onSuccess { emuState.ok(it) }
        .onFailure { emuState.err(it) }
}
