package com.zalvotra.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddEmptyState
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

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
    // Keyed on export so the share callback is rebuilt only when export changes; the same title
    // string is passed to the share and shown as the page title.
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
                text = "去工坊做一张，或从备份文件恢复后再回来。",
                icon = Lucide.barChart,
            )
        }
        Box(Modifier.padding(horizontal = Space.pageH), contentAlignment = Alignment.TopStart) {
            JddButton(text = "去工坊做一张", onClick = onBuy, modifier = Modifier.fillMaxWidth())
        }
        AlbumFoot()
        // Early return: without any year there is nothing for the chips, hero or stats to show, so
        // only the empty state and footer render.
        return
    }

    // Read during composition, so changing the chip value recomposes this item with the new year.
    val year = state.value

    // ─── 年份切换
    if (list.size > 1) {
        YearChips(
            list = list,
            selected = year,
            onChange = { state.value = it },
        )
    }

    // ─── 档案题头（年份大标题）
    YearHero(year = year, subtitle = "把这一年的抵达，装订成册")

    // ─── KPI 档
    YearStats(data)

    // ─── 城市与省级行政区注记
    if (data.cities > 0) {
        Note(
            buildAnnotatedString {
                append("抵达 ${data.cities} 座城市，覆盖 ${data.provinces} 个省级行政区。")
            },
        )
    }

    // ─── 入册节奏：月度 12 格柱 + 峰值注记
    BarsCard(data)
    // peakMonth is 1-based and 0 means no peak; for example, 3 reads bars[2].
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
    // Reads state.value when clicked, so the current selection is passed on.
    MoreLink(onClick = { onMore(state.value) })
    AlbumFoot()
}
