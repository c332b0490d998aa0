package com.zalvotra.app.ui.profile

import com.zalvotra.app.data.SettingsStore

/**
 * Expects a value already rounded by the caller, and stores it unchanged.
 */
private suspend fun applyUiScale(store: SettingsStore, rounded: Int) {
    store.setUiScale(rounded)
}
