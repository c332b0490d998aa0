/*
 * Turns text pulled from a railway ticket (a PDF text layer, a text grid built from positioned
 * fragments, or pasted text) into one ParsedTicket of nullable string fields plus flags. parsePdf
 * sends invoice-style text to parseInvoiceText and everything else to parseTicketText, which can
 * also use the rows produced by gridFromItems. parsePasteText runs parseTicketText on
 * whitespace-collapsed text and then applies paste-specific fallbacks and overrides. Every parser
 * works by running regexes over a copy of the text with whitespace runs collapsed to single
 * spaces, with each later fallback firing only while its target field is still null or empty.
 */
package com.zalvotra.app.data

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.floor

object TicketTextParse {

    // 不像站名的片段：以车/票/元/座/号/铺结尾，或含乘客类型、退改字样
    private val BAD_STATION = Regex("[车票元座号铺]$|儿童|成人|学生|退票|改签")

    /**
     * One positioned text fragment as input to gridFromItems, which divides y by 3 and x by 40 to
     * bucket it into a row and column.
     */
    data class Item(val str: String, val x: Float, val y: Float)

    /**
     * Mutable result that the parsers fill in place step by step; a later step may overwrite an
     * earlier value, so the order of steps in each parser decides which candidate wins.
     */
    data class ParsedTicket(
        var trainNo: String? = null,
        var startStation: String? = null,
        var endStation: String? = null,
        var date: String? = null,     // YYYY-MM-DD
        var time: String? = null,     // HH:MM
        var carriageNo: String? = null,
        var seatNo: String? = null,
        var seatPosition: String? = null,
        var seatClass: String? = null,
        var checkinRoom: String? = null,
        var name: String? = null,
        var identity: String? = null,
        var ticketNo: String? = null,
        var ticketMachineId: String? = null,
        var qrcodeContent: String? = null,
        var price: String? = null,
        var source: String? = null,
        var infoLine1: Int = 2,
        var flagStudent: Boolean = false,
        var flagDiscount: Boolean = false,
        var flagOnline: Boolean = false,
        var flagChild: Boolean = false,
    ) {
        // True if any of the twelve listed fields holds non-blank text; seatPosition, checkinRoom,
        // ticketMachineId, qrcodeContent, source and the flags are not considered, so a result
        // holding only those counts as empty.
        val hasAnything: Boolean
            get() = listOfNotNull(
                trainNo, startStation, endStation, date, time,
                carriageNo, seatNo, seatClass, name, identity, ticketNo, price
            ).any { it.isNotBlank() }
    }

    /**
     * Left-pads a single character with "0", e.g. "7" becomes "07" and "" becomes "0"; strings of
     * length two or more pass through unchanged.
     */
    fun pad2(value: String): String = if (value.length < 2) "0$value" else value

    /**
     * Returns the smallest index among all needles found, or -1 when none occurs, e.g. needles
     * found at 30 and 12 give 12.
     */
    private fun indexOfFirstAny(text: String, vararg needles: String): Int {
        val hits = needles.map { text.indexOf(it) }.filter { it >= 0 }
        return if (hits.isEmpty()) -1 else hits.min()
    }

    /** 从合并纯文本 + 空间网格中，用正则/启发式抽取车票字段 */
    fun parseTicketText(
        text: String,
        gridLines: List<String>? = null,
        gridYs: List<Float>? = null,
    ): ParsedTicket {
        // Collapsing newlines here means the flat-text regexes can match across lines; the
        // untouched text is kept for the line-based English fallback below.
        val flat = text.replace(Regex("\\s+"), " ")
        val r = ParsedTicket()

        // —— 车次 ——
        Regex("(^|\\D)([GCDTKZ]\\d{3,5})(?!\\d)").find(flat)?.let { r.trainNo = it.groupValues[2] }

        // —— 车站：网格里只含"站"字的一行，其上一行是"起站 终站" ——
        val stationRowIdx = if (gridLines != null && gridYs != null) {
            // Looks for a grid row made only of repeated station characters; index 0 is rejected
            // below because there is no row above it.
            gridLines.indexOfFirst { Regex("^\\s*(站\\s*)+$").matches(it) }
        } else -1
        if (stationRowIdx > 0) {
            // Only tokens of 2 to 6 CJK characters survive the filter, so a station name glued to
            // other text is dropped rather than trimmed.
            val names = gridLines!![stationRowIdx - 1].trim().split(Regex("\\s+"))
                .filter { Regex("^[\\u4e00-\\u9fa5]{2,6}$").matches(it) }
            if (names.size >= 2) {
                r.startStation = names[0]
                r.endStation = names[1]
            }
        }

        // 兜底：在"温馨提示"之前的原文各行中，取离车次最近、含两个以上英文单词的一行
        if (r.startStation.isNullOrEmpty() || r.endStation.isNullOrEmpty()) {
            val tipsIdx = text.indexOf("温馨提示")
            val trainM = Regex("(G|C|D|T|K|Z)\\d{3,5}").find(text)
            if (trainM != null && tipsIdx >= 0) {
                var offset = 0
                var bestDist = Int.MAX_VALUE
                var best: List<String>? = null
                // offset holds the character index where each line starts inside text, the +1
                // accounting for the newline removed by split. With lines starting at 0 and 40 and
                // the train code at 35, the distances are 35 and 5, so the second line wins; on
                // ties the earlier line is kept.
                for (line in text.take(tipsIdx).split("\n")) {
                    val words = line.trim().split(Regex("\\s+"))
                        .filter { Regex("^[A-Za-z]{2,}$").matches(it) }
                    if (words.size >= 2) {
                        val dist = abs(offset - trainM.range.first)
                        if (dist < bestDist) {
                            bestDist = dist
                            best = words
                        }
                    }
                    offset += line.length + 1
                }
                if (best != null) {
                    // Only the first two Latin words of the chosen line are used, and only for the
                    // station fields that are still empty.
                    if (r.startStation.isNullOrEmpty()) r.startStation = best[0]
                    if (r.endStation.isNullOrEmpty()) r.endStation = best[1]
                }
            }
        }

        // 兜底A：找"XX站至YY站"格式
        if (r.startStation.isNullOrEmpty() || r.endStation.isNullOrEmpty()) {
            // Needs both names explicitly followed by the station character and joined by one of
            // the listed connectors.
            val m = Regex("([\\u4e00-\\u9fa5]{2,6})\\s*站\\s*(?:至|到|—|-|→|~)\\s*([\\u4e00-\\u9fa5]{2,6})\\s*站").find(flat)
            if (m != null) {
                if (r.startStation.isNullOrEmpty()) r.startStation = m.groupValues[1]
                if (r.endStation.isNullOrEmpty()) r.endStation = m.groupValues[2]
            }
        }

        // 兜底B：找"X 站"和"站 Y"模式
        if (r.startStation.isNullOrEmpty() || r.endStation.isNullOrEmpty()) {
            val stationRe = Regex(
                "([\\u4e00-\\u9fa5]{2,5})\\s*站(?![\\u4e00-\\u9fa5])|站\\s*([\\u4e00-\\u9fa5]{2,5})(?![\\u4e00-\\u9fa5])"
            )
            data class M(val name: String, val index: Int)
            val hits = ArrayList<M>()
            // Each match fills either group 1 (name before the station character) or group 2 (name
            // after it), depending on which alternative matched.
            for (mm in stationRe.findAll(flat)) {
                var name = mm.groupValues[1]
                if (name.isEmpty()) name = mm.groupValues[2]
                if (name.isEmpty()) continue
                // 过滤"次开/经往至"开头的误捕
                if (name.length > 2 && "次开至经往".contains(name[0])) name = name.substring(1)
                
                // 跳过位于"检票口/检票:"或"温馨提示"之后的匹配
                val prefix = flat.substring(0, mm.range.first)
                val idxCheckin = indexOfFirstAny(prefix, "检票口", "检票:")
                val idxTips = prefix.indexOf("温馨提示")
                // Together with the next check this skips every match whose preceding text
                // contains either the check-in marker or the tips marker, in whichever order they
                // appear; only matches before both markers are kept.
                if (idxCheckin >= 0 && idxCheckin > idxTips) continue
                if (idxTips >= 0 && idxCheckin < idxTips) continue
                
                hits.add(M(name, mm.range.first))
            }
            // The set keeps positional order and collapses repeats, so the same station found
            // several times still counts once.
            val uniq = LinkedHashSet<String>()
            for (h in hits.sortedBy { it.index }) uniq.add(h.name)
            if (uniq.size >= 2) {
                val arr = uniq.toList()
                if (r.startStation.isNullOrEmpty()) r.startStation = arr[0]
                if (r.endStation.isNullOrEmpty()) r.endStation = arr[1]
            } else if (uniq.size == 1) {
                val name = uniq.first()
                val trainM = Regex("(G|C|D|T|K|Z)\\d{3,5}").find(flat)
                if (trainM != null) {
                    val after = hits.filter { it.index > trainM.range.first }
                    if (after.isNotEmpty()) {
                        if (r.endStation.isNullOrEmpty()) r.endStation = after[0].name
                    }
                } else {
                    if (r.startStation.isNullOrEmpty()) r.startStation = name
                }
            }
        }

        // —— 日期 ——
        // 优先：完整日期 "2026年04月10日"
        var dateM = Regex("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日").find(flat)
        if (dateM != null) {
            val y = dateM.groupValues[1]
            val mo = pad2(dateM.groupValues[2])
            val d = pad2(dateM.groupValues[3])
            r.date = "$y-$mo-$d"
        }
        // 其次：容错排版错乱的"年…月 M D 日"
        // 只在完整日期匹配失败时才启用（用(?:\d{1,2}\s*)?容错）
        if (r.date == null) {
            // Accepts a broken layout such as "2026年 月 4 10 日": an optional stray number sits
            // before the month character, and the two numbers after it are read as month 4 and day
            // 10.
            dateM = Regex("(\\d{4})\\s*年\\s*(?:\\d{1,2}\\s*)?月\\s*(\\d{1,2})\\s*(\\d{1,2})\\s*日").find(flat)
            if (dateM != null) {
                val mo = dateM.groupValues[2].toIntOrNull() ?: 0
                val d = dateM.groupValues[3].toIntOrNull() ?: 0
                if (mo in 1..12 && d in 1..31) {
                    val y = dateM.groupValues[1]
                    val mo2 = pad2(mo.toString())
                    val d2 = pad2(d.toString())
                    r.date = "$y-$mo2-$d2"
                }
            }
        }
        // 再其次：年、月、日散落多行/多 span
        // 在网格里找含"XXXX年"且含"月"的行，在该行及下一行里找"月 M … D 日"
        if (r.date == null && gridLines != null) {
            // Finds the first grid row containing a four-digit year with the year character and
            // the month character; the month and day may sit on that row or the next one.
            val yIdx = gridLines.indexOfFirst { it.contains(Regex("\\d{4}\\s*年")) && it.contains("月") }
            if (yIdx >= 0) {
                val yMatch = Regex("\\d{4}").find(gridLines[yIdx])
                val y = yMatch?.value  // "2026" or null
                val nextLine = if (yIdx + 1 >= 0 && yIdx + 1 < gridLines.size) gridLines[yIdx + 1] else ""
                for (ry in listOf(gridLines[yIdx], nextLine)) {
                    // Up to three non-digit characters may separate month and day, and the day
                    // character is optional, so "月 4 / 10" gives month 4, day 10; the year comes
                    // from the first four-digit run of the year row.
                    val dm = Regex("月\\s*(\\d{1,2})\\D{0,3}(\\d{1,2})\\s*日?").find(ry)
                    if (dm != null) {
                        val mo = dm.groupValues[1].toIntOrNull() ?: 0
                        val d = dm.groupValues[2].toIntOrNull() ?: 0
                        if (y != null && mo in 1..12 && d in 1..31) {
                            r.date = "$y-${pad2(mo.toString())}-${pad2(d.toString())}"
                            break
                        }
                    }
                }
            }
        }
        // 兜底：纯文本里抓 年/月/日（要求 月日 都在合法范围）
        if (r.date == null) {
            // Same as the first date regex without the trailing day character, so a date cut off
            // before that character is still taken when month and day are in range.
            dateM = Regex("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})").find(flat)
            if (dateM != null) {
                val mo = dateM.groupValues[2].toIntOrNull() ?: 0
                val d = dateM.groupValues[3].toIntOrNull() ?: 0
                if (mo in 1..12 && d in 1..31) {
                    val y = dateM.groupValues[1]
                    val mo2 = pad2(mo.toString())
                    val d2 = pad2(d.toString())
                    r.date = "$y-$mo2-$d2"
                }
            }
        }

        // —— 开车时间 ——
        if (gridLines != null) {
            val idx = gridLines.indexOfFirst { it.contains("开车时间") }
            if (idx >= 0) {
                // A time on the same grid row as the departure-time label is preferred over one on
                // the rows below.
                val direct = Regex("(\\d{1,2}):(\\d{2})(?=\\D|$)").find(gridLines[idx])
                if (direct != null) {
                    r.time = pad2(direct.groupValues[1]) + ":" + direct.groupValues[2]
                } else {
                    val start = idx + 1
                    // Scans at most the three rows after the label, capped at the last row; when
                    // the label is on the last row, start exceeds end and nothing is scanned.
                    val end = minOf(idx + 3, gridLines.lastIndex)
                    outer@ for (i in start..end) {
                        val near = Regex("(\\d{1,2}):(\\d{2})(?=\\D|$)").find(gridLines[i]) ?: continue
                        r.time = pad2(near.groupValues[1]) + ":" + near.groupValues[2]
                        break@outer
                    }
                }
            }
        }
        // 兜底：正则抓"开车时间…HH:MM"
        if (r.time == null) {
            // The lazy gap of up to 40 non-digit characters takes the first time after the label,
            // e.g. "开车时间: 8:05" gives "08:05".
            val m = Regex("开车时间\\D{0,40}?(\\d{1,2}):(\\d{2})(?=\\D|$)").find(flat)
            if (m != null) r.time = pad2(m.groupValues[1]) + ":" + m.groupValues[2]
        }
        // 再兜底：取文本里最后一个 HH:MM
        if (r.time == null) {
            // Last resort: the last H:MM or HH:MM anywhere in the text, with the hour zero-padded.
            val all = Regex("(\\d{1,2}):(\\d{2})(?=\\D|$)").findAll(flat).toList()
            if (all.isNotEmpty()) {
                val last = all.last()
                r.time = pad2(last.groupValues[1]) + ":" + last.groupValues[2]
            }
        }

        // —— 车厢 + 座位 ——
        // 车票里"07车 04A号"这种写法
        Regex("(\\d{1,2})\\s*车\\s*(\\d{1,2}[A-Za-z0-9]?)").find(flat)?.let {
            // Example: "07车 04A" gives carriage "07" and seat "04A"; at most one trailing letter
            // or digit is kept after the seat digits.
            r.carriageNo = it.groupValues[1]
            r.seatNo = it.groupValues[2]
        }
        // 上/中/下铺、卧
        Regex("(\\d{1,2}[A-Za-z0-9]?)\\s*号?\\s*(上铺|中铺|下铺|卧)").find(flat)?.let {
            r.seatPosition = it.groupValues[2]
        }
        // 席别
        val seatClassMatch = Regex("(特等座|一等座|二等座|商务座|软座|硬座|软卧|硬卧|动卧|动座|无座)").find(flat)
        if (seatClassMatch != null) r.seatClass = seatClassMatch.groupValues[1]

        // —— 检票口 ——
        // 优先："XX站 N 检票口"，其次"检票口 XX站 N"
        var checkinMatch = Regex("([\\u4e00-\\u9fa5]{1,12}站?)\\s*(\\d{1,2}(?:[A-Za-z]\\d{0,2}[A-Za-z]?\\d{0,2}|号|室)?)\\s*检票口").find(flat)
        if (checkinMatch == null) {
            checkinMatch = Regex("检票口\\s*([\\u4e00-\\u9fa5]{1,12}站?)\\s*(\\d{1,2}(?:[A-Za-z]\\d{0,2}[A-Za-z]?\\d{0,2}|号|室)?)?").find(flat)
        }
        if (checkinMatch != null && (checkinMatch.groupValues[1].isNotEmpty() || checkinMatch.groupValues[2].isNotEmpty())) {
            r.checkinRoom = checkinMatch.groupValues[1].trim() + (if(checkinMatch.groupValues[2].isNotEmpty()) " " + checkinMatch.groupValues[2] else "") + "检票口"
        } else {
            // 其次：检票口后直接跟编号（如 检票口A12）
            var m = Regex("检票口\\s*([A-Za-z]?\\d{1,2}[A-Za-z]?\\d{0,2}[A-Za-z]?\\d{0,2})(?![A-Za-z0-9])(?!车)").find(flat)
            if (m != null) {
                r.checkinRoom = m.groupValues[1] + "检票口"
            } else {
                // 最后："检票:"后的文字兜底
                m = Regex("检票[:：]?\\s*([\\u4e00-\\u9fa50-9A-Za-z]{1,16})").find(flat)
                if (m != null) r.checkinRoom = "检票: " + m.groupValues[1]
            }
        }

        // —— 证件 / 姓名 ——
        Regex("([\\u4e00-\\u9fa5]{1,6})\\s*(\\d{2,}\\*+\\d{2,}|\\d{17}[\\dXx])").find(flat)?.let {
            r.name = it.groupValues[1]
            r.identity = it.groupValues[2]
        }

        // —— 取票机号：13-19 位数字 + 单字母 + 6 位数字 ——
        Regex("(\\d{13,19}[A-Z]\\d{6})(?!\\d)", RegexOption.IGNORE_CASE).find(flat)?.let {
            val s = it.value.uppercase()
            r.ticketMachineId = s
            // 最后 7 位: 单字母 + 6 位数字 → 票号
            Regex("[A-Z]\\d{6}$").find(s)?.let { last -> r.ticketNo = last.value }
        }

        // —— 取票号 / 订单号 / 电子票号 ——
        val ticketNoRe = Regex(
            "(取\\s*票\\s*机\\s*(?:编\\s*)?号|电子\\s*(?:客\\s*)?票\\s*号|票\\s*号|订\\s*单\\s*号)[:：]?\\s*([A-Za-z0-9\\-]{4,30})",
            RegexOption.IGNORE_CASE
        )
        for (m in ticketNoRe.findAll(flat)) {
            // Whitespace is stripped from the label first so spaced-out labels still hit the
            // startsWith checks. A machine-number label always overwrites; an e-ticket label fills
            // the machine ID only when empty; an order label fills the ticket number only when
            // empty; a plain ticket-number label always overwrites.
            val k = m.groupValues[1].replace(Regex("\\s+"), "")
            val v = m.groupValues[2]
            when {
                k.startsWith("取票机") -> r.ticketMachineId = v
                k.startsWith("电子") -> if (r.ticketMachineId.isNullOrEmpty()) r.ticketMachineId = v
                k.startsWith("订单") -> if (r.ticketNo.isNullOrEmpty()) r.ticketNo = v
                else -> r.ticketNo = v
            }
        }
        if (r.ticketMachineId.isNullOrEmpty()) {
            // Picks the longest run of 15 to 25 digits; maxByOrNull keeps the first of equally
            // long runs.
            val cand = Regex("\\d{15,25}").findAll(flat).maxByOrNull { it.value.length }
            if (cand != null) r.ticketMachineId = cand.value
        }
        // 兜底: 单字母 + 6 位数字(排除已被机号匹配的)
        if (r.ticketNo.isNullOrEmpty()) {
            // 若机号包含 A+6位数字，这里会再抓到一次同样ID，因此排除掉边界是数字的情况
            Regex("(?<![A-Za-z0-9])([A-Z]\\d{6})(?![0-9A-Za-z])", RegexOption.IGNORE_CASE).find(flat)?.let {
                r.ticketNo = it.value.uppercase()
            }
        }

        // —— 二维码 ——
        Regex("https?://e\\.12306\\.cn/orderId/([A-Za-z0-9]+)/?", RegexOption.IGNORE_CASE).find(flat)?.let {
            // The order-ID URL form is tried first; the broader URL form runs only when the first
            // regex finds nothing.
            r.qrcodeContent = it.value
        } ?: Regex("https?://e\\.12306\\.cn/[A-Za-z0-9\\-]+", RegexOption.IGNORE_CASE).find(flat)?.let {
            r.qrcodeContent = it.value
        }

        // —— 票价 ——
        Regex("票价[:：]?\\s*(\\d+(?:\\.\\d+)?)\\s*元").find(flat)?.let { r.price = it.groupValues[1] }

        // —— 标志位（轻量）——
        val after = r.seatClass?.let { flat.indexOf(it) } ?: -1
        if (after >= 0) {
            val sub = flat.substring(after, minOf(after + 20, flat.length))
            r.flagStudent = sub.contains("学")
            r.flagDiscount = sub.contains("退") || sub.contains("改") || sub.contains("惠")
            r.flagOnline = sub.contains("网")
            r.flagChild = sub.contains("孩")
        }

        // infoLine1 启发（简单）
        r.infoLine1 = if (flat.contains("限乘当日当次车")) 2 else 0

        return r
    }

    /** 识别是否是"电子发票"版本 PDF(非车票版式) */
    fun isInvoiceText(text: String): Boolean =
        text.contains(Regex("电子发票（铁路电子客票）|电子发票\\(铁路电子客票\\)|发票号码\\s*[:：]"))

    /** 解析电子发票版 PDF 文本，多正则/启发式。 */
    fun parseInvoiceText(text: String): ParsedTicket {
        // Same whitespace collapsing as parseTicketText, and the result is tagged with the invoice
        // source.
        val flat = text.replace(Regex("\\s+"), " ")
        val r = ParsedTicket(source = "invoice")

        // 车次
        Regex("(^|\\D)([GCDTKZ]\\d{3,5})(?!\\d)").find(flat)?.let { r.trainNo = it.groupValues[2] }

        // —— 行程区块："A 站 G1234 B 站" 三段式
        // 例: "北京朝阳 站 G102 上海虹桥 站" 或 "北京朝阳站 G102 上海虹桥站"
        val tripM = Regex("([\\u4e00-\\u9fa5]{2,8})\\s*站?\\s+([GCDTKZ]\\d{3,5})\\s+([\\u4e00-\\u9fa5]{2,8})\\s*站?").find(flat)
        if (tripM != null) {
            r.startStation = tripM.groupValues[1].removeSuffix("站")
            r.endStation = tripM.groupValues[3].removeSuffix("站")
            if (r.trainNo.isNullOrEmpty()) r.trainNo = tripM.groupValues[2]
        }
        // 兜底：含"站"关键字定位
        if (r.startStation.isNullOrEmpty() || r.endStation.isNullOrEmpty()) {
            // 找 N 站 ... M 站 模式
            val t = Regex("([GCDTKZ]\\d{3,5})").find(flat)
            if (t != null) {
                // Start station: the last "name + station character" before the train code whose
                // station character is not followed by more CJK text.
                val before = Regex("([\\u4e00-\\u9fa5]{2,8})\\s*站(?!\\s*[\\u4e00-\\u9fa5])")
                    .findAll(flat.substring(0, t.range.first)).toList()
                if (before.isNotEmpty() && r.startStation.isNullOrEmpty()) {
                    r.startStation = before.last().groupValues[1].replace(Regex("\\s*站.*$"), "").trim()
                }
                // End station must start right after the train code, with only whitespace before
                // it.
                val after = Regex("^\\s*([\\u4e00-\\u9fa5]{2,8})\\s*站").find(flat.substring(t.range.last + 1))
                if (after != null && r.endStation.isNullOrEmpty()) {
                    r.endStation = after.groupValues[1].removeSuffix("站")
                }
            }
        }

        // —— 日期 YYYY年MM月DD日 HH:MM开
        val dt = Regex("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日\\s*(\\d{1,2}):(\\d{2})\\s*开").find(flat)
        // Date and time are set only together, and only when the month is 1 to 12 and the day 1 to
        // 31; if this full pattern matches but fails that check, the time-only fallback below is
        // not tried.
        if (dt != null) {
            val mo = dt.groupValues[2].toIntOrNull() ?: 0
            val d = dt.groupValues[3].toIntOrNull() ?: 0
            if (mo in 1..12 && d in 1..31) {
                r.date = "${dt.groupValues[1]}-${pad2(dt.groupValues[2])}-${pad2(dt.groupValues[3])}"
                r.time = pad2(dt.groupValues[4]) + ":" + dt.groupValues[5]
            }
        } else {
            // 兜底：HH:MM开
            Regex("(\\d{1,2}):(\\d{2})\\s*开").find(flat)?.let {
                r.time = pad2(it.groupValues[1]) + ":" + it.groupValues[2]
            }
        }

        // —— "06车 12号下铺"
        val seatM = Regex("(\\d{1,2})\\s*车\\s*([0-9]{1,2}[A-Za-z]?|无座|上铺|中铺|下铺)\\s*号?").find(flat)
        if (seatM != null) {
            r.carriageNo = seatM.groupValues[1]; r.seatNo = seatM.groupValues[2]
        }
        // 优先在"车/号"之后找席别，找不到再全文找
        val seatClassRe = Regex("(特等座|一等座|二等座|商务座|软座|硬座|软卧|硬卧|动卧|无座)")
        // Searching after the seat match first keeps an earlier mention of another class from
        // winning; the whole text is searched only when that fails.
        val sc = (if (seatM != null) seatClassRe.find(flat.substring(seatM.range.last + 1)) else null)
            ?: seatClassRe.find(flat)
        if (sc != null) r.seatClass = sc.groupValues[1]

        // —— 身份证（隐藏的用星号匹配）
        val idcard = Regex("(^|[^\\d])(\\d{2,}[0-9]*\\*{2,}[0-9]{2,})").find(flat)
            ?: Regex("(^|[^\\d])(\\d{17}[\\dXx])(?!\\d)").find(flat)
        if (idcard != null) r.identity = idcard.groupValues[2]

        // —— 姓名：购买方名称 / 身份证后的中文姓名
        val nameL = Regex("购买方名称[:：]\\s*([\\u4e00-\\u9fa5]{1,6})").find(flat)
            ?: (if (idcard != null) Regex("^\\s*([\\u4e00-\\u9fa5]{1,6})").find(flat.substring(idcard.range.last + 1)) else null)
        if (nameL != null) r.name = nameL.groupValues[1]

        // —— 发票号码
        Regex("发票号码[:：]?\\s*([A-Za-z0-9]{8,30})").find(flat)?.let {
            r.ticketNo = it.groupValues[1]
        }

        // —— 电子客票号  或  取票机编号
        Regex("电子(?:客)?票\\s*号[:：]?\\s*([A-Za-z0-9]{8,30})").find(flat)?.let {
            r.ticketMachineId = it.groupValues[1]
        }
        // Runs after the e-ticket number, so a machine-number label overwrites it when both
        // appear.
        Regex("取\\s*票\\s*机\\s*(?:编\\s*)?号[:：]?\\s*([A-Za-z0-9\\-]{2,30})").find(flat)?.let {
            r.ticketMachineId = it.groupValues[1]
        }

        // —— 票价（票价 / 退票费）
        Regex("(?:票价|退票费)[:：]?\\s*[￥¥]?\\s*(\\d+(?:\\.\\d+)?)").find(flat)?.let {
            r.price = it.groupValues[1]
        }

        // —— 标志
        r.flagDiscount = Regex("改签|退票|差额退票").containsMatchIn(flat)
        r.flagStudent = flat.contains("学生")
        r.flagChild = flat.contains("儿童") || flat.contains("孩")

        return r
    }

    /** 解析粘贴的文本；空文本返回 null，日期缺年份时用 nowYear 补全 */
    fun parsePasteText(text: String, nowYear: Int = LocalDate.now().year): ParsedTicket? {
        // Blank or whitespace-only input returns null before any parsing; a failure inside
        // parseTicketText yields an empty ParsedTicket rather than propagating.
        val flat = text.replace(Regex("\\s+"), " ").trim()
        if (flat.isEmpty()) return null
        val r = runCatching { parseTicketText(flat) }.getOrDefault(ParsedTicket())

        // —— 日期：年份可省略
        if (r.date == null) {
            // The year group is optional, so "4月10日" becomes "<nowYear>-04-10".
            Regex("(?:(\\d{4})\\s*年\\s*)?(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日").find(flat)?.let {
                val y = it.groupValues[1].ifEmpty { nowYear.toString() }
                r.date = "$y-${pad2(it.groupValues[2])}-${pad2(it.groupValues[3])}"
            }
        }

        // —— 金额
        if (r.price == null) {
            Regex("(?:票价|金额|实付|合计)[:：]?\\s*[￥¥]?\\s*(\\d+(?:\\.\\d+)?)").find(flat)?.let {
                r.price = it.groupValues[1]
            }
        }

        // —— 丢弃不像站名的结果
        if (!r.startStation.isNullOrEmpty() && BAD_STATION.containsMatchIn(r.startStation!!)) {
            r.startStation = null
        }
        if (!r.endStation.isNullOrEmpty() && BAD_STATION.containsMatchIn(r.endStation!!)) {
            r.endStation = null
        }

        // —— "A-B" / "A至B" 形式的行程
        Regex("([\\u4e00-\\u9fa5]{2,6})\\s*(?:-|—|–|~|～|至|到|→)\\s*([\\u4e00-\\u9fa5]{2,6})").find(flat)?.let {
            val from = it.groupValues[1].removeSuffix("站")
            val to = it.groupValues[2].removeSuffix("站")
            if (!BAD_STATION.containsMatchIn(from) && !BAD_STATION.containsMatchIn(to)) {
                r.startStation = from
                r.endStation = to
            }
        }

        // —— 检票口
        if (r.checkinRoom.isNullOrEmpty()) {
            // Only runs when parseTicketText found no gate; takes up to four alphanumerics after
            // the label.
            Regex("检票口[:：]?\\s*([A-Za-z0-9]{1,4})").find(flat)?.let {
                r.checkinRoom = it.groupValues[1] + "检票口"
            }
        }

        return r
    }

    /** 文本型 PDF 总入口 */
    fun parsePdf(text: String, lines: List<String>, ys: List<Float>): ParsedTicket =
        if (isInvoiceText(text)) parseInvoiceText(text)
        else parseTicketText(text, lines, ys)

    /**
     * 按 y/3 分行、x/40 分列，把文字片段重新拼成按 y 从大到小排列的 2D 行列表，
     * 同时返回每行的最大 y。
     */
    fun gridFromItems(items: List<Item>): Pair<List<String>, List<Float>> {
        // rows maps row bucket to (column bucket to text); rowMaxY keeps the largest raw y seen in
        // each row bucket.
        val rows = HashMap<Int, HashMap<Int, String>>()
        val rowMaxY = HashMap<Int, Float>()
        for (item in items) {
            if (item.str.trim().isEmpty()) continue
            // Example: y=100 and x=85 land in row 33 and column 2; items whose y values share the
            // same floor of y/3 merge into one row.
            val ay = floor(item.y / 3f).toInt()
            val cx = floor(item.x / 40f).toInt()
            // 同一 (行, 列) 格里的多段文字用空格拼接
            val cells = rows.getOrPut(ay) { HashMap() }
            // Fragments in the same cell are joined with a space in input order.
            cells[cx] = cells[cx]?.let { "$it ${item.str}" } ?: item.str
            rowMaxY[ay] = maxOf(rowMaxY[ay] ?: 0f, item.y)
        }
        // Rows are ordered by their largest raw y, highest first; a missing entry is treated as 0.
        val keys = rows.keys.sortedByDescending { rowMaxY[it] ?: 0f }
        val lines = ArrayList<String>(keys.size)
        val ys = ArrayList<Float>(keys.size)
        for (k in keys) {
            val cells = rows[k]!!
            val cols = cells.keys.sorted()
            val sb = StringBuilder()
            // 列号不相邻时补一个空格
            for ((i, col) in cols.withIndex()) {
                // A space is added only between non-adjacent columns: columns 1, 2, 5 give "ab c".
                if (i > 0 && col > cols[i - 1] + 1) sb.append(' ')
                sb.append(cells[col])
            }
            lines.add(sb.toString())
            ys.add(rowMaxY[k] ?: 0f)
        }
        return lines to ys
    }
}
