/*
 * Gates the app behind an activation code, kept as a JSON credential in private SharedPreferences.
 * activate normalizes the input and posts it with a persisted device UUID and the app version. It
 * stores the returned token only on a 200 reply with ok true and a non-empty token. isActivated
 * and token read the credential through parseStored, so a malformed or token-less value counts as
 * not activated. check posts the stored token and deletes the credential only when the reply's
 * code is in LOCK_CODES. postJson runs on the IO dispatcher and returns null when any step throws.
 */
package com.zalvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 激活状态源：激活码经服务端在线校验后写入本地凭证；
 * `check` 命中吊销/过期等锁定码时清除本地凭证即锁回，失联时不锁。
 */
object ActivationStore {

  private const val PREFS = "jdd-gate"
  private const val KEY = "jdd-beta-gate.v1"
  private const val DEV_KEY = "jdd-device-id.v1"
  private const val BASE_URL = "https://api.activation.example"

  /**
   * Maps server error codes to user-facing messages, with three invalid-token codes sharing one
   * message; check treats any unlisted code as Unreachable, not as a lock.
   */
  private val LOCK_CODES = mapOf(
      "CODE_EXPIRED" to "激活码已过期", "CODE_DISABLED" to "激活码已停用",
      "CODE_REVOKED" to "激活码已吊销", "CODE_EXHAUSTED" to "激活次数已用尽",
      "CODE_NOT_STARTED" to "激活码尚未生效",
      "INVALID_TOKEN" to "激活码已失效", "INVALID_CODE" to "激活码已失效",
      "CODE_NOT_FOUND" to "激活码已失效",
  )

  sealed interface Result {
    data object Success : Result
    data class Failed(val message: String) : Result
  }

  /** 在线吊销检查结果（三态） */
  sealed interface Check {
    data object Valid : Check
    data class Revoked(val reason: String) : Check
    data object Unreachable : Check
  }

  /**
   * Strips all whitespace, including the full-width space U+3000, then lowercases, so " AB CD "
   * becomes "abcd"; null becomes "", which activate rejects.
   */
  private fun norm(s: String?): String =
      (s ?: "").replace(Regex("[\\s\\u3000]"), "").lowercase()

  /** 解析本地凭证：须为以 { 开头的 JSON 且带非空 token，否则视为未激活 */
  private fun parseStored(raw: String?): JSONObject? {
    if (raw.isNullOrBlank() || !raw.trimStart().startsWith("{")) return null
    return runCatching { JSONObject(raw) }.getOrNull()?.takeIf {
      // 凭证体须带 token
      it.optString("token").isNotEmpty()
    }
  }

  fun isActivated(context: Context): Boolean = parseStored(readStored(context)) != null

  /**
   * 激活：服务端在线校验，合法才写本地凭证。
   * 网络不可用或服务端拒绝时均返回失败。
   */
  suspend fun activate(context: Context, input: String): Result {
    val code = norm(input)
    if (code.isEmpty()) return Result.Failed("请先输入激活码。")

    val body = JSONObject()
        .put("code", code)
        .put("deviceId", deviceId(context))
        .put("platform", "android")
        .put("appVersion", appVersion(context))

    val server = postJson("/api/activate", body)
        ?: return Result.Failed("网络不可用，请联网后重试。")
    val (status, json) = server
    // json is null when the body was empty or not JSON, so token falls back to "".
    val token = json?.optString("token") ?: ""
    if (status == 200 && json != null && json.optBoolean("ok") && token.isNotEmpty()) {
      val stored = JSONObject().put("code", code).put("token", token)
          .put("expiresAt", json.optString("expiresAt").ifEmpty { null })
      write(context, stored.toString())
      return Result.Success
    }
    // The server's message wins; otherwise a generic wrong-code message is used.
    val msg = json?.optString("message")?.takeIf { it.isNotEmpty() }
        ?: "激活码不正确，请核对后重试。"
    return Result.Failed(msg)
  }

  /** 在线吊销检查：命中锁定码→清本地凭证并锁回 */
  suspend fun check(context: Context): Check {
    val stored = parseStored(readStored(context)) ?: return Check.Valid
    val token = stored.optString("token")
    val body = JSONObject().put("token", token)
    val server = postJson("/api/activate/verify", body) ?: return Check.Unreachable
    val (status, json) = server
    // Any 2xx status counts as valid, whatever the body says.
    if (status in 200..299) return Check.Valid
    val reason = LOCK_CODES[json?.optString("code") ?: ""]
    return if (reason != null) {
      prefs(context).edit().remove(KEY).apply() // 吊销：清本地凭证即锁回
      Check.Revoked(reason)
    } else Check.Unreachable
  }

  /** 本地凭证中的激活 token，无则 null */
  fun token(context: Context): String? {
    val stored = parseStored(readStored(context))
    return stored?.optString("token")?.takeIf { it.isNotEmpty() }
  }

  fun reset(context: Context) {
    prefs(context).edit().remove(KEY).apply()
  }

  private fun write(context: Context, value: String) {
    prefs(context).edit().putString(KEY, value).apply()
  }

  private fun readStored(context: Context): String? =
      runCatching { prefs(context).getString(KEY, null) }.getOrNull()

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** 设备标识：稳定 UUID（首次生成持久化） */
  private fun deviceId(context: Context): String {
    val p = prefs(context)
    // Returns the saved ID if present; otherwise a new UUID is saved, so later calls reuse it.
    p.getString(DEV_KEY, null)?.takeIf { it.isNotEmpty() }?.let { return it }
    val id = UUID.randomUUID().toString()
    p.edit().putString(DEV_KEY, id).apply()
    return id
  }

  private fun appVersion(context: Context): String =
      runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
      }.getOrNull() ?: "6.0.2"

  /** POST JSON，返回（状态码, 响应 JSON）；网络失败→null */
  private suspend fun postJson(path: String, body: JSONObject): Pair<Int, JSONObject?>? =
      withContext(Dispatchers.IO) {
        runCatching {
          val conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6000
            readTimeout = 6000
            doOutput = true
            setRequestProperty("content-type", "application/json; charset=utf-8")
            setRequestProperty("accept", "application/json")
          }
          try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Error replies are read from errorStream, which may be null; the text is then null,
            // parsing "" fails, and the real status comes back with a null body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A non-JSON body yields a null JSON rather than a failure; only thrown errors make
            // the whole result null.
            status to runCatching { JSONObject(text ?: "") }.getOrNull()
          } finally {
            // disconnect runs even when writing or reading throws, before runCatching turns the
            // throw into null.
            conn.disconnect()
          }
        }.getOrNull()
      }
}
