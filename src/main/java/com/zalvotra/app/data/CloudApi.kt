/*
 * Wraps the cloud service's HTTP endpoints for accounts, profile, inbox messages, encrypted
 * backups and the beta channel. Every public call switches to Dispatchers.IO, sends its data
 * through request (JSON) or requestRaw (raw bytes), and maps the reply fields into the app's data
 * classes. Both helpers turn non-2xx statuses, network errors and unreadable replies into
 * CloudException. login, register, recover and unlockDek store the session's data key in the
 * shared dek field, and logout clears it, so dek stays null until one of those succeeds.
 */
package com.zalvotra.app.data

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 云端 API：账号认证、资料、消息、备份与内测通道，基于 HttpURLConnection。 */
object CloudApi {
    /**
     * Paths are joined to this base by plain string concatenation, so every path passed in must
     * begin with "/".
     */
    private const val BASE_URL = "https://api.sync-service.example"

    /** 当前会话的 DEK（登录/注册/恢复成功后写入），登出清空。 */
    @Volatile var dek: ByteArray? = null
        private set

    class LoginResult(val session: CloudSession)

    class RegisterResult(val session: CloudSession, val recoveryCode: String)

    // ---- 认证 ----
    suspend fun login(email: String, password: String): CloudSession = withContext(Dispatchers.IO) {
        val e = CloudCrypto.normalizeEmail(email)
        val body = JSONObject().put("email", e).put("authKey", CloudCrypto.deriveAuthKey(e, password))
        /**
         * If this request throws, the rest of the block is skipped and dek keeps its previous
         * value.
         */
        val data = request("/api/auth/login", "POST", body)
        val s = sessionOf(data)
        /**
         * The server returns the wrapped vault, and the key is unwrapped locally with the
         * password. If unwrapping throws, the already-parsed session is discarded with the
         * exception.
         */
        dek = CloudCrypto.unlockWithPassword(password, s.vault)
        s
    }

    suspend fun register(email: String, password: String): RegisterResult = withContext(Dispatchers.IO) {
        val e = CloudCrypto.normalizeEmail(email)
        // The vault and its recovery code are created locally before anything is sent, and only
        // derived keys and wrapped material go into the body.
        val v = CloudCrypto.createVault(e, password)
        val body = JSONObject()
            .put("email", e).put("authKey", v.authKey).put("recoveryAuthKey", v.recoveryAuthKey)
            .put("kekSalt", v.kekSalt).put("kdfIter", v.kdfIter)
            .put("wrappedDek", v.wrappedDek).put("wrappedDekRecovery", v.wrappedDekRecovery)
        val data = request("/api/auth/register", "POST", body)
        // dek is assigned only after the server accepts the registration, so a rejected attempt
        // leaves any earlier key in place.
        dek = v.dek
        RegisterResult(sessionOf(data), v.recoveryCode)
    }

    /** 用恢复码重设密码；返回新会话 + 新恢复码。 */
    suspend fun recover(email: String, recoveryCode: String, nextPassword: String): RegisterResult = withContext(Dispatchers.IO) {
        val e = CloudCrypto.normalizeEmail(email)
        val raKey = CloudCrypto.deriveRecoveryAuthKey(e, recoveryCode)
        // The first of two requests: the server is sent the recovery-derived auth key and replies
        // with the vault that was stored under it.
        val prepared = request("/api/auth/recover/prepare", "POST",
            JSONObject().put("email", e).put("recoveryAuthKey", raKey))
        val oldVault = vaultOf(prepared.getJSONObject("vault"))
        val dekRestored = CloudCrypto.unlockWithRecovery(e, recoveryCode, oldVault)
        // The restored key is rewrapped under the new password. This produces fresh auth keys and
        // a fresh recovery code, so the old recovery code is replaced.
        val nv = CloudCrypto.rewrapDek(e, dekRestored, nextPassword)
        val body = JSONObject()
            .put("email", e).put("recoveryAuthKey", raKey)
            .put("nextAuthKey", nv.authKey).put("nextRecoveryAuthKey", nv.recoveryAuthKey)
            .put("kekSalt", nv.kekSalt).put("kdfIter", nv.kdfIter)
            .put("wrappedDek", nv.wrappedDek).put("wrappedDekRecovery", nv.wrappedDekRecovery)
        // The second request repeats the old recoveryAuthKey to authorize the change and sends the
        // new vault material.
        val data = request("/api/auth/recover", "POST", body)
        dek = nv.dek
        RegisterResult(sessionOf(data), nv.recoveryCode)
    }

    suspend fun logout(token: String) {
        withContext(Dispatchers.IO) {
            // Logout failures are swallowed, so a network error or rejected token never stops the
            // local sign-out.
            runCatching { request("/api/auth/logout", "POST", null, token) }
        }
        // Runs after the IO block returns, whether or not the server call succeeded.
        dek = null
    }

    // ---- 资料（昵称 + 头像）----
    suspend fun saveProfile(token: String, name: String, avatar: String) {
        withContext(Dispatchers.IO) {
            request("/api/profile", "POST", JSONObject().put("nickname", name).put("avatar", avatar), token)
        }
    }

    suspend fun getProfile(token: String): CloudProfile = withContext(Dispatchers.IO) {
        // If the reply has no "profile" object, both fields come back as empty strings.
        val p = request("/api/profile", "GET", null, token).optJSONObject("profile") ?: JSONObject()
        CloudProfile(p.optString("nickname"), p.optString("avatar"))
    }

    // ---- 消息 ----
    suspend fun messages(token: String): Pair<List<CloudMessage>, Int> = withContext(Dispatchers.IO) {
        val data = request("/api/messages", "GET", null, token)
        val arr = data.optJSONArray("messages")
        val list = mutableListOf<CloudMessage>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(CloudMessage(
                id = o.optString("id"), title = o.optString("title"), body = o.optString("body"),
                linkUrl = o.optString("linkUrl").let { it.ifEmpty { null }?.takeIf { s -> s != "null" } },
                createdAt = o.optLong("createdAt"),
                expiresAt = o.optLong("expiresAt").takeIf { it > 0 },
                readAt = o.optLong("readAt").takeIf { it > 0 },
            ))
        }
        // The server's "unread" count wins when present. Otherwise unread messages are counted
        // locally; with three messages and one read, the result is 2.
        list to data.optInt("unread", list.count { it.readAt == null })
    }

    suspend fun markMessageRead(token: String, id: String): Int = withContext(Dispatchers.IO) {
        val data = request("/api/messages/$id/read", "POST", JSONObject(), token)
        // -1 tells the caller the reply carried no unread count.
        if (data.has("unread")) data.optInt("unread") else -1
    }

    /** 用密码从 vault 解出 DEK。 */
    suspend fun unlockDek(password: String, vault: CloudVault) = withContext(Dispatchers.IO) {
        // If the password does not unwrap the vault, the exception propagates and dek is left
        // unchanged.
        dek = CloudCrypto.unlockWithPassword(password, vault)
    }

    // ---- 云端备份 ----
    /** 上传备份字节（附带记录条数）。返回新版本元信息。 */
    suspend fun uploadBackup(token: String, bytes: ByteArray, recordCount: Int): CloudBackupMeta = withContext(Dispatchers.IO) {
        // The record count travels as a custom header because the body is the raw backup bytes.
        val raw = requestRaw("/api/backup", "POST", token, bytes, "application/octet-stream",
            mapOf("x-jdd-records" to recordCount.toString()))
        // The upload reply is still JSON even though the request was binary, so it is parsed here
        // rather than in requestRaw.
        val data = runCatching { JSONObject(String(raw.bytes, Charsets.UTF_8)) }.getOrNull()
            ?: throw CloudException("BAD_RESPONSE", "云端返回内容无法解析，请稍后重试")
        metaOf(data.optJSONObject("backup")) ?: throw CloudException("BAD_RESPONSE", "云端没有返回备份版本信息")
    }

    /** 下载某版本（version=null 取最新）。 */
    suspend fun downloadBackup(token: String, version: Int? = null): Pair<CloudRaw, CloudBackupMeta> = withContext(Dispatchers.IO) {
        // A null version selects the latest-backup endpoint; otherwise the numbered version path
        // is used.
        val raw = requestRaw(if (version != null) "/api/backup/version/$version" else "/api/backup/latest", "GET", token)
        val meta = CloudBackupMeta(
            version = raw.headers["x-jdd-version"]?.toIntOrNull() ?: version ?: 0,
            size = raw.bytes.size.toLong(),
            recordCount = raw.headers["x-jdd-records"]?.toIntOrNull() ?: 0,
            createdAt = raw.headers["x-jdd-created-at"]?.toLongOrNull() ?: 0L,
            sha256 = raw.headers["x-jdd-sha256"] ?: "",
        )
        raw to meta
    }

    /** 备份摘要（大小、条数、版本）；无备份返回 null。 */
    suspend fun backupMeta(token: String): CloudBackupMeta? = withContext(Dispatchers.IO) {
        metaOf(request("/api/backup/meta", "GET", null, token).optJSONObject("backup"))
    }

    /** 保留的历史版本列表。 */
    suspend fun backupVersions(token: String): List<CloudBackupMeta> = withContext(Dispatchers.IO) {
        // A missing "versions" array gives an empty list, and entries that are not objects are
        // dropped by mapNotNull.
        val arr = request("/api/backup/versions", "GET", null, token).optJSONArray("versions") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { metaOf(arr.optJSONObject(it)) }
    }

    suspend fun deleteBackup(token: String) {
        withContext(Dispatchers.IO) {
            request("/api/backup", "DELETE", null, token)
        }
    }

    /**
     * A null input gives null (no backup). Missing fields default to 0 or an empty string.
     */
    private fun metaOf(o: JSONObject?): CloudBackupMeta? = o?.let {
        CloudBackupMeta(it.optInt("version"), it.optLong("size"), it.optInt("recordCount"),
            it.optLong("createdAt"), it.optString("sha256"))
    }

    // ---- 内测通道 ----
    /** 当前账号的内测状态（是否有内测版本、能否申请、审核结果）。 */
    suspend fun betaStatus(token: String): BetaStatus = withContext(Dispatchers.IO) {
        val data = request("/api/beta/status", "GET", null, token)
        val app = data.optJSONObject("application")
        val beta = data.optJSONObject("beta")
        // A missing channel reads as "stable", and granted is true whenever a "grant" object is
        // present, whatever it contains.
        BetaStatus(
            hasBeta = data.optBoolean("hasBeta"),
            betaVersionName = beta?.optString("versionName")?.takeIf { it.isNotEmpty() },
            canApply = data.optBoolean("canApply"),
            blockedReason = data.optString("applyBlockedReason").takeIf { it.isNotEmpty() },
            channel = data.optString("channel", "stable"),
            granted = data.optJSONObject("grant") != null,
            appStatus = app?.optString("status")?.takeIf { it.isNotEmpty() },
            appVersionName = app?.optString("versionName")?.takeIf { it.isNotEmpty() && it != "null" },
            reviewNote = app?.optString("reviewNote")?.takeIf { it.isNotEmpty() && it != "null" },
        )
    }

    /** 提交内测申请。 */
    suspend fun betaApply(
        token: String,
        purpose: String,
        platform: String,
        douyinFollowed: Boolean,
        consentMail: Boolean,
        notifyEmail: String,
    ) {
        withContext(Dispatchers.IO) {
            request("/api/beta/apply", "POST", JSONObject()
                .put("purpose", purpose).put("platform", platform)
                .put("douyinFollowed", douyinFollowed).put("consentMail", consentMail)
                .put("notifyEmail", notifyEmail), token)
        }
    }

    // ---- 内部 ----
    private fun sessionOf(data: JSONObject): CloudSession {
        // The get* calls throw JSONException if user, token or vault is missing. This runs outside
        // request's try, so that exception is not wrapped in CloudException.
        val u = data.getJSONObject("user")
        return CloudSession(
            token = data.getString("token"),
            expiresAt = data.optLong("expiresAt"),
            user = CloudUser(u.optString("id"), u.optString("email")),
            vault = vaultOf(data.getJSONObject("vault")),
        )
    }

    private fun vaultOf(v: JSONObject) = CloudVault(
        kekSalt = v.getString("kekSalt"),
        kdfIter = v.optInt("kdfIter", 210000),
        wrappedDek = v.getString("wrappedDek"),
        wrappedDekRecovery = v.optString("wrappedDekRecovery").takeIf { it.isNotEmpty() && it != "null" },
    )

    /** 原始请求（备份上传/下载走这里；JSON 请求仍用下面的 request）。 */
    private fun requestRaw(
        path: String, method: String, token: String? = null,
        body: ByteArray? = null, contentType: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): CloudRaw {
        // A malformed URL or a failure to open the connection is reported as NETWORK before
        // anything is sent.
        val conn = try {
            (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                // Reads are allowed 60 s here against 40 s in request, to leave room for large
                // backup transfers.
                readTimeout = 60000
                setRequestProperty("accept", "application/octet-stream, application/json")
                if (body != null) { doOutput = true; setRequestProperty("content-type", contentType ?: "application/octet-stream") }
                if (!token.isNullOrEmpty()) setRequestProperty("authorization", "Bearer $token")
                // Extra headers are applied last, so they can override any header set above.
                extraHeaders.forEach { (k, v) -> setRequestProperty(k, v) }
            }
        } catch (e: IOException) {
            throw CloudException("NETWORK", "无法连接云端服务，请检查网络")
        }
        return try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Error statuses are read from errorStream, which can be null; that case becomes an
            // empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                // The code comes from the JSON "code" field, falling back to "HTTP_<status>". A
                // 404 with an empty body gives "HTTP_404" and the message "请求失败（404）".
                throw CloudException(json?.optString("code").orEmpty().ifEmpty { "HTTP_$code" },
                    json?.optString("message").orEmpty().ifEmpty { "请求失败（$code）" }, code)
            }
            // Header names are lowercased and only the first value of each is kept; the null key
            // HttpURLConnection uses for the status line is dropped.
            CloudRaw(bytes, conn.headerFields.mapNotNull { (k, v) -> k?.lowercase()?.to(v.firstOrNull().orEmpty()) }.toMap())
        } catch (e: CloudException) {
            // CloudException is rethrown as is, so the generic catch below does not relabel server
            // errors as NETWORK.
            throw e
        } catch (e: Exception) {
            throw CloudException("NETWORK", "无法连接云端服务，请检查网络")
        } finally {
            // The connection is released on every path: success, error status or exception.
            conn.disconnect()
        }
    }

    private fun request(path: String, method: String, body: JSONObject?, token: String? = null): JSONObject {
        val conn = try {
            (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                readTimeout = 40000
                setRequestProperty("accept", "application/json")
                if (body != null) { doOutput = true; setRequestProperty("content-type", "application/json; charset=utf-8") }
                if (!token.isNullOrEmpty()) setRequestProperty("authorization", "Bearer $token")
            }
        } catch (e: IOException) {
            throw CloudException("NETWORK", "无法连接云端服务，请检查网络")
        }
        return try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }
                .orEmpty()
            // The body is parsed before the status check so that error replies can supply their
            // own code and message.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code !in 200..299) {
                throw CloudException(
                    json?.optString("code").orEmpty().ifEmpty { "HTTP_$code" },
                    json?.optString("message").orEmpty().ifEmpty { "请求失败（$code）" },
                    code,
                )
            }
            // A 2xx reply that is empty or not valid JSON becomes BAD_RESPONSE and keeps the
            // status code.
            json ?: throw CloudException("BAD_RESPONSE", "云端返回内容无法解析，请稍后重试", code)
        } catch (e: CloudException) {
            throw e
        } catch (e: Exception) {
            throw CloudException("NETWORK", "无法连接云端服务，请检查网络")
        } finally {
            conn.disconnect()
        }
    }
}
