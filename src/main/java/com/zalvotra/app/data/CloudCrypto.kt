package com.zalvotra.app.data

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 端到端加密的账号密钥层（PBKDF2-HmacSHA256 + AES-GCM）。
 *
 * - 登录凭据：authKey / recoveryAuthKey 由密码 / 恢复码加邮箱派生，服务端只比对它们，拿不到密码本身；
 * - 数据密钥：随机 32B 的 DEK，用密码派生的 KEK（盐 = kekSalt）与恢复码派生的 KEK 各封装一份；
 * - 服务端只保存这些字符串（Base64），解封只在端上进行。
 */
object CloudCrypto {

    /** KDF 默认迭代次数（与 CloudApi 读 vault 时的缺省值一致）。 */
    const val KDF_ITER = 210_000

    /** 恢复码字母表：去掉易混的 I、O、0、1。 */
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val random = SecureRandom()

    /** 新建或重新封装后的 vault：交给服务端的字符串，加上端上留用的 DEK 与新恢复码。 */
    class NewVault(
        val authKey: String,
        val recoveryAuthKey: String,
        val kekSalt: String,
        val kdfIter: Int,
        val wrappedDek: String,
        val wrappedDekRecovery: String,
        val dek: ByteArray,
        val recoveryCode: String,
    )

    fun normalizeEmail(email: String): String = email.trim().lowercase()

    fun validEmail(email: String): Boolean = email.length <= 254 && EMAIL.matches(email)

    /** 密码规则：8–128 位，且同时含字母与数字；合格返回 null，否则返回问题说明。 */
    fun passwordProblem(password: String): String? = when {
        password.length < 8 -> "密码太短"
        password.length > 128 -> "密码太长"
        password.none { it in 'a'..'z' || it in 'A'..'Z' } || password.none { it in '0'..'9' } ->
            "密码需同时包含字母与数字"
        else -> null
    }

    /** 去掉分隔符 - 与空白并转大写；合法的恢复码规范化后为 20 个字符。 */
    fun normalizeRecoveryCode(code: String): String =
        code.filterNot { it == '-' || it.isWhitespace() }.uppercase()

    fun deriveAuthKey(email: String, password: String): String =
        b64(pbkdf2(password, "jdd-auth|$email".toByteArray(Charsets.UTF_8), KDF_ITER))

    fun deriveRecoveryAuthKey(email: String, recoveryCode: String): String =
        b64(pbkdf2(normalizeRecoveryCode(recoveryCode), "jdd-recovery-auth|$email".toByteArray(Charsets.UTF_8), KDF_ITER))

    /** 注册：生成新 DEK 并封装。 */
    fun createVault(email: String, password: String): NewVault =
        rewrapDek(email, ByteArray(32).also { random.nextBytes(it) }, password)

    /** 用新密码重新封装已有 DEK（同时换新盐与新恢复码），DEK 本身不变。 */
    fun rewrapDek(email: String, dek: ByteArray, newPassword: String): NewVault {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val code = (1..4).joinToString("-") {
            (1..5).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        }
        return NewVault(
            authKey = deriveAuthKey(email, newPassword),
            recoveryAuthKey = deriveRecoveryAuthKey(email, code),
            kekSalt = b64(salt),
            kdfIter = KDF_ITER,
            wrappedDek = wrap(pbkdf2(newPassword, salt, KDF_ITER), dek),
            wrappedDekRecovery = wrap(recoveryKek(email, code, salt, KDF_ITER), dek),
            dek = dek,
            recoveryCode = code,
        )
    }

    /** 用密码解出 DEK；密码不对抛 CloudException("VAULT")。 */
    fun unlockWithPassword(password: String, vault: CloudVault): ByteArray = unwrapOrFail {
        unwrap(pbkdf2(password, unb64(vault.kekSalt), vault.kdfIter), vault.wrappedDek)
    }

    /** 用恢复码解出 DEK；恢复码不对抛 CloudException("VAULT")。 */
    fun unlockWithRecovery(email: String, recoveryCode: String, vault: CloudVault): ByteArray {
        val wrapped = vault.wrappedDekRecovery
            ?: throw CloudException("NO_RECOVERY", "该账号没有设置恢复码，无法用恢复码重设密码")
        return unwrapOrFail {
            unwrap(recoveryKek(email, recoveryCode, unb64(vault.kekSalt), vault.kdfIter), wrapped)
        }
    }

    private fun recoveryKek(email: String, recoveryCode: String, salt: ByteArray, iter: Int): ByteArray =
        pbkdf2(normalizeRecoveryCode(recoveryCode), salt + "|recovery|$email".toByteArray(Charsets.UTF_8), iter)

    private fun pbkdf2(secret: String, salt: ByteArray, iter: Int): ByteArray {
        val spec = PBEKeySpec(secret.toCharArray(), salt, iter, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** AES-GCM：`nonce(12B) ‖ ciphertext+tag`，Base64。 */
    private fun wrap(kek: ByteArray, dek: ByteArray): String {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, nonce))
        return b64(nonce + cipher.doFinal(dek))
    }

    private fun unwrap(kek: ByteArray, wrapped: String): ByteArray {
        val bytes = unb64(wrapped)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }

    /** 认证失败、盐或密文损坏都归为 VAULT。 */
    private inline fun unwrapOrFail(block: () -> ByteArray): ByteArray = try {
        block()
    } catch (e: Exception) {
        throw CloudException("VAULT", "密钥解开失败，密码或恢复码不正确")
    }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
}
