package com.zalvotra.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space

/**
 * 地图页下方的数据分区：出行方式、高频城市、里程构成、高频路线、最长行程、均值。
 * 每区一张入口卡（SectionLink），点开在卡下展开明细行，再点收起；没有票根时不显示。
 */
@Composable
fun MapDataSections(stats: MapStats) {
    if (!stats.hasAny) return
    // Only one section is open at a time; tapping the open one closes it.
    var open by remember { mutableStateOf<String?>(null) }

    @Composable
    fun Section(title: String, sub: String, icon: ImageVector, rows: List<Triple<String, String, Long?>>) {
        // A section with nothing to list is left out.
        if (rows.isEmpty()) return
        Spacer(Modifier.height(Space.s3))
        SectionLink(title, sub, { open = if (open == title) null else title }, icon)
        if (open == title) DataRows(rows)
    }

    Column {
        Section(
            "出行方式构成", "${stats.kinds.size} 种 · 最多是${stats.kinds.firstOrNull()?.name.orEmpty()}", Lucide.ticket,
            stats.kinds.map { Triple(it.name, "${it.count} 张 · ¥${fmtMoney(it.money)} · ${fmtKm(it.km)} 公里", it.color) },
        )
        Section(
            "高频城市", "前 ${stats.cityRank.size} 座 · 按票根次数", Lucide.mapPin,
            stats.cityRank.mapIndexed { i, (name, n) -> Triple("${i + 1}. $name", "$n 次", null) },
        )
        Section(
            "里程构成", "铁路 / 航空 / 市内", Lucide.trainFront,
            stats.modes.map { Triple(it.name, "${fmtKm(it.km)} 公里", it.color) },
        )
        Section(
            "高频路线", "往返计同一条 · 前 ${stats.pairs.size} 条", Lucide.plane,
            stats.pairs.map { Triple("${it.a} ⇄ ${it.b}", "${it.count} 次 · ${fmtKm(it.km)} 公里", null) },
        )
        Section(
            "最长行程", "按里程取前 ${stats.legs.size} 段", Lucide.distance,
            stats.legs.map { Triple(it.title, "${fmtKm(it.km)} 公里 · ${shortDate(it.date)}", null) },
        )
        Section(
            "出行均值", "平均每段 ${stats.avgLegKm} 公里 · 客单价 ¥${stats.avgTicket}", Lucide.barChart,
            listOf(
                Triple("平均每段", "${stats.avgLegKm} 公里", null),
                Triple("平均客单价", "¥${stats.avgTicket}", null),
                Triple("每公里花费", "¥${stats.perKm}", null),
                Triple("出行天数", "${stats.travelDays} 天", null),
            ),
        )
    }
}

/** 展开后的明细行：可选色点 + 名称 + 右侧数值，行间 1dp 分隔。 */
@Composable
private fun DataRows(rows: List<Triple<String, String, Long?>>) {
    val c = Jdd.colors
    Column(
        Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = Space.s2)
            .background(c.surface, RoundedCornerShape(Radii.r3))
            .border(1.dp, c.line, RoundedCornerShape(Radii.r3)),
    ) {
        rows.forEachIndexed { i, (label, value, color) ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(c.line2))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                if (color != null) {
                    Box(Modifier.size(8.dp).background(Color(color), CircleShape))
                    Spacer(Modifier.width(8.dp))
                }
                Text(label, color = c.text2, style = Jdd.type.bodySm, maxLines = 1, modifier = Modifier.weight(1f))
                Text(value, color = c.text, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"))
            }
        }
    }
}
