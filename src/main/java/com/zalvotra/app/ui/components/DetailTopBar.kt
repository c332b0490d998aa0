/*
 * Top bar for detail screens: a back arrow, a single-line title that fills the leftover width, and
 * caller-supplied actions at the end. The caller's modifier comes first, so its settings apply
 * outside the status-bar inset and the fixed padding.
 */
package com.zalvotra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd

@Composable
fun JddDetailTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding comes before the fixed padding, so the bar clears the status bar first and
    // then adds 8 dp on top and 22 dp at the sides.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 22.dp, top = 8.dp, end = 22.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JddIconButton(
            icon = Lucide.arrowLeft,
            contentDescription = "返回",
            onClick = onBack,
            tint = Jdd.colors.text,
        )
        // weight(1f) lets the title fill the space between the back arrow and the actions;
        // maxLines = 1 keeps a long title to one line.
        Text(
            text = title,
            color = Jdd.colors.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp,
            textAlign = TextAlign.Start,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
        // Actions run in RowScope with 8 dp between them; the default empty lambda leaves this row
        // with no content.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { actions() }
    }
}
