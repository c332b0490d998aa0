/*
 * Turns a free-text travel request into a TravelPlan by calling an OpenAI-style chat-completions
 * endpoint, and also provides title shortening, image transcription and a connection test over the
 * same transport. resolve reads AiConfigStore and picks endpoint, model and key, either from user
 * settings or from the built-in values. generate reads the requested day count and then either
 * makes one request or loops over chunks of up to five days, where each later chunk carries a
 * summary of the days already stored. Every request goes through post and postRequest, which run a
 * blocking HttpURLConnection on the IO dispatcher and map HTTP status, timeouts and cancellation
 * to AiException or CancellationException. Model text is pulled out of code fences,
 * bracket-repaired if it does not parse, and normalizePlan validates and clips it into the plan.
 */
package com.zalvotra.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 行程生成客户端。
 *
 * - ≤6 天：单次 chat/completions；
 * - >6 天：分块续写模式，每块最多 5 天，后续块带已完成天数的滚动摘要。
 */
object AiClient {

    /** 内置模式下 OCR 使用的视觉模型。 */
    private const val OCR_MODEL = "agnes-2.5-flash"
    /**
     * Upper bound applied by parseDays, so a request such as "60天" is planned as 45 days.
     */
    private const val MAX_DAYS = 45
    /**
     * Requests above this many days switch to chunked generation, so exactly 6 days still uses one
     * call. singleCall also sizes its token budget for this many days.
     */
    private const val TRUNCATE_DAYS = 6
    /**
     * Days requested per chunk. For 12 days the chunks are 1–5, 6–10 and 11–12.
     */
    private const val BATCH = 5

    /**
     * Shared day shape embedded in both the single and the chunk prompts, so every response uses
     * the day/theme/items keys that multiCall and normalizePlan read.
     */
    private const val DAY_TEMPLATE =
        "{\"day\":1,\"theme\":\"当日主题(≤12字)\",\"items\":[{\"time\":\"09:00\",\"type\":\"spot|food|hotel|move\",\"title\":\"地点或事项\",\"note\":\"一句话说明\"}]}"

    /**
     * trim() only strips the blank lines around the raw string. The body has no margin, so no
     * trimIndent is needed.
     */
    private val PROMPT_SINGLE = """
你是「TraceDot」的旅行规划助手。根据用户需求生成可执行的按天行程。
严格只输出一个 JSON 对象，不要 markdown 代码块、不要任何解释文字。结构：
{"title":"行程标题(≤18字)","days":[$DAY_TEMPLATE],"weather":[{"day":1,"text":"晴","high":28,"low":20}],"tips":["出行贴士"],"packing":{"证件":["身份证"],"衣物":["换洗衣物"],"电子":["充电器"],"其他":["常用药"]}}
要求：days 天数与用户天数一致（不设上限，用户说几天就排几天；超过 15 天时每天 2-4 个 items 以控制篇幅）；每天 3-6 个 items 且时间递增；type 只能取 spot/food/hotel/move；weather 给前 4 天；tips 3-5 条；packing 四个分组。
所有内容用简体中文；不要编造具体票价与营业时间，价格可给区间估计。
""".trim()

    // ---------- 1 base URL 规范化 ----------

    /** 自定义 Base URL 规范化：去首尾与空白 → 补 https → 去尾斜杠 → 补 /chat/completions。 */
    fun normalizeBaseUrl(raw: String): String {
        // Removes whitespace everywhere, not only at the ends, so a pasted value with inner spaces
        // still forms one URL.
        val trimmed = raw.trim().replace(Regex("\\s+"), "")
        // An empty result is how resolve detects a missing Base URL.
        if (trimmed.isEmpty()) return ""
        var url = trimmed
        if (!url.contains(Regex("^https?://", RegexOption.IGNORE_CASE))) url = "https://$url"
        url = url.replace(Regex("/+$"), "")
        // A URL that already ends in the completions path is returned unchanged, which makes the
        // function idempotent.
        if (url.contains(Regex("/chat/completions$", RegexOption.IGNORE_CASE))) return url
        return "$url/chat/completions"
    }

    /** 取 endpoint 的主机部分用于错误提示，取不到时返回「未知地址」。 */
    fun endpointHost(endpoint: String): String =
        endpoint.replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
            .split("/")
            .firstOrNull()
            .orEmpty()
            .ifEmpty { "未知地址" }

    // ---------- 2 endpoint 解析 ----------

    /** 解析本次调用的端点/模型/Key。自定义缺项抛中文错误。 */
    suspend fun resolve(store: AiConfigStore): AiTarget {
        val cfg = store.load()
        if (cfg.isCustom) {
            val endpoint = normalizeBaseUrl(cfg.baseUrl)
            // Collects every missing field so one message names them all, joined by "、".
            val missing = buildList {
                if (endpoint.isEmpty()) add("Base URL")
                if (cfg.key.isBlank()) add("API Key")
                if (cfg.model.isBlank()) add("模型名称")
            }
            if (missing.isNotEmpty()) {
                throw AiException("自定义 AI 配置不完整：请在「AI 设置」中补全 ${missing.joinToString("、")}")
            }
            return AiTarget(endpoint, cfg.model, cfg.key, true)
        }
        // builtin mode：官方模型 + 用户自有 Key（未填退回 BuiltinAiKey）
        val key = cfg.key.trim().ifEmpty { BuiltinAiKey.value }
        // custom = false here is what makes visionText substitute OCR_MODEL for the model name.
        return AiTarget("https://api.agnes-ai.cn/v1/chat/completions", "agnes-3.0-flash", key, false)
    }

    // ---------- 3 快速标题总结 ----------

    /**
     * 静默请求一次 AI 将 [name] 压缩为精简标题。
     * 任何失败/超时一律退回 [name]（不弹错误——失败时静默沿用原标题即可）。
     */
    suspend fun titleKeyword(store: AiConfigStore, name: String): String {
        val target = try {
            // Any configuration error is swallowed, because the shortened title is optional.
            resolve(store)
        } catch (e: Throwable) {
            return name
        }
        // With no usable key the original name is returned, without making a request.
        if (target.key.isEmpty()) return name   // 未配置 Key 时不阻塞规划
        val raw = try {
            // withTimeoutOrNull turns its own 6-second timeout into null, which falls through to
            // returning name. The 60-token limit keeps the reply short.
            withTimeoutOrNull(6_000) {
                chat(
                    target,
                    listOf("system" to "把用户的出行需求压缩成 5~10 字的精简标题，只输出标题本身。", "user" to name),
                    60,
                )
            }
        } catch (e: CancellationException) {
            // Outer cancellation is rethrown so this fallback never swallows it. Other failures,
            // including AiException from chat, become null.
            throw e
        } catch (e: Exception) {
            null
        } ?: return name
        // Strips quote marks and bracketed asides, and collapses whitespace. For example,
        // "《海边三日》(含美食)" becomes "海边三日".
        val cleaned = raw
            .replace(Regex("[\"'“”《》]"), "")
            .replace(Regex("[（(][^)）]*[)）]"), "")   // 去掉括号内的补充说明
            .replace(Regex("\\s+"), " ")
            .trim()
        // A reply that is empty, longer than 40 characters, or identical to the input keeps the
        // original name.
        return if (cleaned.isEmpty() || cleaned.length > 40 || cleaned == name) name else cleaned
    }

    // ---------- 入口 ----------

    /**
     * 生成行程。[onProgress] 回调 (doneDays, totalDays) 用于界面进度提示。
     * 天数 ≤ 阈值 → 单次调用；超出 → 分块模式（串行，带滚动摘要）。
     */
    suspend fun generate(
        store: AiConfigStore,
        rawNeed: String,
        onProgress: (doneDays: Int, totalDays: Int) -> Unit = { _, _ -> },
    ): TravelPlan {
        // Caps the need at 400 characters before both day parsing and the prompt.
        val need = rawNeed.trim().take(400)
        if (need.isEmpty()) throw AiException("请先描述你的出行需求")
        val target = resolve(store)
        // An empty key is rejected here, before any network call is made.
        if (target.key.isEmpty()) throw AiException("AI Key 缺失：请在「AI 设置」里填写自己的 Key")
        val requested = parseDays(need)
        // An unknown day count (0) or one of 6 or fewer goes to a single call. For example, "10天"
        // gives requested = 10 and takes the chunked path.
        return if (requested != 0 && requested > TRUNCATE_DAYS) {
            multiCall(target, need, requested, onProgress)
        } else {
            singleCall(target, need)
        }
    }

    // ---------- 5/6 单次 / 多次 ----------

    private suspend fun singleCall(t: AiTarget, need: String): TravelPlan {
        // The token budget is always maxTokens(6, true) = min(4000, 1300 + 6 × 420) = 3820,
        // whatever the actual day count.
        val content = chat(
            t,
            listOf("system" to PROMPT_SINGLE, "user" to need),
            maxTokens(TRUNCATE_DAYS, true),
        )
        // If no JSON can be extracted or repaired, parseAiJson returns null. A bare top-level
        // array fails the cast on the next line, leaves days empty and is rejected one line later.
        val parsed = parseAiJson(content) ?: throw AiException("AI 未返回可解析的行程结构，请重试")
        val plan = normalizePlan(parsed as? JSONObject, need)
        if (plan.days.isEmpty()) throw AiException("AI 未生成有效行程，请补充天数与目的地后重试")
        return plan
    }

    private suspend fun multiCall(t: AiTarget, need: String, total: Int, onProgress: (Int, Int) -> Unit): TravelPlan {
        // Collects accepted days across rounds, renumbered consecutively from 1.
        val days = JSONArray()
        // Holds the first round's object, the only source of title, weather, tips and packing.
        var merged: JSONObject? = null
        var nextDay = 1
        // Allows four rounds beyond the ideal count so chunks that come back short can be
        // continued. For 12 days that is 3 + 4 = 7 rounds.
        val maxRounds = ceil(total / BATCH.toDouble()).toInt() + 4
        onProgress(0, total)
        for (round in 0 until maxRounds) {
            if (nextDay > total) break
            // For example, with nextDay = 11 and total = 12 the range is 11–12.
            val rangeEnd = min(total, nextDay + BATCH - 1)
            val first = round == 0
            // Later rounds receive a digest of the stored days instead of the full plan, which
            // keeps the prompt small.
            val summary = if (first) "" else summaryOf(days)
            val content = chat(
                t,
                listOf("system" to batchPrompt(total, nextDay, rangeEnd, first, summary), "user" to need),
                maxTokens(rangeEnd - nextDay + 1, first),
            )
            val obj = parseAiJson(content)
            // Accepts either an object with a days array or a bare array of days. Anything else
            // counts as zero days.
            val arr = when (obj) {
                is JSONObject -> obj.optJSONArray("days") ?: JSONArray()
                is JSONArray -> obj
                else -> JSONArray()
            }
            // If the first round returns a bare array, merged stays null and the stitched plan has
            // an empty title, weather, tips and packing.
            if (first && obj is JSONObject) merged = obj
            var got = 0
            for (i in 0 until arr.length()) {
                // Surplus days beyond the total are dropped.
                if (nextDay + got > total) break
                val d = arr.optJSONObject(i) ?: continue
                // Days without an items array, or with an empty one, are skipped and do not use up
                // a day number.
                val items = d.optJSONArray("items") ?: continue
                if (items.length() > 0) {
                    days.put(JSONObject().apply {
                        // The model's own day field is ignored. For example, if three valid days
                        // come back for a 6–10 request, they are stored as 6, 7 and 8 and the next
                        // round starts at 9.
                        put("day", nextDay + got)
                        put("theme", d.opt("theme") ?: "")
                        put("items", items)
                    })
                    got++
                }
            }
            // A round with no new days ends the loop. It is an error only if nothing has been
            // stored yet; otherwise the partial plan is returned.
            if (got == 0) {
                if (days.length() == 0) throw AiException("AI 未返回可解析的行程结构，请重试")
                break   // 未产出新天，停止续写
            }
            nextDay += got
            // Progress reports the number of stored days, not the number of finished rounds.
            onProgress(days.length(), total)
        }
        if (days.length() == 0) throw AiException("AI 未生成有效行程，请补充天数与目的地后重试")
        // Reassembles the single-call shape so the same normalizePlan validation applies.
        val stitched = JSONObject().apply {
            put("title", merged?.opt("title") ?: "")
            put("days", days)
            put("weather", merged?.optJSONArray("weather") ?: JSONArray())
            put("tips", merged?.optJSONArray("tips") ?: JSONArray())
            put("packing", merged?.optJSONObject("packing") ?: JSONObject())
        }
        val plan = normalizePlan(stitched, need)
        // truncated is set when the loop stopped early or ran out of rounds before reaching total.
        return plan.copy(wantDays = total, truncated = plan.days.size < total)
    }

    /** 已完成天数的压缩摘要，仅取最近 8 天控 prompt。 */
    private fun summaryOf(days: JSONArray): String {
        // Builds "D<day> <theme>" entries and keeps only the last 8, so the prompt stays bounded
        // on long trips.
        val parts = (0 until days.length()).mapNotNull { i ->
            val d = days.optJSONObject(i) ?: return@mapNotNull null
            "D${d.optInt("day")} ${d.optString("theme")}"
        }.takeLast(8).joinToString("；")
        // The count still covers every stored day, even though at most 8 themes are listed.
        return "已排好前 ${days.length()} 天，最近几天的主题：${parts.ifEmpty { "（无）" }}。请自然承接，不要重复。"
    }

    /** 分块 system prompt（JSON 格式，首块多背一层外壳）。 */
    private fun batchPrompt(total: Int, from: Int, to: Int, first: Boolean, summary: String): String =
        if (first) """
            你是「TraceDot」的旅行规划助手。根据用户需求生成可执行的按天行程。
            严格只输出一个 JSON 对象，不要 markdown 代码块、不要任何解释文字。结构：
            {"title":"行程标题(≤18字)","days":[$DAY_TEMPLATE],"weather":[{"day":1,"text":"晴","high":28,"low":20}],"tips":["出行贴士"],"packing":{"证件":["身份证"],"衣物":["换洗衣物"],"电子":["充电器"],"其他":["常用药"]}}
            本次只输出第 $from 天到第 $to 天（整段行程共 $total 天，其余天数会后续补齐，不要提前写后面的天）。
            day 从 $from 开始逐天递增；每天 3-6 个 items 且时间递增；type 只能取 spot/food/hotel/move；weather 给前 4 天；tips 3-5 条；packing 四个分组。
            所有内容用简体中文；不要编造具体票价与营业时间，价格可给区间估计。
        """.trimIndent()
        else """
            你在续写一份中文旅行行程（整段共 $total 天），本次补齐第 $from 天到第 $to 天。
            $summary
            严格只输出一个 JSON 对象，不要解释、不要 markdown 代码块。结构：{"days":[$DAY_TEMPLATE]}
            day 从 $from 开始逐天递增到 $to；每天 3-6 个 items 且时间递增；type 只能取 spot/food/hotel/move；与前几天不重复。
            所有内容用简体中文；不要编造具体票价与营业时间。
        """.trimIndent()

    // ---------- 7 parseDays ----------

    private fun chineseNumber(s: String): Int? {
        // Handles forms of up to two digits around '十'. A string such as "三四", which has no '十'
        // and is longer than one character, returns null.
        if (s.isEmpty()) return null
        // Rejects input that contains no Chinese numeral at all.
        if (s.none { it in cnDigits }) return null
        // A lone '十' is handled separately, because the general path would read it as 1 × 10 + 0
        // only by accident of the index checks.
        if (s == "十") return 10
        val tenIdx = s.indexOf('十')
        if (tenIdx < 0) return if (s.length == 1) cnDigits[s[0]] else null
        // A leading '十' means one ten. For example, "十五" gives tens = 1 and ones = 5, so 15.
        val tens = if (tenIdx == 0) 1 else (cnDigits[s[tenIdx - 1]] ?: 0)
        // A trailing '十' contributes no units. "二十" gives 20, and "二十三" gives 2 × 10 + 3 = 23.
        val ones = if (tenIdx == s.length - 1) 0 else (cnDigits.getOrDefault(s[tenIdx + 1], 0))
        return tens * 10 + ones
    }

    /**
     * '两' maps to 2 as well. '十' is included so the single-character lookup and the none-check at
     * the start accept it.
     */
    private val cnDigits = mapOf(
        '零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
        '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9, '十' to 10,
    )

    /** 解析需求里的天数：解析不出来返回 0。 */
    fun parseDays(input: String): Int {
        if (input.isEmpty()) return 0
        // days stays 0 until a pattern matches. The Arabic-digit pattern runs first and skips
        // digits preceded by 月 or by another digit, so in "5月3日" the 3 is not read. It also skips
        // 日 when followed by 本, 照, 期 or 记.
        var days = 0
        // 阿拉伯数字 + 天/日/晚
        Regex("(?<![月\\d])(\\d{1,3})\\s*(?:天|日(?!本|照|期|记)|晚)").find(input)?.let { days = it.groupValues[1].toIntOrNull() ?: 0 }
        // 中文数字 + 天/日/晚
        if (days == 0) {
            // The same rule applies to Chinese numerals. For example, "三天" gives 3 and "十五晚" gives
            // 15. The lookbehind stops a numeral that follows 月 from matching.
            Regex("(?<![月一二两三四五六七八九十])([一二两三四五六七八九十]{1,3})\\s*(?:天|日(?!本|照|期|记)|晚)").find(input)?.let {
                days = chineseNumber(it.groupValues[1]) ?: 0
            }
        }
        // n周/n星期/n个星期/n个礼拜
        if (days == 0) {
            // Week phrases multiply by 7, so "2周" gives 14 and "两个星期" gives 14. 礼拜 is matched only
            // with 个 before it.
            Regex("(\\d{1,2}|[一二两三四五六七八九十]{1,3})\\s*(?:周|个?星期|个礼拜)").find(input)?.let {
                val raw = it.groupValues[1]
                // The value is treated as Arabic only when every character is a digit; otherwise
                // it goes through chineseNumber.
                val n = raw.takeWhile(Char::isDigit).let { d ->
                    if (d.length == raw.length) raw.toIntOrNull() else chineseNumber(raw)
                }
                if (n != null && n > 0) days = n * 7
            }
        }
        // 一个月 / 1个月 / 整月
        if (days == 0 && Regex("(一个月|1\\s*个月|整月)").containsMatchIn(input)) days = 30
        // 半个月 / 半月
        if (days == 0 && Regex("(半个月|半月)").containsMatchIn(input)) days = 15
        // By here the month phrases may also have set 30 or 15. Anything below 1, such as "0天",
        // means unknown and returns 0, and larger values are capped at MAX_DAYS.
        if (days < 1) return 0
        return min(MAX_DAYS, days)
    }

    // ---------- 8 maxTokens ----------

    private fun maxTokens(dayCount: Int, first: Boolean): Int {
        val base = if (first) 1300 else 400
        // 420 tokens per day on top of a base, with at least one day counted and a cap of 4000.
        // For example, (10, true) gives 1300 + 4200, capped to 4000.
        return min(4000, base + max(1, dayCount) * 420)
    }

    // ---------- 9 chat ----------

    private suspend fun chat(t: AiTarget, messages: List<Pair<String, String>>, maxTokens: Int): String {
        // Body in OpenAI chat-completions form. Each pair becomes one {role, content} message, in
        // list order.
        val body = JSONObject().apply {
            put("model", t.model)
            put("messages", JSONArray().apply {
                messages.forEach { (role, content) -> put(JSONObject().apply { put("role", role); put("content", content) }) }
            })
            put("temperature", 0.4)
            put("max_tokens", maxTokens)
        }
        val json = try {
            // The timeout wraps the whole request. Converting TimeoutCancellationException to
            // AiException lets callers show a message instead of treating it as cancellation.
            withTimeout(AiDefaults.GENERATE_TIMEOUT_MS) { chatText(t, body) }
        } catch (e: TimeoutCancellationException) {
            throw AiException("AI 生成超时（330 秒）", e)
        }
        val data = try {
            // A non-JSON body usually means the endpoint does not speak this protocol, hence the
            // host-specific hint.
            JSONObject(json)
        } catch (e: Exception) {
            throw AiException("接口返回的不是 JSON：请确认 ${endpointHost(t.endpoint)} 支持 OpenAI Chat Completions 格式")
        }
        // Reads choices[0].message.content. Any missing link in that chain yields an empty string
        // and the error below.
        val content = data.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content").orEmpty()
        if (content.isEmpty()) throw AiException("AI 返回内容为空")
        return content
    }

    /**
     * 图片识字：自定义模式用用户配置的模型，内置模式走 [OCR_MODEL]。单次请求 95 秒超时。
     */
    suspend fun visionText(store: AiConfigStore, dataUrl: String, prompt: String): String {
        val t = resolve(store)
        if (t.key.isEmpty()) throw AiException("AI Key 缺失：请在「AI 设置」里填入 Key 后再识别")
        val body = JSONObject().apply {
            // A custom target keeps the user's model. The builtin target swaps in the vision
            // model.
            put("model", if (t.custom) t.model else OCR_MODEL)
            // Temperature 0 and a 1500-token cap suit line-by-line transcription.
            put("temperature", 0)
            put("max_tokens", 1500)
            put("messages", JSONArray().apply {
                put(JSONObject().apply {
                    put("role", "system")
                    put("content", "你是严谨的票据 OCR 助手：只逐行转录图片里的文字，保留数字与符号，不解释、不总结。")
                })
                put(JSONObject().apply {
                    put("role", "user")
                    // The user message content is an array holding a text part and an image_url
                    // part whose url is the given data URL, as the multimodal chat format expects.
                    put("content", JSONArray().apply {
                        put(JSONObject().apply { put("type", "text"); put("text", prompt) })
                        put(JSONObject().apply { put("type", "image_url"); put("image_url", JSONObject().put("url", dataUrl)) })
                    })
                })
            })
        }
        val json = try {
            // This calls the private two-argument visionText overload, chosen by argument types,
            // not this function recursively.
            withTimeout(95_000) { visionText(t, body) }
        } catch (e: TimeoutCancellationException) {
            throw AiException("图片识别超时（95 秒），请换一张更小、更清晰的截图", e)
        }
        val data = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw AiException("识别接口返回的不是 JSON：请确认 ${endpointHost(t.endpoint)} 支持视觉模型")
        }
        // Unlike chat, the reply is trimmed before the empty check, so whitespace-only output
        // counts as no text.
        val content = data.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content").orEmpty().trim()
        if (content.isEmpty()) throw AiException("没有识别到文字，请换一张更清晰的图片")
        return content
    }

    /** 测试连接：发一条最小请求，返回回复摘要与耗时。 */
    suspend fun testConnection(endpoint: String, model: String, key: String): AiTestResult {
        // Elapsed time covers the request and JSON parsing, up to just before the result is built.
        val started = System.currentTimeMillis()
        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().put(JSONObject().apply {
                put("role", "user"); put("content", "请只回复两个字：正常")
            }))
            put("temperature", 0)
            // A 16-token cap is enough for the short expected reply.
            put("max_tokens", 16)
        }
        val json = try {
            withTimeout(AiDefaults.TEST_TIMEOUT_MS) { testConnectionText(endpoint, model, key, body) }
        } catch (e: TimeoutCancellationException) {
            throw AiException("连接测试超时（25 秒）", e)
        }
        val data = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw AiException("接口返回的不是 JSON：请确认 ${endpointHost(endpoint)} 支持 OpenAI Chat Completions 格式")
        }
        val reply = data.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            ?.optString("content").orEmpty()
        if (reply.isEmpty()) throw AiException("AI 返回内容为空")
        // The reply is trimmed and cut to 60 characters for display, and the duration is given in
        // milliseconds.
        return AiTestResult(reply.trim().take(60), model, endpoint, System.currentTimeMillis() - started)
    }

    /** 在 IO 线程把请求体 POST 到 endpoint，非 2xx 状态转为 [httpError]。 */
    private suspend fun post(t: AiTarget, body: String): String = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so the blocking connection never runs on the caller's thread.
        postRequest(t, body)
    }

    /*
     * Sends a JSON string as an authenticated POST to the target endpoint and returns the raw response
     * body, turning failures into AiException or cancellation.
     */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun postRequest(t: AiTarget, content: String): String = coroutineScope {
        // Runs inside coroutineScope, so coroutineContext[Job] below is this scope's job and is
        // cancelled along with the caller.
        val conn = URL(t.endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = AiDefaults.CONNECT_TIMEOUT_MS
        // The 300-second read timeout matches the limit named in the timeout message below.
        conn.readTimeout = AiDefaults.READ_TIMEOUT_MS
        // doOutput is required before writing a request body.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer ${t.key}")
        // Abort the blocking connection as soon as the surrounding job is cancelled (onCancelling:
        // a plain completion handler would only run after the blocked read returns).
        val cancellation = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { error ->
            if (error is CancellationException) {
                // runCatching keeps a failing disconnect from throwing inside the completion
                // handler.
                runCatching { conn.disconnect() }
            }
        }
        try {
            AiClient.run {
                // use closes the output stream before responseCode is read, which completes the
                // request.
                conn.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                // Non-2xx responses are read from errorStream, which may be null, so the body falls
                // back to an empty string.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (status !in 200..299) {
                    // Built by httpError from the status and the error body, then rethrown
                    // unchanged by the first catch below.
                    throw httpError(status, raw, t.endpoint)
                }
                raw
            }
        } catch (cause: AiException) {
            throw cause
        } catch (cause: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it must be caught before the generic
            // IOException branch to get the timeout message.
            throw AiException("AI 生成超时（300 秒）", cause)
        } catch (cause: IOException) {
            // After cancellation, an IOException here comes from the disconnect triggered above, so it
            // is reported as cancellation rather than as a network error.
            if (!isActive) {
                throw CancellationException("请求已取消", cause)
            }
            // Includes the exception message, or a generic fallback when it is null, plus the host
            // only, not the full URL.
            throw AiException(
                "无法连接 AI 接口：${cause.message ?: "网络异常"}（${AiClient.endpointHost(t.endpoint)}）",
                cause
            )
        } finally {
            // The handler is disposed first so it cannot fire after the request ends; disconnect runs
            // on every path.
            cancellation?.dispose()
            runCatching { conn.disconnect() }
        }
    }

    /*
     * Serializes a JSON chat request body and sends it through AiClient.post.
     */
    private suspend fun chatText(t: AiTarget, content: JSONObject): String =
        AiClient.post(t, content.toString())

    /*
     * Serializes a JSON vision request and posts it via AiClient.post.
     */
    private suspend fun visionText(t: AiTarget, content: JSONObject): String =
        AiClient.post(t, content.toString())

    /*
     * Posts a JSON body to an ad-hoc target built from raw settings.
     */
    suspend fun testConnectionText(endpoint: String, model: String, key: String, content: JSONObject): String =
        AiClient.post(AiTarget(endpoint, model, key, true), content.toString())

    /*
     * Asks the model for a film's IMDb-style Latin-script title, passing 60 to chat.
     */
    suspend fun titleKeywordText(t: AiTarget, name: String): String = AiClient.chat(
        t,
        listOf(
            "system" to "你只输出电影片名本身，不要年份、书名号、引号或任何解释。",
            "user" to "把下面的电影名转换为 IMDb 使用的英文（或原始拉丁字母）片名：$name"
        ),
        60
    )

    // ---------- 10 httpError ----------

    private fun httpError(status: Int, payload: String, endpoint: String): AiException {
        val tip = when (status) {
            // Maps common statuses to hints. Any other status gets no hint.
            401, 403 -> "：API Key 无效或无权限"
            404 -> "：接口路径不存在，请检查 Base URL（一般形如 https://xxx/v1）"
            429 -> "：请求过于频繁或额度不足"
            else -> ""
        }
        val detail = extractError(payload)
        // Status -1, which HttpURLConnection reports for a reply it cannot parse as HTTP, shows as
        // "未知".
        val statusText = if (status > 0) status.toString() else "未知"
        // For example, a 401 with {"error":{"message":"bad key"}} gives "AI 接口错误（HTTP 401）：API Key
        // 无效或无权限 · bad key".
        return AiException("AI 接口错误（HTTP ${statusText}）$tip${if (detail.isNotEmpty()) " · $detail" else ""}")
    }

    private fun extractError(body: String): String {
        // Falls back to the raw body when it is not JSON.
        var msg = body
        try {
            val obj = JSONObject(body)
            val err = obj.opt("error")
            // Tries error.message, then msg, then code for an object error, the string itself for
            // a string error, and top-level message or detail when error is absent.
            msg = when (err) {
                is JSONObject -> err.optString("message").ifEmpty { err.optString("msg") }.ifEmpty { err.optString("code") }
                is String -> err
                else -> obj.optString("message").ifEmpty { obj.optString("detail") }
            }
        } catch (_: Exception) {
        }
        // Collapses whitespace and caps the detail at 160 characters so it fits in an error
        // message.
        return msg.replace(Regex("\\s+"), " ").trim().take(160)
    }

    // ---------- 11 JSON 解析 ----------

    /** 提取模型输出中的 JSON 片段：优先取 ``` 代码块内容，再截取首个开括号到对应类型的最后一个闭括号。 */
    private fun extractJson(raw: String): String? {
        var text = raw
        // When a fenced block exists, only its inner text is searched.
        Regex("```(?:json)?\\s*([\\s\\S]*?)```", RegexOption.IGNORE_CASE).find(text)?.let { text = it.groupValues[1] }
        val objStart = text.indexOf('{')
        val arrStart = text.indexOf('[')
        val first = when {
            // The opener that appears first decides the type. For example, "[{...}]" is cut as an
            // array, even though it contains braces.
            arrStart >= 0 && (objStart < 0 || arrStart < objStart) -> ']' to '['
            objStart >= 0 -> '}' to '{'
            else -> return null
        }
        val startIdx = text.indexOf(first.second)
        // Uses the last matching closer, so prose after the JSON is dropped. For example,
        // "好的：{\"a\":1} 完" gives {"a":1}.
        val endIdx = text.lastIndexOf(first.first)
        // Returns null when no matching closer follows the opener.
        return if (startIdx >= 0 && endIdx > startIdx) text.substring(startIdx, endIdx + 1) else null
    }

    /**
     * 括号配平修复：截到最后一个仍处于嵌套中的闭合括号处，再从末尾补齐未闭合的 } 与 ]。
     * 用字符串/转义状态跳过字串内的括号，避免被文本中的括号带偏；遇到多余的闭合括号即停止扫描。
     */
    private fun repairJson(s: String): String? {
        val stack = StringBuilder()
        var inStr = false
        var escaped = false
        // Records the end of the last closer that left the stack non-empty, together with the
        // stack at that point.
        var lastCutEnd = -1
        var lastCutStack: String? = null
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            if (inStr) {
                when {
                    // Inside a string, an escaped quote does not end it, so brackets in text never
                    // touch the stack.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inStr = false
                }
            } else {
                when (ch) {
                    '"' -> inStr = true
                    '{', '[' -> stack.append(ch)
                    '}', ']' -> {
                        if (stack.isEmpty()) break   // 多余的闭合括号，停止扫描
                        stack.deleteCharAt(stack.length - 1)
                        if (stack.isNotEmpty()) {
                            // Cut points are recorded only while still nested, so the output
                            // always ends with at least one appended closer.
                            lastCutEnd = i + 1
                            lastCutStack = stack.toString()
                        }
                    }
                }
            }
            i++
        }
        // No usable cut point, as in an input like {"a":1 with no inner closer, means nothing can
        // be repaired.
        if (lastCutEnd < 0) return null
        return buildString {
            append(s, 0, lastCutEnd)
            val stk = lastCutStack!!
            // Closes in reverse order. For example, {"days":[{"day":1},{"day":2 is cut after
            // {"day":1} with "{[" left on the stack, and becomes {"days":[{"day":1}]}.
            for (j in stk.indices.reversed()) append(if (stk[j] == '{') '}' else ']')
        }
    }

    /** 整段或括号配平片段解析为 JSONObject / JSONArray（模型偶尔会整体返回 days 数组）。 */
    private fun parseAny(s: String): Any? = try {
        // A leading '[' is parsed as an array and anything else as an object. A parse failure
        // becomes null.
        if (s.trimStart().startsWith("[")) JSONArray(s) else JSONObject(s)
    } catch (_: Exception) {
        null
    }

    /** parseAiJson：直接片段 → 非法再尝试结构化修复。 */
    fun parseAiJson(raw: String): Any? {
        val extracted = extractJson(raw) ?: return null
        parseAny(extracted)?.let { return it }
        // The direct parse is tried first, and the repair runs only when it fails. Each step
        // returns null rather than throwing.
        return parseAny(repairJson(extracted) ?: return null)
    }

    // ---------- 12 normalizePlan ----------

    /** 把模型 JSON 规整成 TravelPlan（字段类型校验、长度裁剪、type 兜底）。 */
    fun normalizePlan(root: JSONObject?, need: String): TravelPlan {
        // A null root yields empty days, weather, tips and packing, and the title falls back to
        // the need.
        val daysArr = root?.optJSONArray("days") ?: JSONArray()
        val days = (0 until daysArr.length()).mapNotNull { i ->
            val d = daysArr.optJSONObject(i) ?: return@mapNotNull null
            val itemsArr = d.optJSONArray("items") ?: JSONArray()
            // At most 10 items per day are read, and items without a title are dropped.
            val items = (0 until min(itemsArr.length(), 10)).mapNotNull { j ->
                val it = itemsArr.optJSONObject(j) ?: return@mapNotNull null
                val title = clip(it.opt("title"), 60)
                if (title.isEmpty()) return@mapNotNull null
                // Any type outside PlanTypes becomes spot.
                val type = it.optString("type").let { t -> if (t in PlanTypes) t else "spot" }
                PlanItem(time = clip(it.opt("time"), 8), type = type, title = title, note = clip(it.opt("note"), 120))
            }
            // The day number accepts a number or a numeric string such as "2". Zero, negative or
            // missing values use the position in the source array plus one.
            val dn = numberOrNull(d.opt("day"))?.toInt() ?: 0
            PlanDay(day = if (dn > 0) dn else i + 1, theme = clip(d.opt("theme"), 24), items = items)
        }
        val weatherArr = root?.optJSONArray("weather") ?: JSONArray()
        // Only the first 6 weather entries are examined, and the text defaults to "未知".
        val weather = (0 until min(weatherArr.length(), 6)).mapNotNull { i ->
            val w = weatherArr.optJSONObject(i) ?: return@mapNotNull null
            val wd = numberOrNull(w.opt("day"))?.toInt() ?: 0
            PlanWeather(day = if (wd > 0) wd else i + 1, text = clip(w.opt("text"), 10).ifEmpty { "未知" },
                high = numberOrNull(w.opt("high")), low = numberOrNull(w.opt("low")))
        }
        val tipsArr = root?.optJSONArray("tips") ?: JSONArray()
        // Blank tips are removed before the cap of 8.
        val tips = (0 until tipsArr.length()).map { clip(tipsArr.opt(it), 120) }.filter { it.isNotEmpty() }.take(8)
        val packingObj = root?.optJSONObject("packing")
        val packing = mutableMapOf<String, List<String>>()
        if (packingObj != null) {
            val keys = packingObj.keys()
            var idx = 0
            // idx++ < 6 allows 6 keys to be examined, and keys whose value is not an array still
            // count toward them.
            while (keys.hasNext() && idx++ < 6) {
                val groupKey = keys.next()
                val arr = packingObj.optJSONArray(groupKey) ?: continue
                val list = (0 until arr.length()).map { clip(arr.opt(it), 24) }.filter { it.isNotEmpty() }.take(10)
                // Group names are clipped to 8 characters, so two keys that clip to the same text
                // keep only the later list.
                if (list.isNotEmpty()) packing[clip(groupKey, 8)] = list
            }
        }
        return TravelPlan(
            id = newPlanId(),
            title = clip(root?.opt("title"), 24).ifEmpty { clip(need, 24).ifEmpty { "未命名行程" } },
            need = clip(need, 200),
            days = days, weather = weather, tips = tips, packing = packing,
            createdAt = nowIso(), ai = true,
        )
    }

    /** clip：非空转字符串 → trim → 截断。 */
    private fun clip(value: Any?, max: Int): String {
        // JSONObject.NULL is treated like null, so JSON null becomes an empty string.
        val s = if (value == null || value == JSONObject.NULL) "" else value.toString()
        return s.trim().let { if (it.length > max) it.take(max) else it }
    }

    /** 数字字段：Number 直取，字符串尝试转换，非有限值返回 null。 */
    private fun numberOrNull(value: Any?): Double? {
        // Numeric strings are parsed, so "28" gives 28.0. "NaN" parses to a non-finite value and
        // is rejected below.
        if (value == null || value == JSONObject.NULL) return null
        val n = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        } ?: return null
        return if (n.isFinite()) n else null
    }
}
