/*
 * Follows the same load path as loadCameraAvatar for a uri returned by the picker, differing only
 * in its failure message.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 私有 State 写入适配封装
private fun MutableState<String>.setError(value: String) { this.value = value }
private fun MutableState<Bitmap?>.setSource(value: Bitmap?) { this.value = value }

// ============================================================
// 按 Picker 返回的 uri 在 IO 线程加载原图,失败时写入错误提示
// ============================================================
internal suspend fun loadPickerAvatar(
    context: Context,
    uri: Uri,
    error: MutableState<String>,
    source: MutableState<Bitmap?>,
) {
    // Decoding runs on the IO dispatcher. Writing to the states happens after resuming in the
    // caller's context.
    val bmp = withContext(Dispatchers.IO) { loadAvatarSource(context, uri) }
    // A null result means the read failed. In that case only error changes, and on success only
    // source changes.
    if (bmp == null) error.setError("图片读取失败，请换一张试试") else source.setSource(bmp)
}
