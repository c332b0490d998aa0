package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

// Card with the avatar, name, email and a signed-in badge.
@Composable
private fun UserCard(name: String, email: String, avatar: String) {
    val c = Jdd.colors
    // Modifier order matters: the first padding is an outer margin, clip comes before background
    // so the fill follows the rounded corners, and the last padding insets content inside the
    // border.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 22.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(Radii.r4))
            .background(c.bg)
            .border(1.dp, c.line, RoundedCornerShape(Radii.r4))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccAvatar(name, avatar, 46.dp, 17.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left after the 46dp avatar and 12dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(name, style = Jdd.type.cardTitle, color = c.text)
            Spacer(Modifier.height(4.dp))
            Text(email, style = Jdd.type.caption, color = c.text3)
            Spacer(Modifier.height(4.dp))
            // The badge colours are fixed hex values, not theme colours, so they stay the same
            // under any theme.
            Box(
                Modifier
                    .clip(RoundedCornerShape(Radii.full))
                    .background(Color(0xFFE4F5EB))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The badge text is a literal, shown whatever arguments are passed.
                Text(
                    "已登录 · 6.0.3",
                    style = Jdd.type.caption.copy(letterSpacing = 1.sp),
                    fontFamily = FontFamily.Monospace,
                    color = Color(0xFF1B7A4B),
                )
            }
        }
    }
}
