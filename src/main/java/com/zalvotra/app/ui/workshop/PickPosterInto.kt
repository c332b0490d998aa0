/*
 * Decodes an image from a content Uri on the IO dispatcher. On success it shows the image, stores
 * its data URL and sets a note. On failure only a toast appears, and the existing poster, URL and
 * note are left unchanged.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从 Uri 读取图片 → 显示 + 取数据URL。 */
suspend fun pickPosterInto(
    context: Context, uri: Uri,
    poster: androidx.compose.runtime.MutableState<ImageBitmap?>,
    posterUrl: androidx.compose.runtime.MutableState<String?>,
    posterNote: androidx.compose.runtime.MutableState<String>,
) {
    val bmp: Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver, an undecodable image, or any thrown exception all
            // yield null.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    if (bmp != null) {
        poster.value = bmp.asImageBitmap()
        posterUrl.value = toDataUrl(bmp)
        posterNote.value = "已载入本地图片"
    } else {
        Toast.makeText(context, "图片读取失败，请换一张", Toast.LENGTH_SHORT).show()
    }
}
