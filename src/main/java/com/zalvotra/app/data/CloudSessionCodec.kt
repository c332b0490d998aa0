/*
 * Turns a CloudSession into one JSON string, with nested user and vault objects, and back again;
 * decode reads the keys encode writes and returns null instead of throwing on malformed text.
 */
package com.zalvotra.app.data

import org.json.JSONObject

/**
 * CloudSession 的 JSON 编解码，供 CloudSessionStore 存取使用。
 */
object CloudSessionCodec {

    fun encode(session: CloudSession): String {
        val user = JSONObject()
            .put("id", session.user.id)
            .put("email", session.user.email)

        val vault = JSONObject()
            .put("kekSalt", session.vault.kekSalt)
            .put("kdfIter", session.vault.kdfIter)
            .put("wrappedDek", session.vault.wrappedDek)
            .put("wrappedDekRecovery", session.vault.wrappedDekRecovery ?: JSONObject.NULL)

        return JSONObject()
            .put("token", session.token)
            .put("expiresAt", session.expiresAt)
            .put("user", user)
            .put("vault", vault)
            .toString()
    }

    /** 解析失败或 token 为空时返回 null（视为无会话）。 */
    fun decode(raw: String): CloudSession? = runCatching {
        val obj = JSONObject(raw)
        // This return leaves decode itself, so an absent or empty token yields no session.
        val token = obj.optString("token").takeIf { it.isNotEmpty() } ?: return null

        val userObj = obj.getJSONObject("user")
        val vaultObj = obj.getJSONObject("vault")
        // A missing expiresAt reads as 0 rather than failing.
        val expiresAt = obj.optLong("expiresAt")

        val user = CloudUser(
            id = userObj.optString("id"),
            email = userObj.optString("email"),
        )
        // A stored JSON null can come back as the text "null", so that text and an empty string
        // both mean no recovery key.
        val recovery = vaultObj.optString("wrappedDekRecovery")
        val vault = CloudVault(
            kekSalt = vaultObj.getString("kekSalt"),
            kdfIter = vaultObj.optInt("kdfIter", CloudCrypto.KDF_ITER),
            wrappedDek = vaultObj.getString("wrappedDek"),
            wrappedDekRecovery = recovery.takeIf { it.isNotEmpty() && it != "null" },
        )
        CloudSession(token, expiresAt, user, vault)
    }.getOrNull()
}
