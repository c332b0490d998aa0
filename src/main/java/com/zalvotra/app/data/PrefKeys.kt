package com.zalvotra.app.data

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These strings are the stored DataStore key names, so changing one leaves existing saved values
 * unread.
 */
object PrefKeys {
    val Theme = stringPreferencesKey("jdd-theme.v1")
    val FontScale = stringPreferencesKey("jdd-font-scale.v1")
    val UiScale = stringPreferencesKey("jdd-ui-scale.v1")
    val ProfileName = stringPreferencesKey("jdd-profile-name.v1")
    val ProfileAvatar = stringPreferencesKey("jdd-profile-avatar.v1")
    val StoreMode = stringPreferencesKey("jdd-store-mode")
    val CloudSession = stringPreferencesKey("jdd.cloud.session.v1")
}
