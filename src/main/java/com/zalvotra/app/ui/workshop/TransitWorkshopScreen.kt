/*
 * Builds the Compose form that creates or edits one transit ticket: bus, metro, taxi, coach or
 * ferry. A per-mode field table decides which inputs appear, and every input is kept as a string
 * in one state map, `vals`, keyed by field key. The map is seeded from the record being edited or
 * from a saved draft. Each recomposition turns it into a preview record with roadRecord. On save,
 * the screen checks the start and end points, calls the draft-clearing function returned by
 * PersistWorkshopDraft, and passes a copy with a real id and creation time to onSave.
 */
package com.zalvotra.app.ui.workshop

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.data.Metro
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.data.newTicketId
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.jddShadow
import org.json.JSONObject
import java.time.LocalDate

/**
 * Each mode holds a label, a mode key, template pairs of id and name (the empty id is the default
 * "经典"), its face fields and a hint. List order matters: KindChips shows the modes in this order,
 * and index 1 (metro) is the fallback initial mode.
 */
private val ROAD_MODES = listOf(
    RoadMode("公交", "bus", listOf("" to "经典", "b1" to "热敏条", "b2" to "打孔票", "b3" to "通关卡", "b4" to "扫码票"), listOf(
        RoadField("city", "城市", "如 杭州", true),
        RoadField("line", "线路号", "如 12路 / BRT1 / 夜3", true),
        RoadField("from", "起点站", "如 火车站东广场", true),
        RoadField("to", "终点站", "如 汽车南站", true),
        RoadField("date", "乘车日期", type = RoadType.Date),
        RoadField("time", "乘车时间", type = RoadType.Time),
        RoadField("price", "票价（元）", "如 2", mono = true, type = RoadType.Number),
    ), "城市 + 线路 + 起点与终点四项齐全才能入册，缺一项会在提交时被拦下。"),
    RoadMode("地铁", "metro", listOf("" to "经典", "m1" to "单程票", "m2" to "闸机证", "m3" to "通卡", "m4" to "通票"), listOf(
        RoadField("city", "城市", "如 杭州", true),
        RoadField("line", "线路", "如 1号线", true),
        RoadField("from", "进站车站", "如 龙翔桥", true),
        RoadField("to", "出站车站", "如 武林广场", true),
        RoadField("date", "乘车日期", type = RoadType.Date),
        RoadField("time", "乘车时间", type = RoadType.Time),
        RoadField("price", "票价（元）", "如 4", mono = true, type = RoadType.Number),
    ), "城市 + 线路 + 起点与终点四项齐全才能入册，缺一项会在提交时被拦下。"),
    RoadMode("出租车", "taxi", listOf("" to "经典", "t1" to "发票条", "t2" to "行程单", "t3" to "灯牌", "t4" to "小票"), listOf(
        RoadField("city", "城市", "如 上海"),
        RoadField("from", "上车地点", "如 虹桥机场 T2", true),
        RoadField("to", "下车地点", "如 南京西路 88 号", true),
        RoadField("date", "乘车日期", type = RoadType.Date),
        RoadField("time", "上车时间", type = RoadType.Time),
        RoadField("price", "金额（元）", "如 48.5", mono = true, type = RoadType.Number),
        RoadField("receipt", "发票号", "选填"),
    ), "出租车只需上车地点与下车地点，发票号选填。"),
    RoadMode("客运", "coach", listOf("" to "经典", "c1" to "班车票", "c2" to "极简卡", "c3" to "复写票", "c4" to "快巴票"), listOf(
        RoadField("city", "城市", "如 杭州", true),
        RoadField("line", "班次", "如 K102"),
        RoadField("from", "起点站", "如 杭州汽车北站", true),
        RoadField("to", "终点站", "如 上海长途客运总站", true),
        RoadField("date", "乘车日期", type = RoadType.Date),
        RoadField("time", "发车时间", type = RoadType.Time),
        RoadField("price", "票价（元）", "如 88", mono = true, type = RoadType.Number),
        RoadField("seat", "座位号", "如 18座（选填）"),
    ), "城市 + 线路 + 起点与终点四项齐全才能入册，缺一项会在提交时被拦下。"),
    RoadMode("船", "ferry", listOf("" to "经典", "s1" to "横版票", "s2" to "红头票", "s3" to "房卡", "s4" to "线稿票"), listOf(
        RoadField("ship", "船名", "如 渤海明珠", true),
        RoadField("line", "航次", "如 0327 航次"),
        RoadField("from", "出发港", "如 大连港客运站", true),
        RoadField("to", "到达港", "如 烟台港客运站", true),
        RoadField("date", "乘船日期", type = RoadType.Date),
        RoadField("time", "开船时间", type = RoadType.Time),
        RoadField("price", "票价（元）", "如 180", mono = true, type = RoadType.Number),
        RoadField("seat", "舱位 / 铺位", "如 二等B · 12 号铺"),
    ), "船票需填船名与出发 / 到达港；舱位铺位印在票面右下。"),
)

/**
 * Detail fields shared by every mode. roadRecord reads them with s() whatever the mode, so they
 * survive a mode switch.
 */
private val ROAD_DETAILS = listOf(
    RoadField("arrTime", "到达时间", type = RoadType.Time),
    RoadField("km", "里程（km）", mono = true, type = RoadType.Number),
    RoadField("plate", "车牌号", "如 京A·12345"),
    RoadField("vehicleNo", "车辆编号", "如 客二-0837"),
    RoadField("model", "车型 / 品牌", "如 比亚迪 K8"),
    RoadField("arrival", "到站情况"),
    RoadField("dev", "偏差（分钟）", "+2 / -1", mono = true, type = RoadType.Number),
    RoadField("via", "经由线路", "如 经停 复兴门"),
    RoadField("note", "备注补充", "如 与同事同行"),
)

/**
 * The only options offered by the arrival-status combo in RoadDetailCell.
 */
private val ROAD_ARRIVAL = listOf("准点", "早到", "晚到")

/**
 * Matches the record's kind against a mode label first, then its mode key against RoadMode.mode. A
 * null record yields null, so the caller falls back to the draft or to metro.
 */
private fun roadModeOf(r: TicketRecord?): RoadMode? =
    if (r == null) null else ROAD_MODES.firstOrNull { it.label == r.kind } ?: ROAD_MODES.firstOrNull { it.mode == r.mode }

/**
 * Returns the id only when this mode offers it, otherwise "" (the classic template); for example,
 * "m2" checked against the bus mode gives "".
 */
private fun roadStyle(mode: RoadMode, id: String?): String = mode.styles.firstOrNull { it.first == id }?.first ?: ""

/** 把 train 里形如 「地铁 1号线」→「1号线」。 */
private fun stripKindPrefix(train: String?, ship: String?): String =
    train?.replace(Regex("^(公交|地铁|客运|出租车|长途)\\s*"), "")?.let { s ->
        // 船：去掉船名前缀
        ship?.let { sh -> if (sh.isNotBlank() && s.startsWith("$sh ")) s.removePrefix("$sh ") else s } ?: s
    } ?: ""

/**
 * With editing null the screen starts a new ticket and may restore a draft; records only feed the
 * non-metro suggestion lists.
 */
@Composable
fun TransitWorkshopScreen(onBack: () -> Unit, onSave: (TicketRecord) -> Unit, editing: TicketRecord? = null, records: List<TicketRecord> = emptyList()) {
    // 候选词：清单里已有交通票的城市、线路、起点与终点
    val fuzzyItems = remember(records) {
        val trainKinds = ROAD_MODES.map { it.label }.toSet()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<FuzzyItem>()
        // Only records whose kind is one of the mode labels count. The shared `seen` set removes
        // duplicates across city, line, from and to, so "杭州" from two records is offered once, and
        // blank values are skipped.
        records.asSequence().filter { it.kind in trainKinds }.forEach { r ->
            listOf(r.city.orEmpty(), stripKindPrefix(r.train, r.ship), r.from.orEmpty(), r.to.orEmpty())
                .forEach { v -> if (v.isNotBlank() && seen.add(v)) out.add(FuzzyItem(v, "", "")) }
        }
        out
    }
    val ctx = LocalContext.current
    // A draft is loaded only for a new ticket; keying on editing?.id reloads it when the edited
    // record changes.
    val draft = remember(editing?.id) { if (editing == null) WorkshopDraft.load(ctx, "transit") else null }
    // The mode comes from the edited record first, then the draft's modeLabel, and finally
    // ROAD_MODES[1].
    val initialMode = remember(editing?.id) { roadModeOf(editing) ?: draft?.optString("modeLabel")?.let { l -> ROAD_MODES.firstOrNull { it.label == l } } ?: ROAD_MODES[1] }
    var mode by remember { mutableStateOf(initialMode) }
    // The style follows the same precedence, and any id the chosen mode lacks collapses to "".
    var style by remember { mutableStateOf(roadStyle(initialMode, editing?.faceStyle ?: draft?.optString("style"))) }
    var error by remember { mutableStateOf<String?>(null) }

    // Since the draft is null whenever editing is set, the map is filled from one source or the
    // other. The date is then defaulted to today if still absent.
    val vals = remember {
        mutableStateMapOf<String, String>().apply {
            if (editing != null) {
                put("city", editing.city.orEmpty())
                put("line", stripKindPrefix(editing.train, editing.ship))
                put("ship", editing.ship.orEmpty())
                put("from", editing.from.orEmpty())
                put("to", editing.to.orEmpty())
                put("date", editing.date.orEmpty())
                put("time", editing.dep.orEmpty())
                put("price", numberText(editing.price))
                put("seat", editing.seat.orEmpty())
                put("receipt", editing.invoiceNo.orEmpty())
                put("arrTime", editing.arr.orEmpty())
                put("km", numberText(editing.km))
                // These key-to-field pairings (plate↔tail, vehicleNo↔emu, receipt↔invoiceNo,
                // time↔dep) must mirror roadRecord, or edited values would move between fields on
                // save.
                put("plate", editing.tail.orEmpty())
                put("vehicleNo", editing.emu.orEmpty())
                put("model", editing.model.orEmpty())
                put("arrival", editing.status.orEmpty())
                // A whole-number deviation is shown without a decimal part: 2.0 becomes "2", while
                // 1.5 stays "1.5".
                put("dev", editing.deviation?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else "$it" }.orEmpty())
                put("via", editing.via.orEmpty())
                put("note", editing.note.orEmpty())
            }
            draft?.let { d ->
                d.keys().forEach { fk -> val s = d.optString(fk); if (s.isNotEmpty() && fk != "modeLabel" && fk != "style") put(fk, s) }
            }
            putIfAbsent("date", LocalDate.now().toString())
        }
    }
    var draftNotice by remember {
        // The notice appears only if the draft holds a location-like value; a draft with just a
        // date or price stays silent.
        mutableStateOf(draft != null && listOf("from", "to", "line", "city", "ship").any { draft.optString(it).isNotBlank() })
    }
    // Clearing keeps today's date so the required date field is never left empty, and it also
    // hides the draft notice.
    fun reset() { vals.clear(); vals["date"] = LocalDate.now().toString(); error = null; draftNotice = false }
    // Rebuilt on every recomposition, so the preview always follows the current inputs.
    val rec = roadRecord(mode, style, vals)
    // Feeds the fold card header; for example, with km and note filled it reads "已填 2 / 9".
    val filledDetail = ROAD_DETAILS.count { !vals[it.k].isNullOrBlank() }

    // The JSON snapshot is rebuilt on each composition from the mode label, the style and every
    // entry in vals.
    val clearDraft = PersistWorkshopDraft("transit", editing == null, JSONObject().apply { put("modeLabel", mode.label); put("style", style); vals.forEach { (k, v) -> put(k, v) } })

    WorkshopScaffold(
        title = "交通票据工坊",
        record = rec,
        onBack = onBack,
        onSave = {
            if (vals["from"].isNullOrBlank() || vals["to"].isNullOrBlank()) { error = "请先填写起点与终点" }
            else { error = null; clearDraft(); onSave(rec.copy(id = editing?.id ?: newTicketId(), createdAt = if (editing != null && editing.createdAt != null) editing.createdAt else System.currentTimeMillis())) }
        },
        saveLabel = if (editing == null) "存入珍藏册" else "保存修改",
        recordLabel = editing?.ticketNo.orEmpty().ifBlank { "待生成" },
        isEditing = editing != null,
        faceMeta = "配色 · ${mode.styles.firstOrNull { it.first == style }?.second ?: "经典"}",
        errorText = error,
        kind = { KindChips(ROAD_MODES.map { it.label }, mode.label) { l -> ROAD_MODES.first { it.label == l }.let { mode = it; style = it.styles.first().first; error = null } } },
        style = { StylePicker("票面模板", mode.styles, style) { style = it } },
        form = {
            if (draftNotice) WsDraftNotice { reset() }
            WsSection("01", "${mode.label}票面", "必填 ${mode.fields.count { it.req }} 项")
            WsCard("票面字段") {
                // Fields go two per row; for example, bus has 7 fields, giving 4 rows. The last
                // row has one cell, and the spacer below keeps that cell at half width.
                mode.fields.chunked(2).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            // Only metro gets linked suggestions; every other mode shares
                            // fuzzyItems.
                            val useFuzzy = mode.mode == "metro"
                            // 候选来源：地铁按已选城市 / 线路联动取候选，并用 contains 匹配；其余用清单里已有的值。
                            val src = if (useFuzzy) metroSuggest(ctx, f.k, vals["city"].orEmpty(), vals["line"].orEmpty()) else fuzzyItems
                            RoadCell(this, f, vals[f.k].orEmpty(), { vals[f.k] = it; error = null }, src, useFuzzy)
                        }
                        if (p.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                WsHint(mode.hint)
            }
            WsSection("02", "入册信息", "")
            WsFoldCard("入册信息", "已填 $filledDetail / ${ROAD_DETAILS.size}") {
                // The 9 detail fields make 5 rows, and the last row is padded the same way as
                // above.
                ROAD_DETAILS.chunked(2).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            RoadDetailCell(this, f, vals[f.k].orEmpty()) { vals[f.k] = it }
                        }
                        if (p.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                WsHint("到站情况（准点 / 早到 / 晚到）与偏差分钟写进账本统计；车牌 / 车辆编号仅对出租、客运、公交有意义。")
            }
            Row2("导出图片", "清空重填", { Toast.makeText(ctx, "先存入珍藏册，再在记录详情页导出图片", Toast.LENGTH_SHORT).show() }, ::reset)
            WsNote("票种切换后字段跟着换；起点与终点为空时「存入珍藏册」会被拦下。")
        },
    )
}

/**
 * s() turns a missing or blank value into null, and m() also returns null for keys outside the
 * mode's fields. For example, a seat typed under coach is left out of a metro record. Numbers that
 * fail to parse, such as "4.5.1", become null. The "preview" id is replaced on save.
 */
private fun roadRecord(mode: RoadMode, style: String, vals: Map<String, String>): TicketRecord {
    fun s(k: String) = vals[k]?.ifBlank { null }
    fun m(k: String) = if (mode.fields.any { it.k == k }) s(k) else null
    return TicketRecord(
        "preview", 2, mode.label, mode.mode,
        date = s("date"), dep = s("time"), arr = s("arrTime"), price = s("price")?.toDoubleOrNull(), km = s("km")?.toDoubleOrNull(),
        status = s("arrival"), note = s("note"),
        train = m("line"), from = s("from"), to = s("to"), city = m("city"), seat = m("seat"), model = s("model"), deviation = s("dev")?.toDoubleOrNull(),
        ship = m("ship"), via = s("via"), invoiceNo = m("receipt"), tail = s("plate"), emu = s("vehicleNo"),
        faceStyle = style,
    )
}

/**
 * The selected chip gets a shadow, a blueDeep background and white text. With five or more labels,
 * as with ROAD_MODES, the letter spacing tightens from 1.04sp to 0.26sp so each label fits on one
 * line.
 */
@Composable
internal fun KindChips(labels: List<String>, selected: String, onPick: (String) -> Unit) {
    val c = Jdd.colors
    Row(
        Modifier.fillMaxWidth().padding(bottom = 18.dp).clip(RoundedCornerShape(13.dp)).background(c.bg).border(1.dp, c.line, RoundedCornerShape(13.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
    ) {
        labels.forEach { l ->
            val sel = l == selected
            Box(
                Modifier.weight(1f).height(34.dp).then(if (sel) Modifier.jddShadow(Elev.e1, RoundedCornerShape(9.dp)) else Modifier).clip(RoundedCornerShape(9.dp)).background(if (sel) c.blueDeep else Color.Transparent).clickable { onPick(l) },
                contentAlignment = Alignment.Center,
            ) { Text(l, color = if (sel) Color.White else c.text3, letterSpacing = (if (labels.size >= 5) 0.26 else 1.04).sp, maxLines = 1, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold)) }
        }
    }
}

@Composable
private fun RoadCell(scope: RowScope, f: RoadField, value: String, onChange: (String) -> Unit, suggest: List<FuzzyItem> = emptyList(), matchNames: Boolean = false) {
    // A suggestion box is used only for text fields keyed line, city, from or to that have a
    // non-empty list. Metro passes matchNames, which selects Fuzzy::matchContains; otherwise the
    // matcher is null. The early return skips the plain input.
    if (f.type == RoadType.Text && f.k in setOf("line", "city", "from", "to") && suggest.isNotEmpty()) {
        scope.WsSuggest(f.label, value, onChange, suggest, f.ph, f.req, matcher = if (matchNames) Fuzzy::matchContains else null); return
    }
    when (f.type) {
        RoadType.Date -> scope.WsDate(f.label, value, onChange, f.req)
        RoadType.Time -> scope.WsTime(f.label, value, onChange)
        // Keystrokes are reduced to digits, '.', '-' and '+'; for example, "约4.5元" becomes "4.5",
        // and "+2" survives for the deviation field.
        RoadType.Number -> scope.WsText(f.label, value, { onChange(it.filter { c -> c.isDigit() || c == '.' || c == '-' || c == '+' }) }, f.ph, f.mono, required = f.req, keyboardType = KeyboardType.Decimal)
        RoadType.Text -> scope.WsText(f.label, value, onChange, f.ph, f.mono, required = f.req)
    }
}

/** 给定地铁字段 + 已选城市/线路，取联动候选。 */
private fun metroSuggest(ctx: android.content.Context, key: String, city: String, line: String): List<FuzzyItem> = when (key) {
    "from", "to" -> Metro.stations(ctx, city, line).map { FuzzyItem(it, "", "") }
    "line" -> Metro.linesOf(ctx, city).map { FuzzyItem(it.name, "", "") }
    "city" -> Metro.cities(ctx).map { FuzzyItem(it, "", "") }
    else -> emptyList()
}

/** 入册细节单元格：到站情况 → 下拉；其余按字段类型。 */
@Composable
private fun RoadDetailCell(scope: RowScope, f: RoadField, value: String, onChange: (String) -> Unit) {
    // Arrival status is limited to ROAD_ARRIVAL. Other detail fields go through RoadCell without
    // suggestions, so they always render as plain inputs.
    when (f.k) {
        "arrival" -> scope.WsCombo(f.label, value, ROAD_ARRIVAL, onChange, "请选择")
        else -> RoadCell(scope, f, value, onChange)
    }
}

@Composable
private fun Row2(a: String, b: String, onA: () -> Unit, onB: () -> Unit) {
    // Two buttons of equal weight with a 10dp gap; the spacer after the row separates it from the
    // note below.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        JddButton(a, onA, Modifier.weight(1f), ButtonVariant.Secondary)
        Spacer(Modifier.width(10.dp))
        JddButton(b, onB, Modifier.weight(1f), ButtonVariant.Secondary)
    }
    Spacer(Modifier.height(Space.s3))
}

/**
 * Small full-width caption text in text3 color, with a fixed 16sp line height.
 */
@Composable private fun WsNote(t: String) = Text(t, modifier = Modifier.fillMaxWidth(), color = Jdd.colors.text3, lineHeight = 16.sp, style = Jdd.type.caption)
