/*
 * Keeps stored image data URLs within MAX_CHARS characters. clamp shrinks a single value.
 * repairOversized asks the DAO for the ids of rows whose thumb is too long, rebuilds each value
 * from CHUNK-sized substr slices, shrinks it, and writes the result or null back. shrink decodes
 * the image, downsamples it, scales it to MAX_SIDE and re-encodes it as JPEG at falling quality.
 */
package com.zalvotra.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 缩略图自愈工具。
 * 超大缩略图（>700000 字符）需要缩放重编码。
 *
 * 两层保护：
 * 1. 对超大缩略图做缩放重编码（[clamp]）；
 * 2. 已存在的超大行分块重读、重编码、修复（[repairOversized]），
 *    避免一次性读出整个超大字段。
 */
object ThumbRepair {
    /** base64 字符数阈值：超过这个长度就视为过大。*/
    const val MAX_CHARS = 700_000
    /**
     * Characters fetched by each thumbChunk call in readChunked.
     */
    private const val CHUNK = 200_000
    private const val MAX_TOTAL = 64 * 1024 * 1024
    private const val MAX_SIDE = 720

    /** 扫描并修复库里所有超大缩略图。*/
    suspend fun repairOversized(dao: TicketRecordDao) = withContext(Dispatchers.IO) {
        // If this query fails, it counts as finding no oversized rows, so nothing is touched.
        val ids = runCatching { dao.idsWithHeavyThumb(MAX_CHARS) }.getOrDefault(emptyList())
        for (id in ids) {
            // Any read or decode failure becomes null, and the update below then writes that null.
            val fixed = runCatching {
                val big = readChunked(dao, id)
                if (big != null) shrink(big) else null
            }.getOrNull()
            dao.updateThumb(id, fixed) // fixed 为 null 则清空
        }
    }

    /** 超大缩略图自动缩放重编码，无法缩小到阈值内则返回 null。*/
    suspend fun clamp(dataUrl: String?): String? {
        // Null and values at or below the limit come back unchanged, without switching dispatcher.
        if (dataUrl == null || dataUrl.length <= MAX_CHARS) return dataUrl
        return withContext(Dispatchers.IO) {
            runCatching { shrink(dataUrl) }.getOrNull()
        }
    }

    // ---------- 内部实现 ----------

    private suspend fun readChunked(dao: TicketRecordDao, id: String): String? {
        val sb = StringBuilder()
        // SQLite substr counts from 1, so the first slice covers characters 1 to 200,000 and the
        // next starts at 200,001.
        var start = 1
        while (true) {
            val chunk = dao.thumbChunk(id, start, CHUNK) ?: break
            if (chunk.isEmpty()) break
            sb.append(chunk)
            // A slice shorter than CHUNK means the end of the value was reached.
            if (chunk.length < CHUNK) break
            if (sb.length > MAX_TOTAL) return null // 异常超大，放弃
            start += CHUNK
        }
        return sb.toString().ifEmpty { null }
    }

    private fun shrink(dataUrl: String): String? {
        // This holds the index of the marker, not of a comma; adding 7 skips the seven characters
        // of "base64,".
        val comma = dataUrl.indexOf("base64,")
        if (comma < 0) return null
        val bytes = runCatching { Base64.decode(dataUrl.substring(comma + 7), Base64.DEFAULT) }
            .getOrNull() ?: return null

        // 先读取尺寸，避免一次性解码巨图 OOM
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // When a bounds-only decode fails, the size is left non-positive, so the bytes are not a
        // readable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // 预缩放到能装进内存的大小（最长边不超过约 1440px）
        var sample = 1
        // The sample size doubles until both sides fit: 5000x3000 tries 1 and 2, stops at 4, and
        // decodes to about 1250x750.
        while (bounds.outWidth / sample > 1440 || bounds.outHeight / sample > 1440) sample *= 2
        val decoded = runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull() ?: return null

        var bmp = decoded
        val maxSide = maxOf(bmp.width, bmp.height)
        if (maxSide > MAX_SIDE) {
            // For 1250x750 the ratio is 0.576, giving 720x432; coerceAtLeast keeps a very thin
            // side at 1 pixel.
            val ratio = MAX_SIDE.toFloat() / maxSide
            bmp = Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * ratio).toInt().coerceAtLeast(1),
                (bmp.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        }

        // 逐级降低质量，直到输出 base64 进入安全范围
        for (q in intArrayOf(82, 70, 55, 40)) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            val encoded = "data:image/jpeg;base64," +
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            // The first quality that fits wins; if even quality 40 is too large, null is returned.
            if (encoded.length <= MAX_CHARS) return encoded
        }
        return null
    }
}
