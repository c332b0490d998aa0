/*
 * Builds the venue ticket editor for three kinds (movie, scenic spot, concert). Each entry in
 * VENUE_KINDS supplies its face styles, its required face fields and its optional detail fields,
 * and the screen draws them as cells bound to one shared string map. On every recomposition
 * venueRecord turns that map into a preview TicketRecord, which the scaffold shows live. Once the
 * required fields are filled, the save button hands that record to onSave with a real id and
 * timestamp. A new ticket is seeded from a stored draft and written back through
 * PersistWorkshopDraft, while an edit is seeded from the existing record. A poster can come from
 * the gallery or a title lookup and is kept as a data URL string.
 */
package com.zalvotra.app.ui.workshop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.data.newTicketId
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// 电影 / 景区 / 演唱会：各自的票面样式（共 20 套）、票面字段与入册细节。
private val VENUE_KINDS = listOf(
    VenueKind(
        "电影", "movie", "影片 · 影院 · 座位", "f1",
        listOf("f1" to "胶片", "f2" to "票根", "f3" to "海报", "f4" to "热敏", "s1" to "联名 · 蓝", "s2" to "联名 · 金", "s3" to "联名 · 夜", "s4" to "联名 · 光影"),
        listOf(
            VenueField("title", "影片", "如 流浪地球 2", req = true, span2 = true),
            VenueField("cinema", "影院", "如 万达影城（朝阳大悦城店）", req = true, span2 = true),
            VenueField("hall", "影厅", "如 6号厅"),
            VenueField("seat", "座位", "如 7排 8座"),
            VenueField("date", "放映日期", type = RoadType.Date),
            VenueField("time", "放映时间", type = RoadType.Time),
            VenueField("price", "票价（元）", "如 45", mono = true, type = RoadType.Number),
            VenueField("city", "城市", "如 北京"),
        ),
        listOf(
            VenueField("format", "版本", opts = listOf("2D", "3D", "IMAX", "IMAX 3D", "杜比影院", "CINITY")),
            VenueField("language", "语言", opts = listOf("国语", "原版", "粤语")),
            VenueField("serviceFee", "服务费（元）", mono = true, type = RoadType.Number),
            VenueField("ticketCode", "取票码", mono = true),
            VenueField("orderNo", "订单号", mono = true),
            VenueField("channel", "购票渠道", "如 官方小程序"),
            VenueField("note", "备注补充", span2 = true),
        ),
    ),
    VenueKind(
        "景区", "scenic", "景区 · 入园", "j1",
        listOf("j1" to "山水", "j2" to "门票", "j3" to "印章", "j4" to "明信片", "j5" to "年票", "j6" to "手绘"),
        listOf(
            VenueField("title", "景区", "如 西湖风景名胜区", req = true, span2 = true),
            VenueField("city", "城市", "如 杭州"),
            VenueField("ticketType", "票种", opts = listOf("成人票", "学生票", "儿童票", "老人票", "联票")),
            VenueField("date", "游览日期", type = RoadType.Date),
            VenueField("entrySlot", "入园时段", "如 08:30-11:00"),
            VenueField("count", "张数", "如 2", mono = true, type = RoadType.Number),
            VenueField("price", "票价（元）", "如 70", mono = true, type = RoadType.Number),
        ),
        listOf(
            VenueField("entrance", "入口", "如 断桥残雪入口"),
            VenueField("validity", "有效期", "如 当日有效"),
            VenueField("orderNo", "订单号", mono = true),
            VenueField("channel", "购票渠道"),
            VenueField("inclusions", "包含项目", "如 含索道", span2 = true),
            VenueField("refundRule", "退改规则", span2 = true),
            VenueField("note", "备注补充", span2 = true),
        ),
    ),
    VenueKind(
        "演唱会", "concert", "演出 · 场馆 · 座位", "g1",
        listOf("g1" to "荧光", "g2" to "纸质票", "g3" to "VIP", "g4" to "巡演", "g5" to "手环", "g6" to "海报"),
        listOf(
            VenueField("title", "演出", "如 五月天「回到那一天」", req = true, span2 = true),
            VenueField("venue", "场馆", "如 上海体育场", req = true, span2 = true),
            VenueField("zone", "区域", "如 内场 A 区"),
            VenueField("seat", "座位", "如 12排 18号"),
            VenueField("date", "演出日期", type = RoadType.Date),
            VenueField("time", "开演时间", type = RoadType.Time),
            VenueField("price", "票价（元）", "如 855", mono = true, type = RoadType.Number),
            VenueField("city", "城市", "如 上海"),
        ),
        listOf(
            VenueField("entrance", "入场口", "如 9 号门"),
            VenueField("tier", "票档", "如 看台 680"),
            VenueField("ticketFormat", "票型", opts = listOf("电子票", "纸质票", "实名票")),
            VenueField("session", "场次", "如 2026-11-21 19:30"),
            VenueField("attendee", "观演人"),
            VenueField("orderNo", "订单号", mono = true),
            VenueField("channel", "购票渠道"),
            VenueField("note", "备注补充"),
        ),
    ),
)

/** 场馆票工坊：电影 / 景区 / 演唱会，海报可从相册选，电影可按片名查。 */
@Composable
fun VenueWorkshopScreen(onBack: () -> Unit, onSave: (TicketRecord) -> Unit, editing: TicketRecord? = null) {
    val ctx = LocalContext.current
    // Loaded once for this screen. The list gives the suggestions for the scenic title cell, and
    // the onPick handler below looks up the picked name in it to fill in the city.
    val scenics = remember { Fuzzy.scenics(ctx) }
    // 新建时读取未保存的草稿；编辑存档时不读
    val draft = remember(editing?.id) { if (editing == null) WorkshopDraft.load(ctx, WorkshopDraft.VENUE) else null }
    // Priority is the edited record's kind label, then the draft's kindLabel, then the first kind
    // (movie). An unknown label falls through to the next source.
    val initialKind = remember(editing?.id) {
        VENUE_KINDS.firstOrNull { it.label == editing?.kind } ?: draft?.optString("kindLabel")?.let { l -> VENUE_KINDS.firstOrNull { it.label == l } } ?: VENUE_KINDS[0]
    }
    // Unkeyed, so this takes initialKind only on first composition. Later changes come from the
    // kind chips, which also reset style to the new kind's default.
    var kind by remember { mutableStateOf(initialKind) }
    // A stored style is kept only if it is one of initialKind's style ids. For example, a draft
    // holding "g3" while the kind is 电影 falls back to "f1".
    var style by remember { mutableStateOf(initialKind.styles.firstOrNull { it.first == (editing?.faceStyle ?: draft?.optString("style")) }?.first ?: initialKind.defaultStyle) }
    var error by remember { mutableStateOf<String?>(null) }
    // One map holds the values of every kind, keyed by VenueField.k. Keys such as title, date and
    // price are shared, so values survive a kind switch. When editing, the record's dep goes into
    // "time", and numbers pass through numberText, so a price of 45.0 shows as "45".
    val vals = remember {
        mutableStateMapOf<String, String>().apply {
            if (editing != null) {
                put("title", editing.title.orEmpty()); put("cinema", editing.cinema.orEmpty()); put("hall", editing.hall.orEmpty())
                put("venue", editing.venue.orEmpty()); put("zone", editing.zone.orEmpty()); put("seat", editing.seat.orEmpty())
                put("date", editing.date.orEmpty()); put("time", editing.dep.orEmpty()); put("price", numberText(editing.price))
                put("city", editing.city.orEmpty()); put("format", editing.format.orEmpty()); put("language", editing.language.orEmpty())
                put("serviceFee", numberText(editing.serviceFee)); put("ticketCode", editing.ticketCode.orEmpty())
                put("orderNo", editing.orderNo.orEmpty()); put("channel", editing.channel.orEmpty()); put("note", editing.note.orEmpty())
                put("ticketType", editing.ticketType.orEmpty()); put("entrySlot", editing.entrySlot.orEmpty())
                put("count", editing.count?.toString().orEmpty()); put("entrance", editing.entrance.orEmpty())
                put("validity", editing.validity.orEmpty()); put("inclusions", editing.inclusions.orEmpty())
                put("refundRule", editing.refundRule.orEmpty()); put("tier", editing.tier.orEmpty())
                put("ticketFormat", editing.ticketFormat.orEmpty()); put("session", editing.session.orEmpty())
                put("attendee", editing.attendee.orEmpty())
            }
            // Draft values overlay the map, skipping empty strings and the kindLabel and style
            // keys. A saved "poster" key also lands in the map, but venueRecord never reads it.
            // The draft is null when editing, so only one source fills the map.
            draft?.let { d -> d.keys().forEach { k -> val s = d.optString(k); if (s.isNotEmpty() && k != "kindLabel" && k != "style") put(k, s) } }
            // A new, empty form starts dated today in ISO form. An edited record with no date has
            // already put "", so the key exists and the date stays blank.
            putIfAbsent("date", LocalDate.now().toString())
        }
    }
    // The restore notice appears only when the draft has a non-blank title, cinema or venue. A
    // draft holding only a price or a date restores silently.
    var draftNotice by remember { mutableStateOf(draft != null && listOf("title", "cinema", "venue").any { draft.optString(it).isNotBlank() }) }

    // 海报：相册选图或按片名查 OMDb；posterUrl 是存进记录的 data URL
    val scope = rememberCoroutineScope()
    // Created once and passed to fetchPosterInto for the title lookup.
    val aiStore = remember { AiConfigStore(ctx) }
    // Holds a freshly obtained bitmap. When it is null, the poster section decodes posterUrl
    // instead, so a restored or edited poster still shows.
    val poster = remember { mutableStateOf<ImageBitmap?>(null) }
    val posterUrl = remember { mutableStateOf(editing?.poster ?: draft?.optString("poster")?.takeIf { it.isNotBlank() }) }
    val posterNote = remember { mutableStateOf("") }
    // Set before the lookup starts, so a second tap during a running lookup is ignored. It also
    // drives the button's loading state.
    val posterBusy = remember { mutableStateOf(false) }
    // A null uri (picker cancelled) does nothing. Otherwise the picked image is handed to
    // pickPosterInto together with the three state holders it updates.
    val posterLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { pickPosterInto(ctx, uri, poster, posterUrl, posterNote) }
    }
    // Clears every value and the poster, then restores today's date. Kind and style are left as
    // they are.
    fun reset() { vals.clear(); vals["date"] = LocalDate.now().toString(); poster.value = null; posterUrl.value = null; posterNote.value = ""; error = null; draftNotice = false }

    // Rebuilt on every recomposition, so the preview always matches the form. The id stays
    // "preview" until save.
    val rec = venueRecord(kind, style, vals, posterUrl.value)
    // Counts the current kind's non-blank detail fields for the fold badge, for example "已填 2 / 7"
    // for a scenic ticket.
    val filledDetail = kind.details.count { !vals[it.k].isNullOrBlank() }
    // The JSON is rebuilt each recomposition and holds every map entry, including values left over
    // from other kinds. Draft keeping is enabled only for new tickets, and the returned clearDraft
    // must run before onSave so that leaving the screen does not write the draft back.
    val clearDraft = PersistWorkshopDraft(WorkshopDraft.VENUE, editing == null, JSONObject().apply {
        put("kindLabel", kind.label); put("style", style); vals.forEach { (k, v) -> put(k, v) }; posterUrl.value?.let { put("poster", it) }
    })

    // On save, any blank required field of the current kind sets an error listing the labels
    // joined by 、, for example 请先填写影片、影院. Otherwise the draft is cleared, and an edit keeps its
    // original id and createdAt.
    WorkshopScaffold(
        title = "场馆票工坊",
        record = rec,
        onBack = onBack,
        onSave = {
            val missing = kind.fields.filter { it.req && vals[it.k].isNullOrBlank() }
            if (missing.isNotEmpty()) { error = "请先填写" + missing.joinToString("、") { it.label } }
            else { error = null; clearDraft(); onSave(rec.copy(id = editing?.id ?: newTicketId(), createdAt = editing?.createdAt ?: System.currentTimeMillis())) }
        },
        saveLabel = if (editing == null) "存入珍藏册" else "保存修改",
        recordLabel = editing?.ticketNo.orEmpty().ifBlank { "待生成" },
        isEditing = editing != null,
        faceMeta = "票面 · ${kind.styles.firstOrNull { it.first == style }?.second ?: ""}",
        errorText = error,
        kind = { KindChips(VENUE_KINDS.map { it.label }, kind.label) { l -> VENUE_KINDS.first { it.label == l }.let { kind = it; style = it.defaultStyle; error = null } } },
        style = { StylePicker("票面样式", kind.styles, style) { style = it } },
        form = {
            if (draftNotice) WsDraftNotice { reset() }
            WsSection("01", kind.title, "必填 ${kind.fields.count { it.req }} 项")
            WsCard("票面字段") {
                // Face fields are grouped into rows by venueRows. Editing a face cell also clears
                // the error message.
                venueRows(kind.fields).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            // Suggestions are passed only to the scenic title cell, and every
                            // other cell gets an empty list. Picking a scenic overwrites the city
                            // with that scenic's city when it is non-blank.
                            VenueCell(f, vals[f.k].orEmpty(), { vals[f.k] = it; error = null }, if (kind.mode == "scenic" && f.k == "title") scenics else emptyList()) { n ->
                                // 选中景区后带出所在城市
                                scenics.firstOrNull { it.name == n }?.city?.takeIf { it.isNotBlank() }?.let { vals["city"] = it }
                            }
                        }
                    }
                }
            }
            WsSection("02", "海报", posterNote.value)
            posterUrl.value?.let { url ->
                val bmp = poster.value ?: remember(url) { decodeDataUrl(url) }
                // If the stored data URL cannot be decoded, no image is drawn, but posterUrl is
                // kept and still saved.
                if (bmp != null) {
                    Image(bmp, "海报", Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(Radii.r3)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.height(Space.s3))
                }
            }
            WsUpload("从相册选海报", "JPG / PNG · 印在票面背景", onClick = { posterLauncher.launch("image/*") })
            if (kind.mode == "movie") {
                // Shown only for the movie kind. A blank title sets an error instead of starting a
                // lookup.
                JddButton(
                    "按片名查海报",
                    onClick = {
                        val title = vals["title"].orEmpty().trim()
                        if (title.isEmpty()) { error = "请先填写影片" }
                        else if (!posterBusy.value) {
                            // The busy flag is raised on the main thread before launching. The
                            // flag, the bitmap, the URL and the note holder are all handed to
                            // fetchPosterInto.
                            posterBusy.value = true
                            scope.launch(Dispatchers.Main) { fetchPosterInto(ctx, aiStore, title, posterBusy, poster, posterUrl, posterNote) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = Space.s3),
                    variant = ButtonVariant.Secondary,
                    loading = posterBusy.value,
                )
            }
            WsSection("03", "入册信息", "")
            WsFoldCard("入册信息", "已填 $filledDetail / ${kind.details.size}") {
                // Detail cells get no suggestions and a no-op onPick. Unlike face cells, they do
                // not clear the error message.
                venueRows(kind.details).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            VenueCell(f, vals[f.k].orEmpty(), { vals[f.k] = it }, emptyList()) {}
                        }
                    }
                }
            }
        },
    )
}

/** span2 的字段独占一行，其余两两一行。 */
private fun venueRows(fields: List<VenueField>): List<List<VenueField>> {
    // Walks the fields in order, and pending holds a half-width field still waiting for a partner.
    // Movie face fields become [title], [cinema], [hall, seat], [date, time], [price, city].
    val rows = mutableListOf<List<VenueField>>()
    var pending: VenueField? = null
    for (f in fields) {
        // A full-width field first flushes any waiting field as a one-cell row, which keeps the
        // order. Scenic details give [entrance, validity], [orderNo, channel], [inclusions],
        // [refundRule], [note].
        if (f.span2) { pending?.let { rows.add(listOf(it)) }; pending = null; rows.add(listOf(f)) }
        else if (pending == null) pending = f
        else { rows.add(listOf(pending, f)); pending = null }
    }
    // An odd half-width field left at the end gets a row of its own.
    pending?.let { rows.add(listOf(it)) }
    return rows
}

/** 场馆票单元格：景区名带候选，有 opts 的是下拉，其余按字段类型。 */
@Composable
private fun RowScope.VenueCell(f: VenueField, value: String, onChange: (String) -> Unit, suggest: List<FuzzyItem>, onPick: (String) -> Unit) {
    // The order of checks decides the cell type. Suggestions win first, so the scenic title
    // becomes a suggest cell. Options come before the field type, so a field with opts is always a
    // combo.
    when {
        suggest.isNotEmpty() -> WsSuggest(f.label, value, onChange, suggest, f.ph, f.req, onPick = onPick, matcher = Fuzzy::matchScenics)
        f.opts != null -> WsCombo(f.label, value, f.opts, onChange, f.ph.ifEmpty { "请选择" })
        f.type == RoadType.Date -> WsDate(f.label, value, onChange, f.req)
        f.type == RoadType.Time -> WsTime(f.label, value, onChange)
        // Number cells keep only digits and '.', so typing "¥45.5元" stores "45.5". Minus signs and
        // commas are dropped.
        f.type == RoadType.Number -> WsText(f.label, value, { onChange(it.filter { c -> c.isDigit() || c == '.' }) }, f.ph, f.mono, f.req, KeyboardType.Decimal)
        else -> WsText(f.label, value, onChange, f.ph, f.mono, f.req)
    }
}

/** 存档里的海报 data URL → 位图；解不出时为 null。 */
private fun decodeDataUrl(url: String): ImageBitmap? = runCatching {
    // substringAfter(',') drops the "data:…;base64," header, and a string with no comma is decoded
    // whole. Bad Base64 throws and is caught by runCatching, while bytes that are not an image
    // make decodeByteArray return null.
    val bytes = android.util.Base64.decode(url.substringAfter(','), android.util.Base64.DEFAULT)
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/** 表单 → 预览记录（id "preview"，存入时换成新 id）；空值记为 null。 */
private fun venueRecord(kind: VenueKind, style: String, vals: Map<String, String>, poster: String?): TicketRecord {
    // 只取当前票种的字段，切换票种后别的票种留下的值不进记录
    val keys = (kind.fields + kind.details).map { it.k }.toSet()
    // Returns null when the key is not a field of the current kind, when it is absent, or when it
    // is blank. For example, a "cinema" value left from the movie kind is ignored for a concert.
    fun s(k: String) = vals[k]?.takeIf { k in keys }?.ifBlank { null }
    // The form's "time" becomes dep. Count is parsed as a double and then truncated, so "2.0" and
    // "2.7" both give 2.
    return TicketRecord(
        "preview", 2, kind.label, kind.mode,
        date = s("date"), dep = s("time"), price = s("price")?.toDoubleOrNull(), note = s("note"), title = s("title"), city = s("city"),
        seat = s("seat"), venue = s("venue"), cinema = s("cinema"), hall = s("hall"), zone = s("zone"), count = s("count")?.toDoubleOrNull()?.toInt(),
        entrance = s("entrance"), ticketCode = s("ticketCode"), format = s("format"), language = s("language"),
        serviceFee = s("serviceFee")?.toDoubleOrNull(), channel = s("channel"), orderNo = s("orderNo"), tier = s("tier"),
        ticketFormat = s("ticketFormat"), attendee = s("attendee"), session = s("session"), ticketType = s("ticketType"),
        entrySlot = s("entrySlot"), validity = s("validity"), refundRule = s("refundRule"), inclusions = s("inclusions"),
        poster = poster, faceStyle = style,
    )
}
