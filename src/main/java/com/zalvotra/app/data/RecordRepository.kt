/*
 * Keeps ticket records in the local DAO and converts them to and from a JSON backup format. Every
 * read waits for a one-time thumbnail repair, and every write clamps the thumbnail first. Import
 * goes through extractArray, then fromJson and sanitize for each object, then upsertAll. Export
 * nests a stringified object holding `v` and `records` under data[LEGACY_KEY], which the legacy
 * branch of extractArray reads back. mergeForEdit round-trips both records through toJson and
 * fromJson, so edited records are sanitized the same way as imported ones.
 */
package com.zalvotra.app.data

import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** 旧版备份格式里存放记录的 key。 */
const val LEGACY_KEY = "trip-ledger.records.v1"

/** 记录仓库：经 DAO 读写，备份为统一 JSON 格式。 */
class RecordRepository(private val dao: TicketRecordDao) {

    /** 一次性修复：首次读取前把超长的缩略图收敛到上限，失败也只做一次。 */
    private var repaired = false
    /**
     * Guards the repair so concurrent first readers run ThumbRepair.repairOversized at most once
     * per repository instance.
     */
    private val repairMutex = Mutex()

    /**
     * The unlocked check is the fast path once the repair has run; the recheck inside the lock
     * does the real gating.
     */
    private suspend fun ensureRepaired() {
        if (repaired) return
        repairMutex.withLock {
            // Another coroutine may have finished the repair while this one was waiting for the
            // lock, so the flag is checked again here.
            if (repaired) return
            // Any exception from the repair is swallowed, and the flag is still set below, so a
            // failed repair is never retried for this instance.
            runCatching { ThumbRepair.repairOversized(dao) }
            repaired = true
        }
    }

    /** 首次读取前先修复超长缩略图（一次性）。 */
    val records: Flow<List<TicketRecord>> = flow {
        // The repair runs when the Flow is collected, not when the repository is built; later
        // collections pass straight through to observeAll.
        ensureRepaired()
        emitAll(dao.observeAll())
    }

    /**
     * Both reads wait for the repair before touching the DAO, like `records`.
     */
    suspend fun all(): List<TicketRecord> { ensureRepaired(); return dao.all() }
    suspend fun byId(id: String): TicketRecord? { ensureRepaired(); return dao.byId(id) }

    /**
     * 写入（新增或覆盖）。
     * 没有 createdAt 时取当前时间，updatedAt 总是当前时间。
     */
    suspend fun save(record: TicketRecord) {
        // One timestamp serves both fields, so a record saved without createdAt gets createdAt
        // equal to updatedAt.
        val now = System.currentTimeMillis()
        // 落地前钳位缩略图。
        val thumb = ThumbRepair.clamp(record.thumb)
        dao.upsert(record.copy(createdAt = record.createdAt ?: now, updatedAt = now, thumb = thumb))
    }

    /** 按 id 删除。 */
    suspend fun delete(id: String) {
        dao.deleteById(id)
    }

    /** 批量写入，逐条收敛缩略图。 */
    suspend fun upsertAll(list: List<TicketRecord>) {
        // Unlike save, this keeps createdAt and updatedAt as given, so imported timestamps
        // survive.
        val clamped = list.map { it.copy(thumb = ThumbRepair.clamp(it.thumb)) }
        dao.upsertAll(clamped)
    }

    /**
     * Goes straight to the DAO without waiting for the repair.
     */
    suspend fun clear() = dao.clear()

    /** 删除全部示例票根（sample == true）。 */
    suspend fun deleteSamples() {
        // Uses all(), so it also triggers the repair; records whose sample is null or false are
        // kept, and each sample is deleted with its own DAO call.
        all().filter { it.sample == true }.forEach { dao.delete(it) }
    }

    /** 批量删除所选记录。 */
    suspend fun deleteAll(list: List<TicketRecord>) {
        // Deletes by id one at a time; ids that are not stored simply match nothing.
        list.forEach { dao.deleteById(it.id) }
    }

    /** 解析备份 JSON 并合并进本地（按 id 去重覆盖）。返回本次导入条数（含覆盖）与新增条数。 */
    suspend fun importJson(text: String): ImportResult {
        // Strips a leading UTF-8 BOM and surrounding whitespace before the emptiness check and the
        // parse.
        val clean = text.removePrefix("\uFEFF").trim()
        if (clean.isEmpty()) return ImportResult(0, "文件是空的")
        val arr = extractArray(clean) ?: return ImportResult(0, "不是有效的 TraceDot 备份")
        // Counts how often each base id has appeared. Two id-less objects with identical
        // train/date/from/to/dep both hash to `hX`: the first gets index 0 and keeps `hX`, the
        // second gets index 1 and becomes `hX_1`. Objects with an explicit id ignore the index and
        // keep that id.
        val seen = mutableMapOf<String, Int>()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val base = ensureId(o, 0)
            val dup = seen.getOrElse(base) { 0 }.also { seen[base] = it + 1 }
            // fromJson runs before the looksLikeRecord check, and the counter above has already
            // advanced, so rejected objects still shift the suffixes of later duplicates.
            fromJson(o, dup).takeIf { looksLikeRecord(o) }
        }
        if (list.isEmpty()) return ImportResult(0, "备份里的记录都无法识别")
        // Existing ids are read before the upsert, so `newCount` counts imported ids that were not
        // stored before; the remainder is reported as overwritten.
        val existingIds = all().map { it.id }.toHashSet()
        val newCount = list.count { it.id !in existingIds }
        upsertAll(list)
        // The fields are: total imported, no error message, newly added, overwritten.
        return ImportResult(list.size, null, newCount, list.size - newCount)
    }

    /** 预览备份里有多少条可识别记录（不落库）。 */
    fun previewCount(text: String): Int {
        // Applies the same cleanup, array extraction and looksLikeRecord filter as importJson, but
        // writes nothing and does not need a coroutine.
        val clean = text.removePrefix("\uFEFF").trim()
        if (clean.isEmpty()) return 0
        val arr = extractArray(clean) ?: return 0
        return (0 until arr.length()).count {
            val o = arr.optJSONObject(it) ?: return@count false
            looksLikeRecord(o) && fromJson(o) != null
        }
    }

    /**
     * Accepted shapes: a top-level array; an object with `records`; an object whose `data` holds
     * LEGACY_KEY or its own `records` array. Any other shape returns null.
     */
    private fun extractArray(clean: String): JSONArray? {
        val obj = runCatching { JSONObject(clean) }.getOrNull()
        return when {
            // Text starting with `[` is tried as an array first; the JSONObject attempt above has
            // already failed quietly for such text.
            clean.startsWith("[") -> runCatching { JSONArray(clean) }.getOrNull()
            obj != null -> when {
                // A top-level `records` array wins over anything under `data`.
                obj.optJSONArray("records") != null -> obj.optJSONArray("records")
                // 旧格式：data[LEGACY_KEY] 是字符串化的 JSON（含 records 的对象，或直接是数组）
                obj.optJSONObject("data") != null -> {
                    val data = obj.optJSONObject("data")!!
                    when {
                        // The legacy value is expected to be JSON text, not a nested object; see
                        // parseMaybeString.
                        data.has(LEGACY_KEY) -> parseMaybeString(data.opt(LEGACY_KEY))
                        data.optJSONArray("records") != null -> data.optJSONArray("records")
                        else -> null
                    }
                }
                else -> null
            }
            else -> null
        }
    }

    /** 导出当前全部记录为统一格式 JSON。 */
    suspend fun exportJson(versionName: String): String {
        // all() waits for the repair, so the exported thumbnails have already been through
        // ThumbRepair.
        val arr = JSONArray().apply { all().forEach { put(toJson(it)) } }
        // The records are wrapped in a string under data[LEGACY_KEY], so a re-import goes through
        // the legacy branch and parseMaybeString.
        return JSONObject()
            .put("app", "TraceDot")
            .put("version", versionName)
            .put("exportedAt", Instant.now().toString())
            .put("data", JSONObject().put(LEGACY_KEY, JSONObject().put("v", 1).put("records", arr).toString()))
            .toString()
    }

    /** 字符串里的 JSON：先按含 records 的对象解析，不行再按数组解析。 */
    private fun parseMaybeString(v: Any?): JSONArray? {
        // Non-string values, including an already parsed JSONObject or JSONArray, yield null.
        val s = v as? String ?: return null
        // An object without `records` gives null here and falls through to the array parse, which
        // fails for object text and also yields null.
        return runCatching { JSONObject(s).optJSONArray("records") }.getOrNull()
            ?: runCatching { JSONArray(s) }.getOrNull()
    }

    companion object {
        /** 形似一条记录（含 ≥2 个核心字段）才导入，避免把垃圾对象当行程。 */
        private fun looksLikeRecord(o: JSONObject): Boolean {
            // At least two of these keys must be present and non-null. For example,
            // {"from":"A","note":"x"} has only one and is rejected, while {"from":"A","to":"B"}
            // passes.
            val core = listOf("from", "to", "train", "date", "kind", "dep", "mode", "price", "status")
            return core.count { o.has(it) && !o.isNull(it) } >= 2
        }

        /** 没有 id 就按复合字段稳定哈希生成，保证幂等去重。 */
        fun ensureId(o: JSONObject, index: Int): String {
            // optString gives an empty string for a missing key, which counts as no id.
            val existing = o.optString("id")
            if (existing.isNotBlank()) return existing
            // Missing fields become empty segments, so a record with only train and date produces
            // the text `T|D|||` before hashing.
            val parts = listOf("train", "date", "from", "to", "dep")
                .joinToString("|") { o.optString(it) }
            // Starts at 5381 and computes h*33 + char code for each character, wrapping on Int
            // overflow; the same fields always give the same id, which lets a repeated import
            // overwrite rather than duplicate.
            var h = 5381
            for (ch in parts) h = (h shl 5) + h + ch.code
            // The bits are read as unsigned and printed in base 36, so the id contains no minus
            // sign.
            val hs = Integer.toUnsignedString(h, 36)
            // Index 0 gives `h<hash>`; index 2 gives `h<hash>_2`.
            return "h$hs${if (index > 0) "_$index" else ""}"
        }

        /**
         * An unknown or missing mode maps to an empty string, leaving kind blank.
         */
        private fun kindFromMode(mode: String): String = when (mode) {
            "train" -> "火车"; "flight" -> "航班"; "bus" -> "公交"; "metro" -> "地铁"
            "taxi" -> "出租车"; "coach" -> "客运"; "ferry" -> "船"; else -> ""
        }

        /** JSONObject → TicketRecord（经 sanitize 清洗）。 */
        fun fromJson(o: JSONObject, index: Int = 0): TicketRecord {
            // `from` and `to` fall back to fromCity and toCity when blank, and are stored as null
            // when both are blank.
            val from = o.optString("from").ifBlank { o.optString("fromCity") }
            val to = o.optString("to").ifBlank { o.optString("toCity") }
            val kind = o.optString("kind").ifBlank { kindFromMode(o.optString("mode")) }
            // sv defaults to 2 when absent; `sample` stays null unless the key exists; addedAt is
            // read from `__addedAt`, the key toJson writes.
            return sanitize(TicketRecord(
                id = ensureId(o, index),
                sv = o.optInt("sv", 2),
                kind = kind,
                mode = o.optStringOrNull("mode"),
                date = o.optStringOrNull("date"),
                dep = o.optStringOrNull("dep"),
                arr = o.optStringOrNull("arr"),
                price = o.optDoubleOrNull("price"),
                km = o.optDoubleOrNull("km"),
                status = o.optStringOrNull("status"),
                note = o.optStringOrNull("note"),
                train = o.optStringOrNull("train"),
                title = o.optStringOrNull("title"),
                from = from.ifBlank { null },
                to = to.ifBlank { null },
                fromCity = o.optStringOrNull("fromCity"), toCity = o.optStringOrNull("toCity"),
                fromCode = o.optStringOrNull("fromCode"), toCode = o.optStringOrNull("toCode"),
                city = o.optStringOrNull("city"), district = o.optStringOrNull("district"), name = o.optStringOrNull("name"), nameEn = o.optStringOrNull("nameEn"),
                seatClass = o.optStringOrNull("seatClass"), seat = o.optStringOrNull("seat"), carriage = o.optStringOrNull("carriage"), gate = o.optStringOrNull("gate"), ticketNo = o.optStringOrNull("ticketNo"), idNo = o.optStringOrNull("idNo"), seatPosition = o.optStringOrNull("seatPosition"), machineNo = o.optStringOrNull("machineNo"), note1 = o.optStringOrNull("note1"),
                marks = o.optStringOrNull("marks"), model = o.optStringOrNull("model"), emu = o.optStringOrNull("emu"), bureau = o.optStringOrNull("bureau"), owner = o.optStringOrNull("owner"), tail = o.optStringOrNull("tail"), actype = o.optStringOrNull("actype"), acmfr = o.optStringOrNull("acmfr"), fleet = o.optStringOrNull("fleet"),
                punctuality = o.optStringOrNull("punctuality"), deviation = o.optDoubleOrNull("deviation"), depPlatform = o.optStringOrNull("depPlatform"), arrPlatform = o.optStringOrNull("arrPlatform"),
                ci = o.optIntOrNull("ci"), airline = o.optStringOrNull("airline"), airlineCode = o.optStringOrNull("airlineCode"), depTime = o.optStringOrNull("depTime"), logoCustom = o.optStringOrNull("logoCustom"), logoMode = o.optStringOrNull("logoMode"),
                headLayout = o.optStringOrNull("headLayout"),
                venue = o.optStringOrNull("venue"), cinema = o.optStringOrNull("cinema"), hall = o.optStringOrNull("hall"), zone = o.optStringOrNull("zone"), count = o.optIntOrNull("count"), entrance = o.optStringOrNull("entrance"), ticketCode = o.optStringOrNull("ticketCode"), format = o.optStringOrNull("format"), language = o.optStringOrNull("language"),
                serviceFee = o.optDoubleOrNull("serviceFee"), venueFee = o.optDoubleOrNull("venueFee"), saleTime = o.optStringOrNull("saleTime"), staffNo = o.optStringOrNull("staffNo"), channel = o.optStringOrNull("channel"),
                orderNo = o.optStringOrNull("orderNo"), tier = o.optStringOrNull("tier"), ticketFormat = o.optStringOrNull("ticketFormat"), attendee = o.optStringOrNull("attendee"), session = o.optStringOrNull("session"),
                ticketType = o.optStringOrNull("ticketType"), entrySlot = o.optStringOrNull("entrySlot"), entryCode = o.optStringOrNull("entryCode"), validity = o.optStringOrNull("validity"),
                refundRule = o.optStringOrNull("refundRule"), inclusions = o.optStringOrNull("inclusions"), poster = o.optStringOrNull("poster"),
                ship = o.optStringOrNull("ship"), via = o.optStringOrNull("via"), invoiceNo = o.optStringOrNull("invoiceNo"),
                faceStyle = o.optStringOrNull("faceStyle"), faceColor = o.optStringOrNull("faceColor"),
                thumb = o.optStringOrNull("thumb"),
                adjust = o.optJsonText("adjust"), tk = o.optJsonText("tk"),
                sample = if (o.has("sample")) o.optBoolean("sample") else null,
                createdAt = o.optLongOrNull("createdAt"), updatedAt = o.optLongOrNull("updatedAt"), addedAt = o.optLongOrNull("__addedAt"),
            ))
        }

        /** 入库前清洗：NaN/Inf 与越界值不落库，坏值在导入/备份时就被拒。 */
        fun sanitize(r: TicketRecord): TicketRecord {
            // kind 去掉首尾空白。
            val kind = r.kind.trim()
            // 能规范成 ISO 日期就用规范值，否则保留去空白后的原值（空串记为 null）。
            val date = DateText.isoDate(r.date) ?: r.date?.trim()?.ifEmpty { null }
            // 只存有限数，NaN/Inf 记为 null。
            val price = r.price?.takeIf { it.isFinite() }
            // Every Double field is treated like price: NaN and infinities become null.
            val km = r.km?.takeIf { it.isFinite() }
            val deviation = r.deviation?.takeIf { it.isFinite() }
            val serviceFee = r.serviceFee?.takeIf { it.isFinite() }
            val venueFee = r.venueFee?.takeIf { it.isFinite() }
            // Counts outside 0..9999 are dropped to null instead of being clamped.
            val ci = r.ci?.takeIf { it in 0..9999 }
            val count = r.count?.takeIf { it in 0..9999 }
            return r.copy(kind = kind, date = date, price = price, km = km, deviation = deviation, ci = ci, count = count, serviceFee = serviceFee, venueFee = venueFee)
        }

        /**
         * 编辑合并：把原记录拍成 JSON，再把编辑表单里的【非空】字段覆盖上去，
         * 表单没有的字段随原记录原样保留；id/createdAt/__addedAt/updatedAt 沿用原记录。
         * 空白值不覆盖。
         */
        fun mergeForEdit(original: TicketRecord, form: TicketRecord): TicketRecord {
            // Both records pass through toJson, which leaves out null fields, so null values in
            // the form never reach the loop.
            val obj = toJson(original)
            val f = toJson(form)
            // `updatedAt` and `sv` are not skipped, so the form's values apply unless the
            // original's are restored below.
            for (key in f.keys()) {
                // 身份/时间戳由原记录负责，编辑表单的值不得覆盖。
                if (key == "id" || key == "createdAt" || key == "__addedAt") continue
                val v = f.opt(key)
                if (v == null) continue
                // Blank strings are skipped, so blanking a field in the form keeps the original
                // value instead of clearing it.
                if (v is String && v.isBlank()) continue
                obj.put(key, v)
            }
            // Identity and timestamps are rewritten from the original after the loop. A form
            // updatedAt survives only when the original has none.
            obj.put("id", original.id)
            original.createdAt?.let { obj.put("createdAt", it) }
            original.addedAt?.let { obj.put("__addedAt", it) }
            original.updatedAt?.let { obj.put("updatedAt", it) }
            // fromJson sanitizes the merged object again and keeps the id written above.
            return fromJson(obj)
        }

        /** TicketRecord → 统一 JSON（省略 null 字段）。 */
        fun toJson(r: TicketRecord): JSONObject {
            // id and sv are always written; kind only when it is not blank.
            val o = JSONObject()
            o.put("id", r.id)
            o.put("sv", r.sv)
            r.kind.takeIf { it.isNotBlank() }?.let { o.put("kind", it) }
            // Local helper, so each optional field below is written through putIfNotNull.
            fun put(k: String, v: Any?) = o.putIfNotNull(k, v)
            put("mode", r.mode); put("date", r.date); put("dep", r.dep); put("arr", r.arr)
            put("price", r.price); put("km", r.km); put("status", r.status); put("note", r.note)
            put("train", r.train); put("title", r.title); put("from", r.from); put("to", r.to)
            put("fromCity", r.fromCity); put("toCity", r.toCity); put("fromCode", r.fromCode); put("toCode", r.toCode)
            put("city", r.city); put("district", r.district); put("name", r.name); put("nameEn", r.nameEn)
            put("seatClass", r.seatClass); put("seat", r.seat); put("carriage", r.carriage); put("gate", r.gate); put("ticketNo", r.ticketNo); put("idNo", r.idNo); put("seatPosition", r.seatPosition); put("machineNo", r.machineNo); put("note1", r.note1)
            put("marks", r.marks); put("model", r.model); put("emu", r.emu); put("bureau", r.bureau); put("owner", r.owner); put("tail", r.tail)
            put("actype", r.actype); put("acmfr", r.acmfr); put("fleet", r.fleet)
            put("punctuality", r.punctuality); put("deviation", r.deviation); put("depPlatform", r.depPlatform); put("arrPlatform", r.arrPlatform)
            put("ci", r.ci); put("airline", r.airline); put("airlineCode", r.airlineCode); put("depTime", r.depTime); put("logoCustom", r.logoCustom); put("logoMode", r.logoMode)
            put("headLayout", r.headLayout)
            put("venue", r.venue); put("cinema", r.cinema); put("hall", r.hall); put("zone", r.zone); put("count", r.count); put("entrance", r.entrance); put("ticketCode", r.ticketCode); put("format", r.format); put("language", r.language)
            put("serviceFee", r.serviceFee); put("venueFee", r.venueFee); put("saleTime", r.saleTime)
            put("staffNo", r.staffNo); put("channel", r.channel)
            put("orderNo", r.orderNo); put("tier", r.tier); put("ticketFormat", r.ticketFormat); put("attendee", r.attendee); put("session", r.session)
            put("ticketType", r.ticketType); put("entrySlot", r.entrySlot); put("entryCode", r.entryCode); put("validity", r.validity); put("refundRule", r.refundRule)
            put("inclusions", r.inclusions); put("poster", r.poster)
            put("ship", r.ship); put("via", r.via); put("invoiceNo", r.invoiceNo)
            put("faceStyle", r.faceStyle); put("faceColor", r.faceColor)
            put("thumb", r.thumb); put("sample", r.sample)
            // adjust and tk are held as text and written as nested objects when that text parses
            // as a JSON object; otherwise the key is omitted.
            r.adjust?.let { runCatching { o.put("adjust", JSONObject(it)) } }   // 存为对象，无效 JSON 跳过
            r.tk?.let { runCatching { o.put("tk", JSONObject(it)) } }
            // addedAt is written under `__addedAt`, matching the key that fromJson and
            // mergeForEdit use.
            put("createdAt", r.createdAt); put("updatedAt", r.updatedAt); put("__addedAt", r.addedAt)
            return o
        }
    }
}
