/*
 * Decodes a camera photo from its uri on the IO dispatcher. It then writes either the bitmap or an
 * error message into Compose states passed in by the caller.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 私有 State 写入适配封装(Compose State setter 形式)
private fun MutableState<String>.setError(value: String) { this.value = value }
private fun MutableState<Bitmap?>.setSource(value: Bitmap?) { this.value = value }

// ============================================================
// 读取相机拍下的原图(在 IO 线程经 loadAvatarSource 解码),
// 读取失败时写入错误提示。
// ============================================================
internal suspend fun loadCameraAvatar(
    context: Context,
    uri: Uri,
    error: MutableState<String>,
    source: MutableState<Bitmap?>,
) {
    // withContext resumes on the caller's dispatcher, so the state writes below happen there
    // rather than on the IO thread.
    val bmp = withContext(Dispatchers.IO) { loadAvatarSource(context, uri) }
    // A null bitmap counts as a failed read. Only one of the two states is written: success leaves
    // error untouched, and failure leaves source untouched.
    if (bmp == null) error.setError("照片读取失败，请重新拍一张") else source.setSource(bmp)
}
