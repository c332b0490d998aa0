/*
 * Merges the nickname and avatar between the local SettingsStore and the cloud profile, running
 * each call on the IO dispatcher. afterLogin adopts a non-empty remote profile or else uploads the
 * local values, while push uploads edits and returns failures as messages.
 */
package com.zalvotra.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** 登录后昵称/头像的本机与云端合并。 */
object ProfileSync {
    /**
     * Character limit that push checks against the filtered avatar.
     */
    const val MAX_AVATAR_CHARS = 204_800

    /**
     * Anything that is not a data:image/ URL becomes empty, so it is never uploaded.
     */
    fun avatarForCloud(local: String): String =
        if (local.startsWith("data:image/")) local else ""

    /** 登录后：云端有信息则用云端，否则把本机昵称头像推上去 */
    suspend fun afterLogin(token: String, store: SettingsStore) = withContext(Dispatchers.IO) {
        val localName = store.profileName.first().trim()
        val localAvatar = store.profileAvatar.first()
        // If the fetch fails, nothing changes locally or remotely.
        val remote = runCatching { CloudApi.getProfile(token) }.getOrNull() ?: return@withContext
        val name = remote.nickname.trim()
        val avatar = remote.avatar.trim()
        if (name.isNotBlank() || avatar.isNotBlank()) {
            // Remote fields win, and a blank one keeps the local value.
            store.setProfile(name.ifBlank { localName }, avatar.ifBlank { localAvatar })
            return@withContext
        }
        if (localName.isNotBlank() || avatarForCloud(localAvatar).isNotBlank()) {
            runCatching { CloudApi.saveProfile(token, localName, avatarForCloud(localAvatar)) }
        }
    }

    /** 推送昵称头像到云端；返回错误说明，null 表示成功或无需推送 */
    suspend fun push(token: String, name: String, avatar: String): String? = withContext(Dispatchers.IO) {
        if (name.isBlank() && avatarForCloud(avatar).isBlank()) return@withContext null
        // A 300,000-character data URL is rejected before any network call.
        if (avatarForCloud(avatar).length > MAX_AVATAR_CHARS) return@withContext "头像超过 200KB"
        runCatching {
            CloudApi.saveProfile(token, name.take(32), avatarForCloud(avatar))
        }.onFailure { err ->
            return@withContext (err as? CloudException)?.message ?: "云端保存失败，请稍后重试"
        }
        null
    }
}
