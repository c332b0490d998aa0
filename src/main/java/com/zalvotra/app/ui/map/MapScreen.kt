/*
 * Renders a scrollable trip-map page from a list of ticket records. One stats object is built from
 * the records and shared by every section: the header text, the map plane with its empty-state
 * overlay, the monthly heat grid and the data sections. A remembered city name holds the map
 * selection; the plane reports taps through a callback that updates it. The legend bar's
 * full-screen control only calls `onFull`, leaving navigation to the caller.
 */
package com.zalvotra.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow

@Composable
fun MapScreen(records: List<TicketRecord>, onFull: () -> Unit) {
    // Rebuilt only when `records` changes as the remember key, not on every recomposition, so all
    // sections read the same snapshot.
    val s = remember(records) { MapStatsBuilder.safeBuild(records) }
    // Starts at "北京" and is not keyed to `records`, so the chosen city survives a change of
    // records.
    var sel by remember { mutableStateOf("北京") }
    val c = Jdd.colors

    // The bottom padding comes after `verticalScroll`, so it lengthens the scrollable content
    // instead of shrinking the viewport.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 112.dp),
    ) {
        Column(Modifier.padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 14.dp)) {
            Text("行程地图", color = c.blueDeep, style = Jdd.type.pageTitle)
            Spacer(Modifier.height(8.dp))
            // With 5 tickets this reads "<range> · 5 张票根"; with none, only the empty-state text is
            // shown.
            val range = if (s.hasAny) "${s.range} · ${s.total} 张票根" else "还没有票根"
            Text(range, color = c.text2, letterSpacing = 0.2.sp, style = Jdd.type.bodySm)
            // The distance and spend line, with its `fmtKm` and `fmtMoney` calls, appears only
            // when there is data.
            if (s.hasAny) {
                Spacer(Modifier.height(3.dp))
                Text(
                    "去过 ${s.visited} 座城市 · ${fmtKm(s.km)} 公里 · 花费 ¥${fmtMoney(s.spend)}",
                    color = c.text2, style = Jdd.type.bodySm,
                )
            }
        }

        Box(Modifier.fillMaxWidth()) {
            Column {
                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth()) {
                    // Null selections are dropped, so once set, `sel` always holds a city name and
                    // the plane cannot clear it.
                    JddMapPlane(stats = s, selected = sel, onSelect = { if (it != null) sel = it })
                    // Declared after the plane in the same Box, so the overlay draws on top,
                    // centred. The 0xB3 alpha (about 70% white) leaves the map faintly visible.
                    if (!s.hasAny) {
                        Box(
                            Modifier.align(Alignment.Center).width(220.dp)
                                .clip(RoundedCornerShape(14.dp)).background(Color(0xB3FFFFFF))
                                .border(1.dp, c.line, RoundedCornerShape(14.dp))
                                .padding(horizontal = 14.dp, vertical = 14.dp),
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("还没有跨城行程", color = c.text, style = Jdd.type.cardTitle)
                                Spacer(Modifier.height(6.dp))
                                Text("存入第一张车票或机票，城市就会在这里亮起。",
                                    color = c.text3, style = Jdd.type.caption, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // Sits in the outer Box after the Column, so it overlays the bottom-end corner of the
            // map area, including the 10dp spacer below it.
            NanhaiInset(Modifier.align(Alignment.BottomEnd).padding(end = 22.dp))
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 16.dp).height(38.dp)
                .clip(RoundedCornerShape(Radii.r3)).background(Color.White)
                .border(1.dp, c.line2, RoundedCornerShape(Radii.r3)).jddShadow(Elev.e1, RoundedCornerShape(Radii.r3)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(14.dp))
            // `weight(1f)` gives the legend all leftover width, pushing the divider and the
            // full-screen control to the right edge.
            MapLegend(Modifier.weight(1f), spread = true)
            Spacer(Modifier.width(11.dp))
            Box(Modifier.width(1.dp).height(36.dp).background(Color(0x1F132F58)))
            // `clickable` comes before `padding`, so the padded area is also tappable.
            Row(
                Modifier.clickable { onFull() }.padding(start = 12.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Lucide.expand, null, modifier = Modifier.size(14.dp), tint = c.blue)
                Spacer(Modifier.width(5.dp))
                Text("全屏", color = c.text, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold))
            }
        }

        Column(Modifier.padding(start = 22.dp, end = 22.dp, top = 14.dp)) {
            Text("月度出行 · 热力 · 12 个月 · 张/格", color = c.text3, style = Jdd.type.eyebrow)
            Spacer(Modifier.height(10.dp))
            // Called whether or not `hasAny` is true, so the heat grid must handle empty stats.
            MonthlyHeat(s)
        }

        Spacer(Modifier.height(4.dp))
        // Like the heat grid, these sections get the shared stats object with no empty-data guard.
        MapDataSections(s)
        Spacer(Modifier.height(24.dp))
    }
}
