package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddFontFamily
import com.zalvotra.app.ui.theme.jddShadow

// Labelled account text field with focus highlight, placeholder, optional hint
// and password or mono styling.
@Composable
private fun AccField(
    label: String, value: String, onValueChange: (String) -> Unit,
    placeholder: String, hint: String? = null,
    password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text,
    mono: Boolean = false, enabled: Boolean = true,
) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(11.dp)
    // Remembered so the same source survives recomposition; passing it to BasicTextField is what
    // lets focused track this field's focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(Modifier.fillMaxWidth().padding(vertical = 11.dp)) {
        Text(label, style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp),
            color = c.text3)
        Spacer(Modifier.height(6.dp))
        // Shadow comes before clip so it is drawn outside the rounded shape rather than cut off by
        // it.
        Box(
            Modifier.fillMaxWidth().height(42.dp)
                .then(if (focused) Modifier.jddShadow(Elev.e1, shape) else Modifier)
                .clip(shape)
                .background(c.bg)
                .border(1.dp, if (focused) c.blue else c.line2, shape)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Password masking only changes what is drawn; onValueChange still receives the plain
            // text. Single line, with the keyboard action set to Next.
            BasicTextField(
                value = value, onValueChange = onValueChange,
                enabled = enabled, singleLine = true,
                textStyle = Jdd.type.t4.copy(color = c.text,
                    fontFamily = if (mono) FontFamily.Monospace else JddFontFamily,
                    letterSpacing = if (mono) 1.2.sp else 0.sp),
                cursorBrush = SolidColor(c.blue),
                keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                interactionSource = source,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Placeholder shows only while value is empty and copies the mono font and
                        // spacing so it lines up with typed text.
                        if (value.isEmpty()) {
                            Text(placeholder, color = c.text3,
                                fontFamily = if (mono) FontFamily.Monospace else JddFontFamily,
                                style = Jdd.type.bodySm.copy(
                                    letterSpacing = if (mono) 1.2.sp else 0.sp))
                        }
                        // inner() must run exactly once, after the placeholder, so the cursor and
                        // typed text draw on top of it.
                        inner()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // With no hint, both the spacer and the caption are left out, so the field is shorter.
        if (hint != null) {
            Spacer(Modifier.height(5.dp))
            Text(hint, style = Jdd.type.caption, color = c.text3)
        }
    }
}
