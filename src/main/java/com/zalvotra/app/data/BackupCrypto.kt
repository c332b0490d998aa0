package com.zalvotra.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 备份 envelope 信封层（AES-GCM + gzip）。本层只管字节。
 *
 * 线格式：`b[0]` FMT=0x01 · `b[1]` gz_flag(0x01 = gzip，其余 = 未压缩) · `b[2..14)` nonce(12B
 * 随机) · `b[14..]` ciphertext+GCM tag(16B)。
 *
 * 加密：`out = b[0] ‖ b[1] ‖ nonce ‖ ciphertext_with_tag`。
 * 解密：`b[0]==0x01` 校验 → 截 nonce → GCM 解密+认证 → 依 gz_flag 决定是否 gunzip → 得 JSON。
 */
object BackupCrypto {

    /** 格式版本号（= 首字节）。 */
    private const val FORMAT = 1

    /** AES-GCM：返 `b[0]·b[1]‖nonce‖ciphertext_with_tag`，明文总是先 gzip。 */
    fun seal(dek: ByteArray, plain: ByteArray): ByteArray {
        val payload = gzip(plain)
        // A fresh random nonce per seal; repeating a nonce under the same dek breaks GCM
        // confidentiality and authenticity.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }   // 12B 随机
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(dek, "AES"),
                GCMParameterSpec(128, nonce),
            )
        }
        val ctTag = cipher.doFinal(payload)   // Java GCM doFinal 输出即 C‖T
        // gz_flag = 0x01：载荷已 gzip
        return byteArrayOf(FORMAT.toByte(), 0x01) + nonce + ctTag
    }

    /** AES-GCM 解密：验首字节 FMT → 截 nonce → GCM 解密认证 → 依 gz_flag 决定是否 gunzip。 */
    fun open(dek: ByteArray, payload: ByteArray): String {
        // 载荷下界 = 首字节 + gz_flag + nonce + 至少 1B。
        if (payload.size < 15 || payload[0].toInt() != FORMAT) {
            throw CloudException(
                "BACKUP_FORMAT",
                "备份包格式不支持，请升级客户端",
            )
        }
        // Only 0x01 means gzip; any other flag value is read as uncompressed, although seal always
        // writes 0x01.
        val gzipped = payload[1].toInt() == 0x01
        val nonce = payload.copyOfRange(2, 14)
        val ctTag = payload.copyOfRange(14, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(dek, "AES"),
                GCMParameterSpec(128, nonce),
            )
        }
        // doFinal 认证失败（密钥不匹配/密文损坏）映射 BACKUP_KEY。
        val plain = try {
            // The tag is checked before any plaintext is returned, so gunzip only ever sees
            // authenticated bytes.
            cipher.doFinal(ctTag)
        } catch (e: Exception) {
            throw CloudException(
                "BACKUP_KEY",
                "备份解密失败：密钥不匹配或文件已损坏",
            )
        }
        val json = if (gzipped) gunzip(plain) else plain
        // Plaintext is decoded as UTF-8, so callers must seal UTF-8 bytes.
        return String(json, Charsets.UTF_8)
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer; calling toByteArray before close
        // would give a truncated gzip.
        GZIPOutputStream(stream).use { it.write(bytes) }
        return stream.toByteArray()
    }

    private fun gunzip(bytes: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }

}
