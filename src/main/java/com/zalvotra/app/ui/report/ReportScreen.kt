package com.zalvotra.app.ui.report

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.theme.Space
import java.time.LocalDate

@Composable
fun ReportScreen(records: List<TicketRecord>,
                 onBack: () -> Unit,
                 onOpenMore: (filter: String?) -> Unit,
                 onGoStudios: () -> Unit) {
    val allYears = remember(records) { ReportData.years(records) }
    // With no records the list is empty; the current year, as a string, still gives the selection
    // a value.
    val yearDefault = allYears.firstOrNull() ?: LocalDate.now().year.toString()
    // Keyed on allYears, so a changed year list resets the selection to yearDefault.
    var selectedYear by remember(allYears) { mutableStateOf(yearDefault) }
    // Fall back to the first available year when the selection is no longer present.
    if (allYears.isNotEmpty() && selectedYear !in allYears) selectedYear = allYears.first()
    // Rebuilt only when the records or the chosen year change.
    val data = remember(records, selectedYear) { ReportData.of(records, selectedYear) }
    val export = rememberReportExport()
    // Record the whole page into the export layer, then draw that layer on screen.
    val captureModifier = Modifier.fillMaxSize().drawWithContent {
        export.layer.record { this@drawWithContent.drawContent() }
        // drawContent inside record goes only into the layer, so without this line the page would
        // draw nothing on screen.
        drawLayer(export.layer)
    }
    Box(modifier = captureModifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(bottom = Space.s5),
        ) {
            item { ReportContent(onBack, export, allYears, selectedYear, { selectedYear = it }, data, onOpenMore, onGoStudios) }
        }
    }
}
