package com.zalvotra.app.ui.profile

import com.zalvotra.app.data.SettingsStore

private suspend fun applyFontScale(store: SettingsStore, value: String) {
    // toInt throws NumberFormatException on empty or non-numeric text, and nothing here catches
    // it.
    store.setFontScale(value.toInt())
}
