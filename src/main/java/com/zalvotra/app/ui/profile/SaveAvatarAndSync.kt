/*
 * Saves a cropped square avatar to the local profile, then pushes it to the cloud when a session
 * exists. Both outcomes toast a result, clear busy, set source to null and call onDismiss, in that
 * order.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.ProfileSync
import com.zalvotra.app.data.SettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

// 私有 State 写入适配封装
private fun MutableState<Boolean>.setBusy(value: Boolean) { this.value = value }
private fun MutableState<Bitmap?>.setSource(value: Bitmap?) { this.value = value }

// ============================================================
// 保存裁好的头像 → 本机 + 同步云端
//
// 先把头像写入本机资料;未登录时只保存本机,已登录则再把
// (name, avatar) 推送到云端,失败时提示原因。
// ============================================================
internal suspend fun saveAvatarAndSync(
    store: SettingsStore,
    session: CloudSession?,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    square: Bitmap,
    context: Context,
    source: MutableState<Bitmap?>,
) {
    // busy stays true through the file write, the profile update and any cloud push, until one of
    // the two exits below.
    busy.setBusy(true)
    // bitmapToAvatar yields the path that is stored as the avatar and sent to the cloud.
    val path = withContext(Dispatchers.IO) { bitmapToAvatar(square) }
    // Reads the current name once, so the profile keeps its name and only the avatar changes.
    val name = store.profileName.first()
    store.setProfile(name, path)
    // With no session, saving stops at the local copy.
    if (session == null) {
        toast(context, "头像已保存到本机 · 登录后同步到云端")
        busy.setBusy(false)
        source.setSource(null)
        onDismiss()
        return
    }
    // The code treats a null result as success and any other value as the failure reason shown to
    // the user.
    val err = ProfileSync.push(session.token, name, path)
    toast(context, if (err == null) "头像已更新并同步到云端" else "已保存到本机，云端同步失败：$err")
    busy.setBusy(false)
    source.setSource(null)
    onDismiss()
}
