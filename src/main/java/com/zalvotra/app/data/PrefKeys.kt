/*
 * Provides the app's shared preferences DataStore and the string keys under which settings,
 * profile and cloud session entries are read and written.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** 应用共用的 Preferences DataStore：设置、AI 配置、云端会话与行程历史都存在这里。 */
val Context.jddDataStore: DataStore<Preferences> by preferencesDataStore(name = "jdd-settings")

/**
 * Every key is string-typed, so even the scale values are kept as text.
 */
object PrefKeys {
    // These names are what gets saved on disk; renaming one leaves data stored under the old name
    // unread.
    val theme = stringPreferencesKey("jdd-theme.v1")
    val fontScale = stringPreferencesKey("jdd-font-scale.v1")
    val uiScale = stringPreferencesKey("jdd-ui-scale.v1")
    val profileName = stringPreferencesKey("jdd-profile-name.v1")
    val profileAvatar = stringPreferencesKey("jdd-profile-avatar.v1")
    val StoreMode = stringPreferencesKey("jdd-store-mode")
    val cloudSession = stringPreferencesKey("jdd.cloud.session.v1")
}
