package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.BetaStatus
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

// ─────────────────────────────────────────────────────────────────────────────
// Shared sheet sub-components
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SheetField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    minHeight: Dp,
) {
    val colors = Jdd.colors
    // Modifier order matters here: clip and background come before the border so the fill stays
    // inside the rounded outline, and padding comes last so it insets the content rather than the
    // border. heightIn sets only a floor, so longer text can grow the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(Radii.r3))
            .background(colors.surface)
            .border(1.dp, colors.line, RoundedCornerShape(Radii.r3))
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        // Placeholder is shown only while the field is empty.
        if (value.isEmpty()) Text(placeholder, color = colors.text3, style = Jdd.type.bodySm)
        // Declared after the placeholder so the Box draws the text field on top of it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            // Typed text uses the default font family.
            textStyle = Jdd.type.t4.copy(color = colors.text, fontFamily = FontFamily.Default),
            cursorBrush = SolidColor(colors.blue),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// State accessors used by the screen and its sheets.

private fun setStringField(state: MutableState<String>, value: String) {
    // Callers reading this state recompose after the write.
    state.value = value
}

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun getStringField(state: State<String>) = state.value

private fun getIntField1(state: State<Int>) = state.value

private fun getIntField2(state: State<Int>) = state.value

// ── Beta申请 sheet ──────────────────────────────────────────────────────────

private fun setBetaStatus(state: MutableState<BetaStatus>, value: BetaStatus) {
    // Assigning value notifies any composition that read this state, so the sheet recomposes with
    // the new status.
    state.value = value
}

private fun setBetaName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBetaCity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBetaContact(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBetaBlurb(state: MutableState<String>, value: String) {
    state.value = value
}
