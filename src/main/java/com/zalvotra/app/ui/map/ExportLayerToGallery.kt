/*
 * Snapshots a graphics layer and passes the bitmap to saveBitmap, toasting success or failure; a
 * failed snapshot returns silently, with no toast.
 */
package com.zalvotra.app.ui.map

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLayerToGallery(context: Context, layer: GraphicsLayer) {
    // 取快照并在成功分支内导出
    val bmp = runCatching { layer.toImageBitmap() }.getOrNull() ?: return
    // Saving runs on the IO dispatcher, off the caller's thread.
    val ok = withContext(Dispatchers.IO) { saveBitmap(context, bmp.asAndroidBitmap()) }
    Toast.makeText(context, if (ok) "已导出到相册" else "导出失败", Toast.LENGTH_SHORT).show()
}
