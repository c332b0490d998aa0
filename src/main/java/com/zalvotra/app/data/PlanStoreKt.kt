package com.zalvotra.app.data

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Renaming this key orphans all previously saved history.
 */
internal val PlanHistoryKey = stringPreferencesKey("__tv.hist")
