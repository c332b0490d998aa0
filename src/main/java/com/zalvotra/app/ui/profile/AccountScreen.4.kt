package com.zalvotra.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd

// Header row of the account page: back button, then the title above a monospaced subtitle.
@Composable
private fun AccountHead(sub: String, onBack: () -> Unit) {
    val c = Jdd.colors
    // Vertical centering lines the back button up with the middle of the two-line title column.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JddIconButton(Lucide.arrowLeft, "返回", onBack, color = c.text)
        Spacer(Modifier.width(12.dp))
        Column {
            // copy() leaves the shared detailTitle style unchanged and adds 0.3sp spacing for this
            // title only.
            Text(
                "账号", color = c.text,
                style = Jdd.type.detailTitle.copy(letterSpacing = 0.3.sp),
            )
            Spacer(Modifier.height(3.dp))
            // The explicit fontFamily overrides the caption style's family, and copy() only widens
            // letter spacing, so size and colour still come from the theme.
            Text(
                sub, color = c.text3,
                fontFamily = FontFamily.Monospace,
                style = Jdd.type.caption.copy(letterSpacing = 1.2.sp),
            )
        }
    }
}
