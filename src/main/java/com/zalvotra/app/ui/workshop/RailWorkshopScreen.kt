package com.zalvotra.app.ui.workshop

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.TicketTextParse
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.data.newTicketId
import com.zalvotra.app.ui.theme.Jdd
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 火车票的 8 套票面（高铁 / 普速）
private val RAIL_STYLES = listOf(
    "blue" to "蓝色磁卡", "red" to "红色软纸", "blueMag" to "蓝磁 · 大字", "redPaper" to "红纸 · 普速",
    "e" to "电子客票", "invoice" to "报销凭证", "card" to "硬板票", "emu" to "动车组纪念",
)

private val RAIL_CLASSES = listOf("商务座", "特等座", "一等座", "二等座", "软卧", "动卧", "硬卧", "软座", "硬座", "无座")

private val RAIL_MARKS = listOf("学", "网", "惠", "孩")

private val RAIL_FIELDS = listOf(
    RoadField("train", "车次", "如 G101", true, mono = true),
    RoadField("date", "乘车日期", type = RoadType.Date),
    RoadField("from", "出发站", "如 北京南", true),
    RoadField("to", "到达站", "如 上海虹桥", true),
    RoadField("dep", "开车时间", type = RoadType.Time),
    RoadField("arr", "到达时间", type = RoadType.Time),
    RoadField("carriage", "车厢", "如 06车"),
    RoadField("seat", "座位号", "如 12A / 018下铺"),
    RoadField("seatClass", "席别", "请选择"),
    RoadField("price", "票价（元）", "如 553", mono = true, type = RoadType.Number),
)

private val RAIL_DETAILS = listOf(
    RoadField("name", "乘客姓名", "如 陈星野"),
    RoadField("idNo", "证件号", "如 1101011990****4512", mono = true),
    RoadField("ticketNo", "票号", "如 E120000274", mono = true),
    RoadField("gate", "检票口", "如 2A"),
    RoadField("km", "里程（km）", mono = true, type = RoadType.Number),
    RoadField("machineNo", "取票机号", mono = true),
    RoadField("marks", "票面标记", "学 / 网 / 惠 / 孩"),
    RoadField("note", "备注补充", "如 出差返程"),
)

/** 解析结果里的标记（学生 / 网购 / 折扣 / 儿童）拼成票面标记。 */
private fun railMarks(p: TicketTextParse.ParsedTicket): String =
    listOf(p.flagStudent to "学", p.flagOnline to "网", p.flagDiscount to "惠", p.flagChild to "孩")
        .filter { it.first }.joinToString("") { it.second }

/** 把 PDF / AI 解析出的车票填进表单；解析不到的字段保留原值。 */
private fun fillRail(vals: MutableMap<String, String>, p: TicketTextParse.ParsedTicket) {
    listOf(
        "train" to p.trainNo, "from" to p.startStation, "to" to p.endStation, "date" to p.date, "dep" to p.time,
        "carriage" to p.carriageNo, "seat" to p.seatNo, "seatClass" to p.seatClass, "name" to p.name,
        "idNo" to p.identity, "ticketNo" to p.ticketNo, "price" to p.price, "gate" to p.checkinRoom,
        "machineNo" to p.ticketMachineId, "marks" to railMarks(p),
    ).forEach { (k, v) -> if (!v.isNullOrBlank()) vals[k] = v }
}

/** 火车票工坊：新建或编辑一张火车票，可从 12306 电子客票 / 发票 PDF 导入。 */
@Composable
fun RailWorkshopScreen(onBack: () -> Unit, onSave: (TicketRecord) -> Unit, editing: TicketRecord? = null) {
    val ctx = LocalContext.current
    val stations = remember { Fuzzy.stations(ctx) }
    // 新建时读取未保存的草稿；编辑存档时不读
    val draft = remember(editing?.id) { if (editing == null) WorkshopDraft.load(ctx, WorkshopDraft.RAIL) else null }
    var style by remember { mutableStateOf(RAIL_STYLES.firstOrNull { it.first == (editing?.faceStyle ?: draft?.optString("style")) }?.first ?: "blue") }
    var error by remember { mutableStateOf<String?>(null) }
    val vals = remember {
        mutableStateMapOf<String, String>().apply {
            if (editing != null) {
                put("train", editing.train.orEmpty()); put("date", editing.date.orEmpty())
                put("from", editing.from.orEmpty()); put("to", editing.to.orEmpty())
                put("dep", editing.dep.orEmpty()); put("arr", editing.arr.orEmpty())
                put("carriage", editing.carriage.orEmpty()); put("seat", editing.seat.orEmpty())
                put("seatClass", editing.seatClass.orEmpty()); put("price", numberText(editing.price))
                put("name", editing.name.orEmpty()); put("idNo", editing.idNo.orEmpty())
                put("ticketNo", editing.ticketNo.orEmpty()); put("gate", editing.gate.orEmpty())
                put("km", numberText(editing.km)); put("machineNo", editing.machineNo.orEmpty())
                put("marks", editing.marks.orEmpty()); put("note", editing.note.orEmpty())
            }
            draft?.let { d -> d.keys().forEach { k -> val s = d.optString(k); if (s.isNotEmpty() && k != "style") put(k, s) } }
            putIfAbsent("date", LocalDate.now().toString())
        }
    }
    var draftNotice by remember { mutableStateOf(draft != null && listOf("train", "from", "to", "name").any { draft.optString(it).isNotBlank() }) }
    fun reset() { vals.clear(); vals["date"] = LocalDate.now().toString(); error = null; draftNotice = false }

    // PDF 导入：本地提取文字解析，解析不出时首页转图交给 AI 识别
    val scope = rememberCoroutineScope()
    val aiStore = remember { AiConfigStore(ctx) }
    var importing by remember { mutableStateOf(false) }
    var imported by remember { mutableStateOf<RailImportItem?>(null) }
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || importing) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.Main) {
            importing = true
            try {
                val parsed = withContext(Dispatchers.IO) { parsedPdfTicket(ctx, uri, aiStore) }
                if (parsed == null || !parsed.hasAnything) {
                    Toast.makeText(ctx, "没有从 PDF 里读出车票信息，请换一份 12306 电子客票或发票", Toast.LENGTH_LONG).show()
                } else {
                    fillRail(vals, parsed)
                    error = null
                    val got = listOfNotNull(parsed.trainNo, parsed.startStation, parsed.endStation, parsed.date).joinToString(" ")
                    imported = RailImportItem(uri.lastPathSegment ?: "PDF", parsed, got)
                }
            } catch (e: Exception) {
                Toast.makeText(ctx, "导入失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_LONG).show()
            } finally {
                importing = false
            }
        }
    }

    val rec = railRecord(style, vals)
    val filledDetail = RAIL_DETAILS.count { !vals[it.k].isNullOrBlank() }
    val clearDraft = PersistWorkshopDraft(WorkshopDraft.RAIL, editing == null, JSONObject().apply { put("style", style); vals.forEach { (k, v) -> put(k, v) } })

    WorkshopScaffold(
        title = "火车票工坊",
        record = rec,
        onBack = onBack,
        onSave = {
            if (vals["train"].isNullOrBlank() || vals["from"].isNullOrBlank() || vals["to"].isNullOrBlank()) { error = "请先填写车次与出发 / 到达站" }
            else { error = null; clearDraft(); onSave(rec.copy(id = editing?.id ?: newTicketId(), createdAt = editing?.createdAt ?: System.currentTimeMillis())) }
        },
        saveLabel = if (editing == null) "存入珍藏册" else "保存修改",
        recordLabel = editing?.ticketNo.orEmpty().ifBlank { "待生成" },
        isEditing = editing != null,
        faceMeta = "票面 · ${RAIL_STYLES.firstOrNull { it.first == style }?.second ?: "蓝色磁卡"}",
        errorText = error,
        style = { StylePicker("票面样式 · 8 套", RAIL_STYLES, style) { style = it } },
        form = {
            if (draftNotice) WsDraftNotice { reset() }
            if (importing) {
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Jdd.colors.blueDeep, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在读取车票 PDF…", color = Jdd.colors.text2, style = Jdd.type.caption)
                }
            }
            WsUpload("导入 12306 电子客票 / 发票 PDF", "本地提取文字；读不出时用 AI 识别首页（需联网）", onClick = { pdfLauncher.launch("application/pdf") })
            imported?.let { WsHint("已导入 ${it.label}：${it.raw}") }
            WsSection("01", "车次 · 座位", "必填 ${RAIL_FIELDS.count { it.req }} 项")
            WsCard("票面字段") {
                RAIL_FIELDS.chunked(2).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            RailCell(f, vals[f.k].orEmpty(), { vals[f.k] = it; error = null }, stations)
                        }
                    }
                }
                WsHint("车次 + 出发站 + 到达站齐全才能入册；席别可从列表选。")
            }
            WsSection("02", "乘客 · 票号", "")
            WsFoldCard("乘客与票号", "已填 $filledDetail / ${RAIL_DETAILS.size}") {
                RAIL_DETAILS.chunked(2).forEach { p ->
                    WsRow {
                        p.forEachIndexed { idx, f ->
                            if (idx > 0) WsDivider()
                            RailCell(f, vals[f.k].orEmpty(), { vals[f.k] = it }, stations)
                        }
                    }
                }
                WsHint("证件号只印在票面，打码与否按你填写的样子。")
            }
        },
    )
}

/** 火车票单元格：站名带候选，席别 / 标记是下拉，其余按字段类型。 */
@Composable
private fun RowScope.RailCell(f: RoadField, value: String, onChange: (String) -> Unit, stations: List<FuzzyItem>) {
    when {
        (f.k == "from" || f.k == "to") && stations.isNotEmpty() -> WsSuggest(f.label, value, onChange, stations, f.ph, f.req)
        f.k == "seatClass" -> WsCombo(f.label, value, RAIL_CLASSES, onChange, f.ph)
        f.k == "marks" -> WsCombo(f.label, value, RAIL_MARKS, onChange, f.ph)
        f.type == RoadType.Date -> WsDate(f.label, value, onChange, f.req)
        f.type == RoadType.Time -> WsTime(f.label, value, onChange)
        f.type == RoadType.Number -> WsText(f.label, value, { onChange(it.filter { c -> c.isDigit() || c == '.' }) }, f.ph, f.mono, f.req, KeyboardType.Decimal)
        else -> WsText(f.label, value, onChange, f.ph, f.mono, f.req)
    }
}

/** 表单 → 预览记录（id "preview"，存入时换成新 id）；空值记为 null。 */
private fun railRecord(style: String, vals: Map<String, String>): TicketRecord {
    fun s(k: String) = vals[k]?.ifBlank { null }
    return TicketRecord(
        "preview", 2, "火车", "train",
        date = s("date"), dep = s("dep"), arr = s("arr"), price = s("price")?.toDoubleOrNull(), km = s("km")?.toDoubleOrNull(),
        note = s("note"), train = s("train"), from = s("from"), to = s("to"), name = s("name"),
        seatClass = s("seatClass"), seat = s("seat"), carriage = s("carriage"), gate = s("gate"),
        ticketNo = s("ticketNo"), idNo = s("idNo"), machineNo = s("machineNo"), marks = s("marks"),
        faceStyle = style,
    )
}
