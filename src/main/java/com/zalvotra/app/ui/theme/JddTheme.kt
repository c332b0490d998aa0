/*
 * Builds the app's Material 3 theme from shared tokens and adds a tinted shadow modifier. JddTheme
 * picks a palette, maps it into a Material color scheme, maps the radius and type tokens to
 * Material shapes and typography, and provides the palette and type tokens as composition locals
 * around MaterialTheme. jddShadow does not read the theme: it takes its color from ElevTint and
 * uses the platform shadow on API 28 and later, or stacked strokes before that.
 */
package com.zalvotra.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val PillShape = RoundedCornerShape(Radii.full)
val CardShape = RoundedCornerShape(Radii.r4)
/**
 * Fixed at 14.dp rather than taken from Radii, so changing the radius tokens leaves buttons
 * unchanged.
 */
val ButtonShape = RoundedCornerShape(14.dp) // 按钮圆角
/**
 * Only the two top corners are rounded, so the shape sits flush against the bottom edge.
 */
val SheetShape = RoundedCornerShape(Radii.r5, Radii.r5, 0.dp, 0.dp)
val FieldShape = RoundedCornerShape(Radii.r2)
val HairLine = 1.dp

@Composable
fun JddTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The same palette object feeds the color scheme below and LocalJddPalette, so both always
    // agree on light or dark.
    val p = if (darkTheme) DarkPalette else LightPalette
    // Both branches fill the same slots from the palette. The only difference is
    // onPrimaryContainer, which is navy in dark and blueDark in light.
    val scheme = if (darkTheme) darkColorScheme(
        primary = p.blueDeep, onPrimary = p.onAction,
        primaryContainer = p.blueSoft, onPrimaryContainer = p.navy,
        secondary = p.orange, onSecondary = p.bg,
        secondaryContainer = p.orangeSoft, onSecondaryContainer = p.orangeInk,
        background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surface2, onSurfaceVariant = p.text2,
        error = p.danger, onError = p.bg,
        errorContainer = p.dangerSoft, onErrorContainer = p.danger,
        outline = p.line, outlineVariant = p.line2,
        scrim = p.scrim,
    ) else lightColorScheme(
        primary = p.blueDeep, onPrimary = p.onAction,
        primaryContainer = p.blueSoft, onPrimaryContainer = p.blueDark,
        secondary = p.orange, onSecondary = p.bg,
        secondaryContainer = p.orangeSoft, onSecondaryContainer = p.orangeInk,
        background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surface2, onSurfaceVariant = p.text2,
        error = p.danger, onError = p.bg,
        errorContainer = p.dangerSoft, onErrorContainer = p.danger,
        outline = p.line, outlineVariant = p.line2,
        scrim = p.scrim,
    )
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(Radii.r1),
        small = RoundedCornerShape(Radii.r2),
        medium = RoundedCornerShape(Radii.r3),
        large = RoundedCornerShape(Radii.r4),
        extraLarge = RoundedCornerShape(Radii.r5),
    )
    // Material slots not named here keep the library defaults. t2 and t5 each fill two slots.
    val typography = Typography(
        displayLarge = JddType.t1,
        headlineMedium = JddType.t2,
        titleLarge = JddType.t2,
        titleMedium = JddType.t3,
        bodyLarge = JddType.t3,
        bodyMedium = JddType.t4,
        labelMedium = JddType.t5,
        labelSmall = JddType.t5,
    )
    // Custom composables can read tokens through these locals that have no slot in the Material
    // color scheme.
    CompositionLocalProvider(
        LocalJddPalette provides p,
        LocalJddType provides JddType,
    ) {
        // Positional order is colorScheme, shapes, typography, content, which matches
        // MaterialTheme's parameter order.
        MaterialTheme(scheme, shapes, typography, content)
    }
}

/** 分层投影：阴影颜色按高度取自 ElevTint */
fun Modifier.jddShadow(
    level: Dp = Elev.e2,
    shape: Shape = RoundedCornerShape(Radii.r4),
    clip: Boolean = false,
): Modifier {
    val tint = ElevTint.of(level)
    // Custom ambient and spot colors only take effect from Android P, so older versions draw their
    // own approximation.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        shadow(level, shape, clip, ambientColor = tint, spotColor = tint)
    } else {
        // pre-P 软回退：多层描边阴影模拟
        drawBehind {
            // The outline is rebuilt on every draw, so it follows size and layout-direction
            // changes.
            val outline = shape.createOutline(size, layoutDirection, this)
            val path = Path().apply { addOutline(outline) }
            val blurPx = level.toPx()
            val layers = 3
            // Wider strokes are drawn first with lower alpha. With blurPx = 12, i = 3, 2, 1 gives
            // widths 12, 8, 4 and alpha factors 0.08, 0.12, 0.16. Each stroke is centered on the
            // outline, so half its width spreads outside the shape.
            for (i in layers downTo 1) {
                val expand = blurPx * i / layers
                // The offset does not depend on i, so every layer shifts down by the same amount:
                // 4.2px when blurPx is 12.
                val offsetY = blurPx * 0.35f
                translate(top = offsetY) {
                    drawPath(
                        path,
                        color = tint.copy(alpha = tint.alpha * (0.20f - i * 0.04f)),
                        style = Stroke(expand),
                    )
                }
            }
        }.then(if (clip) Modifier.clip(shape) else Modifier)
    }
}
