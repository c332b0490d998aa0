package com.zalvotra.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.zalvotra.app.data.ProfileSync
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

// 头像图片工具：头像以 data:image/jpeg;base64 URL 存在资料里（本机与云端同一份）。

private const val AVATAR_PREFIX = "data:image/jpeg;base64,"

/** 头像最长边（像素）。 */
private const val AVATAR_SIDE = 512

/** 把 data:image URL 解成位图；不是照片头像（如色板序号 "3"）或解不开时返回 null。 */
internal fun decodeAvatar(value: String): Bitmap? {
    if (!value.startsWith("data:image/")) return null
    return runCatching {
        val bytes = Base64.decode(value.substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/** 从相册或相机的 uri 读原图；边长超过 2048 时按 2 的幂缩小读取。读不出返回 null。 */
internal fun loadAvatarSource(context: Context, uri: Uri): Bitmap? = runCatching {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
}.getOrNull()

/** 以 (cx, cy) 为中心裁出边长 side 的方形（像素），超出原图的部分向内收。 */
internal fun cropSquare(bitmap: Bitmap, cx: Float, cy: Float, side: Float): Bitmap {
    val size = side.roundToInt().coerceIn(1, minOf(bitmap.width, bitmap.height))
    val left = (cx - size / 2f).roundToInt().coerceIn(0, bitmap.width - size)
    val top = (cy - size / 2f).roundToInt().coerceIn(0, bitmap.height - size)
    return Bitmap.createBitmap(bitmap, left, top, size, size)
}

/**
 * 缩到 AVATAR_SIDE 以内后压成 JPEG；质量逐步降低，直到编码成 data URL 后不超过
 * ProfileSync.MAX_AVATAR_CHARS。
 */
internal fun compressAvatarJpeg(bitmap: Bitmap): ByteArray {
    val longest = maxOf(bitmap.width, bitmap.height)
    val scaled = if (longest > AVATAR_SIDE) {
        val f = AVATAR_SIDE.toFloat() / longest
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).roundToInt().coerceAtLeast(1), (bitmap.height * f).roundToInt().coerceAtLeast(1), true)
    } else {
        bitmap
    }
    // Base64 turns 3 bytes into 4 characters.
    val maxBytes = (ProfileSync.MAX_AVATAR_CHARS - AVATAR_PREFIX.length) / 4 * 3
    var quality = 90
    while (true) {
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val bytes = out.toByteArray()
        if (bytes.size <= maxBytes || quality <= 30) return bytes
        quality -= 15
    }
}

/** 位图 → 头像 data URL。 */
internal fun bitmapToAvatar(bitmap: Bitmap): String =
    AVATAR_PREFIX + Base64.encodeToString(compressAvatarJpeg(bitmap), Base64.NO_WRAP)
