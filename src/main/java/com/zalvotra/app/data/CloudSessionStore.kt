/*
 * Keeps the cloud session as one encoded JSON string in a preferences DataStore and exposes it as
 * a Flow that emits null when nothing is stored or decoding fails.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 云端会话持久化：以 JSON 形式存于 jddDataStore 的 PrefKeys.cloudSession 项。
 */
class CloudSessionStore(private val context: Context) {

    /** 当前会话；未登录/损坏时为 null。 */
    val session: Flow<CloudSession?> = context.jddDataStore.data.map { prefs ->
        prefs[PrefKeys.cloudSession]?.let { CloudSessionCodec.decode(it) }
    }

    suspend fun save(session: CloudSession) {
        context.jddDataStore.edit { it[PrefKeys.cloudSession] = CloudSessionCodec.encode(session) }
    }

    /**
     * Removing the key makes the session flow emit null.
     */
    suspend fun clear() {
        context.jddDataStore.edit { it.remove(PrefKeys.cloudSession) }
    }
}
