/*
 * Renders the studios tab, a scrollable page that lists four fixed ticket studios from the private
 * STUDIOS list. StudiosScreen draws a header with a scan button and a status caption, then
 * animates one StudioCard per entry through StaggerIn, passing each entry's position as its index.
 * Each card's click is routed by the entry's id to one of the four navigation callbacks the caller
 * supplies. StudioCard reads all its content from a Studio entry, so adding or editing a card only
 * means changing the list and the id routing.
 */
package com.zalvotra.app.ui.studios

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.components.StaggerIn
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow

/**
 * One card's content: id picks the click callback in StudiosScreen, color tints both the side
 * stripe and the icon, and chips become the wrapped tag row.
 */
private data class Studio(
    val id: String, val name: String, val desc: String, val color: Color,
    val icon: ImageVector, val chips: List<String>,
)

/**
 * List order is display order and also the stagger index, so reordering entries changes which card
 * animates in first.
 */
private val STUDIOS = listOf(
    Studio(
        id = "rail", name = "火车票工坊",
        desc = "车次、席别、票价与检票信息，按 12306 票面排版。",
        color = Color(0xFF1A4FA6), icon = Lucide.trainFront,
        chips = listOf("高铁票", "普速票", "电子客票"),
    ),
    Studio(
        id = "air", name = "登机牌工坊",
        desc = "航班、舱位、登机口，保留撕口与行李联。",
        color = Color(0xFF2E7FF2), icon = Lucide.plane,
        chips = listOf("登机牌", "行李票"),
    ),
    Studio(
        id = "road", name = "交通票据工坊",
        desc = "公交、地铁、出租、客运、船票五种票面。",
        color = Color(0xFF505A6A), icon = Lucide.bus,
        chips = listOf("地铁", "公交", "客运"),
    ),
    Studio(
        id = "venue", name = "影演票据工坊",
        desc = "电影、景区、演唱会，三种票面可换。",
        color = Color(0xFFFE7030), icon = Lucide.film,
        chips = listOf("电影票", "景区票", "演唱会"),
    ),
)

/** 工坊：票据工坊四入口 */
@Composable
fun StudiosScreen(
    onOpenRail: () -> Unit,
    onOpenFlight: () -> Unit,
    onOpenTransit: () -> Unit,
    onOpenVenue: () -> Unit,
) {
    val colors = Jdd.colors
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(bottom = 112.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 12.dp)) {
            Column(Modifier.weight(1f)) {
                Text("工坊", color = colors.blueDeep, style = Jdd.type.pageTitle, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "把一张票据，做成可以收藏的样子",
                    color = colors.text2, style = Jdd.type.bodySm,
                )
            }
            // Keyed on context so the lambda is rebuilt only when the context changes; the
            // trailing Unit makes the lambda's type () -> Unit instead of the Toast's show()
            // result.
            val onScan = remember(context) {
                { Toast.makeText(context, "扫描票面识别（接入后可用）", Toast.LENGTH_SHORT).show(); Unit }
            }
            JddIconButton(
                Lucide.scan, "扫描票面", onScan,
                Modifier.padding(top = 4.dp),
                tint = colors.blue,
            )
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(5.dp).clip(RoundedCornerShape(3.dp)).background(colors.blue))
            Spacer(Modifier.width(8.dp))
            // The count in this caption is literal text and is not computed from STUDIOS.
            Text("4 个工坊就绪 · 均可进入录入", color = colors.text3, style = Jdd.type.caption, letterSpacing = 1.2.sp)
        }
        STUDIOS.forEachIndexed { i, s ->
            StaggerIn(i) {
                // Matches on id strings, not list position: "rail", "air" and "road" map to their
                // own callbacks, and every other id, including "venue", falls to onOpenVenue.
                val onClick = when (s.id) {
                    "rail" -> onOpenRail; "air" -> onOpenFlight; "road" -> onOpenTransit; else -> onOpenVenue
                }
                StudioCard(s, onClick)
            }
            // Placed outside StaggerIn, so the 10dp gap is present from the start rather than
            // animating in with the card.
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "字段取自老版本各工坊录入页 · 存入后进入珍藏册与账本",
            modifier = Modifier.fillMaxWidth().padding(start = 26.dp, top = 4.dp, end = 26.dp, bottom = 8.dp),
            color = colors.text3, style = Jdd.type.caption, letterSpacing = 0.8.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun StudioCard(s: Studio, onClick: () -> Unit) {
    val colors = Jdd.colors
    val shape = RoundedCornerShape(Radii.r4)
    // Modifier order matters: clip comes before background, drawBehind and clickable, so the fill,
    // the stripe and the press ripple are all cut to the rounded shape.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp)
            .clip(shape).background(colors.bg).border(1.dp, colors.line, shape)
            .jddShadow(Elev.e1, shape)
            .drawBehind {   // 左侧颜色条
                // The stripe starts 14dp from the top and its height subtracts 28dp, leaving a
                // 14dp gap at both ends; a 120dp-tall card gets a 92dp stripe at x = 0, 3dp wide,
                // drawn at 0.9 alpha of the studio color.
                drawRoundRect(
                    color = s.color.copy(alpha = 0.9f),
                    topLeft = Offset(0f, 14.dp.toPx()),
                    size = Size(3.dp.toPx(), size.height - 28.dp.toPx()),
                    cornerRadius = CornerRadius(0f, 3.dp.toPx()),
                )
            }
            .clickable(onClick = onClick),
    ) {
        // The 18dp start padding, 2dp more than the end, gives extra room beside the stripe drawn
        // at the left edge.
        Column(Modifier.padding(start = 18.dp, top = 16.dp, end = 16.dp, bottom = 14.dp)) {
            Row {
                // Weight 1f lets the text column take all width left after the fixed 42dp icon
                // block and the 10dp spacer, so long descriptions wrap instead of pushing the icon
                // off the card.
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = colors.text, style = Jdd.type.sectionTitle, letterSpacing = 0.7.sp)
                    Spacer(Modifier.height(5.dp))
                    Text(s.desc, color = colors.text2, style = Jdd.type.bodySm)
                }
                Spacer(Modifier.width(10.dp))
                Box(   // 图标块
                    Modifier.size(42.dp).clip(RoundedCornerShape(13.dp))
                        .background(colors.surface)
                        .border(1.dp, colors.line, RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // contentDescription is null because the studio name next to it already
                    // carries the meaning.
                    Icon(s.icon, null, Modifier.size(21.dp), tint = s.color)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Chips wrap onto new lines when the row runs out of width; only horizontal spacing is
            // set, so wrapped lines sit directly under one another.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                s.chips.forEach {
                    Text(
                        it,
                        Modifier.border(1.dp, colors.line, RoundedCornerShape(5.dp))
                            .padding(horizontal = 7.dp, vertical = 5.dp),
                        color = colors.text3, style = Jdd.type.caption, letterSpacing = 0.6.sp,
                    )
                }
            }
        }
    }
}
