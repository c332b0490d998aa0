package com.zalvotra.app.ui.report

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.record
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.JddEmptyState
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

/** 年度数据全屏。 */
@Composable
fun AnnualDataScreen(records: List<TicketRecord>, year: String, onBack: () -> Unit) {
    // The report is recomputed only when the records or the year change.
    val data = remember(records, year) { ReportData.of(records, year) }
    val export = rememberReportExport()
    // 把年报本体画进导出用的 layer，画面照常显示。
    Box(Modifier.fillMaxSize().drawWithContent { record(export.layer) { this@drawWithContent.drawContent() }; drawLayer(export.layer) },
        contentAlignment = Alignment.TopStart) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = Space.s5)) {
            item {
                val title = "$year 年度数据"
                // The share callback is remembered per export and year, so DetailHead gets the
                // same lambda across recompositions.
                DetailHead(title, onBack, remember(export, year) { { export.share("${year} 年度数据") } })
                if (data.count == 0) {
                    JddEmptyState(
                        title = "还没有年度数据",
                        desc = "先归档一张票根，再回来装订。",
                        icon = Lucide.barChart,
                    )
                    // This only leaves the item lambda, so the chart, notes, stamp and footer are
                    // all skipped when there are no records.
                    return@item
                }
                SpendChartCard(data)
                // A peak month of 0 means no month stands out, and the note is skipped; this check
                // also keeps the index above from going negative.
                if (data.spendPeakMonth > 0) {
                    Note(buildAnnotatedString {
                        append("花得最多的是 ")
                        withStyle(SpanStyle(color = Jdd.colors.text2, fontWeight = FontWeight.SemiBold)) {
                            append("${data.spendPeakMonth} 月")
                        }
                        // spendPeakMonth is 1-based, so month 3 reads spendM[2].
                        append("，${moneyShort(data.spendM[data.spendPeakMonth - 1])}。")
                    })
                }
                data.moments.forEach { MomentRow(it) }
                Note(buildAnnotatedString {
                    append("准点率不纳入年度回顾：本机只保存票面，没有记录实际到发时刻。")
                })
                Stamp(year)
                AlbumFoot()
            }
        }
    }
}

private fun disp(t: TicketRecord): String = AlbumModel.titleOf(t)
