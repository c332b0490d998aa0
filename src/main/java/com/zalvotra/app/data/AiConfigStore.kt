/*
 * Stores the AI provider choice and custom endpoint settings in a Preferences DataStore and
 * exposes them as a flow of AiSettings. Reads default missing fields to empty strings. Each write
 * is one edit block that sets the provider together with its fields. load takes one snapshot from
 * that same flow.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/*
 * Declares the DataStore string preference keys under which the AI provider, base URL, model and
 * key are stored.
 */
private val ProviderKey = stringPreferencesKey("jdd-ai-provider.v1")

private val BaseUrlKey = stringPreferencesKey("jdd-ai-base-url.v1")

private val ModelKey = stringPreferencesKey("jdd-ai-model.v1")

private val KeyKey = stringPreferencesKey("jdd-ai-key.v1")

/**
 * 大模型接口配置的 DataStore 存储。provider 只取 builtin 或 custom，其他值按 builtin 处理。
 */
class AiConfigStore(context: Context) {
    private val context = context.applicationContext

    // Any stored provider other than exactly custom, including a missing value, reads as builtin;
    // for example "Custom" becomes builtin, because the comparison is case-sensitive.
    val settings: Flow<AiSettings> = context.jddDataStore.data.map { pref ->
        AiSettings(
            provider = pref[ProviderKey].takeIf { it == AiDefaults.PROVIDER_CUSTOM }
                ?: AiDefaults.PROVIDER_BUILTIN,
            baseUrl = pref[BaseUrlKey].orEmpty(),
            model = pref[ModelKey].orEmpty(),
            key = pref[KeyKey].orEmpty(),
        )
    }

    suspend fun load(): AiSettings = settings.first()

    /** 保存自定义接口的 URL、模型与 Key。 */
    suspend fun saveCustom(baseUrl: String, model: String, key: String) {
        context.jddDataStore.edit { pref ->
            pref[ProviderKey] = AiDefaults.PROVIDER_CUSTOM
            pref[BaseUrlKey] = baseUrl
            pref[ModelKey] = model
            pref[KeyKey] = key
        }
    }

    /**
     * 切回内置接口。customKey 为空白时清除已存的 Key，否则保存它。
     */
    suspend fun saveBuiltin(customKey: String) {
        context.jddDataStore.edit { pref ->
            pref[ProviderKey] = AiDefaults.PROVIDER_BUILTIN
            // The stored base URL and model are kept, so switching to custom later still finds
            // them.
            if (customKey.isBlank()) pref.remove(KeyKey) else pref[KeyKey] = customKey
        }
    }
}
