/*
 * Looks up a poster for the title on the IO dispatcher, then writes the outcome into the passed
 * Compose states: the busy flag is always cleared, and either the image, its data URL and a
 * success note are set, or a failure note and toast appear.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import com.zalvotra.app.data.AiConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 按作品名查 OMDb 电影海报，结果写入海报状态。 */
suspend fun fetchPosterInto(
    context: Context, aiStore: AiConfigStore, title: String,
    posterBusy: androidx.compose.runtime.MutableState<Boolean>,
    poster: androidx.compose.runtime.MutableState<ImageBitmap?>,
    posterUrl: androidx.compose.runtime.MutableState<String?>,
    posterNote: androidx.compose.runtime.MutableState<String>,
) {
    // runCatching turns any exception from the lookup into null, so network or parsing errors take
    // the else branch instead of propagating.
    val bmp = withContext(Dispatchers.IO) { runCatching { omdbPoster(aiStore, title) }.getOrNull() }
    posterBusy.value = false
    if (bmp != null) {
        poster.value = bmp
        posterUrl.value = toDataUrl(bmp.asAndroidBitmap())
        posterNote.value = "已匹配到电影海报，可继续手动覆盖"
    } else {
        posterNote.value = "未匹配到海报，可手动上传或检查网络"
        Toast.makeText(context, "未匹配到海报，可手动上传或检查网络", Toast.LENGTH_SHORT).show()
    }
}
