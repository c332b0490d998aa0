/*
 * Parses a PDF ticket from a Uri, trying local parsing first. It reads the bytes, extracts text
 * with line and y data, and parses that. Only a missing or empty result leads to rendering the
 * first page, asking for an AI vision transcript, and parsing it as rail text.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri

import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.PdfText
import com.zalvotra.app.data.TicketOcr
import com.zalvotra.app.data.TicketTextParse

// PDF 解析：先本地提取文字并解析，命中即返回；
// 本地解析不出任何内容时，才把首页转成图片交给 AI 视觉转录后再解析。
internal suspend fun parsedPdfTicket(
    context: Context,
    uri: android.net.Uri,
    aiStore: AiConfigStore,
): TicketTextParse.ParsedTicket? {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    val extract = bytes?.let { PdfText.extract(it) }
    val local = extract?.let { TicketTextParse.parsePdf(it.text, it.lines, it.ys) }
    // A null local result, or one with nothing found, falls through to the AI path.
    if (local != null && local.hasAnything) return local

    // AI fallback：本地解析无结果才发视觉请求
    val url = TicketOcr.pdfFirstPageDataUrl(context, uri) ?: return local
    val visionText = AiClient.visionText(
        aiStore,
        url,
        "请逐行转录这张铁路票面（12306 行程信息提示 / 报销凭证 / 短信截图）上的全部文字：\n" +
            "1. 保持原始换行，不要合并行，不要加 Markdown；\n" +
            "2. 站名、车次、日期、时间、车厢、座位、席别、票价、姓名、证件号、电子客票号、检票口都要保留；\n" +
            "3. 只输出转录文字，不要任何解释。"
    )
    val viaAi = TicketOcr.parseRail(visionText)
    // If both find nothing, the local result is returned, possibly null.
    return if (viaAi.hasAnything) viaAi else local
}
