/*
 * Wraps Material 3's modal bottom sheet in the app's theme and lays out an optional title block
 * above the caller's content in one scrolling column. The caller controls visibility: the sheet
 * shows while this composable is in composition, and onDismiss fires on a scrim tap, back press or
 * swipe down, after which the caller must stop composing it. Colors and type styles are read from
 * Jdd on each composition.
 */
package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.SheetShape

/**
 * JddBottomSheet —— 基于 Material 的 ModalBottomSheet；
 * 仅把容器形状、背景与拖拽柄换成应用自己的样式。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JddBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Jdd.colors
    // Skipping the partially expanded state opens the sheet straight to full height, so tall
    // content is reached through the inner scroll rather than by dragging the sheet further up.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = SheetShape,
        containerColor = colors.bg,
        contentColor = colors.text,
        scrimColor = colors.scrim,
        dragHandle = {
            // 灰色块徽章（宽 10%，高 4dp）+ 底部渐隐分隔线
            Column(Modifier.fillMaxWidth()) {
                Box(
                    Modifier.fillMaxWidth().padding(top = Space.s3, bottom = Space.s2),
                    contentAlignment = Alignment.Center,
                ) {
                    // fillMaxWidth(0.10f) is measured against the padded, centering Box around it,
                    // so a 400dp-wide sheet gets a 40dp pill.
                    Box(
                        Modifier
                            .fillMaxWidth(0.10f)
                            .height(4.dp)
                            .background(colors.line3, RoundedCornerShape(Radii.full))
                    )
                }
                // The alpha runs 0x00 to 0xE6 to 0x00 across the width, so the hairline is
                // brightest at the center and vanishes at both edges.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0x00FFFFFF),
                                    Color(0xE6FFFFFF),
                                    Color(0x00FFFFFF),
                                )
                            )
                        )
                )
            }
        },
    ) {
        // verticalScroll comes before the padding, so the side padding and the navigation bar
        // inset become part of the scrolled content and the last item can scroll clear of the
        // system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s5)
                .navigationBarsPadding(),
        ) {
            if (title != null) {
                // t2 标题；深色
                Text(
                    title,
                    color = colors.navy,
                    style = Jdd.type.t2,
                    fontWeight = FontWeight.SemiBold,
                )
                // A subtitle is only drawn when a title exists; a subtitle passed alone is
                // ignored.
                if (subtitle != null) {
                    Spacer(Modifier.height(Space.s1))
                    Text(subtitle, color = colors.text2, style = Jdd.type.t4)
                }
                // This gap separates the header from the content and is added only when there is a
                // title.
                Spacer(Modifier.height(Space.s4))
            }
            content()
            // The trailing spacer keeps the last content item from sitting flush against the
            // bottom inset.
            Spacer(Modifier.height(Space.s5))
        }
    }
}
