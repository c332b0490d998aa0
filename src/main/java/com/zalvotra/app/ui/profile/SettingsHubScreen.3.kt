package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import kotlinx.coroutines.launch

@Composable
private fun AppearanceSheet(onDone: () -> Unit) {
    val jdd = Jdd.colors
    val ctx = LocalContext.current
    // remember keeps one SettingsStore across recompositions instead of building a new one on
    // every redraw.
    val store = remember { SettingsStore(ctx) }
    // The initial values are shown only until the store's flows emit their first saved value.
    val theme by store.theme.collectAsState(initial = "auto")
    val fontScale by store.fontScale.collectAsState(initial = 100)
    val uiScale by store.uiScale.collectAsState(initial = 100)
    // Writes run in this composition's scope and are cancelled if the sheet leaves the screen
    // first.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
        SectionLabel("明暗")
        Spacer(Modifier.height(8.dp))
        OptionRow(
            listOf("light" to "浅色", "dark" to "深色", "auto" to "跟随系统"),
            value = theme,
            onChange = { scope.launch { store.setTheme(it) } },
        )
        Spacer(Modifier.height(18.dp))

        SectionLabel("字体大小")
        Spacer(Modifier.height(8.dp))
        OptionRow(
            listOf("90" to "小", "100" to "标准", "112" to "大", "124" to "特大"),
            value = fontScale.toString(),
            onChange = { scope.launch { store.setFontScale(it.toInt()) } },
        )
        Spacer(Modifier.height(18.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("界面大小")
            Spacer(Modifier.weight(1f))
            // The tnum feature gives equal-width digits, so the label keeps its width as the
            // percentage changes.
            Text("$uiScale%", color = jdd.blueDeep, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"))
        }
        // 80..110 split into 5% steps
        Slider(
            value = uiScale.toFloat(),
            onValueChange = { scope.launch { store.setUiScale(it.toInt()) } },
            valueRange = 80f..110f,
            steps = 5,
            colors = SliderDefaults.colors(
                thumbColor = jdd.blue,
                activeTrackColor = jdd.blue,
                inactiveTrackColor = jdd.line2,
            ),
            modifier = Modifier.fillMaxWidth().height(34.dp),
        )
        Spacer(Modifier.height(14.dp))
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r3))
                .background(jdd.surface2)
                .padding(14.dp),
        ) {
            Text("票根是抵达的证据", color = jdd.navy, style = Jdd.type.sectionTitle)
            Spacer(Modifier.height(4.dp))
            Text(
                "现在是字号 $fontScale% · 界面 $uiScale%",
                color = jdd.text2, style = Jdd.type.caption,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Each choice is written as soon as it changes, so onDone only closes the sheet.
        JddButton("完成", modifier = Modifier.fillMaxWidth(), onClick = onDone)
        Spacer(Modifier.height(4.dp))
    }
}
