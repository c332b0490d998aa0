package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd

/**
 * ghost swaps the filled blueDeep background for bg with a 1dp line border.
 */
@Composable
private fun AccButton(
    text: String,
    onClick: () -> Unit,
    ghost: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val j = Jdd.colors
    // Clip runs before background and border so both follow the 12dp corners. Clicks are off while
    // loading, but only enabled=false dims the row to 55%, so a loading button keeps full opacity.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (ghost) j.bg else j.blueDeep)
            .then(
                if (ghost) Modifier.border(1.dp, j.line, RoundedCornerShape(12.dp))
                else Modifier
            )
            .alpha(if (enabled) 1f else 0.55f)
            .clickable(
                enabled = enabled && !loading,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner and its 8dp gap sit left of the label. The spinner is white on the filled
        // button and blueDeep on the ghost background.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                strokeWidth = 2.dp,
                color = if (ghost) j.blueDeep else Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = Jdd.type.button, color = if (ghost) j.text else Color.White)
    }
}

/**
 * An empty string shows nothing. Error and success are checked separately, so both boxes can
 * appear, error above success.
 */
@Composable
private fun Feedback(error: String, success: String) {
    val j = Jdd.colors
    if (error.isNotEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(j.dangerSoft)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(error, style = Jdd.type.caption, color = Color(0xFFA8352C))
        }
    }
    if (success.isNotEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(j.okSoft)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(success, style = Jdd.type.caption, color = j.ok)
        }
    }
}
