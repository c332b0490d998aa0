package com.zalvotra.app.ui.workshop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.WorkshopDraft
import java.time.LocalDate
import org.json.JSONObject

/** 登机牌工坊：新建或编辑一张登机牌，表单态随草稿保存。 */
@Composable
fun FlightWorkshopScreen(
    onBack: () -> Unit,
    onSave: (TicketRecord) -> Unit,
    editing: TicketRecord? = null,
) {
    val ctx = LocalContext.current
    // 机场 / 城市数据集（解析一次后缓存）
    val airports = remember { Fuzzy.airports(ctx) }
    val cities = remember { Fuzzy.cities(ctx) }
    // 去掉字符串中的空格
    fun strip(s: String) = s.replace(" ", "")
    // 新建时读取未保存的草稿；编辑存档时不读
    val draft = remember(editing?.id) { if (editing == null) WorkshopDraft.load(ctx, "flight") else null }
    // 登机牌工坊的字段：优先取存档，其次取草稿
    val flightState = remember { mutableStateOf(editing?.train ?: draft?.optString("flight").orEmpty()) }
    // The State holders for flight and the other recognised fields are kept, not just the
    // delegates, because recognizePhoto writes into them.
    var flight by flightState
    val airlineState = remember { mutableStateOf(editing?.airline ?: draft?.optString("airline").orEmpty()) }
    var airline by airlineState
    val cityFromState = remember { mutableStateOf(editing?.from ?: draft?.optString("cityFrom").orEmpty()) }
    var cityFrom by cityFromState
    val cityToState = remember { mutableStateOf(editing?.to ?: draft?.optString("cityTo").orEmpty()) }
    var cityTo by cityToState
    val airportFromState = remember { mutableStateOf(editing?.depPlatform ?: draft?.optString("airportFrom").orEmpty()) }
    var airportFrom by airportFromState
    val airportToState = remember { mutableStateOf(editing?.arrPlatform ?: draft?.optString("airportTo").orEmpty()) }
    var airportTo by airportToState
    val termFromState = remember { mutableStateOf(draft?.optString("termFrom").orEmpty()) }
    var termFrom by termFromState
    val termToState = remember { mutableStateOf(draft?.optString("termTo").orEmpty()) }
    var termTo by termToState
    // A missing or blank date falls back to today as ISO yyyy-MM-dd, the same default reset uses.
    val dateState = remember { mutableStateOf(editing?.date ?: draft?.optString("date")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()) }
    var date by dateState
    val boardState = remember { mutableStateOf(editing?.dep ?: draft?.optString("board").orEmpty()) }
    var board by boardState
    val takeoffState = remember { mutableStateOf(editing?.depTime ?: draft?.optString("takeoff").orEmpty()) }
    var takeoff by takeoffState
    // arr, price, km and the fields below have no State holder and are not passed to
    // recognizePhoto, so a photo import leaves them untouched.
    var arr by remember { mutableStateOf(editing?.arr ?: draft?.optString("arr").orEmpty()) }
    val gateState = remember { mutableStateOf(editing?.gate ?: draft?.optString("gate").orEmpty()) }
    var gate by gateState
    val seatState = remember { mutableStateOf(editing?.seat ?: draft?.optString("seat").orEmpty()) }
    var seat by seatState
    val cabinState = remember { mutableStateOf(editing?.seatClass ?: draft?.optString("cabin")?.takeIf { it.isNotBlank() } ?: "Y 经济舱") }
    var cabin by cabinState
    // The boarding sequence is shown as text, taken from editing.ci via toString.
    val seqState = remember { mutableStateOf(editing?.ci?.toString() ?: draft?.optString("seq").orEmpty()) }   // 登机序号
    var seq by seqState
    val etktState = remember { mutableStateOf(editing?.ticketNo ?: draft?.optString("etkt").orEmpty()) }      // 电子客票号
    var etkt by etktState
    val nameState = remember { mutableStateOf(editing?.name ?: draft?.optString("nameCn").orEmpty()) }
    var name by nameState
    val pinyinState = remember { mutableStateOf(editing?.nameEn ?: draft?.optString("pinyin").orEmpty()) }
    var pinyin by pinyinState
    // When editing, draft is null, so a blank numberText gives an empty string, not a draft value.
    var price by remember { mutableStateOf(editing?.price?.numberText()?.ifBlank { draft?.optString("price").orEmpty() } ?: draft?.optString("price").orEmpty()) }
    var km by remember { mutableStateOf(editing?.km?.numberText()?.ifBlank { draft?.optString("km").orEmpty() } ?: draft?.optString("km").orEmpty()) }
    var tail by remember { mutableStateOf(editing?.tail ?: draft?.optString("tail").orEmpty()) }
    var actype by remember { mutableStateOf(editing?.actype ?: draft?.optString("actype").orEmpty()) }
    var acmfr by remember { mutableStateOf(editing?.acmfr ?: draft?.optString("acmfr").orEmpty()) }     // 机型（制造商）
    var fleet by remember { mutableStateOf(editing?.fleet ?: draft?.optString("fleet").orEmpty()) }
    var punct by remember { mutableStateOf(editing?.punctuality ?: draft?.optString("punct").orEmpty()) }// 准点率
    // 偏移：整数值不带小数点
    var dev by remember { mutableStateOf(editing?.deviation?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() } ?: draft?.optString("dev").orEmpty()) }
    var memo by remember { mutableStateOf(editing?.note ?: draft?.optString("memo").orEmpty()) }
    var style by remember { mutableStateOf(airStyle(editing?.faceStyle ?: draft?.optString("style"))) }
    var headLayout by remember { mutableStateOf(editing?.headLayout ?: draft?.optString("headLayout")?.takeIf { it.isNotBlank() } ?: "h-left") }
    // 旧的 m1 / m2 / m3 映射到对应方案；存档无有效值时取草稿，再不行用 bordered
    var logoMode by remember {
        // A value from the draft is accepted only as plain, circle or bordered. An m1–m3 value
        // there falls to bordered rather than being mapped.
        mutableStateOf(
            when (editing?.logoMode) {
                "plain", "m2" -> "plain"
                "circle", "m3" -> "circle"
                "bordered", "m1" -> "bordered"
                else -> draft?.optString("logoMode")?.takeIf { it == "plain" || it == "circle" || it == "bordered" } ?: "bordered"
            }
        )
    }
    var tone by remember { mutableStateOf(editing?.faceColor ?: draft?.optString("tone")?.takeIf { it.isNotBlank() } ?: "#ff6a00") }
    // Read only from the draft, defaulting to true. When editing there is no draft, so both always
    // start on.
    var qrOn by remember { mutableStateOf(draft?.optBoolean("qrOn", true) ?: true) }
    var bcOn by remember { mutableStateOf(draft?.optBoolean("bcOn", true) ?: true) }
    // Counts as a restored draft only when one of flight, cityFrom, cityTo or nameCn is non-blank,
    // so a draft holding just defaults (today's date, cabin, tone) does not count. recognizePhoto
    // also receives this state.
    val restored = remember { mutableStateOf(draft != null && listOf("flight", "cityFrom", "cityTo", "nameCn").any { draft.optString(it).isNotBlank() }) }

    // 重置：清空全部字段回到初始默认态
    val reset: () -> Unit = {
        flight = ""; airline = ""; cityFrom = ""; cityTo = ""; airportFrom = ""; airportTo = ""; termFrom = ""; termTo = ""
        date = LocalDate.now().toString(); board = ""; takeoff = ""; arr = ""; gate = ""; seat = ""; cabin = "Y 经济舱"; seq = ""; etkt = ""
        name = ""; pinyin = ""; price = ""; km = ""; tail = ""; actype = ""; acmfr = ""; fleet = ""; punct = ""; dev = ""; memo = ""
        style = "classic"; headLayout = "h-left"; logoMode = "bordered"; tone = "#ff6a00"; qrOn = true; bcOn = true
    }
    // 导入登机牌照片：选图后识别并回填字段
    val scope = rememberCoroutineScope()
    val aiStore = remember { AiConfigStore(ctx) }
    // 识别进行中
    val aiBusy = remember { mutableStateOf(false) }
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Only runs when a picture was chosen; a cancelled picker delivers a null uri.
            recognizePhoto(
                scope, aiBusy, aiStore, ctx, flightState, airlineState, cityFromState, cityToState,
                airportFromState, airportToState, termFromState, termToState, dateState, boardState, takeoffState,
                gateState, seatState, cabinState, seqState, etktState, nameState, pinyinState, restored, uri)
        }
    }
    // 半屏选择面板的开关
    var styleSheet by remember { mutableStateOf(false) }
    var logoSheet by remember { mutableStateOf(false) }
    var headSheet by remember { mutableStateOf(false) }
    var toneSheet by remember { mutableStateOf(false) }

    // Rebuilt whenever any listed field changes. qrOn and bcOn are not keys and are not passed to
    // buildFlight, so toggling them leaves the record unchanged.
    val record = remember(
        flight, airline, cityFrom, cityTo, airportFrom, airportTo, date, board, takeoff, arr, gate, seat, cabin, seq,
        etkt, name, pinyin, price, km, tail, actype, acmfr, fleet, punct, dev, memo, style, headLayout, logoMode, tone,
        termFrom, termTo,
    ) {
        // 三字码：优先取所选机场的代码，否则按城市推断
        val iataFrom = airports.firstOrNull { it.name == airportFrom }?.sub?.takeIf { it.isNotBlank() } ?: iataOf(cityFrom)
        val iataTo = airports.firstOrNull { it.name == airportTo }?.sub?.takeIf { it.isNotBlank() } ?: iataOf(cityTo)
        buildFlight(
            flight, airline, cityFrom, cityTo, airportFrom, airportTo, date, board, arr, gate, seat, cabin, seq, etkt,
            name, pinyin, price, km, tail, actype, acmfr, fleet, punct, dev, memo, style, headLayout, logoMode, tone,
            airlineCodeOf(airline, flight), takeoff, termFrom, termTo, iataFrom, iataTo)
    }

    // 已填写的附加字段数
    val filledCount = listOf(arr, km, price, tail, actype, acmfr, fleet, punct, dev, memo, takeoff, termFrom, termTo).count { it.isNotBlank() }
    // Persists only when creating (editing == null). Keys must match the names read when the state
    // is set up above; renaming one on either side silently drops that field on restore.
    PersistWorkshopDraft("flight", editing == null, JSONObject().also { d ->
        d.put("flight", flight); d.put("airline", airline); d.put("cityFrom", cityFrom); d.put("cityTo", cityTo)
        d.put("airportFrom", airportFrom); d.put("airportTo", airportTo); d.put("termFrom", termFrom); d.put("termTo", termTo)
        d.put("date", date); d.put("board", board); d.put("takeoff", takeoff); d.put("arr", arr); d.put("gate", gate)
        d.put("seat", seat); d.put("cabin", cabin); d.put("seq", seq); d.put("etkt", etkt); d.put("nameCn", name); d.put("pinyin", pinyin)
        d.put("price", price); d.put("km", km); d.put("tail", tail); d.put("actype", actype); d.put("acmfr", acmfr); d.put("fleet", fleet)
        d.put("punct", punct); d.put("dev", dev); d.put("memo", memo); d.put("style", style); d.put("headLayout", headLayout)
        d.put("logoMode", logoMode); d.put("tone", tone); d.put("qrOn", qrOn); d.put("bcOn", bcOn)
    })
    val saveLabel = if (editing == null) "存入珍藏册" else "保存修改"
    // A new ticket has no number yet, so the placeholder 待生成 is shown until one exists.
    val ticketNo = (editing?.ticketNo ?: "").ifBlank { "待生成" }
    val libraryMode = (editing != null)
    // Falls back to 标准 when style is not one of the AIR_LAYOUTS ids.
    val layoutName = "版式 · " + (AIR_LAYOUTS.firstOrNull { it.first == style }?.second ?: "标准")

    WorkshopScaffold(
        title = "登机牌工坊",
        record = record, onBack = onBack,
        onSave = { onSave(record) },
        saveLabel = saveLabel, ticketText = ticketNo, libraryMode = libraryMode,
        styleName = layoutName,
        stylePicker = { StylePicker("版式", AIR_LAYOUTS, style) { style = it } },
        ) {
        // ── 票面样式
        SecLabel("个人样式 · 飞行版式（可用 AI 指定方案）")
        StyleRail(
            active = style,
            onPick = { style = it },
            onCustom = {
                styleSheet = true
            },
        )
        // ── Logo 展示方案
        SecLabel("Logo 个人版式 · 基础飞行")
        LogoStrip(active = logoMode, onPick = { logoMode = it })
        // ── 头部布局与主题色
        SecLabel("头部布局")
        HeadRail(active = headLayout, tone = tone, onPick = { headLayout = it }, onPickTone = { tone = it })
        SecLabel("主题色")
        ToneRail(active = tone, onPick = { tone = it })
        // ── 可选条目：二维码 条码条（自动生成，移除即藏）
        SecLabel("可选条目 · 自动生成，移除即藏")
        // Tapping the row and deleting it both flip the same flag, so a deleted entry comes back
        // on the next tap.
        OptRow(qrOn, "⌗", "二维码 · $etkt", true, onClick = { qrOn = qrOn.not() }, onDel = { qrOn = qrOn.not() })
        if (qrOn) Field("二维码内容", ph = etkt)
        OptRow(bcOn, "⦀", "条码 · $flight", true, onClick = { bcOn = bcOn.not() }, onDel = { bcOn = bcOn.not() })
        if (bcOn) Field("条码内容", ph = flight)
    }

    // ── 半屏选择组件 ─────────────────────────────────────────────────────────────────────
    if (styleSheet) PickSheet("票面样式", AIR_STYLES, { it.second }, AIR_STYLES.firstOrNull { it.first == style }, { styleSheet = false }) { style = it.first }
    if (logoSheet) PickSheet("Logo 展示方案", AIR_LOGOS, { it.second }, AIR_LOGOS.firstOrNull { it.first == logoMode }, { logoSheet = false }) { logoMode = it.first }
    if (headSheet) PickSheet("头部布局", AIR_HEADS, { it.second }, AIR_HEADS.firstOrNull { it.first == headLayout }, { headSheet = false }) { headLayout = it.first }
    // Compared ignoring case so a tone like #FF6A00 still matches the #ff6a00 entry.
    if (toneSheet) PickSheet("主题色", AIR_TONES, { it.second }, AIR_TONES.firstOrNull { it.first.equals(tone, ignoreCase = true) }, { toneSheet = false }) { tone = it.first }
}
