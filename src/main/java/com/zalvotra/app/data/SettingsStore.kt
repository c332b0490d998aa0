/*
 * Exposes app settings as flows read from a preferences DataStore and writes them back through
 * suspend setters, storing every value as a string with defaults applied on read.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
  val theme: Flow<String> = context.jddDataStore.data.map { it[PrefKeys.theme] ?: "auto" }
  /**
   * Numbers are stored as strings; a missing or unparseable value reads as 100, so "abc" gives
   * 100.
   */
  val fontScale: Flow<Int> = context.jddDataStore.data.map { (it[PrefKeys.fontScale] ?: "100").toIntOrNull() ?: 100 }
  val uiScale: Flow<Int> = context.jddDataStore.data.map { (it[PrefKeys.uiScale] ?: "100").toIntOrNull() ?: 100 }
  /**
   * A blank stored name reads as the fixed default name.
   */
  val profileName: Flow<String> = context.jddDataStore.data.map { it[PrefKeys.profileName]?.takeIf(String::isNotBlank) ?: "TraceDot用户" }
  val profileAvatar: Flow<String> = context.jddDataStore.data.map { it[PrefKeys.profileAvatar] ?: "0" }

  suspend fun setTheme(value: String) {
    context.jddDataStore.edit { it[PrefKeys.theme] = value }
  }

  suspend fun setFontScale(value: Int) {
    // Clamped before storing, so 200 is saved as "140".
    context.jddDataStore.edit { it[PrefKeys.fontScale] = value.coerceIn(80, 140).toString() }
  }

  suspend fun setUiScale(value: Int) {
    context.jddDataStore.edit { it[PrefKeys.uiScale] = value.coerceIn(80, 120).toString() }
  }

  suspend fun setProfile(name: String, avatar: String) {
    // Both keys change in one edit, so collectors never see a new name with an old avatar.
    context.jddDataStore.edit {
      it[PrefKeys.profileName] = name
      it[PrefKeys.profileAvatar] = avatar
    }
  }
}
