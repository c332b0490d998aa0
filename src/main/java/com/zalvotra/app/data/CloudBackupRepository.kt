/*
 * Builds an encrypted full snapshot of local records, tombstones and profile, uploads it, and
 * restores by merging a downloaded snapshot into local records. push reads the saved SyncState and
 * turns ids missing since the last push into tombstones. It serialises the records, seals them
 * with BackupCrypto, uploads through CloudApi, and then saves the new id set, tombstones and
 * version. restore opens the payload, keeps the newer copy of each record by time, and drops
 * records that remote tombstones cover. It writes through RecordRepository and then folds the
 * remote tombstones into the same per-user state, leaving ids and lastVersion unchanged.
 */
package com.zalvotra.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 端到端加密的云备份，客户端的「全量快照」模型：
 * 备份明文是 JSON 快照（records = 原生 JSON 对象数组 + tombstones + profile），由 [BackupCrypto]
 * 加密后上传；解密在端上进行。
 *
 * 恢复时基于 updatedAt 逐条合并 + 墓碑。SyncState.ids 记录上次同步后的记录 id 集合，用于跨次运行判定删除（墓碑）。
 */
class CloudBackupRepository(context: Context, private val records: RecordRepository) {
    /**
     * State is kept per user under the key "state.<userId>", so accounts on one device do not
     * share id sets or tombstones.
     */
    private val prefs = context.getSharedPreferences("jdd-cloud-sync", Context.MODE_PRIVATE)

    /**
     * ids is the record id set from the last push. tombstones maps a deleted id to its deletion
     * time in epoch millis. lastVersion is the version the server returned for the last upload.
     */
    data class SyncState(
        val ids: List<String> = emptyList(),
        val tombstones: Map<String, Long> = mutableMapOf(),
        val lastVersion: Int = 0,
        val lastPushAt: Long = 0,
    )

    /**
     * A missing or unparsable entry yields an empty default state, so the first push creates no
     * tombstones. Blank ids are dropped.
     */
    private fun loadState(userId: String): SyncState =
        prefs.getString("state.$userId", null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                val arr = o.optJSONArray("ids")
                val ids = if (arr != null) (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } } else emptyList()
                val tomb = mutableMapOf<String, Long>()
                o.optJSONObject("tombstones")?.let { tt -> tt.keys().forEach { k -> tomb[k] = tt.optLong(k) } }
                SyncState(ids, tomb, o.optInt("lastVersion"), o.optLong("lastPushAt"))
            }.getOrElse { SyncState() }
        } ?: SyncState()

    private fun saveState(userId: String, state: SyncState) {
        val o = JSONObject()
        o.put("ids", JSONArray(state.ids))
        val tt = JSONObject()
        state.tombstones.forEach { (k, v) -> tt.put(k, v) }
        o.put("tombstones", tt)
        o.put("lastVersion", state.lastVersion)
        o.put("lastPushAt", state.lastPushAt)
        prefs.edit().putString("state.$userId", o.toString()).apply()
    }

    /** 把本机当前状态加密上传为新版本。 */
    suspend fun push(token: String, userId: String, dek: ByteArray, profileName: String, profileAvatar: String): BackupResult = withContext(Dispatchers.IO) {
        val state = loadState(userId)
        // Records with blank ids are left out, so they never enter ids, tombstones or the uploaded
        // snapshot.
        val all = records.all().filter { it.id.isNotBlank() }
        val currentIds = all.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        val tombstones = mutableMapOf<String, Long>()
        // 继承仍有效的已有墓碑。
        state.tombstones.forEach { (id, at) ->
            if (at > 0 && now - at <= TOMBSTONE_TTL_MS && !currentIds.contains(id)) tombstones[id] = at
        }
        // 本地删除（在上次 id 集合里、但现在没了）打新墓碑。
        for (id in state.ids) {
            // An id that is in the last pushed set but absent now is stamped with now, replacing
            // any older tombstone for the same id.
            if (!currentIds.contains(id)) tombstones[id] = now
        }
        // 控体积：墓碑超上限就只留最新的。
        if (tombstones.size > MAX_TOMBSTONES) {
            // Sorting ascending by time removes the oldest entries first. For example, 5003
            // tombstones lose their 3 oldest.
            tombstones.entries.sortedBy { it.value }.take(tombstones.size - MAX_TOMBSTONES)
                .forEach { tombstones.remove(it.key) }
        }

        val payload = JSONObject()
        payload.put("v", 1)
        payload.put("at", now)
        payload.put("device", "android")
        val arr = JSONArray()
        all.forEach { arr.put(RecordRepository.toJson(it)) }
        payload.put("records", arr)
        val tt = JSONObject()
        tombstones.forEach { (id, at) -> tt.put(id, at) }
        payload.put("tombstones", tt)
        val profile = JSONObject()
        // The name is cut to 32 characters. The avatar is kept only as a data:image URI, cut to
        // PROFILE_MAX_CHARS.
        if (profileName.isNotBlank()) profile.put("name", profileName.take(32))
        if (profileAvatar.startsWith("data:image/")) profile.put("avatar", profileAvatar.take(PROFILE_MAX_CHARS))
        payload.put("profile", profile)

        val json = payload.toString().toByteArray(Charsets.UTF_8)
        val sealed = BackupCrypto.seal(dek, json)
        // The upload runs before saveState, so if it throws, the previous state stays as it was.
        val meta = CloudApi.uploadBackup(token, sealed, all.size)
        saveState(userId, SyncState(currentIds.toList(), tombstones, meta.version, now))
        BackupResult(meta, all.size)
    }

    /** 拉取备份并逐条合并到本地，再据墓碑移除已删。 */
    suspend fun restore(token: String, userId: String, dek: ByteArray, version: Int? = null): RestoreResult = withContext(Dispatchers.IO) {
        val got = CloudApi.downloadBackup(token, version)
        // Any failure to decrypt or parse becomes a BACKUP_FORMAT CloudException, unless it
        // already is a CloudException.
        val payload = try {
            JSONObject(BackupCrypto.open(dek, got.first.bytes))
        } catch (e: Throwable) {
            throw (e as? CloudException) ?: CloudException("BACKUP_FORMAT", "备份内容无法解析")
        }
        // A payload without "v" is treated as version 1.
        if (payload.optInt("v", 1) != 1) throw CloudException("BACKUP_FORMAT", "备份格式版本不支持，请升级客户端")

        // 与本地现存记录逐条合并：同 id 取时间较新的；不存在的新记录加入。
        val existing = records.all().associate { it.id to RecordRepository.toJson(it) }.toMutableMap()
        val recArr = recordsArray(payload)
        var skipped = 0; var restored = 0; var conflicts = 0
        for (i in 0 until recArr.length()) {
            // Each element may be a JSON object or a string holding one. Anything else counts as
            // skipped.
            val obj = recArr.optJSONObject(i)
                ?: recArr.optString(i).takeIf { it.isNotBlank() }?.let { raw ->
                    runCatching { JSONObject(raw) }.getOrNull()
                }
            if (obj == null) { skipped++; continue }
            val id = obj.optString("id").takeIf { it.isNotBlank() }
            if (id == null) { skipped++; continue }
            // 墓碑不早于该记录时间，说明删除晚于编辑——不要复活。
            val tomb = remoteTombstones(payload)[id] ?: 0L
            // A tie counts as deleted. For example, a tombstone at 1000 with a record time of 1000
            // is not restored.
            if (tomb > 0 && tomb >= recordTime(obj)) continue
            val cur = existing[id]
            if (cur == null) {
                existing[id] = obj; restored++
            } else if (recordTime(obj) > recordTime(cur)) {
                // Only a strictly newer remote copy replaces a local one. On equal times the local
                // copy wins and nothing is counted.
                existing[id] = obj; conflicts++
            }
        }
        // 墓碑移除：不晚于墓碑的删除。
        val removedIds = mutableListOf<String>()
        for ((id, tAt) in remoteTombstones(payload)) {
            val cur = existing[id] ?: continue
            // This also removes local records whose time is at or before the remote tombstone,
            // even though they were not in the snapshot.
            if (tAt >= recordTime(cur)) {
                existing.remove(id); removedIds.add(id)
            }
        }
        val items = mutableListOf<TicketRecord>()
        existing.values.forEachIndexed { idx, obj ->
            val record = runCatching { RecordRepository.fromJson(obj, idx) }.getOrNull()
            // A record that fails conversion is counted as skipped rather than aborting the
            // restore.
            if (record == null) skipped++ else items.add(record)
        }
        // 下载后再校准一次 thumb。整包写入失败时改为逐条写入，单条失败计入 skipped。
        val repaired = items.map { it.copy(thumb = ThumbRepair.clamp(it.thumb)) }
        if (repaired.isNotEmpty()) {
            // If the batch write throws, each record is retried on its own, so one bad record does
            // not block the others.
            runCatching { records.upsertAll(repaired) }.getOrElse {
                repaired.forEach { record ->
                    runCatching { records.upsertAll(listOf(record)) }.getOrElse { skipped++ }
                }
            }
        }
        for (id in removedIds) records.delete(id)
        // 合并远端墓碑进本地状态，让后续 push 不丢失这些删除记录。
        val prev = loadState(userId)
        val mergedTomb = HashMap(prev.tombstones)
        // For each id the later deletion time wins, so a newer local tombstone is not moved back.
        remoteTombstones(payload).forEach { (id, at) -> mergedTomb[id] = maxOf(mergedTomb[id] ?: 0, at) }
        saveState(userId, prev.copy(tombstones = mergedTomb))

        val profile = payload.optJSONObject("profile")
        // The avatar is returned only when it is a data:image URI. Otherwise it comes back empty.
        RestoreResult(restored, conflicts, removedIds.size, got.second, profile?.optString("name").orEmpty(),
            profile?.optString("avatar").orEmpty().takeIf { it.startsWith("data:image/") }.orEmpty(), skipped)
    }

    /** records 字段可能是数组，也可能是序列化后的 JSON 字符串（数组，或包着 records 的对象），兼容这些情形。 */
    private fun recordsArray(payload: JSONObject): JSONArray {
        // The order tried is a real array, then a string parsed as an array, then a string parsed
        // as an object with a records array. If all fail, the result is empty.
        payload.optJSONArray("records")?.let { return it }
        val raw = runCatching { payload.optString("records") }.getOrDefault("")
        if (raw.isBlank()) return JSONArray()
        return runCatching { JSONArray(raw) }.getOrNull()
            ?: runCatching { JSONObject(raw).optJSONArray("records") }.getOrNull()
            ?: JSONArray()
    }

    private fun remoteTombstones(payload: JSONObject): Map<String, Long> {
        val tt = payload.optJSONObject("tombstones") ?: return emptyMap()
        val m = HashMap<String, Long>()
        tt.keys().forEach { m[it] = tt.optLong(it) }
        return m
    }

    private fun recordTime(obj: JSONObject): Long {
        // A present, non-null updatedAt is used even when it is 0, with no fallback to createdAt.
        // Negative values are clamped to 0.
        val t = if (obj.has("updatedAt") && !obj.isNull("updatedAt")) obj.optLong("updatedAt") else obj.optLong("createdAt")
        return if (t > 0) t else 0
    }

    private companion object {
        const val MAX_TOMBSTONES = 5000
        /**
         * 90 days equals 7,776,000,000 ms. Inherited tombstones older than this are dropped at the
         * next push.
         */
        const val TOMBSTONE_TTL_MS = 90L * 24 * 3600 * 1000  // 保留 90 天
        /**
         * 200 × 1024 = 204,800 characters.
         */
        const val PROFILE_MAX_CHARS = 200 * 1024
    }
}
