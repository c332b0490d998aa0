package com.zalvotra.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zalvotra.app.data.AlbumFilter
import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.SampleTickets
import com.zalvotra.app.data.StatBucket
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.components.JddEmptyState
import com.zalvotra.app.ui.components.JddTextButton
import com.zalvotra.app.ui.components.JddTicketCard
import com.zalvotra.app.ui.components.JddTicketRow
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.map.fmtKm
import com.zalvotra.app.ui.map.fmtMoney
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.ticket.TicketFace

/**
 * 珍藏册（底栏「珍藏」）。
 * 标题 + 账本 → 类别页签（带张数）→ 本月最新横条 → 按月分组的票根行。
 * 「选择」进入多选，可批量删除；含示例票根时可一键清除；没有票根时可记录或导入示例。
 */
@Composable
fun AlbumScreen(
    records: List<TicketRecord>,
    filter: AlbumFilter,
    onFilterChange: (AlbumFilter) -> Unit,
    onOpenFilterPage: () -> Unit,
    onRecord: () -> Unit,
    onCard: (String) -> Unit,
    onClearSamples: () -> Unit,
    onDeleteMany: (List<TicketRecord>) -> Unit,
    onImportSamples: () -> Unit,
    importing: Boolean,
    importProgress: Int,
) {
    val c = Jdd.colors
    val filtered = remember(records, filter) { AlbumModel.filter(records, filter) }
    val ledger = remember(filtered) { AlbumModel.ledger(filtered) }
    val groups = remember(filtered) { AlbumModel.groupByMonth(filtered) }
    val latest = remember(filtered) { AlbumModel.latestMonthRecords(filtered) }
    // Tab counts are over all records; the tabs follow the bucket order (全部 · 火车 · 航班 · 影演 · 景区 · 市内).
    val counts = remember(records) { AlbumModel.counts(records) }
    val sampleTotal = remember { SampleTickets.build().size }
    // Ids chosen in selection mode; null means not selecting.
    var chosen by remember { mutableStateOf<Set<String>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val selecting = chosen != null

    LazyColumn(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding(),
        contentPadding = PaddingValues(start = Space.pageH, end = Space.pageH, top = 20.dp, bottom = 112.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("珍藏册", color = c.blueDeep, style = Jdd.type.pageTitle, modifier = Modifier.weight(1f))
                if (records.isNotEmpty()) {
                    JddTextButton(if (selecting) "取消" else "选择", onClick = { chosen = if (selecting) null else emptySet() })
                    JddTextButton(if (filter.isActive) "筛选 ·" else "筛选", onClick = onOpenFilterPage)
                }
                JddButton("记录", onRecord, icon = Lucide.plus)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "${ledger.total} 张票根 · ${ledger.cities} 座城市 · ${fmtKm(ledger.km)} 公里 · ¥${fmtMoney(ledger.spend)}",
                color = c.text2, style = Jdd.type.bodySm,
            )
        }
        if (importing) item {
            ImportProgress(importProgress, sampleTotal)
        }
        if (records.any { it.sample == true }) item {
            Row(
                Modifier.fillMaxWidth().padding(top = Space.s3).clip(RoundedCornerShape(Radii.r3))
                    .background(c.blueSoft).padding(horizontal = Space.s3, vertical = Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("册中含示例票根", color = c.text2, style = Jdd.type.bodySm, modifier = Modifier.weight(1f))
                JddTextButton("清除示例", onClick = onClearSamples)
            }
        }
        if (records.isEmpty()) {
            item {
                Spacer(Modifier.height(Space.s7))
                JddEmptyState(
                    icon = Lucide.ticket,
                    title = "还没有票根",
                    description = "记录第一张票，或先导入示例票根看看效果。",
                    action = {
                        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                            JddButton("记录第一张票", onRecord, Modifier.fillMaxWidth(), icon = Lucide.plus)
                            JddButton("导入示例票根", onImportSamples, Modifier.fillMaxWidth(), variant = ButtonVariant.Secondary, loading = importing)
                        }
                    },
                )
            }
            return@LazyColumn
        }
        item {
            LazyRow(Modifier.padding(top = Space.s4), horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                items(AlbumModel.kinds.zip(StatBucket.entries)) { (k, bucket) ->
                    JddChip("$k ${counts[bucket] ?: 0}", selected = filter.kind == k, onClick = { onFilterChange(filter.copy(kind = k)) })
                }
            }
        }
        if (filtered.isEmpty()) {
            item {
                Spacer(Modifier.height(Space.s7))
                JddEmptyState(
                    icon = Lucide.ticket,
                    title = "没有符合的票根",
                    description = "换个类别，或清除筛选条件。",
                    action = { JddButton("清除筛选", { onFilterChange(AlbumFilter()) }, variant = ButtonVariant.Secondary) },
                )
            }
            return@LazyColumn
        }
        if (!selecting && latest.isNotEmpty()) item {
            Text("最新 · ${AlbumModel.groupByMonth(latest).first().label}", color = c.text3, style = Jdd.type.eyebrow, modifier = Modifier.padding(top = Space.s5, bottom = Space.s2))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                items(latest, key = { it.id }) { r ->
                    JddTicketCard(Modifier.width(220.dp).clickable { onCard(r.id) }) {
                        TicketFace(record = r, mode = "thumb", fixedHeight = 110.dp, frame = false)
                        Spacer(Modifier.height(Space.s2))
                        Text(AlbumModel.titleOf(r), color = c.text, style = Jdd.type.rowTitle, maxLines = 1)
                        Text(AlbumModel.subtitle(r), color = c.text3, style = Jdd.type.caption, maxLines = 1)
                    }
                }
            }
        }
        groups.forEach { g ->
            item(key = "h-" + g.ym) {
                Row(Modifier.padding(top = Space.s5, bottom = Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    Text(g.label, color = c.text, style = Jdd.type.groupTitle, modifier = Modifier.weight(1f))
                    Text("${g.items.size} 张", color = c.text3, style = Jdd.type.caption)
                }
            }
            items(g.items, key = { it.id }) { r ->
                val on = chosen?.contains(r.id) == true
                Box(Modifier.padding(bottom = Space.s2)) {
                    JddTicketRow(
                        title = AlbumModel.titleOf(r),
                        route = AlbumModel.subtitle(r),
                        date = listOfNotNull(r.date, r.dep).joinToString(" "),
                        // The row draws its own ¥ mark above the amount.
                        price = AlbumModel.priceText(r.price).removePrefix("¥"),
                        typeLabel = AlbumModel.kindLabel(r.kind),
                        onClick = {
                            val set = chosen
                            if (set == null) onCard(r.id) else chosen = if (r.id in set) set - r.id else set + r.id
                        },
                    )
                    if (on) {
                        Box(Modifier.matchParentSize().border(2.dp, c.blueDeep, RoundedCornerShape(Radii.r2)))
                        Icon(Lucide.check, "已选", Modifier.align(Alignment.TopEnd).padding(6.dp).size(16.dp), tint = c.blueDeep)
                    }
                }
            }
        }
        if (selecting) item {
            val n = chosen?.size ?: 0
            Spacer(Modifier.height(Space.s3))
            JddButton(
                text = if (n > 0) "删除所选 $n 张" else "点选要删除的票根",
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Danger,
                enabled = n > 0,
            )
        }
    }

    if (confirmDelete) {
        val set = chosen.orEmpty()
        JddBottomSheet(
            onDismiss = { confirmDelete = false },
            title = "删除 ${set.size} 张票根？",
            subtitle = "会从珍藏册、地图与年度报告里移除，删除后不可恢复。",
        ) {
            Spacer(Modifier.height(Space.s3))
            JddButton(
                text = "删除",
                onClick = {
                    confirmDelete = false
                    onDeleteMany(records.filter { it.id in set })
                    chosen = null
                },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Danger,
            )
            Spacer(Modifier.height(Space.s2))
            JddButton("取消", { confirmDelete = false }, Modifier.fillMaxWidth(), variant = ButtonVariant.Secondary)
            Spacer(Modifier.height(Space.s6))
        }
    }
}

/** 导入示例票根的进度条：已导入 / 总张数。 */
@Composable
private fun ImportProgress(done: Int, total: Int) {
    val c = Jdd.colors
    Column(Modifier.fillMaxWidth().padding(top = Space.s3)) {
        Text("正在导入示例票根 $done / $total", color = c.text2, style = Jdd.type.bodySm)
        Spacer(Modifier.height(Space.s1))
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(Radii.full)).background(c.line2)) {
            Box(Modifier.fillMaxHeight().fillMaxWidth((done.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)).background(c.blueDeep))
        }
    }
}
