/*
 * Reads the text of a vector PDF by treating the bytes as a Latin-1 string and pulling out its
 * pieces with regexes, without parsing the structure. The steps run in order. First, "N G obj"
 * objects are collected and object streams are expanded into one table keyed by object number.
 * Next, page objects are found, and font resource names are mapped to font object numbers. Each
 * page's content streams are then inflated and tokenized by ContentReader, which decodes the shown
 * strings and records them with their x/y positions. TicketTextParse.gridFromItems turns those
 * items into lines and their y values.
 */
package com.zalvotra.app.data

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.Inflater

/**
 * 把矢量 PDF(账单)的文字正文读出来成一张坐标格子。
 *
 * 对付不了的 ——扫描件 / 字体自定义编码(没有 ToUnicode 对照表的双字节字体)
 * 抽出来是乱码,这里不管。
 *
 * 只处理够用的那一截:
 *  · 按 "N G obj" 扫出来的对象,以及对象流(ObjStm)里塞的对象
 *  · Flate(zlib 与裸 deflate)
 *  · 页内内容流的常用文字算子
 *  · Type0 双字节字体,编码里认 GBK-EUC-H / GBK2K-H / GB-EUC-H
 *  · ToUnicode cmap(beginbfchar / beginbfrange)
 * 不做加密 / xref 表 / 增量更新这些。
 */
object PdfText {

    /**
     * If the runtime has no GBK charset, this falls back to Latin-1, and decodeGbk then yields one
     * Latin-1 character per byte of each pair.
     */
    private val gbk = try { Charset.forName("GBK") } catch (e: Throwable) { Charsets.ISO_8859_1 }

    /** [text] 是整段文字,[lines] 是各行,[ys] 与 [lines] 按位对应的纵坐标。 */
    data class Extracted(val text: String, val lines: List<String>, val ys: List<Float>)

    /**
     * Returns null when the input is under 8 bytes, when no page object is found, when no page
     * yields any shown text, or when the result has fewer than 4 non-whitespace characters.
     */
    fun extract(bytes: ByteArray): Extracted? {
        if (bytes.size < 8) return null
        // 整份按 Latin-1 看,字节一个不丢,offset 就跟文件里的对得上。
        val raw = String(bytes, Charsets.ISO_8859_1)

        // 对象表:对象号 → 对象体。
        val objects = LinkedHashMap<Int, String>()
        /**
         * Direct objects go in first, so expandObjectStreams, which skips numbers already present,
         * never replaces a directly written object.
         */
        extractDirectObjects(raw, objects)
        expandObjectStreams(objects)

        /**
         * The negative lookahead keeps /Type /Pages tree nodes out. Pages are ordered by object
         * number, not by their order in the page tree.
         */
        val pages = objects.entries
            .filter { Regex("""/Type\s*/Page(?!s)""").containsMatchIn(it.value) }
            .sortedBy { it.key }
        if (pages.isEmpty()) return null

        // 文档范围的字体表先攒着,页级 /Font 覆盖之。
        val docFonts = HashMap<String, Int>()
        /**
         * Every inline /Font << >> dictionary in any object is scanned, so fonts declared outside
         * the page itself still reach the page here. The lazy match stops at the first ">>", and
         * when two objects use the same name, the one iterated first is kept.
         */
        for (body in objects.values) {
            Regex("""/Font\s*<<([\s\S]{0,2000}?)>>""").findAll(body).forEach { m ->
                parseFontEntries(m.groupValues[1]).forEach { (k, v) -> docFonts.putIfAbsent(k, v) }
            }
        }

        val all = ArrayList<TicketTextParse.Item>()
        for (page in pages) {
            // Each page starts from a copy of the document table, so a page's own /Font entries
            // override names only for that page.
            val fonts = HashMap(docFonts)
            fonts.putAll(parsePageFonts(page.value, objects))

            // Content streams are joined with "\n" so that tokens at the end of one stream and the
            // start of the next don't run together. Missing objects are dropped, and streams
            // without stream data contribute nothing.
            val content = contentRefs(page.value)
                .mapNotNull { objects[it] }
                .joinToString("\n") { streamBytes(it)?.let { b -> String(b, Charsets.ISO_8859_1) } ?: "" }
            if (content.isBlank()) continue
            // A fresh ContentReader per page resets the text position, the font state and the
            // decoder cache.
            all.addAll(ContentReader(content, fonts, objects).read())
        }
        if (all.isEmpty()) return null
        val grid = TicketTextParse.gridFromItems(all)
        // "站"字前被断出来的换行收拢成空格。
        val text = grid.first.joinToString("\n").replace(Regex("\\n(?=站)"), " ")
        /**
         * Example: the text "A B\nC" leaves "ABC" once whitespace is stripped. That is 3
         * characters, so the result is null.
         */
        if (text.replace(Regex("\\s+"), "").length < 4) return null
        return Extracted(text, grid.first, grid.second)
    }

    // ---- 对象表 ----

    private fun extractDirectObjects(raw: String, out: MutableMap<Int, String>) {
        // The lookbehind stops a match from starting inside a longer number, so "12 0 obj" is
        // never also read as object 2. The generation number is matched but ignored.
        Regex("""(?<![0-9])(\d+)\s+(\d+)\s+obj\b""").findAll(raw).forEach { m ->
            val num = m.groupValues[1].toIntOrNull() ?: return@forEach
            val start = m.range.last + 1
            // 下一个 endobj 之前算完。扫描器不走语法树,体内要是也写了 "endobj" 字面量会呛。
            val end = raw.indexOf("endobj", start).let { if (it < 0) raw.length else it }
            // A body runs from just after "obj" to the next "endobj". When the same object number
            // appears twice, the later occurrence wins.
            if (start < end) out[num] = raw.substring(start, end)   // 后写的覆盖前写的
        }
    }

    private fun expandObjectStreams(objects: MutableMap<Int, String>) {
        // The filter builds a list before the loop runs. That makes adding to objects inside the
        // loop allowed, and it means objects added here are not themselves expanded.
        for ((_, body) in objects.entries.filter { it.value.contains("/ObjStm") }) {
            val data = streamBytes(body) ?: continue
            val s = String(data, Charsets.ISO_8859_1)
            val n = Regex("""/N\s+(\d+)""").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val first = Regex("""/First\s+(\d+)""").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // /N is the object count and /First is the offset where object data begins. If either
            // is missing, zero, or beyond the data, the stream is skipped.
            if (n <= 0 || first <= 0 || first > s.length) continue
            // 头部是 "对象号 偏移" 成对排的整数。
            val header = Regex("""\d+""").findAll(s.substring(0, first)).mapNotNull { it.value.toIntOrNull() }.toList()
            for (i in 0 until n) {
                val num = header.getOrNull(i * 2) ?: continue
                val off = header.getOrNull(i * 2 + 1) ?: continue
                val s0 = off + first
                if (s0 < 0 || s0 >= s.length) continue
                // 下一个对象的偏移当边界,拿不到就到末尾。
                val nextOff = header.getOrNull((i + 1) * 2 + 1)
                // The next object's offset is capped at the data length. The last object runs to
                // the end.
                val endAbs = if (nextOff != null) (nextOff + first).coerceAtMost(s.length) else s.length
                if (s0 < endAbs && num !in objects) objects[num] = s.substring(s0, endAbs)
            }
        }
    }

    // ---- 流 ----

    /** [body] 里 stream~endstream 的字节;本文件用得到的过滤器只有 Flate(开不了就把原样给出去)。 */
    private fun streamBytes(body: String): ByteArray? {
        // indexOf finds the first "stream", which is the keyword after the dictionary. The data
        // starts after an optional CR and/or LF that follows it.
        val si = body.indexOf("stream")
        if (si < 0) return null
        var p = si + 6
        if (p < body.length && body[p] == '\r') p++
        if (p < body.length && body[p] == '\n') p++
        var e = body.lastIndexOf("endstream")
        if (e < 0) e = body.length
        if (p >= e) return null
        // 按 Latin-1 还原成原始字节。
        val raw = body.substring(p, e).toByteArray(Charsets.ISO_8859_1)
        // Only the presence of FlateDecode in /Filter is checked. If other filters are also
        // listed, they are not applied, and streams without Flate come back unchanged.
        val filters = Regex("""/Filter\s*(\[[^\]]*\]|/\w+)""").find(body)?.value ?: ""
        if (!filters.contains("FlateDecode")) return raw
        return inflate(raw) ?: raw   // 开不了就按原样
    }

    /**
     * Tries zlib framing first, then raw deflate. A mode that throws moves on to the next one.
     */
    private fun inflate(data: ByteArray): ByteArray? {
        // zlib 与裸 deflate 两种都试。
        for (nowrap in intArrayOf(0, 1)) {
            val inf = Inflater(nowrap == 1)
            try {
                inf.setInput(data)
                val out = ByteArrayOutputStream(data.size * 3)
                val buf = ByteArray(8192)
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // A step that yields no bytes, for example on truncated input, ends the loop,
                    // and whatever was produced so far is returned. It does not try the other
                    // mode.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
                return out.toByteArray()
            } catch (e: Throwable) { /* 试下一种 */ } finally { inf.end() }
        }
        // Null only when both modes throw. streamBytes then falls back to the undecoded bytes.
        return null
    }

    // ---- 页 / 字体 ----

    /** 页里 /Contents 指向的对象号。 */
    private fun contentRefs(pageBody: String): List<Int> {
        // /Contents may be one indirect reference or an array of them. Both forms are reduced to
        // the list of object numbers in their written order.
        val m = Regex("""/Contents\s*(\[[^\]]*\]|\d+\s+\d+\s+R)""").find(pageBody) ?: return emptyList()
        return Regex("""(\d+)\s+\d+\s+R""").findAll(m.groupValues[1]).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()
    }

    /**
     * Maps each "/Name n g R" entry to object n. Later duplicates in the same dictionary overwrite
     * earlier ones.
     */
    private fun parseFontEntries(dict: String): Map<String, Int> {
        val out = HashMap<String, Int>()
        Regex("""/([A-Za-z0-9#_.+-]+)\s+(\d+)\s+\d+\s+R""").findAll(dict).forEach { m ->
            out[m.groupValues[1]] = m.groupValues[2].toIntOrNull() ?: return@forEach
        }
        return out
    }

    private fun parsePageFonts(pageBody: String, objects: Map<Int, String>): Map<String, Int> {
        // An indirect /Resources is resolved through objects. Inline resources, or a reference to
        // a missing object, make the page body itself the search area.
        val resBody = Regex("""/Resources\s+(\d+)\s+\d+\s+R""").find(pageBody)?.groupValues?.get(1)?.toIntOrNull()?.let { objects[it] } ?: pageBody
        val fm = Regex("""/Font\s*(<<[\s\S]{0,2000}?>>|\d+\s+\d+\s+R)""").find(resBody) ?: return emptyMap()
        var spec = fm.groupValues[1]
        // An indirect /Font reference is swapped for that object's body. If the reference can't be
        // resolved, the page contributes no fonts.
        if (spec.endsWith("R")) spec = objects[Regex("""(\d+)""").find(spec)?.groupValues?.get(1)?.toIntOrNull() ?: return emptyMap()] ?: return emptyMap()
        return parseFontEntries(spec)
    }

    /**
     * The decoding mode is chosen in priority order. A non-empty ToUnicode map wins. Otherwise GBK
     * bytes, then UTF-16BE for other two-byte fonts, then Latin-1.
     */
    private class Decoder(
        val twoByte: Boolean,
        val gbkEncoded: Boolean,
        val toUnicode: Map<Int, String>,
    ) {
        fun decode(bytes: ByteArray): String {
            if (toUnicode.isNotEmpty()) {
                val sb = StringBuilder()
                var i = 0
                while (i < bytes.size) {
                    val w = if (twoByte) 2 else 1
                    // A trailing odd byte in two-byte mode is dropped.
                    if (i + w > bytes.size) break
                    // Two-byte codes are big-endian. For example, the bytes 0x4E 0x2D give code
                    // 0x4E2D.
                    val code = if (twoByte) ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF) else (bytes[i].toInt() and 0xFF)
                    val mapped = toUnicode[code]
                    // Codes with no cmap entry are dropped, except single-byte printable ASCII,
                    // which is kept as is.
                    if (mapped != null) sb.append(mapped) else if (!twoByte && code in 0x20..0x7E) sb.append(code.toChar())
                    i += w
                }
                return sb.toString()
            }
            return when {
                gbkEncoded -> decodeGbk(bytes)
                twoByte -> String(bytes, Charsets.UTF_16BE)
                else -> String(bytes, Charsets.ISO_8859_1)
            }
        }

        private fun decodeGbk(bytes: ByteArray): String {
            // 整段扫,ASCII 原样,双字节吃一对,末尾落单的高位字节丢掉。
            val sb = StringBuilder()
            var i = 0
            while (i < bytes.size) {
                val b = bytes[i].toInt() and 0xFF
                // Bytes below 0x80 pass through as ASCII. Any byte at or above 0x80 takes the next
                // byte as its partner without checking it, and each pair is decoded on its own.
                if (b < 0x80) { sb.append(b.toChar()); i++; continue }
                if (i + 1 < bytes.size) {
                    val pair = byteArrayOf(bytes[i], bytes[i + 1])
                    sb.append(String(pair, gbk))
                    i += 2
                } else { i++ }
            }
            return sb.toString()
        }
    }

    private fun decoderFor(ref: Int, objects: Map<Int, String>): Decoder {
        // A font reference with no object gets the plain Latin-1 decoder.
        val font = objects[ref] ?: return Decoder(false, false, emptyMap())
        val t0 = Regex("""/Subtype\s*/Type0""").containsMatchIn(font)
        // Any of the three GB encoding names anywhere in the font body switches on GBK decoding,
        // whatever the subtype.
        val gbk = font.contains("GBK-EUC-H") || font.contains("GBK2K-H") || font.contains("GB-EUC-H")
        val tu = Regex("""/ToUnicode\s+(\d+)\s+\d+\s+R""").find(font)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { objects[it] }?.let { streamBytes(it) }?.let { parseToUnicode(String(it, Charsets.ISO_8859_1)) }
            ?: emptyMap()
        return Decoder(t0, gbk, tu)
    }

    /** bf 算子那一族:beginbfchar <src> <dst> / beginbfrange <s> <e> <dst>。 */
    private fun parseToUnicode(cmap: String): Map<Int, String> {
        val out = HashMap<Int, String>()
        Regex("""beginbfchar([\s\S]*?)endbfchar""").findAll(cmap).forEach { m ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").findAll(m.groupValues[1]).forEach { e ->
                out[e.groupValues[1].hexInt()] = e.groupValues[2].hexText()
            }
        }
        // bfrange entries give either an array of destinations, one per code starting at the range
        // start, or one base string that is bumped for each following code.
        Regex("""beginbfrange([\s\S]*?)endbfrange""").findAll(cmap).forEach { m ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>\s*(\[[^\]]*\]|<[0-9A-Fa-f]+>)""").findAll(m.groupValues[1]).forEach { e ->
                val s = e.groupValues[1].hexInt()
                val end = e.groupValues[2].hexInt()
                val dst = e.groupValues[3]
                if (dst.startsWith("[")) {
                    var i = 0
                    Regex("""<([0-9A-Fa-f]+)>""").findAll(dst).forEach { d ->
                        if (s + i <= end) out[s + i] = d.groupValues[1].hexText()
                        i++
                    }
                } else {
                    val base = dst.trim('<', '>').hexText()
                    var d = base
                    // 解码时查的码最多两字节,超出的那截用不上,不存。
                    val hi = minOf(end, 0xFFFF)
                    // Example: <0010> <0012> <4E00> maps 0x10→U+4E00, 0x11→U+4E01 and 0x12→U+4E02.
                    // When start > hi, the range is empty.
                    if (s >= 0) for (code in s..hi) { out[code] = d; d = d.increment() }
                }
            }
        }
        return out
    }

    /**
     * Hex text that can't be parsed as a Long gives 0. Values above Int range wrap when converted
     * to Int.
     */
    private fun String.hexInt(): Int = this.toLongOrNull(16)?.toInt() ?: 0
    /** UTF-16BE 字节串 → 字符串(cmap 里 bf 的 dst 一律按 UTF-16BE 解读)。 */
    private fun String.hexText(): String {
        // An odd digit count is padded on the right, so "4E0" is read as "4E00".
        val s = if (length % 2 == 1) this + "0" else this
        val b = ByteArray(s.length / 2) { i -> s.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: 0 }
        return String(b, Charsets.UTF_16BE)
    }
    /**
     * Adds one to the last UTF-16 unit with no carry, so "A" becomes "B".
     */
    private fun String.increment(): String {
        if (isEmpty()) return this
        val a = toCharArray()
        a[a.lastIndex] = (a[a.lastIndex].code + 1).toChar()
        return String(a)
    }

    // ---- 内容流扫描 ----

    /** 只管文字相关算子,每遇到一个算子就把攒下的操作数清掉。 */
    private class ContentReader(
        private val content: String,
        private val fonts: Map<String, Int>,
        private val objects: Map<Int, String>,
    ) {
        private val ops = ArrayList<TicketTextParse.Item>()       // y 越大越靠上
        /**
         * x and y are where the next shown string is recorded. Positioning operators set them
         * directly, and show moves x forward by an estimated width.
         */
        private var x = 0f
        private var y = 0f
        private var fontName = ""
        private var fontSize = 10f
        /**
         * Used by T*, ' and ". A zero value means the step falls back to 1.2 × font size.
         */
        private var leading = 0f
        /**
         * The start of the current line. Td/TD offsets are added here, not to x, so the width of
         * shown text never shifts the next line.
         */
        private var lineX = 0f
        private val operands = ArrayList<Any>()
        /**
         * Decoders are cached per resource font name for the life of this page's reader.
         */
        private val decoders = HashMap<String, Decoder>()

        fun read(): List<TicketTextParse.Item> {
            var i = 0
            val n = content.length
            while (i < n) {
                val c = content[i]
                when {
                    // Characters map to token kinds. Literal and hex strings become ByteArray
                    // operands, names become String operands without the slash, and numbers become
                    // Float operands. Dictionaries are skipped, and anything else is an operator
                    // keyword.
                    c.isWhitespace() -> i++
                    c == '%' -> { while (i < n && content[i] != '\n' && content[i] != '\r') i++ }
                    c == '(' -> { val r = readLiteral(i); operands.add(r.first); i = r.second }
                    c == '<' -> {
                        // "<<" opens a dictionary, such as marked-content properties. It is
                        // skipped whole, and nothing is pushed.
                        if (i + 1 < n && content[i + 1] == '<') { i = skipDict(i) } else { val r = readHexString(i); operands.add(r.first); i = r.second }
                    }
                    c == '[' -> { operands.add(MARKER) /* 数组开 */; i++ }
                    c == ']' -> {
                        // The innermost open MARKER is found by identity, so nested arrays close
                        // correctly. A ']' with no open marker is ignored.
                        val ai = operands.indexOfLast { it === MARKER }
                        if (ai >= 0) {
                            val arr = ArrayList<Any>(operands.subList(ai + 1, operands.size))
                            while (operands.size > ai) operands.removeAt(operands.lastIndex)
                            operands.add(arr)
                        }
                        i++
                    }
                    c == '/' -> { val e = endOfToken(i + 1); operands.add(content.substring(i + 1, e)); i = e }
                    // ' and " are not token delimiters, so they are picked off here as
                    // one-character operators.
                    c == '\'' || c == '"' -> { handleOperator(c.toString()); i++ }
                    (c.isDigit() || c == '-' || c == '+' || c == '.') -> {
                        // A number-like token that doesn't parse, such as a lone "-", is consumed
                        // and dropped.
                        val e = endOfToken(i); content.substring(i, e).toFloatOrNull()?.let { operands.add(it) }; i = e
                    }
                    else -> {
                        val e = endOfToken(i)
                        val op = content.substring(i, e)
                        if (op.isNotEmpty()) handleOperator(op)
                        // endOfToken returns its start position for stray delimiters like ')',
                        // '>', '{' or '}'. Stepping one character keeps the loop moving.
                        i = if (e > i) e else i + 1
                    }
                }
            }
            return ops
        }

        private fun endOfToken(from: Int): Int {
            var i = from
            while (i < content.length) {
                val c = content[i]
                if (c.isWhitespace() || c in "()<>[]{}/%") break
                i++
            }
            return i
        }

        private fun skipDict(from: Int): Int {
            var i = from
            var depth = 0
            while (i < content.length) {
                if (i + 1 < content.length && content[i] == '<' && content[i + 1] == '<') { depth++; i += 2; continue }
                // The index just after the matching ">>" is returned. Strings are skipped inside,
                // so a ">>" within them doesn't end the dictionary.
                if (i + 1 < content.length && content[i] == '>' && content[i + 1] == '>') { depth--; i += 2; if (depth <= 0) break; continue }
                if (content[i] == '(') { val r = readLiteral(i); i = r.second; continue }
                if (content[i] == '<') { val r = readHexString(i); i = r.second; continue }
                i++
            }
            return i
        }

        /**
         * Returns the bytes and the index just past the balancing ')'. Unescaped inner parentheses
         * stay in the output. Because content is Latin-1, each character's code is the original
         * byte.
         */
        private fun readLiteral(from: Int): Pair<ByteArray, Int> {
            var depth = 1
            var i = from + 1
            val out = ByteArrayOutputStream()
            while (i < content.length) {
                val c = content[i]
                when (c) {
                    '(' -> { depth++; out.write(c.code) }
                    ')' -> { depth--; i++; if (depth == 0) break; out.write(')'.code); continue }
                    '\\' -> {
                        val e = i + 1
                        if (e >= content.length) { i = e; break }
                        when (val d = content[e]) {
                            'n' -> out.write(10); 'r' -> out.write(13); 't' -> out.write(9)
                            'b' -> out.write(8); 'f' -> out.write(12); '\\' -> out.write('\\'.code)
                            '(' -> out.write('('.code); ')' -> out.write(')'.code)
                            '\r' -> { i = if (e + 1 < content.length && content[e + 1] == '\n') e + 2 else e + 1; continue }
                            '\n' -> {}
                            in '0'..'7' -> {
                                var v = 0; var k = 0; var j = e
                                // Up to three octal digits are read, and the value is kept to its
                                // low byte. For example, \101 gives 0x41 and \777 gives 0xFF. An
                                // unknown escape keeps its character without the backslash.
                                while (j < content.length && k < 3 && content[j] in '0'..'7') { v = v * 8 + (content[j] - '0'); j++; k++ }
                                out.write(v and 0xFF); i = j; continue
                            }
                            else -> out.write(d.code)
                        }
                        i = e + 1; continue
                    }
                    else -> out.write(c.code)
                }
                i++
            }
            return out.toByteArray() to i
        }

        private fun readHexString(from: Int): Pair<ByteArray, Int> {
            var i = from + 1
            val sb = StringBuilder()
            while (i < content.length && content[i] != '>') {
                val c = content[i]
                // Non-hex, non-whitespace characters count as '0'. An odd digit count gets a
                // trailing '0', so <ABC> yields AB C0.
                if (!c.isWhitespace()) sb.append(if (c.isDigit() || c in 'a'..'f' || c in 'A'..'F') c else '0')
                i++
            }
            if (i < content.length) i++
            if (sb.length % 2 == 1) sb.append('0')
            val out = ByteArray(sb.length / 2) { k -> sb.substring(k * 2, k * 2 + 2).toIntOrNull(16)?.toByte() ?: 0 }
            return out to i
        }

        private fun handleOperator(op: String) {
            when (op) {
                "BT" -> { x = 0f; y = 0f; lineX = 0f }
                "Tf" -> {
                    // Tf takes the last name and last number on the stack. If either is missing,
                    // the previous value is kept.
                    fontName = (operands.lastOrNull { it is String } as? String) ?: fontName
                    fontSize = (operands.lastOrNull { it is Float } as? Float) ?: fontSize
                }
                "Td" -> { val f = operands.filterIsInstance<Float>(); if (f.size >= 2) { lineX += f[f.size - 2]; x = lineX; y += f[f.size - 1] } }
                "TD" -> { val f = operands.filterIsInstance<Float>(); if (f.size >= 2) { lineX += f[f.size - 2]; x = lineX; y += f[f.size - 1]; leading = -f[f.size - 1] } }
                "Tm" -> { val f = operands.filterIsInstance<Float>(); if (f.size >= 6) { x = f[f.size - 2]; lineX = x; y = f[f.size - 1] } }
                "TL" -> { leading = operands.lastOrNull { it is Float } as? Float ?: leading }
                "T*" -> { x = lineX; y -= if (leading != 0f) leading else fontSize * 1.2f }
                "'" -> { x = lineX; y -= if (leading != 0f) leading else fontSize * 1.2f; operands.lastOrNull { it is ByteArray }?.let { show(it as ByteArray) } }
                "Tj" -> operands.lastOrNull { it is ByteArray }?.let { show(it as ByteArray) }
                "\"" -> { x = lineX; y -= if (leading != 0f) leading else fontSize * 1.2f; operands.lastOrNull { it is ByteArray }?.let { show(it as ByteArray) } }
                "TJ" -> {
                    val arr = operands.lastOrNull { it is List<*> } as? List<*>
                    if (arr != null) {
                        val bs = ByteArrayOutputStream()
                        // Kerning numbers inside the TJ array are ignored. The string pieces are
                        // joined and shown as one item at the current x.
                        arr.forEach { if (it is ByteArray) bs.write(it) }
                        show(bs.toByteArray())
                    }
                }
            }
            // Cleared after every operator, including ones not handled above, such as path or
            // colour operators.
            operands.clear()
        }

        private fun show(bytes: ByteArray) {
            val dec = decoders.getOrPut(fontName) {
                // A font name with no entry in the page's font table gets the plain Latin-1
                // decoder.
                fonts[fontName]?.let { decoderFor(it, objects) }
                    ?: Decoder(twoByte = false, gbkEncoded = false, toUnicode = emptyMap())
            }
            val text = dec.decode(bytes)
            // Blank decoded text adds no item and doesn't move x.
            if (text.isBlank()) return
            ops.add(TicketTextParse.Item(text, x, y))
            // 前进量按字号估:宽字符一个字号,其余 0.55 个字号。
            var adv = 0f
            // Example: "12元" at size 10 advances x by 5.5 + 5.5 + 10 = 21. The item keeps the x it
            // had before the advance.
            for (ch in text) adv += if (ch.code > 0x2e7f) fontSize else fontSize * 0.55f
            x += adv
        }

        /**
         * A single shared Any() instance compared with ===, so no real operand can be mistaken for
         * an array start.
         */
        companion object {
            /** 数组开头的哨兵,遇到 ] 时按身份找回。 */
            private val MARKER = Any()
        }
    }
}
