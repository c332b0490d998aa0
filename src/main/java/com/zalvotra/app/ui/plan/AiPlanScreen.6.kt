package com.zalvotra.app.ui.plan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd

// Orbiting spark icon: a blue ring that rotates around a small sparkles icon
// inside a circle.
@Composable
private fun OrbitSpark() {
    val colors = Jdd.colors
    val transition = rememberInfiniteTransition(label = "orbit")
    // One full turn every 4.2 s at constant speed. Restart jumps from 360° back to 0°, which is
    // the same angle, so the loop has no visible seam.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(4_200, easing = LinearEasing), RepeatMode.Restart),
        label = "orbitAngle",
    )
    Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            withTransform({ rotate(angle, center) }) {
                // A plain circle looks the same at any angle, so the spin only shows if
                // orbitStroke varies along the ring.
                drawCircle(
                    color = colors.blue.copy(alpha = 0.38f),
                    radius = size.minDimension / 2 - 1.dp.toPx(),
                    style = orbitStroke(colors.blue.copy(alpha = 0.38f), 1.4.dp.toPx()),
                )
            }
        }
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.blue.copy(alpha = 0.08f))
                .border(1.dp, colors.blue.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription leaves the icon unlabelled for accessibility services.
            Icon(Lucide.sparkles, null, Modifier.size(22.dp), tint = colors.blue)
        }
    }
}
