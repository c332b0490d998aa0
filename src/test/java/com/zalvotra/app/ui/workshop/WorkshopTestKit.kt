/*
 * Helpers shared by the workshop screen tests. One is an ActivityResultRegistryOwner that answers
 * every launch with one fixed Uri. The others write a minimal text PDF and a minimal PNG into a
 * given directory and return file Uris. Files get nanoTime names, so repeated calls do not write
 * over one another.
 */
package com.zalvotra.app.ui.workshop

import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import java.io.ByteArrayOutputStream
import java.io.File

/** 选择器的替身：launch 时直接把 [uri] 作为选中的文件交回。 */
internal fun pickerReturning(uri: Uri) = object : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The contract and its input are ignored, so any launcher registered here gets the
            // same Uri as its result.
            dispatchResult(requestCode, uri)
        }
    }
}

/** 写一份文字型 PDF：每行一个 Type0 字体（UTF-16BE 码）的 Tj，自上而下排。 */
internal fun textPdf(dir: File, vararg lines: String): Uri {
    val content = StringBuilder("BT /F1 12 Tf\n")
    lines.forEachIndexed { i, line ->
        val hex = line.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
        // Each line gets an absolute text matrix 30 points below the previous one, starting at y
        // 360, inside the 400-point-high page. The hex string holds each UTF-16 code unit as two
        // bytes, which Identity-H reads as one two-byte code.
        content.append("1 0 0 1 40 ${360 - i * 30} Tm <$hex> Tj\n")
    }
    content.append("ET")
    // content holds only ASCII, since the text is hex-encoded, so its char count is also the byte
    // count that Length must state.
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 600 400] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type0 /BaseFont /Song /Encoding /Identity-H >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
    )
    val pdf = StringBuilder("%PDF-1.4\n")
    // Objects are numbered from 1 in list order, which is what the 2 0 R through 5 0 R references
    // rely on.
    objs.forEachIndexed { i, o -> pdf.append("${i + 1} 0 obj\n$o\nendobj\n") }
    pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n")
    return Uri.fromFile(File(dir, "ticket-${System.nanoTime()}.pdf").apply { writeBytes(pdf.toString().toByteArray(Charsets.ISO_8859_1)) })
}

/** 写一张 1×1 的 PNG；给了 [text] 就放进 iTXt 块（视觉替身转录的正是它）。 */
internal fun png(dir: File, text: String?): Uri {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))
    fun chunk(type: String, data: ByteArray) {
        val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }.value
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray())
        out.write(data)
        out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.toInt()).array())
    }
    // The IHDR data gives width 1, height 1, bit depth 8 and colour type 2 (RGB), then
    // compression, filter and interlace all 0.
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(2).put(0).put(0).put(0).array())
    // The five zero bytes are the keyword terminator, the compression flag, the compression
    // method, an empty language tag and an empty translated keyword. This is exactly what
    // AiStub.pngText skips to reach the UTF-8 text.
    if (text != null) chunk("iTXt", "Comment".toByteArray() + byteArrayOf(0, 0, 0, 0, 0) + text.toByteArray(Charsets.UTF_8))
    chunk("IDAT", java.util.zip.Deflater().let { d ->
        d.setInput(byteArrayOf(0, 0, 0, 0)); d.finish()
        val buf = ByteArray(64); val n = d.deflate(buf); buf.copyOf(n)
    })
    chunk("IEND", ByteArray(0))
    return Uri.fromFile(File(dir, "photo-${System.nanoTime()}.png").apply { writeBytes(out.toByteArray()) })
}
