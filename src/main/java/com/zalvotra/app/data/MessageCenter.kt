/*
 * Keeps one in-memory inbox state, exposed as a StateFlow and filled from two sources: a per-token
 * JSON cache in SharedPreferences and CloudApi. loadCache fills it once from the cache and marks
 * it offline. refresh fetches from the cloud, rewrites the cache and replaces the state; if that
 * fails, it falls back to the cache and sets an error hint. markRead updates the state and cache
 * first, then adopts the server's unread count if the server returns a non-negative number. Every
 * method resolves the token through tokenOf, so the cache entry used follows whichever token is
 * current.
 */
package com.zalvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** 应用内消息收件箱：先展示本地缓存，再刷云端；无 Token 时标记为需重新激活。 */
object MessageCenter {
    private const val PREFS = "jdd-messages"
    private const val KEY_PREFIX = "inbox.v1."

    private val _state = MutableStateFlow(InboxState())
    val state: StateFlow<InboxState> = _state.asStateFlow()

    /** 会话 token 优先，回落激活存储。 */
    fun tokenOf(context: Context, session: CloudSession?): String? =
        session?.token?.takeIf { it.isNotBlank() } ?: ActivationStore.token(context)

    /** 尚未加载时先读缓存展示。 */
    fun loadCache(context: Context, token: String) {
        // Returns early once anything has loaded, so a late call cannot overwrite refreshed data
        // with older cached data.
        if (_state.value.loaded) return
        val cached = readCache(context, token) ?: return
        _state.value = _state.value.copy(
            messages = cached.first,
            unread = cached.second,
            offline = true,
            loaded = true,
        )
    }

    /** 从云端拉取收件箱并写入缓存；失败保留缓存并展示错误提示。 */
    suspend fun refresh(context: Context, session: CloudSession?) {
        // A refresh already marked as loading makes this call return at once.
        if (_state.value.loading) return
        val token = tokenOf(context, session)
        if (token.isNullOrEmpty()) {
            // With no token, the whole state is replaced, so any messages already shown are
            // dropped and signedOut is set.
            _state.value = InboxState(loaded = true, signedOut = true)
            return
        }
        _state.value = _state.value.copy(loading = true, error = null, signedOut = false)
        try {
            val (msgs, unread) = CloudApi.messages(token)
            writeCache(context, token, msgs, unread)
            _state.value = InboxState(
                messages = msgs,
                unread = unread,
                loading = false,
                offline = false,
                loaded = true,
            )
        } catch (e: CancellationException) {
            // Clears loading before rethrowing; otherwise the guard at the top would block every
            // later refresh.
            _state.value = _state.value.copy(loading = false)
            throw e
        } catch (e: Exception) {
            // 失败：展示缓存（若有，否则保留当前列表）并给出错误提示
            val cached = readCache(context, token)
            // Uses the CloudException message when it is non-null; any other exception, or a null
            // message, gets the generic network text.
            val hint = when (e) {
                is CloudException -> e.message
                else -> null
            } ?: "无法连接云端服务，请检查网络"
            // Prefers the cached list; with no readable cache, the list and count already on
            // screen are kept.
            _state.value = _state.value.copy(
                loading = false,
                error = hint,
                messages = cached?.first ?: _state.value.messages,
                unread = cached?.second ?: _state.value.unread,
                offline = true,
                loaded = true,
            )
        }
    }

    /** 标记已读：先乐观更新并持久化缓存，再同步服务端未读数。 */
    suspend fun markRead(context: Context, session: CloudSession?, id: String) {
        val current = _state.value
        val msg = current.messages.find { it.id == id } ?: return
        // Messages that are already read change nothing and trigger no server call.
        if (msg.readAt != null) return
        val now = System.currentTimeMillis()
        val updated = current.messages.map { if (it.id == id) it.copy(readAt = now) else it }
        // The count is recomputed from the whole list, e.g. three unread, mark one, and unread
        // becomes 2.
        val unread = updated.count { it.readAt == null }
        _state.value = current.copy(messages = updated, unread = unread)
        // Without a token, only the in-memory state changes.
        val token = tokenOf(context, session) ?: return
        writeCache(context, token, updated, unread)
        // Any server failure becomes null, so the locally computed count stays.
        val remaining = runCatching { CloudApi.markMessageRead(token, id) }.getOrNull()
        if (remaining != null && remaining >= 0) {
            _state.value = _state.value.copy(unread = remaining)
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Cache entries are keyed by the token's hashCode rather than the token text.
     */
    private fun cacheKey(token: String) = "$KEY_PREFIX${token.hashCode()}"

    private fun writeCache(context: Context, token: String, msgs: List<CloudMessage>, unread: Int) {
        val arr = JSONArray()
        msgs.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("body", it.body)
                    .put("linkUrl", it.linkUrl ?: JSONObject.NULL)
                    .put("createdAt", it.createdAt)
                    .put("expiresAt", it.expiresAt ?: JSONObject.NULL)
                    .put("readAt", it.readAt ?: JSONObject.NULL),
            )
        }
        val json = JSONObject().put("unread", unread).put("messages", arr).toString()
        // Write failures are ignored, and the in-memory state stays as it is.
        runCatching { prefs(context).edit().putString(cacheKey(token), json).apply() }
    }

    private fun readCache(context: Context, token: String): Pair<List<CloudMessage>, Int>? {
        val raw = runCatching { prefs(context).getString(cacheKey(token), null) }.getOrNull()
            ?: return null
        if (raw.isBlank()) return null
        // Any parse failure yields null, which callers treat the same as having no cache.
        return runCatching {
            val o = JSONObject(raw)
            val arr = o.optJSONArray("messages") ?: JSONArray()
            val msgs = buildList {
                for (i in 0 until arr.length()) {
                    val x = arr.optJSONObject(i) ?: continue
                    add(
                        CloudMessage(
                            id = x.optString("id"),
                            title = x.optString("title"),
                            body = x.optString("body"),
                            linkUrl = x.optString("linkUrl").takeIf { it.isNotEmpty() && it != "null" },
                            createdAt = x.optLong("createdAt"),
                            expiresAt = x.optLong("expiresAt").takeIf { it > 0 },
                            readAt = x.optLong("readAt").takeIf { it > 0 },
                        ),
                    )
                }
            }
            // If "unread" is missing, the count of messages without readAt is used instead.
            msgs to o.optInt("unread", msgs.count { it.readAt == null })
        }.getOrNull()
    }
}
