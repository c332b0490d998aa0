/*
 * Declares the DataStore string preference keys under which the AI provider, base URL, model and
 * key are stored.
 */
package com.zalvotra.app.data

import androidx.datastore.preferences.core.stringPreferencesKey

private val ProviderKey = stringPreferencesKey("jdd-ai-provider.v1")

private val BaseUrlKey = stringPreferencesKey("jdd-ai-base-url.v1")

private val ModelKey = stringPreferencesKey("jdd-ai-model.v1")

private val KeyKey = stringPreferencesKey("jdd-ai-key.v1")
