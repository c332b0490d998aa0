/*
 * Fetches an archive record by id, leaving exactly one of info or infoError set.
 */
package com.zalvotra.app.ui.query

import com.zalvotra.app.data.RailGo

internal suspend fun loadEmuInfo(emuState: EmuState, id: String) {
    emuState.infoLoading = true
    runCatching { RailGo.emuInfo(id) }
        .onSuccess { emuState.info = it; emuState.infoError = null }
        .onFailure { emuState.info = null; emuState.infoError = it.message ?: "档案加载失败" }
    // Cleared after either outcome, since runCatching turns a failure into onFailure instead of
    // throwing.
    emuState.infoLoading = false
}
