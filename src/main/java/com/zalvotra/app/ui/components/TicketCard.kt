/*
 * Two composables draw ticket-like surfaces. JddTicketCard stacks three layers in one Box: a
 * canvas that tints a right-hand stub strip, a Row holding the content and the optional stub, and
 * a second canvas that paints notches and a dashed perforation over them. The stub width of 72dp
 * is repeated in both canvases and in the stub Box, so all three must change together.
 * JddTicketRow is a flat row with type, title, route and date on the left and a price on the
 * right, clickable only when a handler is given.
 */
package com.zalvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.PaperInk
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.jddShadow

/**
 * Ticket-stub card. Set [stub] to add a perforated right stub.
 */
@Composable
fun JddTicketCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    stub: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // c is read only for c.bg, the notch fill, so the notches look cut out only when the card sits
    // on that background colour.
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r1)
    // The shadow comes before clip so it is not clipped away. Clip comes before background so the
    // fill follows the rounded corners.
    Box(
        modifier
            .fillMaxWidth()
            .jddShadow(Elev.e2, shape)
            .clip(shape)
            .background(PaperInk.paper)
            .border(1.dp, PaperInk.line2, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Stub background behind the right column
        if (stub != null) {
            // This canvas is drawn before the Row, so the stub tint lies behind the stub content.
            // matchParentSize takes the Box's size without affecting how the Box is measured.
            androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
                val sw = 72.dp.toPx()
                drawRect(
                    color = PaperInk.stub,
                    topLeft = Offset(size.width - sw, 0f),
                    size = Size(sw, size.height)
                )
            }
        }
        // The main column gets whatever width is left after the 12dp spacer and the 72dp stub.
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                // The accent is a 3dp strip across the full width of the main column, above the
                // padded content.
                if (accent != null) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(accent)
                    )
                }
                Column(Modifier.padding(Space.s4)) {
                    content()
                }
            }
            if (stub != null) {
                Spacer(Modifier.width(12.dp))
                Box(
                    Modifier
                        .width(72.dp)
                        .padding(horizontal = Space.s2, vertical = Space.s3),
                    contentAlignment = Alignment.Center
                ) { stub() }
            }
        }
        // Perforation: edge notches and a dashed divider before the stub
        if (stub != null) {
            // This canvas is drawn after the Row, so its marks sit on top of the content. On a
            // 300dp card, x = 300 - 72 - 6 = 222dp, which falls inside the spacer that spans 216
            // to 228dp.
            androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
                val sw = 72.dp.toPx()
                val gap = 6.dp.toPx()
                val x = size.width - sw - gap
                val r = 5.dp.toPx()
                // Each circle is centred on an edge, and the Box clips it, so only a 5dp
                // half-circle notch shows at the top and at the bottom.
                drawCircle(color = c.bg, radius = r, center = Offset(x, 0f))
                drawCircle(color = c.bg, radius = r, center = Offset(x, size.height))
                // The dashes run from 2dp past each notch and repeat as 5dp on and 4dp off.
                drawLine(
                    color = PaperInk.line3,
                    start = Offset(x, 2.dp.toPx() + r),
                    end = Offset(x, size.height - r - 2.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                    )
                )
            }
        }
    }
}

/**
 * Shows a compact ticket entry. Tapping the row calls onClick with no visual indication.
 */
@Composable
fun JddTicketRow(
    title: String,
    route: String,
    date: String,
    price: String,
    modifier: Modifier = Modifier,
    typeLabel: String = "铁路",
    typeIcon: ImageVector? = null,
    onClick: (() -> Unit)? = null
) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r2)
    // The interaction source is remembered so it survives recomposition; it is passed with
    // indication = null, which removes the press ripple.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PaperInk.paper)
            .border(1.dp, PaperInk.line2, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick
                ) else Modifier
            )
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (typeIcon != null) {
                    Icon(
                        typeIcon,
                        contentDescription = null,
                        modifier = Modifier.size(Sizes.iconMd),
                        tint = PaperInk.blueDeep
                    )
                    Spacer(Modifier.width(Space.iconGap))
                }
                Text(typeLabel, style = Jdd.type.t5, color = PaperInk.text3)
            }
            Spacer(Modifier.height(Space.s1))
            // The title, route and date are capped at one line, so long values do not make the row
            // taller; the type label has no such limit.
            Text(title, style = Jdd.type.t3, color = PaperInk.navy, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text(route, style = Jdd.type.t5, color = PaperInk.text2, maxLines = 1)
            Spacer(Modifier.height(Space.s1))
            Text(date, style = Jdd.type.t5, color = PaperInk.text3, maxLines = 1)
        }
        Spacer(Modifier.width(Space.s3))
        Column(horizontalAlignment = Alignment.End) {
            Text("¥", style = Jdd.type.t5, color = PaperInk.text3)
            // tnum selects tabular figures, so every digit has the same width and prices line up
            // across rows.
            Text(
                price,
                style = Jdd.type.t3.copy(
                    fontFeatureSettings = "tnum"
                ),
                color = PaperInk.navy,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
