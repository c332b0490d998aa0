/*
 * Builds the year-in-review screen and the annual-data screen, each drawn as a single LazyColumn
 * item whose content is recorded into a graphics layer, so exporting works from the full page
 * rather than the visible part. ReportScreen derives the year list and the per-year ReportData
 * from the ticket records. It keeps the selected year in one MutableState, which the year chips
 * write and ReportScreenItem reads. AnnualDataScreen does the same for a fixed year and shows the
 * spend chart, the moments and the stamp instead of the summary. The share button in each header
 * calls ReportExport.share, which launches shareReportPng in rememberReportExport's coroutine
 * scope, while sharePng writes a bitmap to the cache and opens a chooser. The remaining helpers
 * format numbers and draw the cards, the bars and the Canvas line chart.
 */
package com.zalvotra.app.ui.report

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.components.JddEmptyState
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

@Composable
fun ReportScreen(records: List<TicketRecord>,
                 onBack: () -> Unit,
                 onOpenMore: (filter: String?) -> Unit,
                 onGoStudios: () -> Unit) {
    // Recomputed only when the records list changes; the first entry of this list is taken as the
    // default year below.
    val allYears = remember(records) { ReportData.years(records) }
    // With no years at all, the current calendar year is used as a string, so the year state still
    // has a value.
    val yearDefault = allYears.firstOrNull() ?: LocalDate.now().year.toString()
    // Keyed on allYears, so a new year list creates a fresh state starting at yearDefault and
    // drops the previous pick; this same MutableState is passed down to ReportScreenItem, where
    // the chips write it.
    val yearState = remember(allYears) { mutableStateOf(yearDefault) }
    var selectedYear by yearState
    // Fall back to the first available year when the selection is no longer present.
    if (allYears.isNotEmpty() && selectedYear !in allYears) selectedYear = allYears.first()
    // Rebuilt whenever the records or the selected year change, so a chip tap that writes the
    // state leads to new data here on the next composition.
    val data = remember(records, selectedYear) { ReportData.of(records, selectedYear) }
    // Each screen owns its own layer and export callback.
    val export = rememberReportExport()
    // Record the whole page into the export layer, then draw that layer on screen. It sits on the
    // list item, not the viewport, so the export holds the full long page.
    val captureModifier = Modifier.fillMaxWidth().drawWithContent {
        // record runs on every draw pass, so the layer always holds the latest frame; drawLayer
        // then shows that recording, and without it the item would draw nothing on screen.
        export.layer.record { this@drawWithContent.drawContent() }
        drawLayer(export.layer)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(bottom = Space.s5),
        ) {
            // The whole report is one item in one Column, so the item is measured in full and the
            // capture modifier covers all of it.
            item { Column(captureModifier) { ReportScreenItem(onBack, export, allYears, yearState, data, onOpenMore, onGoStudios) } }
        }
    }
}

/**
 * Used both as the on-screen title in the empty state and as the title passed to the export.
 */
private const val YearInReview = "年度回顾"

@Composable
private fun LazyItemScope.ReportScreenItem(
    onBack: () -> Unit,
    export: ReportExport,
    list: List<String>,
    state: MutableState<String>,
    data: ReportData,
    onMore: (String) -> Unit,
    onBuy: () -> Unit,
) {
    // Remembered per export, so DetailHead receives the same lambda across recompositions.
    val share = remember(export) { { export.share(YearInReview) } }
    DetailHead(null, onBack, share)

    // 无可用年份：空状态，引导去工坊做一张。
    if (list.isEmpty()) {
        Column(
            Modifier.padding(horizontal = Space.pageH, vertical = Space.s4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("YEAR IN REVIEW", style = Jdd.type.eyebrow.copy(fontFamily = FontFamily.Monospace, letterSpacing = 1.4.sp), color = Jdd.colors.blueDeep)
            Spacer(Modifier.height(4.dp))
            Text(YearInReview, style = Jdd.type.pageTitle, color = Jdd.colors.text)
            Spacer(Modifier.height(4.dp))
            Text("还没有可以装订的抵达", style = Jdd.type.bodySm, color = Jdd.colors.text2)
        }
        Spacer(Modifier.height(Space.s4))
        Box(Modifier.padding(horizontal = Space.s5), contentAlignment = Alignment.TopStart) {
            JddEmptyState(
                title = "年度回顾需要至少一张票根",
                description = "去工坊做一张，或从备份文件恢复后再回来。",
                icon = Lucide.barChart,
            )
        }
        Box(Modifier.padding(horizontal = Space.pageH), contentAlignment = Alignment.TopStart) {
            JddButton(text = "去工坊做一张", onClick = onBuy, modifier = Modifier.fillMaxWidth())
        }
        AlbumFoot()
        // Returns early, so nothing below reads the year state or data when there is no year; the
        // page still ends with AlbumFoot.
        return
    }

    // Read once per composition; chips write state.value, which recomposes this item and makes
    // ReportScreen recompute data for the new year.
    val year = state.value

    // ─── 年份切换
    if (list.size > 1) {
        // Chips appear only when there are at least two years, since a single year leaves nothing
        // to pick.
        YearChips(
            years = list,
            year = year,
            onPick = { state.value = it },
        )
    }

    // ─── 档案题头（年份大标题）
    YearHero(year = year, lead = "把这一年的抵达，装订成册")

    // ─── KPI 档
    YearStats(data)

    // ─── 城市与省级行政区注记
    if (data.cities > 0) {
        // Shown only when at least one city was reached.
        Note(
            buildAnnotatedString {
                append("抵达 ${data.cities} 座城市，覆盖 ${data.provinces} 个省级行政区。")
            },
        )
    }

    // ─── 入册节奏：月度 12 格柱 + 峰值注记
    BarsCard(data)
    // peakMonth is 1-based and 0 means no peak; for example, peakMonth 3 reads bars[2], the March
    // count.
    if (data.peakMonth > 0) {
        Note(
            buildAnnotatedString {
                append("入册最多的月份是 ")
                withStyle(androidx.compose.ui.text.SpanStyle(color = Jdd.colors.text2, fontWeight = FontWeight.SemiBold)) {
                    append("${data.peakMonth} 月")
                }
                append("，共 ${data.bars[data.peakMonth - 1]} 张。")
            },
        )
    }

    // ─── 更多细节
    Spacer(Modifier.height(Space.s4))
    // Reads state.value when the link is clicked rather than the year captured above, so the
    // latest pick is passed on.
    MoreLink(onClick = { onMore(state.value) })
    AlbumFoot()
}

/** 年度数据全屏。 */
@Composable
fun AnnualDataScreen(records: List<TicketRecord>, year: String, onBack: () -> Unit) {
    // The year comes from the argument; this screen has no year switching.
    val data = remember(records, year) { ReportData.of(records, year) }
    val export = rememberReportExport()
    // 把年报本体（整个列表项，而非可见区域）画进导出用的 layer，画面照常显示。
    Box(Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = Space.s5)) {
            // Same record-then-draw pair as in ReportScreen, so this page's full content goes into
            // its own export layer.
            item { Column(Modifier.fillMaxWidth().drawWithContent { export.layer.record { this@drawWithContent.drawContent() }; drawLayer(export.layer) }) {
                val title = "$year 年度数据"
                // The share title includes the year; the lambda is keyed on export and year, so it
                // is rebuilt when the year changes.
                DetailHead(title, onBack, remember(export, year) { { export.share("${year} 年度数据") } })
                // With no tickets, return@item skips the chart, moments, stamp and foot, but the
                // header stays and can still export.
                if (data.count == 0) {
                    JddEmptyState(
                        title = "还没有年度数据",
                        description = "先归档一张票根，再回来装订。",
                        icon = Lucide.barChart,
                    )
                    return@item
                }
                SpendChartCard(data)
                // spendPeakMonth is 1-based like peakMonth; for example, 7 reads spendM[6], and
                // 1234.0 is shown as "¥1.2k".
                if (data.spendPeakMonth > 0) {
                    Note(buildAnnotatedString {
                        append("花得最多的是 ")
                        withStyle(SpanStyle(color = Jdd.colors.text2, fontWeight = FontWeight.SemiBold)) {
                            append("${data.spendPeakMonth} 月")
                        }
                        append("，${moneyShort(data.spendM[data.spendPeakMonth - 1])}。")
                    })
                }
                // One card per moment, in the order data.moments gives.
                data.moments.forEach { MomentRow(it) }
                Note(buildAnnotatedString {
                    append("准点率不纳入年度回顾：本机只保存票面，没有记录实际到发时刻。")
                })
                Stamp(year)
                AlbumFoot()
            } }
        }
    }
}

internal fun disp(t: TicketRecord): String = AlbumModel.titleOf(t)

@Composable
private fun DetailHead(title: String?, onBack: () -> Unit, onExport: () -> Unit) {
    // Lays out the back button, the optional title and the share button in one row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = Space.pageH, top = Space.s2, end = Space.pageH, bottom = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JddIconButton(onClick = onBack, icon = Lucide.chevronLeft, contentDescription = "返回", tint = Jdd.colors.navy)
        title?.let {
            Spacer(Modifier.width(Space.s3))
            // weight(1f) with one line and an ellipsis lets a long title shrink, so the share
            // button stays in view.
            Text(it, style = Jdd.type.detailTitle, color = Jdd.colors.text, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        // Without a title, keep the export button pushed to the end.
        if (title == null) Spacer(Modifier.weight(1f))
        JddIconButton(onClick = onExport, icon = Lucide.share, contentDescription = "导出年度长图", tint = Jdd.colors.navy)
    }
}

@Composable
private fun YearChips(years: List<String>, year: String?, onPick: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = Space.pageH),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("年份", style = Jdd.type.caption, color = Jdd.colors.text3)
        Spacer(Modifier.width(Space.s2))
        // One chip per year in list order; a tap reports that exact year string.
        years.forEach { y -> JddChip(y, selected = y == year, onClick = { onPick(y) }) }
    }
}

// Large year number with a "年" suffix, followed by a lead line.
@Composable
private fun YearHero(year: String, lead: String) {
    val colors = Jdd.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = Space.s4), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Top) {
            // lineHeight equals the 72sp size, so the row is no taller than the digits, and the
            // top-aligned suffix with 6dp padding sits against their upper part.
            Text(year, color = colors.text,
                style = Jdd.type.numeric.copy(fontSize = 72.sp, letterSpacing = (-1.4).sp, lineHeight = 72.sp))
            Text("年", modifier = Modifier.padding(top = 6.dp), color = colors.blueDeep,
                style = Jdd.type.t2.copy(fontFamily = FontFamily.Monospace, letterSpacing = 1.7.sp))
        }
        Text(lead, color = colors.text2, letterSpacing = 1.sp, style = Jdd.type.bodySm)
    }
}

// Summary row: ticket count, distance, cities reached and total fare.
@Composable
private fun YearStats(data: ReportData) {
    val colors = Jdd.colors
    // padding comes first, then clip, background and border, so the fill and the outline both
    // follow the rounded shape inside the page margins.
    Row(
        modifier = Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = 18.dp, bottom = Space.s2)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(colors.surface)
            .border(1.dp, colors.line, RoundedCornerShape(Radii.r4))
    ) {
        // All four cells take weight 1 and split the width equally; the 1dp dividers between them
        // take fixed space.
        StatCell(data.count.toString(), "张", "票根", Modifier.weight(1f))
        StatDivider()
        StatCell(fmtGrouped(data.km), "公里", "里程", Modifier.weight(1f))
        StatDivider()
        StatCell(data.cities.toString(), "城", "抵达", Modifier.weight(1f))
        StatDivider()
        // The money cell passes a null unit and prefixes "¥" instead; fmtMoney drops zero
        // decimals, so 1280.0 shows as "¥1,280".
        StatCell("¥" + fmtMoney(data.spend), null, "票面合计", Modifier.weight(1f))
    }
}

@Composable
private fun StatDivider() {
    // A 1dp-wide, 38dp-tall rule with Space.s3 of padding above and below.
    Box(
        Modifier.padding(vertical = Space.s3)
            .width(1.dp).height(38.dp).background(Jdd.colors.line2)
    )
}

/** 统计格：数值(油墨) + 单位(灰) + 标签。 */
@Composable
private fun StatCell(value: String, unit: String?, label: String, modifier: Modifier = Modifier) {
    val j = Jdd.colors
    Column(
        modifier.padding(horizontal = Space.s1, vertical = Space.s4),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // maxLines = 1 keeps a long number from wrapping inside its quarter-width cell.
            Text(value, color = j.text, maxLines = 1, style = Jdd.type.value.copy(fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (-0.28).sp))
            if (unit != null) {
                Text(unit, color = j.text3, style = Jdd.type.caption,
                    modifier = Modifier.padding(start = 2.dp, bottom = 1.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = j.text3, style = Jdd.type.caption, letterSpacing = 0.6.sp)
    }
}

// Monthly bar chart card: a title row, one bar per month scaled to the largest value,
// and the month labels beneath.
@Composable
private fun BarsCard(data: ReportData) {
    val c = Jdd.colors
    // Floored at 1 so the division never divides by zero; in an all-zero year max is 1 and every
    // bar is flat.
    val max = max(1, data.bars.maxOrNull() ?: 0)
    Column(
        Modifier
            .padding(horizontal = Space.pageH).padding(top = 18.dp).fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(start = 14.dp, top = 15.dp, end = 14.dp, bottom = 10.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Text("每月入册", Modifier.weight(1f), color = c.text, style = Jdd.type.cardTitle)
            Text("1 月 — 12 月", color = c.text3, fontFamily = FontFamily.Monospace,
                letterSpacing = 1.2.sp, style = Jdd.type.caption)
        }
        Row(Modifier.fillMaxWidth().height(76.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Bottom) {
            data.bars.forEachIndexed { i, v ->
                val isPeak = (i + 1) == data.peakMonth && v > 0
                val hFrac = if (v > 0) v.toFloat() / max else 0f
                // For example, with max 40, v 38 gives 0.95 × 76 = 72.2dp; v 1 against max 100
                // gives 0.76dp, raised to 3dp so the month stays visible; empty months get 2dp.
                val height = if (v > 0) max(3f, hFrac * 76f).dp else 2.dp
                val brush = when {
                    // Empty months use the flat line colour, given as two equal gradient stops.
                    v == 0 -> Brush.verticalGradient(listOf(c.line, c.line))
                    isPeak -> Brush.verticalGradient(listOf(c.orange, c.orange.copy(alpha = 0.3f)))
                    else -> Brush.verticalGradient(listOf(c.blue, c.blue.copy(alpha = 0.3f)))
                }
                // weight(1f) with 5dp spacing gives every month the same width; the label row
                // below uses the same spacing and weight, so each number lines up with its bar.
                Box(Modifier.weight(1f).height(height)
                    .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).background(brush))
            }
        }
        Spacer(Modifier.height(5.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top) {
            // The labels are always 1 to 12, independent of the data.
            for (m in 1..12) {
                Text(m.toString(), Modifier.weight(1f), color = c.text3,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                    style = Jdd.type.caption)
            }
        }
    }
}

// Bordered card with a title row and the monthly spend chart.
@Composable
private fun SpendChartCard(data: ReportData) {
    val c = Jdd.colors
    Column(
        Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = 18.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(start = 14.dp, top = 15.dp, end = 14.dp, bottom = 10.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Bottom) {
            Text("花费随时间", modifier = Modifier.weight(1f), color = c.text, style = Jdd.type.cardTitle)
            Text("按月 · 元", color = c.text3, style = Jdd.type.caption, fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp)
        }
        // SpendChart reads indices 0 to 11, so spendM must hold at least twelve values.
        SpendChart(data.spendM)
    }
}

// Line chart of twelve values with value grid labels, a highlighted peak point
// and 1..12 labels along the bottom.
@Composable
private fun SpendChart(ds: DoubleArray) {
    val c = Jdd.colors
    // Floored at 1.0, so yAt stays defined when every month is zero.
    val maxV = maxOf(1.0, ds.maxOrNull() ?: 0.0)
    // The first month equal to maxV; when every value is below 1.0 (for example, all zero), none
    // matches and -1 means no peak dot and no peak label.
    val peakIdx = if (maxV > 0) ds.indexOfFirst { it == maxV } else -1
    Canvas(modifier = Modifier.fillMaxWidth().height(104.dp)) {
        // The 38dp left gutter holds the value labels; the baseline sits at 74dp, leaving room for
        // the month ticks at 94dp inside the 104dp height.
        val padL = 38.dp.toPx()
        val w = size.width
        val padT = 14.dp.toPx()
        val bottom = 74.dp.toPx()
        // Map a point index and a value to canvas coordinates.
        val xAt = { i: Int -> padL + (i + 0.5f) * (w - padL) / 12f }
        // xAt centres each of 12 equal columns to the right of the gutter (i = 0 lands at padL +
        // (w − padL)/24); yAt maps 0 to bottom and maxV to padT, so maxV/2 lands halfway, at 44dp.
        val yAt = { v: Double -> bottom - (v / maxV).toFloat() * (bottom - padT) }

        val gridPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(20, 0x13, 0x2F, 0x58)
            strokeWidth = 1f; isAntiAlias = true
        }
        val axisPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(41, 0x13, 0x2F, 0x58)
            strokeWidth = 1f; isAntiAlias = true
        }
        // Used for the value labels and copied as the base paint for the month ticks.
        val labelPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.rgb(0x66, 0x74, 0x8A)
            textSize = 9.5.sp.toPx(); isAntiAlias = true
        }
        // Three guide lines at zero, half and the maximum; the zero line is drawn stronger to act
        // as the baseline.
        listOf(0.0, maxV / 2, maxV).forEach { g ->
            val y = yAt(g)
            drawLine(
                c.line.copy(alpha = if (g == 0.0) 0.28f else 0.10f),
                Offset(padL, y), Offset(w, y), strokeWidth = 1.dp.toPx(),
            )
            // Labels start at x = 0 in the gutter, with the baseline 3.5sp below the line so the
            // text sits roughly centred on it.
            drawContext.canvas.nativeCanvas.drawText(moneyShort(g), 0f, y + 3.5.sp.toPx(), labelPaint)
        }

        // The fill follows the twelve points, drops to the baseline at the right edge, runs back
        // to padL and closes, so the area under the curve gets a gradient fading to transparent at
        // the bottom.
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(xAt(0), yAt(ds[0])); for (i in 1..11) path.lineTo(xAt(i), yAt(ds[i]))
        path.lineTo(w, bottom); path.lineTo(padL, bottom); path.close()
        drawPath(path, brush = androidx.compose.ui.graphics.Brush.verticalGradient(
            listOf(c.blue.copy(alpha = 0.16f), c.blue.copy(alpha = 0f)),
            startY = padT, endY = bottom))

        // A separate open path for the stroke, so the closing edges of the fill are not outlined.
        val line = androidx.compose.ui.graphics.Path()
        line.moveTo(xAt(0), yAt(ds[0])); for (i in 1..11) line.lineTo(xAt(i), yAt(ds[i]))
        drawPath(line, color = c.blue, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6.dp.toPx()))

        for (i in 0..11) {
            // Months at zero or below get no dot, while the line still passes through them.
            if (ds[i] <= 0.0) continue
            val p = Offset(xAt(i), yAt(ds[i]))
            // For the peak, a white disc of radius 6dp under an orange one of 4dp leaves a 2dp
            // white ring.
            if (i == peakIdx) {
                drawCircle(Color.White, radius = 6.dp.toPx(), center = p)
                drawCircle(c.orange, radius = 4.dp.toPx(), center = p)
            } else {
                // Other points are a white-filled circle with a blue stroked ring.
                drawCircle(Color.White, radius = 2.8.dp.toPx(), center = p)
                drawCircle(c.blue, radius = 2.8.dp.toPx(), center = p,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.4.dp.toPx()))
            }
        }

        if (peakIdx >= 0) {
            val peakPaint = android.graphics.Paint().apply {
                color = android.graphics.Color.rgb(0xE8, 0x55, 0x1C)
                textSize = 9.5.sp.toPx(); isAntiAlias = true
                textAlign = android.graphics.Paint.Align.CENTER
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            // The peak value is centred 9dp above its point.
            drawContext.canvas.nativeCanvas.drawText(moneyShort(maxV), xAt(peakIdx), yAt(maxV) - 9.dp.toPx(), peakPaint)
        }
        for (i in 0..11) {
            // Each tick copies labelPaint, so the peak colour set for one tick does not carry over
            // to later ticks.
            val tickPaint = android.graphics.Paint(labelPaint).apply {
                if (i == peakIdx) color = android.graphics.Color.rgb(0xE8, 0x55, 0x1C)
                textAlign = android.graphics.Paint.Align.CENTER
            }
            // Ticks sit at a fixed 94dp, below the 74dp baseline.
            drawContext.canvas.nativeCanvas.drawText((i + 1).toString(), xAt(i), 94.dp.toPx(), tickPaint)
        }
    }
}

// Draws one moment entry: an orange icon badge beside a title and a body text,
// inside a bordered, rounded card.
@Composable
private fun MomentRow(m: ReportData.Moment) {
    val c = Jdd.colors
    Row(
        Modifier
            .padding(horizontal = Space.pageH)
            .padding(top = Space.s4)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge is rotated −6°, then clipped to a circle and outlined with a faint border.
        Box(
            Modifier
                .size(34.dp)
                .rotate(-6f)
                .clip(CircleShape)
                .border(1.dp, c.orange.copy(alpha = 0.32f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null description means accessibility services skip the icon, while the title
            // beside it is still read.
            Icon(m.icon, null, Modifier.size(17.dp), tint = c.orangeInk)
        }
        Spacer(Modifier.width(Space.s3))
        Column(Modifier.weight(1f)) {
            Text(m.title, color = c.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(Space.s1))
            Text(m.body, color = c.text2, lineHeight = 17.sp, style = Jdd.type.bodySm)
        }
    }
}

/** 年度印记：橙色旋转描边圆，仅年塞进印内。 */
@Composable
private fun Stamp(year: String) {
    val c = Jdd.colors
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = Space.s1),
        contentAlignment = Alignment.Center,
    ) {
        // A border, 4dp of padding, then a second border draw two concentric rings 4dp apart
        // inside the rotated 76dp circle.
        Column(
            modifier = Modifier
                .size(76.dp)
                .rotate(-8f)
                .clip(CircleShape)
                .border(1.5.dp, c.orange.copy(alpha = 0.46f), CircleShape)
                .padding(4.dp)
                .border(1.dp, c.orange.copy(alpha = 0.46f), CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "TraceDot · $year", color = c.orange.copy(alpha = 0.66f), fontSize = 6.5.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp, lineHeight = 8.sp,
            )
            Text("装订完成", color = c.orange.copy(alpha = 0.66f),
                style = Jdd.type.bodySm.copy(fontWeight = FontWeight.SemiBold, lineHeight = 13.sp))
            // The date line is always December 31 of the given year.
            Text("$year.12.31", color = c.orange.copy(alpha = 0.66f), fontSize = 8.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 9.sp)
        }
    }
}

/** 画册收尾（下一年 继续收集）。 */
@Composable
private fun AlbumFoot() {
    val c = Jdd.colors
    Text(
        "— 下一年，继续收集 —",
        color = c.text3,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.4.sp,
        style = Jdd.type.caption,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp, bottom = 6.dp),
    )
}

/** 记住年报截图图层，并提供按标题在协程中导出的回调。 */
@Composable
private fun rememberReportExport(): ReportExport {
    val context = LocalContext.current
    val layer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // Keyed on the remembered layer, so there is one ReportExport per screen; its lambda keeps the
    // context and scope from the first composition.
    return remember(layer) {
        ReportExport(layer) { title ->
            scope.launch { shareReportPng(layer, context, title) }
        }
    }
}

internal fun sharePng(context: Context, bitmap: Bitmap, title: String) {
    // mkdirs creates the cache subfolder the first time and does nothing afterwards.
    val dir = File(context.cacheDir, "report").apply { mkdirs() }
    // A millisecond timestamp in the name gives each export a new file instead of overwriting one
    // a receiving app may still be reading.
    val file = File(dir, "zalvotra-report-${System.currentTimeMillis()}.png")
    // use closes the stream even if compress throws; PNG is lossless, so the quality value of 100
    // has no effect.
    FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) }
    // The authority is the package name plus ".fileprovider"; getUriForFile throws
    // IllegalArgumentException if no provider with that authority covers this file.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "TraceDot · $title")
        // The read grant lets the chosen app open the content URI without any storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser shows the app picker on every export.
    context.startActivity(Intent.createChooser(intent, "导出年度长图"))
}

internal fun fmtGrouped(value: Double): String {
    // For example, 1234.0 gives "1,234" and 1234.56 gives "1,234.6" under the Chinese locale's
    // comma grouping.
    val long = value.toLong()
    return if (value == long.toDouble()) "%,d".format(Locale.CHINA, long) else "%,.1f".format(Locale.CHINA, value)
}

/**
 * For example, "1,280.00" trims to "1,280." and then to "1,280", and 12.50 gives "12.5"; the
 * decimal point stops the zero trim, so integer zeros survive.
 */
internal fun fmtMoney(value: Double): String = "%,.2f".format(Locale.CHINA, value).trimEnd('0').trimEnd('.')

/**
 * For example, 1000 gives "¥1.0k", and 999.6 gives "¥1000" because %.0f rounds.
 */
private fun moneyShort(value: Double): String = if (value >= 1000) "¥%.1fk".format(Locale.CHINA, value / 1000) else "¥%.0f".format(Locale.CHINA, value)

private fun updateState(state: MutableState<String>, value: String) {
    state.value = value
}

// Spreads twelve points evenly between start and end.
private fun spendChartX(start: Float, end: Float, index: Int): Float = start + (end - start) * index / 11f

private fun spendChartY(top: Float, maxValue: Double, bottom: Float, value: Double): Float {
    val ratio = (value / maxValue).toFloat()
    return top - ratio * (top - bottom)
}

@Composable
private fun Note(text: AnnotatedString) {
    // A centred caption with page margins and 11dp of space above, used under the charts and the
    // stats.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.pageH)
            .padding(top = 11.dp),
        color = Jdd.colors.text3,
        textAlign = TextAlign.Center,
        lineHeight = 17.sp,
        style = Jdd.type.caption,
    )
}

@Composable
private fun MoreLink(onClick: () -> Unit) {
    val c = Jdd.colors
    // clickable comes after clip and before padding, so the whole rounded card, padding included,
    // reacts to taps and the ripple follows the corners.
    Row(
        Modifier
            .padding(horizontal = Space.pageH)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .clickable(onClick = onClick)
            .padding(Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(c.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Lucide.sparkles, null, Modifier.size(17.dp), c.blueDeep)
        }
        Spacer(Modifier.width(Space.s3))
        Column(Modifier.weight(1f)) {
            Text("更多年度数据", color = c.text, style = Jdd.type.cardTitle)
            Spacer(Modifier.height(2.dp))
            Text("花费趋势 · 年度之最 · 装订章", color = c.text3, style = Jdd.type.caption)
        }
        Icon(Lucide.chevronRight, null, Modifier.size(17.dp), c.text3)
    }
}
