package com.zalvotra.app.ui.report

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space
import kotlinx.coroutines.launch

/** 年度印记：橙色旋转描边圆，仅年塞进印内。 */
@Composable
private fun Stamp(year: String) {
    val c = Jdd.colors
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = Space.s1),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: rotate tilts the ring and the text together, clip keeps them circular,
        // and the border, 4dp padding, border chain draws a double ring inside the 76dp size.
        Column(
            modifier = Modifier
                .size(76.dp)
                .rotate(-8f)
                .clip(CircleShape)
                .border(1.5.dp, c.orange.copy(alpha = 0.46f), CircleShape)
                .padding(4.dp)
                .border(1.dp, c.orange.copy(alpha = 0.46f), CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Small sizes with tight line heights keep all three lines inside the 76dp circle.
            Text(
                "TraceDot · $year", color = c.orange.copy(alpha = 0.66f), fontSize = 6.5.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp, lineHeight = 8.sp,
            )
            Text("装订完成", color = c.orange.copy(alpha = 0.66f),
                style = Jdd.type.bodySm.copy(fontWeight = FontWeight.SemiBold, lineHeight = 13.sp))
            // Always prints December 31 of the given year.
            Text("$year.12.31", color = c.orange.copy(alpha = 0.66f), fontSize = 8.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 9.sp)
        }
    }
}

/** 画册收尾（下一年 继续收集）。 */
@Composable
private fun AlbumFoot() {
    val c = Jdd.colors
    Text(
        "— 下一年，继续收集 —",
        color = c.text3,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.4.sp,
        style = Jdd.type.caption,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp, bottom = 6.dp),
    )
}

/** 记住年报截图图层，并提供按标题在协程中导出的回调。 */
@Composable
private fun rememberReportExport(): ReportExport {
    val context = LocalContext.current
    val layer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // Rebuilt only when the layer changes, so context and scope stay as first captured.
    return remember(layer) {
        // Each call starts a separate coroutine in a scope that is cancelled when this leaves
        // composition.
        ReportExport(layer) { title ->
            scope.launch { exportReportPng(layer, context, title) }
        }
    }
}
