package com.zalvotra.app.ui.report

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

internal fun sharePng(context: Context, bitmap: Bitmap, title: String) {
    val dir = File(context.cacheDir, "report").apply { mkdirs() }
    // The timestamp gives each export its own file, so a later export never overwrites one still
    // being shared.
    val file = File(dir, "zalvotra-report-${System.currentTimeMillis()}.png")
    FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "TraceDot · $title")
        // Without the read grant, the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "导出年度长图"))
}

internal fun fmtGrouped(value: Double): String {
    val long = value.toLong()
    return if (value == long.toDouble()) "%,d".format(Locale.CHINA, long) else "%,.1f".format(Locale.CHINA, value)
}

/**
 * Trailing zeros and a bare point are dropped: 1200.50 gives "1,200.5" and 1200.00 gives "1,200".
 */
internal fun fmtMoney(value: Double): String = "%,.2f".format(Locale.CHINA, value).trimEnd('0').trimEnd('.')

private fun moneyShort(value: Double): String = if (value >= 1000) "¥%.1fk".format(Locale.CHINA, value / 1000) else "¥%.0f".format(Locale.CHINA, value)

private fun updateState(state: MutableState<String>, value: String) {
    state.value = value
}

// Spreads twelve points evenly between start and end.
private fun spendChartX(start: Float, end: Float, index: Int): Float = start + (end - start) * index / 11f

/**
 * Value zero maps to top and maxValue to bottom; with top 200 and bottom 40, half of max gives
 * 120.
 */
private fun spendChartY(top: Float, maxValue: Double, bottom: Float, value: Double): Float {
    val ratio = (value / maxValue).toFloat()
    return top - ratio * (top - bottom)
}
