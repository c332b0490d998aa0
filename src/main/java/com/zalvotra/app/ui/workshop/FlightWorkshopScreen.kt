/*
 * Builds the boarding-pass workshop screen, a form whose fields live in remembered MutableState
 * objects. Each field starts from the record being edited, else from a saved draft, else from a
 * default. Every change rebuilds a preview TicketRecord through buildFlight, which derives airport
 * and airline codes from the lookup tables at the top; the same values are also snapshotted into a
 * JSON draft on each recomposition. FlightWorkshopBody draws the form and writes straight into the
 * shared states, and the pick sheets at the end of the screen edit style, logo, head layout and
 * tone. A picked photo goes through recognizePhoto, which reads the image on the IO dispatcher,
 * transcribes it with a vision call, parses the text and copies recognized values into the same
 * states through fillFlight. Saving runs the draft callback first, then rebuildRecord stamps a
 * real id and creation time before handing the record to onSave.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.data.TicketOcr
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.data.newTicketId
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val AIR_TONE_DEFAULT = "#ff6a00"

/**
 * Maps Chinese city-name prefixes to IATA codes. iataOf and cityOf scan this list in order and
 * take the first entry whose name the input starts with, so list order decides which entry wins
 * when two names could both match.
 */
private val CITY_IATA: List<Pair<String, String>> = listOf(
    "北京" to "PEK", "上海" to "SHA", "广州" to "CAN", "深圳" to "SZX", "成都" to "CTU",
    "重庆" to "CKG", "杭州" to "HGH", "南京" to "NKG", "西安" to "XIY", "厦门" to "XMN",
    "昆明" to "KMG", "青岛" to "TAO", "武汉" to "WUH", "长沙" to "CSX", "天津" to "TSN",
    "郑州" to "CGO", "三亚" to "SYX", "海口" to "HAK", "大连" to "DLC", "沈阳" to "SHE",
    "哈尔滨" to "HRB", "济南" to "TNA", "福州" to "FOC", "南宁" to "NNG", "贵阳" to "KWE",
    "乌鲁木齐" to "URC", "拉萨" to "LXA", "兰州" to "LHW", "香港" to "HKG", "澳门" to "MFM",
    "台北" to "TPE", "东京" to "TYO", "大阪" to "OSA", "首尔" to "SEL", "曼谷" to "BKK",
    "新加坡" to "SIN", "伦敦" to "LON", "巴黎" to "PAR", "纽约" to "NYC", "洛杉矶" to "LAX",
)

/**
 * Pairs two-character airline codes with their Chinese names. airlineCodeOf resolves names or
 * flight numbers against this list, and fillFlight turns a parsed code back into the name. List
 * order decides which airline a loose prefix match picks.
 */
private val AIRLINES: List<Pair<String, String>> = listOf(
    "3U" to "四川航空", "CA" to "中国国际航空", "MU" to "中国东方航空", "CZ" to "中国南方航空",
    "HU" to "海南航空", "MF" to "厦门航空", "ZH" to "深圳航空", "SC" to "山东航空",
    "PN" to "西部航空", "EU" to "成都航空", "HO" to "吉祥航空", "9C" to "春秋航空",
    "GJ" to "长龙航空", "GS" to "天津航空", "KN" to "中国联合航空", "KY" to "昆明航空",
    "TV" to "西藏航空", "JD" to "首都航空",
)

/**
 * Wraps each airline as a FuzzyItem for the 航空公司 suggestion field in section A. The Chinese name
 * is passed first, then an empty second argument, then the code twice.
 */
private val AIRLINE_ITEMS: List<FuzzyItem> =
    AIRLINES.map { (code, name) -> FuzzyItem(name, "", code, code) }

// 输入城市名查 IATA（前缀匹配，取不到返回 null）。
private fun iataOf(city: String): String? {
    // Trimming first lets " 成都 " still match. Input that is blank after trimming returns null
    // without scanning the table.
    val v = city.trim()
    if (v.isBlank()) return null
    // Matches when the input begins with a table name, so "北京大兴" gives "PEK" and "上海浦东" gives
    // "SHA". Input such as "京", which is only part of a name, finds nothing.
    return CITY_IATA.firstOrNull { v.startsWith(it.first) }?.second
}

// 由航司名（精确/前缀）优先得码，否则从航班号前两位解析；都得不到返回 null。
private fun airlineCodeOf(name: String, flight: String): String? {
    // The airline name is tried before the flight number, so a typed name overrides whatever code
    // the flight number starts with.
    val v = name.trim()
    if (v.isNotEmpty()) {
        // An exact name match is checked first, so a full name never falls through to the looser
        // prefix test below.
        AIRLINES.firstOrNull { it.second == v }?.let { return it.first }
        // Prefix matching runs both ways. "中国东方" is a prefix of "中国东方航空" and gives "MU", and
        // "四川航空公司" starts with "四川航空" and gives "3U". A bare "中国" hits "中国国际航空" first and gives
        // "CA" because of list order.
        AIRLINES.firstOrNull { it.second.startsWith(v) || v.startsWith(it.second) }?.let { return it.first }
    }
    // Uppercasing lets a lower-case entry like "mu5101" still yield "MU" from its first two
    // characters.
    val c = flight.trim().uppercase()
    val m = Regex("^([A-Z0-9]{2})").find(c)
    // The two leading characters count only when they form a code in AIRLINES. "9C8888" gives
    // "9C", while "XX123" or a one-character input falls through to null.
    m?.groupValues?.get(1)?.let { c2 -> if (AIRLINES.any { it.first == c2 }) return c2 }
    return null
}

// "#RRGGBB" → 不透明 Color；解析失败回退默认橙
private fun toneColor(hex: String): Color = runCatching {
    // Prepends an opaque alpha byte to the hex digits, so "#c8102e" becomes 0xffc8102e. Text that
    // is not valid hex, such as "#zz1100", throws, and getOrDefault returns the default orange.
    Color(("ff" + hex.trim().removePrefix("#")).toLong(16))
}.getOrDefault(Color(0xffff6a00))

/**
 * These ids are stored in the record's faceStyle. The 票面样式 picker in FlightWorkshopBody looks up
 * the label with first(), so the style state must hold one of these ids.
 */
private val AIR_STYLES = listOf("classic" to "经典", "p1" to "P1 极简", "p2" to "P2 夜航", "p3" to "P3 复古", "p4" to "P4 渐变", "p5" to "P5 存根")
/**
 * Shares its ids with AIR_STYLES, so the layout picker and the style sheet write the same style
 * state; only the displayed labels differ.
 */
private val AIR_LAYOUTS = listOf("classic" to "标准", "p1" to "竖联", "p2" to "双联", "p3" to "紧凑", "p4" to "大字", "p5" to "极简")
/**
 * These ids are written to logoMode. Choosing "plain" or "circle" shows the custom Logo upload row
 * in FlightWorkshopBody.
 */
private val AIR_LOGOS = listOf("bordered" to "模式一 · 圆角底框", "plain" to "模式二 · 纯图", "circle" to "模式三 · 圆形")
/**
 * These ids are written to headLayout. "h-left" is the fallback when neither the record nor the
 * draft supplies one.
 */
private val AIR_HEADS = listOf("v-left" to "纵向排列 · 居左", "v-center" to "纵向排列 · 居中", "h-left" to "横向排列 · 居左", "h-center" to "横向排列 · 居中")
/**
 * Each entry except 自定义 begins with a one-letter cabin code, which fillFlight matches against a
 * recognized code to select the full label.
 */
private val AIR_CABINS = listOf("F 头等舱", "A 头等舱", "C 公务舱", "J 公务舱", "W 超级经济舱", "Y 经济舱", "B 经济舱", "M 经济舱", "Q 经济舱", "T 经济舱", "K 经济舱", "L 经济舱", "自定义")
/**
 * Options for the 正晚点 combo in section E. The chosen text is stored as-is in the record's
 * punctuality field.
 */
private val AIR_PUNCT = listOf("准点", "早点", "晚点")
/**
 * Preset theme colors as lowercase hex with display names. The tone sheet highlights the current
 * one by comparing hex case-insensitively.
 */
private val AIR_TONES = listOf(
    "#ff6a00" to "川航橙", "#c8102e" to "国航红", "#005baa" to "东航蓝", "#e60012" to "南航红",
    "#003b7a" to "厦航蓝", "#1b3a6b" to "夜航蓝", "#00843d" to "深航绿", "#f2a900" to "金穗黄",
    "#7a1f5c" to "紫罗兰", "#111111" to "墨黑", "#5a6270" to "石墨灰", "#0f9b8e" to "青碧",
)

/** 登机牌工坊：新建或编辑一张登机牌，表单态随草稿保存。 */
@Composable
fun FlightWorkshopScreen(
    onBack: () -> Unit,
    onSave: (TicketRecord) -> Unit,
    editing: TicketRecord? = null,
) {
    // This one Context serves dataset loading, draft loading, the AI config store, toasts and
    // photo recognition.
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
    // Each field is kept both as a MutableState object and as a delegated var that shares its
    // value. The object is handed to recognizePhoto and FlightWorkshopBody so they can write into
    // it; the var is used for reads and writes inside this function.
    var flight by flightState
    // When editing, the record value wins even if blank, because ?: falls back only on null. The
    // draft is read only when the record field is null or there is no record.
    val airlineState = remember { mutableStateOf(editing?.airline ?: draft?.optString("airline").orEmpty()) }
    var airline by airlineState
    val cityFromState = remember { mutableStateOf(editing?.from ?: draft?.optString("cityFrom").orEmpty()) }
    var cityFrom by cityFromState
    val cityToState = remember { mutableStateOf(editing?.to ?: draft?.optString("cityTo").orEmpty()) }
    var cityTo by cityToState
    // The departure airport is stored in the record's depPlatform field, and the arrival airport
    // in arrPlatform.
    val airportFromState = remember { mutableStateOf(editing?.depPlatform ?: draft?.optString("airportFrom").orEmpty()) }
    var airportFrom by airportFromState
    val airportToState = remember { mutableStateOf(editing?.arrPlatform ?: draft?.optString("airportTo").orEmpty()) }
    var airportTo by airportToState
    // Terminals are read only from the draft, so editing a saved record starts with empty
    // terminals.
    val termFromState = remember { mutableStateOf(draft?.optString("termFrom").orEmpty()) }
    var termFrom by termFromState
    val termToState = remember { mutableStateOf(draft?.optString("termTo").orEmpty()) }
    var termTo by termToState
    // A blank draft date is skipped, so the field never starts empty. LocalDate.toString gives the
    // yyyy-MM-dd form that fillFlight also requires.
    val dateState = remember { mutableStateOf(editing?.date ?: draft?.optString("date")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()) }
    var date by dateState
    // The boarding time maps to the record's dep field, while takeoff below maps to depTime.
    val boardState = remember { mutableStateOf(editing?.dep ?: draft?.optString("board").orEmpty()) }
    var board by boardState
    val takeoffState = remember { mutableStateOf(editing?.depTime ?: draft?.optString("takeoff").orEmpty()) }
    var takeoff by takeoffState
    // arr, price, km and the fields below are not passed to recognizePhoto, so a photo import
    // leaves them untouched.
    val arrState = remember { mutableStateOf(editing?.arr ?: draft?.optString("arr").orEmpty()) }; var arr by arrState
    val gateState = remember { mutableStateOf(editing?.gate ?: draft?.optString("gate").orEmpty()) }
    var gate by gateState
    val seatState = remember { mutableStateOf(editing?.seat ?: draft?.optString("seat").orEmpty()) }
    var seat by seatState
    // Falls back to "Y 经济舱" when neither the record nor a non-blank draft gives a cabin; reset
    // uses the same default.
    val cabinState = remember { mutableStateOf(editing?.seatClass ?: draft?.optString("cabin")?.takeIf { it.isNotBlank() } ?: "Y 经济舱") }
    var cabin by cabinState
    // The sequence number round-trips through the record's integer ci field, so the text "018" is
    // saved as 18 and reopens as "18".
    val seqState = remember { mutableStateOf(editing?.ci?.toString() ?: draft?.optString("seq").orEmpty()) }   // 登机序号
    var seq by seqState
    val etktState = remember { mutableStateOf(editing?.ticketNo ?: draft?.optString("etkt").orEmpty()) }      // 电子客票号
    var etkt by etktState
    val nameState = remember { mutableStateOf(editing?.name ?: draft?.optString("nameCn").orEmpty()) }
    var name by nameState
    val pinyinState = remember { mutableStateOf(editing?.nameEn ?: draft?.optString("pinyin").orEmpty()) }
    var pinyin by pinyinState
    // Uses the text form of the record's price unless that text is blank or the price is absent;
    // then it uses the draft string. With no record and no draft, the field starts empty.
    val priceState = remember { mutableStateOf(editing?.price?.numberText()?.ifBlank { draft?.optString("price").orEmpty() } ?: draft?.optString("price").orEmpty()) }; var price by priceState
    val kmState = remember { mutableStateOf(editing?.km?.numberText()?.ifBlank { draft?.optString("km").orEmpty() } ?: draft?.optString("km").orEmpty()) }; var km by kmState
    val tailState = remember { mutableStateOf(editing?.tail ?: draft?.optString("tail").orEmpty()) }; var tail by tailState
    val actypeState = remember { mutableStateOf(editing?.actype ?: draft?.optString("actype").orEmpty()) }; var actype by actypeState
    val acmfrState = remember { mutableStateOf(editing?.acmfr ?: draft?.optString("acmfr").orEmpty()) }; var acmfr by acmfrState     // 机型（制造商）
    val fleetState = remember { mutableStateOf(editing?.fleet ?: draft?.optString("fleet").orEmpty()) }; var fleet by fleetState
    val punctState = remember { mutableStateOf(editing?.punctuality ?: draft?.optString("punct").orEmpty()) }; var punct by punctState// 准点率
    // 偏移：整数值不带小数点
    val devState = remember { mutableStateOf(editing?.deviation?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() } ?: draft?.optString("dev").orEmpty()) }; var dev by devState
    val memoState = remember { mutableStateOf(editing?.note ?: draft?.optString("memo").orEmpty()) }; var memo by memoState
    // airStyle() replaces a missing or unknown id with "classic", so the picker's first() lookup
    // finds a match on load.
    val styleState = remember { mutableStateOf(airStyle(editing?.faceStyle ?: draft?.optString("style"))) }; var style by styleState
    // A blank draft value falls back to "h-left"; a record's value is used as stored.
    val headLayoutState = remember { mutableStateOf(editing?.headLayout ?: draft?.optString("headLayout")?.takeIf { it.isNotBlank() } ?: "h-left") }; var headLayout by headLayoutState
    // 旧的 m1 / m2 / m3 映射到对应方案；存档无有效值时取草稿，再不行用 bordered
    val logoModeState = remember {
        // A record with logoMode "m2" opens as "plain". A record with a null or unknown value
        // takes the draft's value only if it is one of the three ids, so "m1" from a draft gives
        // "bordered".
        mutableStateOf(
            when (editing?.logoMode) {
                "plain", "m2" -> "plain"
                "circle", "m3" -> "circle"
                "bordered", "m1" -> "bordered"
                else -> draft?.optString("logoMode")?.takeIf { it == "plain" || it == "circle" || it == "bordered" } ?: "bordered"
            }
        )
    }; var logoMode by logoModeState
    // Tone falls back to the same default orange that reset and the 跟随航司配色 action use.
    val toneState = remember { mutableStateOf(editing?.faceColor ?: draft?.optString("tone")?.takeIf { it.isNotBlank() } ?: "#ff6a00") }; var tone by toneState
    // Both code toggles default to on. They are written to the draft JSON but are not passed to
    // buildFlight.
    val qrOnState = remember { mutableStateOf(draft?.optBoolean("qrOn", true) ?: true) }; var qrOn by qrOnState
    val bcOnState = remember { mutableStateOf(draft?.optBoolean("bcOn", true) ?: true) }; var bcOn by bcOnState
    // The draft notice shows only when a draft exists and at least one of flight, cityFrom, cityTo
    // or nameCn is non-blank. A draft holding only defaults such as date or cabin raises no
    // notice.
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
    // Holds the AI settings passed to the vision call in recognizePhoto.
    val aiStore = remember { AiConfigStore(ctx) }
    // 识别进行中
    val aiBusy = remember { mutableStateOf(false) }
    // GetContent delivers null when the user backs out of the picker; in that case nothing is
    // recognized.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Recognition writes only these eighteen text states and the restored flag.
            recognizePhoto(
                scope, aiBusy, aiStore, ctx, flightState, airlineState, cityFromState, cityToState,
                airportFromState, airportToState, termFromState, termToState, dateState, boardState, takeoffState,
                gateState, seatState, cabinState, seqState, etktState, nameState, pinyinState, restored, uri)
        }
    }
    // 半屏选择面板的开关
    val styleSheetState = remember { mutableStateOf(false) }; var styleSheet by styleSheetState
    // Each flag opens one PickSheet at the end of this function, and that sheet's dismiss callback
    // sets the flag back to false.
    val logoSheetState = remember { mutableStateOf(false) }; var logoSheet by logoSheetState
    val headSheetState = remember { mutableStateOf(false) }; var headSheet by headSheetState
    val toneSheetState = remember { mutableStateOf(false) }; var toneSheet by toneSheetState

    // Every form value that buildFlight reads is a key, so any edit rebuilds the preview. The
    // airports list is remembered once and is not a key.
    val record = remember(
        flight, airline, cityFrom, cityTo, airportFrom, airportTo, date, board, takeoff, arr, gate, seat, cabin, seq,
        etkt, name, pinyin, price, km, tail, actype, acmfr, fleet, punct, dev, memo, style, headLayout, logoMode, tone,
        termFrom, termTo,
    ) {
        // 三字码：优先取所选机场的代码，否则按城市推断
        val iataFrom = airports.firstOrNull { it.name == airportFrom }?.sub?.takeIf { it.isNotBlank() } ?: iataOf(cityFrom)
        // The selected airport's sub value is used as the code when it is non-blank. Otherwise the
        // city prefix decides, so an airport name not in the dataset, with city "成都", still yields
        // "CTU".
        val iataTo = airports.firstOrNull { it.name == airportTo }?.sub?.takeIf { it.isNotBlank() } ?: iataOf(cityTo)
        // The airline code is derived here rather than kept in its own state, so changing either
        // the airline name or the flight number updates it.
        buildFlight(
            flight, airline, cityFrom, cityTo, airportFrom, airportTo, date, board, arr, gate, seat, cabin, seq, etkt,
            name, pinyin, price, km, tail, actype, acmfr, fleet, punct, dev, memo, style, headLayout, logoMode, tone,
            airlineCodeOf(airline, flight), takeoff, termFrom, termTo, iataFrom, iataTo)
    }

    // 已填写的附加字段数
    val filledCount = listOf(arr, km, price, tail, actype, acmfr, fleet, punct, dev, memo, takeoff, termFrom, termTo).count { it.isNotBlank() }
    // PersistWorkshopDraft gets the "flight" draft key, whether this is a new ticket, and a fresh
    // JSON snapshot on every recomposition. Its keys must match the optString keys read at the
    // top, including "nameCn" for name and "board" for boarding time. Its returned function runs
    // first in onSave.
    val clearDraft = PersistWorkshopDraft("flight", editing == null, JSONObject().also { d ->
        d.put("flight", flight); d.put("airline", airline); d.put("cityFrom", cityFrom); d.put("cityTo", cityTo)
        d.put("airportFrom", airportFrom); d.put("airportTo", airportTo); d.put("termFrom", termFrom); d.put("termTo", termTo)
        d.put("date", date); d.put("board", board); d.put("takeoff", takeoff); d.put("arr", arr); d.put("gate", gate)
        d.put("seat", seat); d.put("cabin", cabin); d.put("seq", seq); d.put("etkt", etkt); d.put("nameCn", name); d.put("pinyin", pinyin)
        d.put("price", price); d.put("km", km); d.put("tail", tail); d.put("actype", actype); d.put("acmfr", acmfr); d.put("fleet", fleet)
        d.put("punct", punct); d.put("dev", dev); d.put("memo", memo); d.put("style", style); d.put("headLayout", headLayout)
        d.put("logoMode", logoMode); d.put("tone", tone); d.put("qrOn", qrOn); d.put("bcOn", bcOn)
    })
    // New tickets and edits get different save labels; libraryMode and the ticket-number label
    // below also depend on whether a record is being edited.
    val saveLabel = if (editing == null) "存入珍藏册" else "保存修改"
    // Every new ticket, and any record with a blank or missing ticket number, shows "待生成".
    val ticketNo = (editing?.ticketNo ?: "").ifBlank { "待生成" }
    val libraryMode = (editing != null)
    // Looks up the layout label by the style id, so style "p2" shows "版式 · 双联". An id not in
    // AIR_LAYOUTS shows "标准".
    val layoutName = "版式 · " + (AIR_LAYOUTS.firstOrNull { it.first == style }?.second ?: "标准")

    // 机场候选（展示名）；改动机场时按机场所在城市补全出发 / 到达城市
    val airportNames = remember(airports) { airports.map { it.name } }
    // The airport dataset's city wins when non-blank. Otherwise a CITY_IATA prefix of the airport
    // text decides, so "成都天府" gives "成都"; text matching neither gives null.
    fun cityOf(airport: String): String? =
        airports.firstOrNull { it.name == airport }?.city?.takeIf { it.isNotBlank() }
            ?: CITY_IATA.firstOrNull { airport.trim().startsWith(it.first) }?.first
    // Ignores the picked value and re-derives both cities from the current airport states. A city
    // stays unchanged when its airport yields no city.
    val onAirportPicked: (String) -> Unit = {
        cityOf(airportFrom)?.let { cityFrom = it }
        cityOf(airportTo)?.let { cityTo = it }
    }
    // Open flags for the departure and arrival dropdowns, remembered here so they survive
    // recompositions of the form body.
    val departurePickerOpen = remember { mutableStateOf(false) }
    val arrivalPickerOpen = remember { mutableStateOf(false) }

    // The scaffold receives the live preview record. onSave calls the draft callback before
    // rebuildRecord, and the style slot writes the same style state as the 票面样式 sheet.
    WorkshopScaffold(
        title = "登机牌工坊",
        record = record, onBack = onBack,
        onSave = { clearDraft(); rebuildRecord(onSave, record, editing) },
        saveLabel = saveLabel, recordLabel = ticketNo, isEditing = libraryMode,
        faceMeta = layoutName,
        style = { StylePicker("版式", AIR_LAYOUTS, style) { style = it } },
        form = {
            FlightWorkshopBody(
                photoLauncher, ctx, filledCount, restored, reset, aiBusy, airlineState, styleState, styleSheetState,
                logoModeState, logoSheetState, headLayoutState, headSheetState, memoState,
                airportNames, onAirportPicked, airportFromState, departurePickerOpen,
                airportNames, airportToState, arrivalPickerOpen, termFromState, termToState,
                flightState, gateState, boardState, takeoffState, dateState, nameState, pinyinState, seatState, cabinState,
                seqState, etktState, toneState, toneSheetState, qrOnState, bcOnState, arrState, kmState, priceState,
                tailState, actypeState, acmfrState, fleetState, punctState, devState,
            )
        },
    )

    // ── 半屏选择组件 ─────────────────────────────────────────────────────────────────────
    if (styleSheet) PickSheet("票面样式", AIR_STYLES, { it.second }, AIR_STYLES.firstOrNull { it.first == style }, { styleSheet = false }) { style = it.first }
    // Each sheet marks as selected the entry whose id equals the current state, and writes the
    // picked id back. firstOrNull yields null when the current value matches no entry.
    if (logoSheet) PickSheet("Logo 展示方案", AIR_LOGOS, { it.second }, AIR_LOGOS.firstOrNull { it.first == logoMode }, { logoSheet = false }) { logoMode = it.first }
    if (headSheet) PickSheet("头部布局", AIR_HEADS, { it.second }, AIR_HEADS.firstOrNull { it.first == headLayout }, { headSheet = false }) { headLayout = it.first }
    // Tone matching ignores case, so a typed "#FF6A00" still highlights 川航橙.
    if (toneSheet) PickSheet("主题色", AIR_TONES, { it.second }, AIR_TONES.firstOrNull { it.first.equals(tone, ignoreCase = true) }, { toneSheet = false }) { tone = it.first }
}

// State readers and writers for the workshop form, and the routine that
// copies a parsed flight ticket into those form states.
private fun readFlightNo(state: MutableState<String>): String = state.value
private fun readAirline(state: MutableState<String>): String = state.value
private fun readCityFrom(state: MutableState<String>): String = state.value
private fun readCityTo(state: MutableState<String>): String = state.value
private fun readAirportFrom(state: MutableState<String>): String = state.value
private fun readAirportTo(state: MutableState<String>): String = state.value
private fun readTermFrom(state: MutableState<String>): String = state.value
private fun readTermTo(state: MutableState<String>): String = state.value
private fun readDate(state: MutableState<String>): String = state.value
private fun readBoarding(state: MutableState<String>): String = state.value
private fun readTakeoff(state: MutableState<String>): String = state.value
private fun readField38(state: MutableState<String>): String = state.value
private fun readGate(state: MutableState<String>): String = state.value
private fun readSeat(state: MutableState<String>): String = state.value
private fun readCabin(state: MutableState<String>): String = state.value
private fun readSeq(state: MutableState<String>): String = state.value
private fun readEtkt(state: MutableState<String>): String = state.value
private fun readNameCn(state: MutableState<String>): String = state.value
private fun readPinyin(state: MutableState<String>): String = state.value
private fun readField62(state: MutableState<String>): String = state.value
private fun readField65(state: MutableState<String>): String = state.value
private fun readField68(state: MutableState<String>): String = state.value
private fun readField71(state: MutableState<String>): String = state.value
private fun readField74(state: MutableState<String>): String = state.value
private fun readField77(state: MutableState<String>): String = state.value
private fun readField80(state: MutableState<String>): String = state.value
private fun readField83(state: MutableState<String>): String = state.value
private fun readField86(state: MutableState<String>): String = state.value
private fun readField89(state: MutableState<String>): String = state.value
private fun readField92(state: MutableState<String>): String = state.value
private fun readField95(state: MutableState<String>): String = state.value
private fun readField98(state: MutableState<String>): String = state.value
private fun readFlag101(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag102(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag104(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag105(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFilled(state: MutableState<Boolean>): Boolean = state.value
private fun writeFilled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag112(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag113(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Fills the flight form fields from a parsed ticket, skipping blank or missing values.
 */
private fun fillFlight(
    flightNoState: MutableState<String>,
    airlineState: MutableState<String>,
    cityFromState: MutableState<String>,
    cityToState: MutableState<String>,
    airportFromState: MutableState<String>,
    airportToState: MutableState<String>,
    termFromState: MutableState<String>,
    termToState: MutableState<String>,
    dateState: MutableState<String>,
    boardingState: MutableState<String>,
    takeoffState: MutableState<String>,
    gateState: MutableState<String>,
    seatState: MutableState<String>,
    cabinState: MutableState<String>,
    seqState: MutableState<String>,
    etktState: MutableState<String>,
    nameCnState: MutableState<String>,
    pinyinState: MutableState<String>,
    filledState: MutableState<Boolean>,
    flight: TicketOcr.ParsedFlight,
) {
    // Flight numbers are uppercased on the way in, the same as the flight-number field does with
    // typed input.
    flight.flightNo?.takeIf { it.isNotBlank() }?.let { flightNoState.value = it.uppercase() }
    // An airline code that is not in AIRLINES leaves the airline field untouched rather than
    // writing the raw code.
    flight.airlineCode?.let { code ->
        val find = AIRLINES.find { it.first == code }
        if (find != null) airlineState.value = find.second
    }
    flight.cityFrom?.takeIf { it.isNotBlank() }?.let { cityFromState.value = it }
    flight.cityTo?.takeIf { it.isNotBlank() }?.let { cityToState.value = it }
    flight.airportFrom?.takeIf { it.isNotBlank() }?.let { airportFromState.value = it }
    flight.airportTo?.takeIf { it.isNotBlank() }?.let { airportToState.value = it }
    // Terminals, gate and seat are uppercased like their typed input, so "t2" becomes "T2".
    flight.termFrom?.takeIf { it.isNotBlank() }?.let { termFromState.value = it.uppercase() }
    flight.termTo?.takeIf { it.isNotBlank() }?.let { termToState.value = it.uppercase() }
    // Only a full yyyy-MM-dd string is accepted. A date with a single-digit month or day, or with
    // slashes, leaves the date field as it was.
    flight.date?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.let { dateState.value = it }
    flight.boarding?.takeIf { it.isNotBlank() }?.let { boardingState.value = it }
    flight.takeoff?.takeIf { it.isNotBlank() }?.let { takeoffState.value = it }
    flight.gate?.takeIf { it.isNotBlank() }?.let { gateState.value = it.uppercase() }
    flight.seat?.takeIf { it.isNotBlank() }?.let { seatState.value = it.uppercase() }
    // Cabin arrives as a code; pick the cabin entry whose first character matches it.
    flight.cabin?.uppercase()?.let { code ->
        val full = AIR_CABINS.find { it.length > 1 && it.first().toString() == code }
        // A code "y" is uppercased to "Y" and selects "Y 经济舱". A two-letter code or an unlisted
        // letter matches nothing and keeps the current cabin.
        if (full != null) cabinState.value = full
    }
    flight.seq?.takeIf { it.isNotBlank() }?.let { seqState.value = it }
    flight.etkt?.takeIf { it.isNotBlank() }?.let { etktState.value = it }
    flight.nameCn?.takeIf { it.isNotBlank() }?.let { nameCnState.value = it }
    flight.pinyin?.takeIf { it.isNotBlank() }?.let { pinyinState.value = it }
    // Clears the restored flag, which hides the draft notice in FlightWorkshopBody. This runs even
    // when only one field was filled.
    filledState.value = false
}

/**
 * Draws form sections A to E and the clear-all button, reading and writing the screen's states
 * directly. Every edit here therefore changes the preview record and the draft snapshot in
 * FlightWorkshopScreen.
 */
@Composable
private fun ColumnScope.FlightWorkshopBody(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    filledCount: Int,
    showDraftNotice: MutableState<Boolean>,
    onClear: () -> Unit,
    isLoading: MutableState<Boolean>,
    airlineName: MutableState<String>,
    airStyle: MutableState<String>,
    stylePickerOpen: MutableState<Boolean>,
    airlineLogoStyle: MutableState<String>,
    logoPickerOpen: MutableState<Boolean>,
    ticketHeadStyle: MutableState<String>,
    headPickerOpen: MutableState<Boolean>,
    ticketText: MutableState<String>,
    departureAirports: List<String>,
    onAirportPicked: (String) -> Unit,
    departureAirport: MutableState<String>,
    departurePickerOpen: MutableState<Boolean>,
    arrivalAirports: List<String>,
    arrivalAirport: MutableState<String>,
    arrivalPickerOpen: MutableState<Boolean>,
    departureTerminal: MutableState<String>,
    arrivalTerminal: MutableState<String>,
    flightNo: MutableState<String>,
    gate: MutableState<String>,
    boardingTime: MutableState<String>,
    takeoffTime: MutableState<String>,
    date: MutableState<String>,
    passengerName: MutableState<String>,
    passengerPinyin: MutableState<String>,
    seatNumber: MutableState<String>,
    cabin: MutableState<String>,
    sequenceNo: MutableState<String>,
    ticketNo: MutableState<String>,
    themeColor: MutableState<String>,
    colorPickerOpen: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
    showBarcode: MutableState<Boolean>,
    arrivalTime: MutableState<String>,
    distanceKm: MutableState<String>,
    ticketPrice: MutableState<String>,
    tailNumber: MutableState<String>,
    aircraftType: MutableState<String>,
    manufacturer: MutableState<String>,
    fleet: MutableState<String>,
    punctuality: MutableState<String>,
    delayMinutes: MutableState<String>,
) = run {
    // Dismissing the draft notice resets every field through onClear and then hides the notice,
    // the same two steps the clear-all button performs.
    if (showDraftNotice.value) {
        WsDraftNotice(
            onDismiss = {
                onClear()
                showDraftNotice.value = false
            },
        )
    }

    // The spinner row shows while recognizePhoto holds the busy flag; recognizePhoto's finally
    // block always clears it.
    if (isLoading.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Jdd.colors.blueDeep,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text("正在识别登机牌…（需联网）", color = Jdd.colors.text2, style = Jdd.type.caption)
        }
    }


    // Launches the system content picker limited to image MIME types; the result goes to the
    // photoLauncher callback in FlightWorkshopScreen.
    WsUpload(
        "上传登机牌照片",
        "JPG / PNG · 自动识别航班、机场、登机口与座位",
        onClick = { launcher.launch("image/*") },
    )

    // ---------------------------------- A 票面外观 ----------------------------------
    WsSection("A", "票面外观", count = "票面样式 6 · 头部布局 4")
    WsCard(title = "版面与开关", note = null) {
        WsRow {
            // Typed text goes straight into the airline name; airlineCodeOf later resolves it to a
            // code for the preview record.
            WsSuggest(
                label = "航空公司",
                value = airlineName.value,
                onValueChange = { airlineName.value = it },
                items = AIRLINE_ITEMS,
                placeholder = "中国东方航空",
            )
            WsDivider()
            // first() throws when no id matches, so the style state must hold an id from
            // AIR_STYLES. The same holds for the logo and head-layout lookups below.
            WsPick(
                label = "票面样式",
                value = AIR_STYLES.first { it.first == airStyle.value }.second,
                onClick = { stylePickerOpen.value = true },
            )
        }
        // airline-logo: Logo 展示方案 + 头部布局
        WsRow {
            WsPick(
                label = "Logo 展示方案",
                value = AIR_LOGOS.first { it.first == airlineLogoStyle.value }.second,
                onClick = { logoPickerOpen.value = true },
            )
            WsDivider()
            WsPick(
                label = "头部布局",
                value = AIR_HEADS.first { it.first == ticketHeadStyle.value }.second,
                onClick = { headPickerOpen.value = true },
            )
        }
        WsRow {
            // This field and 备注补充 in section E edit the same memo state, so text typed in one
            // appears in the other.
            WsText(
                label = "纪念文案",
                value = ticketText.value,
                onValueChange = { ticketText.value = it },
                placeholder = "纪念票根，不具备登机效力",
            )
        }
    }

    // Custom logo upload only for the "plain" and "circle" logo styles.
    if (airlineLogoStyle.value == "plain" || airlineLogoStyle.value == "circle") {
        WsUpload(
            "上传自定义 Logo",
            "PNG / SVG · 本机裁切，不上传",
            onClick = { Toast.makeText(context, "Logo 上传（接入后可用）", Toast.LENGTH_SHORT).show() },
        )
    }

    // ----------------------------------- B 航段 · 航班 -----------------------------------
    WsSection("B", "航段 · 航班", count = "8 项 · 机场填名称即可")
    WsCard(title = "航线与班次", note = null) {
        WsRow {
            // The picker receives the airport state itself and uses onAirportPicked as its change
            // callback, which refreshes both cities from the airport names.
            AirportPickerField(
                label = "出发",
                value = departureAirport,
                items = departureAirports,
                onValueChange = onAirportPicked,
                expanded = departurePickerOpen,
            )
        }
        WsRow {
            AirportPickerField(
                label = "到达",
                value = arrivalAirport,
                items = arrivalAirports,
                onValueChange = onAirportPicked,
                expanded = arrivalPickerOpen,
            )
        }
        WsRow {
            // Terminal text is uppercased on each keystroke, so "t3" is stored as "T3".
            WsText(
                "出发航站楼",
                departureTerminal.value,
                { departureTerminal.value = it.uppercase() },
                placeholder = "如 T2",
            )
            WsDivider()
            WsText(
                "到达航站楼",
                arrivalTerminal.value,
                { arrivalTerminal.value = it.uppercase() },
                placeholder = "如 T3",
            )
        }
        WsRow {
            // The flight number is uppercased as typed, which keeps its two-character prefix in
            // the form airlineCodeOf checks.
            WsText(
                "航班号",
                flightNo.value,
                { flightNo.value = it.uppercase() },
                placeholder = "MU5101",
                mono = true,
            )
            WsDivider()
            WsText(
                "登机口",
                gate.value,
                { gate.value = it.uppercase() },
                placeholder = "如 C12",
            )
        }
        WsRow {
            // Boarding time feeds the record's dep field and takeoff feeds depTime. Takeoff also
            // counts toward the section E filled badge.
            WsTime("登机时间", boardingTime.value, { boardingTime.value = it })
            WsDivider()
            WsTime("起飞时间", takeoffTime.value, { takeoffTime.value = it })
        }
        WsRow {
            // Date is marked required, and its value goes straight into the record's date.
            WsDate("日期", date.value, { date.value = it }, required = true)
        }
        WsHint(
            "出发 / 到达机场直接写机场名（如 首都机场）；选中航空公司后票面自动加载 5.5 内置 logo。",
        )
    }

    // ----------------------------------- C 乘客 · 座位 -----------------------------------
    WsSection("C", "乘客 · 座位", count = "姓名必填")
    WsCard(title = "旅客与座位", note = null) {
        WsRow {
            // The Chinese name is the required field named in this section's 姓名必填 count text. It
            // is saved as the record's name, with blank saved as null.
            WsText(
                "姓名（中文）",
                passengerName.value,
                { passengerName.value = it },
                placeholder = "阿杰",
                required = true,
            )
            WsDivider()
            WsText(
                "姓名（拼音）",
                passengerPinyin.value,
                { passengerPinyin.value = it.uppercase() },
                placeholder = "A JIE",
            )
        }
        WsRow {
            // The seat is uppercased as typed, so "12a" is stored as "12A".
            WsText(
                "座位号",
                seatNumber.value,
                { seatNumber.value = it.uppercase() },
                placeholder = "12A",
            )
            WsDivider()
            // The combo offers the AIR_CABINS entries, and the selected text is stored as the
            // record's seatClass.
            WsCombo(
                label = "舱位",
                value = cabin.value,
                items = AIR_CABINS,
                onValueChange = { cabin.value = it },
                placeholder = "请选择舱位",
            )
        }
        WsRow {
            // Non-digits are dropped on entry, so "01-8" becomes "018". buildFlight then parses
            // the value with toIntOrNull.
            WsText(
                "序号",
                sequenceNo.value,
                { sequenceNo.value = it.filter { ch -> ch.isDigit() } },
                placeholder = "018",
                mono = true,
                keyboardType = KeyboardType.Number,
            )
            WsDivider()
            // The ticket number is kept as typed, dashes included, and saved as the record's
            // ticketNo.
            WsText(
                "电子客票号",
                ticketNo.value,
                { ticketNo.value = it },
                placeholder = "781-2345678901",
                mono = true,
            )
        }
    }

    // ----------------------------------- D 主题色 · 票面元素 -----------------------------------
    WsSection("D", "主题色 · 票面元素", count = "颜色实时生效")
    WsCard(title = "主题色与票面元素", note = "实时生效") {
        // 主题色：色块 + 色号输入（最多 7 位），箭头打开选色器。
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "主题色",
                    color = Jdd.colors.text3,
                    style = Jdd.type.caption,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The swatch recolors on each keystroke. Text that toneColor cannot parse
                    // shows the default orange.
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(toneColor(themeColor.value)),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Input is cut to seven characters, enough for "#" plus six hex digits.
                    // Nothing else restricts which characters are allowed.
                    BasicTextField(
                        value = themeColor.value,
                        onValueChange = { themeColor.value = it.take(7) },
                        singleLine = true,
                        textStyle = Jdd.type.t3.copy(
                            color = Jdd.colors.text,
                            fontFamily = FontFamily.Monospace,
                        ),
                        cursorBrush = SolidColor(Jdd.colors.blue),
                        modifier = Modifier.weight(1f),
                    )
                    // The chevron only opens the tone sheet; picking there writes a preset hex
                    // into the same state.
                    Icon(
                        Lucide.chevronDown,
                        "选择主题色",
                        modifier = Modifier.size(14.dp).clickable { colorPickerOpen.value = true },
                        tint = Jdd.colors.text3,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Sets the tone to the fixed default "#ff6a00" without consulting the selected
            // airline.
            Text(
                "跟随航司配色",
                color = Jdd.colors.blueDeep,
                style = Jdd.type.bodySm,
                modifier = Modifier.clickable { themeColor.value = "#ff6a00" },
            )
        }
        // Boarding-pass element chip toggles (qr + barcode)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "票面元素",
                color = Jdd.colors.text3,
                style = Jdd.type.caption,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.width(14.dp))
            // Each chip flips its flag. The flags reach the draft snapshot but not buildFlight.
            JddChip(
                label = "二维码",
                selected = showQr.value,
                onClick = { showQr.value = !showQr.value },
            )
            Spacer(Modifier.width(8.dp))
            JddChip(
                label = "条形码",
                selected = showBarcode.value,
                onClick = { showBarcode.value = !showBarcode.value },
            )
        }
        WsHint(
            "主题色作用于票面条带与票根描边；二维码与条形码可单独关闭；" +
                "选「模式二 / 模式三」时出现自定义 Logo 上传位。",
        )
    }

    // ----------------------------------- E 登机牌详情 (折叠) -----------------------------------
    WsSection("E", "登机牌详情", count = "")
    // filledCount covers the thirteen optional fields listed in FlightWorkshopScreen, including
    // takeoff and the terminals from section B. The badge can therefore read non-zero while this
    // card's own fields are empty.
    WsFoldCard(
        title = "登机牌详情",
        badge = "已填 $filledCount / 13",
    ) {
        WsRow {
            WsTime("到达时间", arrivalTime.value, { arrivalTime.value = it })
            WsDivider()
            WsText(
                "里程（km）",
                distanceKm.value,
                { distanceKm.value = it.filter { c -> c.isDigit() || c == '.' } },
                placeholder = "1080",
                mono = true,
                keyboardType = KeyboardType.Decimal,
            )
        }
        WsRow {
            // Uses the same filter as distance, so "¥990.00" becomes "990.00", which the preview
            // parses to 990.0.
            WsText(
                "票价（元）",
                ticketPrice.value,
                { ticketPrice.value = it.filter { c -> c.isDigit() || c == '.' } },
                placeholder = "990.00",
                mono = true,
                keyboardType = KeyboardType.Decimal,
            )
            WsDivider()
            WsText(
                "机尾号",
                tailNumber.value,
                { tailNumber.value = it.uppercase() },
                placeholder = "如 B-306F",
                mono = true,
            )
        }
        WsRow {
            WsText("机型", aircraftType.value, { aircraftType.value = it }, placeholder = "如 A330-300")
            WsDivider()
            WsText("制造商", manufacturer.value, { manufacturer.value = it }, placeholder = "空客 / 波音")
        }
        WsRow {
            WsText("机队", fleet.value, { fleet.value = it }, placeholder = "如 东航 A330 机队")
            WsDivider()
            WsCombo(
                label = "正晚点",
                value = punctuality.value,
                items = AIR_PUNCT,
                onValueChange = { punctuality.value = it },
                placeholder = "请选择",
            )
        }
        WsRow {
            WsText(
                "偏差（分钟）",
                delayMinutes.value,
                { delayMinutes.value = it.filter { c -> c.isDigit() || c == '+' || c == '-' } },
                placeholder = "+2 / -1",
                mono = true,
                keyboardType = KeyboardType.Number,
            )
            WsDivider()
            // Saved as the record's note, with blank saved as null.
            WsText(
                "备注补充",
                ticketText.value,
                { ticketText.value = it },
                placeholder = "追加到记录备注",
            )
        }
        WsHint(
            "正晚点与偏差分钟进账本统计；机尾号、机型只上票面细节，不参与筛选。",
        )
    }

    // Clear-all footer.
    JddButton(
        text = "清空全部",
        onClick = {
            onClear()
            showDraftNotice.value = false
        },
        variant = ButtonVariant.Secondary,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(6.dp))
}

// Departure and arrival city inputs, each with fuzzy-matched suggestions.
@Composable
private fun RowScope.FlightCityRow(
    suggestions: List<FuzzyItem>,
    onPick: (String) -> Unit,
    cityFrom: MutableState<String>,
    cityTo: MutableState<String>,
) {
    WsSuggest("出发城市", cityFrom.value, { cityFrom.value = it }, suggestions, "北京", true,
        onPick = onPick, matcher = Fuzzy::matchAirports)
    WsDivider()
    WsSuggest("到达城市", cityTo.value, { cityTo.value = it }, suggestions, "上海", true,
        onPick = onPick, matcher = Fuzzy::matchAirports)
}

// Departure and arrival airport inputs, each with fuzzy-matched suggestions.
@Composable
private fun RowScope.FlightAirportRow(
    suggestions: List<FuzzyItem>,
    onPick: (String) -> Unit,
    airportFrom: MutableState<String>,
    airportTo: MutableState<String>,
) {
    WsSuggest("出发机场", airportFrom.value, { airportFrom.value = it }, suggestions, "如 首都机场",
        onPick = onPick, matcher = Fuzzy::matchAirports)
    WsDivider()
    WsSuggest("到达机场", airportTo.value, { airportTo.value = it }, suggestions, "如 虹桥机场",
        onPick = onPick, matcher = Fuzzy::matchAirports)
}

// Returns the id when it is a known air style, otherwise the default style.
private fun airStyle(id: String?): String =
    AIR_STYLES.firstOrNull { it.first == id }?.first ?: "classic"

/**
 * Builds a preview record only (id "preview"). Blank text becomes null, but the code, style,
 * layout and logo fields pass through unchanged even when blank. Numbers parse or fall back to
 * null: price "12.5" gives 12.5, and "" or "abc" gives null. seq "3" gives 3, but "3.0" gives
 * null. cityFrom fills both from and fromCity.
 */
private fun buildFlight(
    flight: String, airline: String,
    cityFrom: String, cityTo: String, airportFrom: String, airportTo: String,
    date: String, board: String, arr: String, gate: String,
    seat: String, cabin: String, seq: String,
    etkt: String, nameCn: String, pinyin: String,
    price: String, km: String,
    tail: String, actype: String, acmfr: String,
    fleet: String, punct: String, dev: String, memo: String,
    style: String, headLayout: String, logoMode: String, tone: String,
    airlineCode: String?, takeoff: String, termFrom: String, termTo: String,
    fromCode: String?, toCode: String?,
): TicketRecord = TicketRecord(
    id = "preview",
    sv = 2,
    kind = "航班",
    mode = "flight",
    date = date,
    dep = board.ifBlank { null },
    arr = arr.ifBlank { null },
    price = price.toDoubleOrNull(),
    km = km.toDoubleOrNull(),
    note = memo.ifBlank { null },
    train = flight.ifBlank { null },
    from = cityFrom.ifBlank { null },
    to = cityTo.ifBlank { null },
    fromCity = cityFrom.ifBlank { null },
    toCity = cityTo.ifBlank { null },
    fromCode = fromCode,
    toCode = toCode,
    name = nameCn.ifBlank { null },
    nameEn = pinyin.ifBlank { null },
    seatClass = cabin.ifBlank { null },
    seat = seat.ifBlank { null },
    gate = gate.ifBlank { null },
    ticketNo = etkt.ifBlank { null },
    tail = tail.ifBlank { null },
    actype = actype.ifBlank { null },
    acmfr = acmfr.ifBlank { null },
    fleet = fleet.ifBlank { null },
    punctuality = punct.ifBlank { null },
    deviation = dev.toDoubleOrNull(),
    depPlatform = airportFrom.ifBlank { null },
    arrPlatform = airportTo.ifBlank { null },
    ci = seq.toIntOrNull(),
    airline = airline.ifBlank { null },
    airlineCode = airlineCode,
    depTime = takeoff.ifBlank { null },
    logoMode = logoMode,
    headLayout = headLayout,
    faceStyle = style,
    faceColor = tone.ifBlank { null },
)

/**
 * 识别一张登机牌 / 行程截图照片：先转录文字，再解析出航班信息填进各字段。
 * 正在识别时不会重复发起。
 */
private fun recognizePhoto(
    scope: CoroutineScope,
    recognizing: MutableState<Boolean>,
    store: AiConfigStore,
    context: Context,
    flight: MutableState<String>,
    airline: MutableState<String>,
    cityFrom: MutableState<String>,
    cityTo: MutableState<String>,
    airportFrom: MutableState<String>,
    airportTo: MutableState<String>,
    termFrom: MutableState<String>,
    termTo: MutableState<String>,
    date: MutableState<String>,
    board: MutableState<String>,
    takeoff: MutableState<String>,
    gate: MutableState<String>,
    seat: MutableState<String>,
    cabin: MutableState<String>,
    seq: MutableState<String>,
    etkt: MutableState<String>,
    nameCn: MutableState<String>,
    pinyin: MutableState<String>,
    restored: MutableState<Boolean>,
    uri: Uri,
) {
    // Returns at once while a recognition is running, so a second pick does not start another
    // call.
    if (recognizing.value) return
    scope.launch(Dispatchers.Main) {   // 识别结果回填表单并弹 Toast，都在主线程
        // This flag drives the spinner row in FlightWorkshopBody.
        recognizing.value = true
        try {
            // The image is read into a data URL on the IO dispatcher. A null result throws through
            // error(), and the catch below then shows "识别失败：图片读取失败，请换一张".
            val url = withContext(Dispatchers.IO) { imageDataUrl(context, uri) } ?: error("图片读取失败，请换一张")
            // The prompt asks for a plain line-by-line transcription with no commentary;
            // TicketOcr.parseFlight turns the returned text into fields.
            val text = AiClient.visionText(
                store,
                url,
                "请逐行转录这张登机牌 / 行程截图上的全部文字，保持原始换行，不要加 Markdown。\n" +
                    "特别注意：航班号、出发与到达机场（含三字码）、日期、登机时间、起飞时间、登机口、座位、舱位、序号、电子客票号、姓名。\n" +
                    "只输出转录文字，不要任何解释。",
            )
            val parsed = TicketOcr.parseFlight(context, text)
            // When the parser found nothing, the form is left untouched. return@launch still runs
            // the finally block, so the busy flag clears.
            if (!parsed.hasAnything) {
                Toast.makeText(context, "没有识别出航班 / 机场，请换一张更清晰的登机牌", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The restored flag is passed as the filled state, so a successful fill hides the
            // draft notice.
            fillFlight(
                flight, airline, cityFrom, cityTo, airportFrom, airportTo,
                termFrom, termTo,
                date, board, takeoff, gate, seat, cabin, seq, etkt, nameCn, pinyin,
                restored, parsed,
            )
            // Joins only the non-null parts of the flight number and cities. flightNo "MU5101",
            // cityFrom "上海" and a null cityTo give "已识别：MU5101 上海". The values appear as parsed,
            // before fillFlight uppercases them.
            val got = listOfNotNull(parsed.flightNo, parsed.cityFrom, parsed.cityTo).joinToString(" ")
            Toast.makeText(context, "已识别：$got".trim(), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception from reading, the vision call or parsing lands here. An exception with
            // a null message shows "请稍后重试".
            Toast.makeText(context, "识别失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success, early return and failure alike, so the spinner never stays on.
            recognizing.value = false
        }
    }
}

private fun readFlag140(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag141(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag143(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag144(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag146(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag147(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag149(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeFlag150(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/** 给记录补上 id / 创建时间（有已有记录时沿用它的）后交给 updater。 */
private fun rebuildRecord(updater: (TicketRecord) -> Unit, rec: TicketRecord, existing: TicketRecord?) {
    // Replaces the preview's "preview" id. An edited record keeps its id and createdAt; a new one
    // gets newTicketId() and the current epoch milliseconds.
    val finalRec = rec.copy(
        id = existing?.id ?: newTicketId(),
        createdAt = existing?.createdAt ?: System.currentTimeMillis(),
    )
    // The caller's onSave receives only this stamped copy, never the preview record itself.
    updater(finalRec)
}
