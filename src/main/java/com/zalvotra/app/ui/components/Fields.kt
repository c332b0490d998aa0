/*
 * Reusable form-field composables, all built from the same theme tokens: colors, type styles,
 * spacing, sizes and shapes. Every field except the read-only row first calls the private label
 * helper, then draws a row that is Sizes.controlH tall. The text field and the hybrid field each
 * remember a MutableInteractionSource and pass it to their BasicTextField, so that field's focus
 * state drives their styling. The select field never takes typed input and only reports clicks.
 * The read-only row and the dot separator are small display pieces.
 */
package com.zalvotra.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Motion
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.FieldShape
import com.zalvotra.app.ui.theme.PillShape

/** 字段上方的小标签（t5 text3），required 时附红色"必填"。 */
@Composable
private fun FieldLabel(label: String, required: Boolean = false) {
    // The Row and the trailing Spacer are emitted with no wrapping container, so both go straight
    // into the caller's layout; every caller here places them in a Column, which puts the gap
    // below the label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Jdd.colors.text3, style = Jdd.type.t5)
        if (required) {
            Spacer(Modifier.width(2.dp))
            Text("必填", color = Jdd.colors.danger, style = Jdd.type.t5)
        }
    }
    // The gap between the label and the control is Space.s1 plus 2dp.
    Spacer(Modifier.height(Space.s1 + 2.dp))
}

/**
 * 输入框：surface2 底、FieldShape 圆角、controlH 高、t3。
 * focus：底→bg、边→blueDeep + 外圈 blueSoft 环（用一个外层 Box 的 2dp 边模拟环）。
 * error：边→danger，下方显示错误文字。
 */
@Composable
fun JddTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    required: Boolean = false,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    /** 输入框右侧的附件。 */
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Jdd.colors
    // The source is remembered so it survives recomposition, and it is the same one handed to
    // BasicTextField below, which makes focus inside the inner field visible here.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The background fades to bg when focused and back to surface2 otherwise, over 140 ms.
    val bg by animateColorAsState(
        if (focused) c.bg else c.surface2,
        tween(140, easing = Motion.ease), label = "fieldBg",
    )

    Column(modifier.fillMaxWidth()) {
        FieldLabel(label, required)
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(Sizes.controlH)
                    .clip(FieldShape)
                    .background(bg)
                    .then(
                        when {
                            // Focus is checked before error, so a focused field with an error
                            // shows the blueDeep border rather than danger; the red border returns
                            // only once focus leaves, while the error text below stays visible the
                            // whole time.
                            focused -> Modifier.border(1.dp, c.blueDeep, FieldShape)
                            error != null -> Modifier.border(1.dp, c.danger, FieldShape)
                            else -> Modifier
                        }
                    )
                    .padding(horizontal = Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder and the text field share this Box; the placeholder is drawn
                // first and only while value is empty, so it sits under the empty input until the
                // first character arrives.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) {
                        Text(placeholder, color = c.text3, style = Jdd.type.t3)
                    }
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Jdd.type.t3.copy(color = c.text),
                        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
                        singleLine = true,
                        interactionSource = interaction,
                        cursorBrush = SolidColor(c.blueDeep),
                    )
                }
                // The trailing slot comes after the weighted Box, so it keeps its own width and
                // the input area shrinks to fit it.
                trailing?.invoke()
            }
            /* focus 环：外描边 2dp blueSoft（圆角同 r2+外扩）。 */
            if (focused) {
                // This overlay matches the Row's size and is drawn after it, so it sits on top;
                // with a 1dp inset and a 2dp stroke it covers the band 1–3dp in from the edge,
                // right inside the 1dp blueDeep border, with corners of Radii.r2 + 1dp.
                Box(
                    Modifier
                        .matchParentSize()
                        .padding(1.dp)
                        .border(2.dp, c.blueSoft, RoundedCornerShape(Radii.r2 + 1.dp))
                )
            }
        }
        // Any non-null error, even an empty one, adds the spacer and the text line beneath the
        // field.
        if (error != null) {
            Spacer(Modifier.height(Space.s1))
            Text(error, color = c.danger, style = Jdd.type.t5)
        }
    }
}

/**
 * 选择框：点整行触发 onClick，不可键入。占位 text3，值 text。
 */
@Composable
fun JddSelectField(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = false,
) {
    val c = Jdd.colors
    Column(modifier.fillMaxWidth()) {
        FieldLabel(label, required)
        Row(
            Modifier
                .fillMaxWidth()
                .height(Sizes.controlH)
                .clip(FieldShape)
                .background(c.surface2)
                .clickable(onClick = onClick)
                .padding(horizontal = Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same isEmpty check selects both the text and its color, e.g. value "" shows the
            // placeholder in text3, while "A" shows "A" in text.
            val display = value.ifEmpty { placeholder }
            Text(
                display,
                Modifier.weight(1f),
                color = if (value.isEmpty()) c.text3 else c.text,
                style = Jdd.type.t3,
                maxLines = 1,
            )
            // The icon has no content description and is not clickable itself; clicks anywhere on
            // the row go to onClick.
            Icon(Lucide.chevronDown, null, Modifier.size(Sizes.iconMd), tint = c.text3)
        }
    }
}

/**
 * 混合（输入 + 下拉按钮）：
 * 无边框，底部下划线，focus 时下划线 → blueDeep；右侧 pill 形下拉按钮。
 */
@Composable
fun JddHybridField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onOpenPicker: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    required: Boolean = false,
    suggestionHint: String? = null,
) {
    val c = Jdd.colors
    val interaction = remember { MutableInteractionSource() }
    // Here focus only switches the underline color, with no animation and no background change.
    val focused by interaction.collectIsFocusedAsState()

    Column(modifier.fillMaxWidth()) {
        FieldLabel(label, required)
        Row(
            Modifier
                .fillMaxWidth()
                .height(Sizes.controlH),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            /* 裸输入（无边框），底部一条 1dp 线：focus → blueDeep。 */
            Column(Modifier.weight(1f)) {
                // Same stacking as the text field, but no KeyboardOptions are passed, so the
                // default keyboard and IME action apply.
                Box(contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) {
                        Text(placeholder, color = c.text3, style = Jdd.type.t3)
                    }
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Jdd.type.t3.copy(color = c.text),
                        singleLine = true,
                        interactionSource = interaction,
                        cursorBrush = SolidColor(c.blueDeep),
                    )
                }
                // The 1dp underline sits under the input inside the weighted column, so it spans
                // only the input's width and not the picker button.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(if (focused) c.blueDeep else c.line)
                )
            }
            Spacer(Modifier.width(Space.s2))
            /* 下拉按钮：pill 形点击区，内 chevron 图标。 */
            Box(
                Modifier
                    .size(Sizes.iconBtn)
                    .clip(PillShape)
                    .clickable(onClick = onOpenPicker),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is built from the label, so a label of "City" yields
                // "选择City" for accessibility services.
                Icon(Lucide.chevronDown, "选择$label", Modifier.size(Sizes.iconMd), tint = c.text3)
            }
        }
        // The optional hint sits under the whole row in text3 and t5, the same style as the label.
        if (suggestionHint != null) {
            Spacer(Modifier.height(Space.s1))
            Text(suggestionHint, color = c.text3, style = Jdd.type.t5)
        }
    }
}

/** 只读信息行（标签居左、值居右）：标签 text2 t4、值 text t4。 */
@Composable
fun JddReadonlyRow(label: String, value: String, modifier: Modifier = Modifier) {
    // SpaceBetween pushes the label to the start and the value to the end, with the row held at
    // the control height so it lines up with the other fields.
    Row(
        modifier
            .fillMaxWidth()
            .height(Sizes.controlH),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = Jdd.colors.text2, style = Jdd.type.t4)
        Text(value, color = Jdd.colors.text, style = Jdd.type.t4)
    }
}

/** 小圆点分隔符（3dp 圆点），默认 text3 色。 */
@Composable
fun DotSeparator(color: Color = Jdd.colors.text3) {
    // The dot is a 3dp square clipped with PillShape; its default color is read from the theme at
    // each call.
    Box(
        Modifier
            .size(3.dp)
            .clip(PillShape)
            .background(color)
    )
}
