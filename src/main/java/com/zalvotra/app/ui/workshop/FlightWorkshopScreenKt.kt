package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.TicketOcr
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.newTicketId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // A new photo is ignored while a previous recognition is still running. The flag is only
    // cleared in the finally block below.
    if (recognizing.value) return
    scope.launch {
        recognizing.value = true
        try {
            // Reading the image into a data URL happens on the IO dispatcher, off the main thread.
            val url = withContext(Dispatchers.IO) { dataUrl(context, uri) }
            val text = AiClient.visionText(
                store,
                url,
                "请逐行转录这张登机牌 / 行程截图上的全部文字，保持原始换行，不要加 Markdown。\n" +
                    "特别注意：航班号、出发与到达机场（含三字码）、日期、登机时间、起飞时间、登机口、座位、舱位、序号、电子客票号、姓名。\n" +
                    "只输出转录文字，不要任何解释。",
            )
            val parsed = TicketOcr.parseFlight(context, text)
            // If nothing usable was parsed, the current field values are left untouched.
            if (!parsed.hasAnything) {
                Toast.makeText(context, "没有识别出航班 / 机场，请换一张更清晰的登机牌", Toast.LENGTH_LONG).show()
                return@launch
            }
            fillFlight(
                flight, airline, cityFrom, cityTo, airportFrom, airportTo,
                termFrom, termTo,
                date, board, takeoff, gate, seat, cabin, seq, etkt, nameCn, pinyin,
                restored, parsed,
            )
            // Missing parts are dropped. For example, flight "MU1" with cityFrom null and cityTo
            // "X" gives "MU1 X".
            val got = listOfNotNull(parsed.flightNo, parsed.cityFrom, parsed.cityTo).joinToString(" ")
            Toast.makeText(context, "已识别：$got".trim(), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A null exception message falls back to a generic retry hint.
            Toast.makeText(context, "识别失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on every path, including the early return and exceptions. Otherwise the guard
            // above would ignore every later photo.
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
    // An existing record's id and createdAt are kept, so an update replaces it rather than adding
    // a new record.
    val finalRec = rec.copy(
        id = existing?.id ?: newTicketId(),
        createdAt = existing?.createdAt ?: System.currentTimeMillis(),
    )
    updater(finalRec)
}
