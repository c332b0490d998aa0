package com.zalvotra.app.ui.workshop

import androidx.compose.ui.graphics.Color
import com.zalvotra.app.data.FuzzyItem

private const val AIR_TONE_DEFAULT = "#ff6a00"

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

private val AIRLINES: List<Pair<String, String>> = listOf(
    "3U" to "四川航空", "CA" to "中国国际航空", "MU" to "中国东方航空", "CZ" to "中国南方航空",
    "HU" to "海南航空", "MF" to "厦门航空", "ZH" to "深圳航空", "SC" to "山东航空",
    "PN" to "西部航空", "EU" to "成都航空", "HO" to "吉祥航空", "9C" to "春秋航空",
    "GJ" to "长龙航空", "GS" to "天津航空", "KN" to "中国联合航空", "KY" to "昆明航空",
    "TV" to "西藏航空", "JD" to "首都航空",
)

private val AIRLINE_ITEMS: List<FuzzyItem> =
    AIRLINES.map { (code, name) -> FuzzyItem(name, "", code, code) }

// 输入城市名查 IATA（前缀匹配，取不到返回 null）。
private fun iataOf(city: String): String? {
    val v = city.trim()
    if (v.isBlank()) return null
    // Input may carry a suffix, e.g. "成都双流" → CTU. The first matching city in list order wins.
    return CITY_IATA.firstOrNull { v.startsWith(it.first) }?.second
}

// 由航司名（精确/前缀）优先得码，否则从航班号前两位解析；都得不到返回 null。
private fun airlineCodeOf(name: String, flight: String): String? {
    val v = name.trim()
    if (v.isNotEmpty()) {
        AIRLINES.firstOrNull { it.second == v }?.let { return it.first }
        // Reached only when no exact name matches. The prefix test runs both ways and the first
        // listed airline wins, so list order decides ties. The emptiness check above keeps a blank
        // name from matching every entry.
        AIRLINES.firstOrNull { it.second.startsWith(v) || v.startsWith(it.second) }?.let { return it.first }
    }
    val c = flight.trim().uppercase()
    val m = Regex("^([A-Z0-9]{2})").find(c)
    // A two-character prefix counts only if it is a listed code, e.g. "3u8633" → "3U".
    m?.groupValues?.get(1)?.let { c2 -> if (AIRLINES.any { it.first == c2 }) return c2 }
    return null
}

// "#RRGGBB" → 不透明 Color；解析失败回退默认橙
private fun toneColor(hex: String): Color = runCatching {
    // Prefixing "ff" makes the alpha opaque, so "#c8102e" parses as 0xffc8102e. A non-hex string
    // throws inside runCatching and falls back to the same orange as AIR_TONE_DEFAULT.
    Color(("ff" + hex.trim().removePrefix("#")).toLong(16))
}.getOrDefault(Color(0xffff6a00))

private val AIR_STYLES = listOf("classic" to "经典", "p1" to "P1 极简", "p2" to "P2 夜航", "p3" to "P3 复古", "p4" to "P4 渐变", "p5" to "P5 存根")
private val AIR_LAYOUTS = listOf("classic" to "标准", "p1" to "竖联", "p2" to "双联", "p3" to "紧凑", "p4" to "大字", "p5" to "极简")
private val AIR_LOGOS = listOf("bordered" to "模式一 · 圆角底框", "plain" to "模式二 · 纯图", "circle" to "模式三 · 圆形")
private val AIR_HEADS = listOf("v-left" to "纵向排列 · 居左", "v-center" to "纵向排列 · 居中", "h-left" to "横向排列 · 居左", "h-center" to "横向排列 · 居中")
private val AIR_CABINS = listOf("F 头等舱", "A 头等舱", "C 公务舱", "J 公务舱", "W 超级经济舱", "Y 经济舱", "B 经济舱", "M 经济舱", "Q 经济舱", "T 经济舱", "K 经济舱", "L 经济舱", "自定义")
private val AIR_PUNCT = listOf("准点", "早点", "晚点")
private val AIR_TONES = listOf(
    "#ff6a00" to "川航橙", "#c8102e" to "国航红", "#005baa" to "东航蓝", "#e60012" to "南航红",
    "#003b7a" to "厦航蓝", "#1b3a6b" to "夜航蓝", "#00843d" to "深航绿", "#f2a900" to "金穗黄",
    "#7a1f5c" to "紫罗兰", "#111111" to "墨黑", "#5a6270" to "石墨灰", "#0f9b8e" to "青碧",
)
