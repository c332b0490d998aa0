/*
 * A full-screen Compose picker that edits an album filter locally and hands it back only when the
 * user confirms. AlbumFilterScreen keeps a working copy seeded from the initial filter, derives
 * year and city options from the records, and reruns AlbumModel.filter on every change, so the
 * count line and button label preview the result. FilterGroup lays out titled, wrapping rows of
 * FilterChip toggles, and each chip click replaces the working copy with a modified copy. Back
 * discards the edits, and only the bottom button passes them to onApply.
 */
package com.zalvotra.app.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvotra.app.data.AlbumFilter
import com.zalvotra.app.data.AlbumModel
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddDetailTopBar
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

@Composable
fun AlbumFilterScreen(
    records: List<TicketRecord>,
    initial: AlbumFilter,
    onBack: () -> Unit,
    onApply: (AlbumFilter) -> Unit,
) {
    val colors = Jdd.colors
    // This is the working copy. remember has no key, so a different initial passed in later is
    // ignored while this screen stays in composition.
    var f by remember { mutableStateOf(initial) }
    // The option lists depend only on records and not on the filter, so picking a year never hides
    // any city chips.
    val years = remember(records) { AlbumModel.years(records) }
    val cities = remember(records) { AlbumModel.cities(records) }
    // This is keyed on both records and f. Chips always assign a new copy, so every selection
    // produces a fresh preview.
    val filtered = remember(records, f) { AlbumModel.filter(records, f) }
    // Distinct non-empty cities among the filtered records
    val cityCount = remember(filtered) { filtered.mapNotNull { AlbumModel.cityOf(it).takeIf { c -> c.isNotEmpty() } }.distinct().size }

    // System back does the same as the top bar arrow and drops any unapplied edits.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding(),
    ) {
        // Reset rebuilds the default AlbumFilter. Its chip is always drawn unselected, so it reads
        // as an action rather than a state.
        JddDetailTopBar(
            title = "筛选票根",
            onBack = onBack,
            actions = {
                FilterChip("重置", false) { f = AlbumFilter() }
            },
        )
        // weight(1f) gives the scrolling area whatever height is left below the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                text = "按条件筛出 ${filtered.size} 张 · $cityCount 座城市",
                color = colors.text2,
                style = Jdd.type.bodySm,
                modifier = Modifier.padding(start = 22.dp, top = 16.dp, end = 22.dp),
            )
            FilterGroup("年份") {
                // An empty year string means no year constraint, and city below uses the same
                // convention.
                FilterChip("全部年份", f.year.isEmpty()) { f = f.copy(year = "") }
                years.forEach { y -> FilterChip("$y 年", f.year == y) { f = f.copy(year = y) } }
            }
            FilterGroup("城市") {
                FilterChip("全部城市", f.city.isEmpty()) { f = f.copy(city = "") }
                cities.forEach { c -> FilterChip(c, f.city == c) { f = f.copy(city = c) } }
            }
            FilterGroup("类别") {
                // Kind uses the literal "全部" as its wildcard instead of an empty string. The loop
                // below leaves out the first entry of AlbumModel.kinds.
                FilterChip("全部类别", f.kind == "全部") { f = f.copy(kind = "全部") }
                AlbumModel.kinds.drop(1).forEach { k -> FilterChip(k, f.kind == k) { f = f.copy(kind = k) } }
            }
            Spacer(Modifier.height(4.dp))
            // When nothing matches, only the label changes; the button still calls onApply with f.
            JddButton(
                text = if (filtered.isNotEmpty()) "查看这 ${filtered.size} 张票根" else "没有符合的票根",
                onClick = { onApply(f) },
                modifier = Modifier
                    .padding(horizontal = 22.dp)
                    .fillMaxWidth()
                    .height(50.dp),
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun FilterGroup(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, bottom = 20.dp)) {
        Text(title, color = Jdd.colors.text, style = Jdd.type.cardTitle, letterSpacing = 0.3.sp)
        Spacer(Modifier.height(12.dp))
        // FlowRow wraps the chips onto new lines, with s2 spacing both between chips and between
        // rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) { content() }
    }
}

@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = Jdd.colors
    // The border and background share the 13dp corner, so a 25dp-high chip becomes a full pill.
    // clickable comes before padding, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .height(25.dp)
            .border(1.dp, if (selected) colors.blue else colors.line, RoundedCornerShape(13.dp))
            .background(if (selected) colors.blueDeep else colors.bg, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Color.White else colors.text2,
            style = Jdd.type.caption,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            letterSpacing = 0.4.sp,
        )
    }
}
