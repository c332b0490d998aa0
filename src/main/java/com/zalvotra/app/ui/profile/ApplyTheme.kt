package com.zalvotra.app.ui.profile

import com.zalvotra.app.data.SettingsStore

/**
 * Stores the theme string as given, with no check against known theme names.
 */
private suspend fun applyTheme(store: SettingsStore, theme: String) {
    store.setTheme(theme)
}
