/*
 * Builds backup, CSV and iCalendar exports from travel records and writes each one as a file in a
 * Download subfolder. backupJson, csv and ics each build their text in memory and pass it to
 * write. On API 29 and later, write goes through MediaStore; below that it writes to the file
 * directly on the IO dispatcher. On success write returns a readable location, and on any caught
 * exception it returns null.
 */
package com.zalvotra.app.ui.profile

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.TicketRecord

import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 各类导出/备份：写到公共 Download/迹点点（Android 10+ 用 MediaStore）。
 */
object BackupExport {

    /**
     * This folder name is used for the legacy file path, for the MediaStore RELATIVE_PATH and in
     * the location string that is returned.
     */
    private const val DIR = "迹点点"

    /** JSON 全量备份：导出的记录 + plans（可附带个人资料）。失败返回空。 */
    suspend fun backupJson(
        context: Context,
        repo: RecordRepository,
        plansJson: String,
        versionName: String,
        profileName: String = "",
        profileAvatar: String = "",
    ): String? {
        // If the repository export is not valid JSON, the backup is abandoned and null is
        // returned.
        val root = runCatching { JSONObject(repo.exportJson(versionName)) }.getOrNull() ?: return null
        // The plans are stored as a raw string value, not as a nested JSON object.
        root.getJSONObject("data").put("plans", plansJson)
        // The profile entry is added only when the name or the avatar is non-blank, and it is
        // serialized as a JSON string.
        if (profileName.isNotBlank() || profileAvatar.isNotBlank()) {
            root.getJSONObject("data").put(
                "trip-ledger.profile.v1",
                JSONObject().put("name", profileName).put("avatar", profileAvatar).toString(),
            )
        }
        root.put("scope", "records+plans")
        return write(
            context = context,
            name = "迹点点备份_${stamp()}.json",
            mime = "application/json",
            content = root.toString(2),
        )
    }

    /** 导出行程记录 CSV。 */
    suspend fun csv(context: Context, records: List<TicketRecord>): String? {
        val sb = StringBuilder()
        // The ten header columns match the order of the row fields built below.
        sb.appendLine("类型,日期,出发地,到达地,车次/编号,席别/座位,价格,里程,状态,备注")
        records.forEach { r ->
            val seat = listOfNotNull(r.seatClass, r.seat, r.carriage?.let { "$it 车" })
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // From and to fall back to city, so a city-only record shows the same city in both
            // columns, and every field is quoted.
            sb.appendLine(
                listOf(
                    r.kind,
                    r.date ?: "",
                    r.from ?: r.city ?: "",
                    r.to ?: r.city ?: "",
                    r.train ?: "",
                    seat,
                    r.price?.let { trimNum(it) } ?: "",
                    r.km?.let { trimNum(it) } ?: "",
                    r.status ?: "",
                    r.note ?: "",
                ).joinToString(",") { quoteCsv(it) }
            )
        }
        return write(
            context = context,
            name = "迹点点票根_${stamp()}.csv",
            mime = "text/csv",
            content = sb.toString(),
        )
    }

    /** 导出日历 iCal（.ics），全天事件。 */
    suspend fun ics(context: Context, records: List<TicketRecord>): String? {
        val sb = StringBuilder()
        sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//TraceDot//V6//CN\r\nCALSCALE:GREGORIAN\r\n")
        records.forEach { r ->
            val d = digitsOf(r.date) ?: return@forEach
            if (d.length < 8) return@forEach
            // The first eight digits are read as yyyyMMdd, so "2024-03-05 08:00" becomes
            // "20240305".
            val start = d.substring(0, 8)
            // An all-day DTEND is exclusive, so it is the next day (20240305 gives 20240306); an
            // invalid date such as 20241399 falls back to start.
            val end = runCatching {
                LocalDate.parse("${start.substring(0, 4)}-${start.substring(4, 6)}-${start.substring(6, 8)}").plusDays(1)
                    .format(DateTimeFormatter.BASIC_ISO_DATE)
            }.getOrDefault(start)
            val summary = AlbumModel.titleOf(r)
            val location = listOfNotNull(r.from, r.to, r.city, r.venue).filter { it.isNotBlank() }.joinToString(" → ")
            val desc = listOfNotNull(r.kind, r.train, r.seatClass, r.status).filter { it.isNotBlank() }.joinToString(" · ")
            sb.append("BEGIN:VEVENT\r\n")
            // The record id makes each event UID stable, so re-importing can match existing
            // events.
            sb.append("UID:${r.id}@zalvotra.app\r\n")
            // Each event gets the current time in UTC, in the basic form with a Z suffix.
            sb.append("DTSTAMP:").append(utcStamp()).append("\r\n")
            sb.append("DTSTART;VALUE=DATE:").append(start).append("\r\n")
            sb.append("DTEND;VALUE=DATE:").append(end).append("\r\n")
            sb.append("SUMMARY:").append(esc(summary)).append("\r\n")
            if (location.isNotEmpty()) sb.append("LOCATION:").append(esc(location)).append("\r\n")
            if (desc.isNotEmpty()) sb.append("DESCRIPTION:").append(esc(desc)).append("\r\n")
            sb.append("END:VEVENT\r\n")
        }
        sb.append("END:VCALENDAR\r\n")
        return write(
            context = context,
            name = "迹点点行程_${stamp()}.ics",
            mime = "text/calendar",
            content = sb.toString(),
        )
    }

    /** 返回写入位置的说明，失败返回空。 */
    private suspend fun write(context: Context, name: String, mime: String, content: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // MediaStore.Downloads and RELATIVE_PATH are only available from API 29 (Q).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9 及以下：直接写公共下载目录
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR)
                dir.mkdirs()
                File(dir, name).writeText(content)
                "下载/$DIR/$name"
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + DIR)
                    // IS_PENDING keeps the entry hidden from other apps until the content has been
                    // written.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // If the insert returns null, the lambda yields null, so write reports failure.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: return@runCatching null
                context.contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
                // The values are cleared so that the update changes only IS_PENDING, which
                // publishes the file.
                cv.clear()
                cv.put(MediaStore.Downloads.IS_PENDING, 0)
                context.contentResolver.update(uri, cv, null, null)
                "下载/$DIR/$name"
            }
        }.getOrNull()
    }

    /**
     * The local time is used at minute resolution, so two exports of the same kind within one
     * minute share a name.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())

    private fun utcStamp(): String = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Only digits are kept, and the result is null when there are fewer than eight of them.
     */
    private fun digitsOf(value: String?): String? = value?.filter { it.isDigit() }?.takeIf { it.length >= 8 }

    /**
     * Whole numbers drop the decimals, so 120.0 gives "120" and 12.34 gives "12.3".
     */
    private fun trimNum(v: Double): String = if (v == kotlin.math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

    /**
     * Inner quotes are doubled, so a"b becomes "a""b".
     */
    private fun quoteCsv(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Backslashes are escaped first so that the escapes added afterwards are not doubled.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
}
