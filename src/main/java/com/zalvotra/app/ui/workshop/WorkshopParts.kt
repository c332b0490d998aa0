/*
 * Holds the shared pieces the workshop screens are built from. A scaffold pins the save area below
 * a scrolling column that holds a live TicketFace preview, the kind and style slots, and the form.
 * Section and card containers plus WsRow lay out the input cells. Each cell takes a value and an
 * onValueChange callback and keeps only its own open or picking flag, so the form state stays with
 * the caller. PersistWorkshopDraft ties a draft JSON to the screen's lifetime, and the number and
 * bitmap helpers convert values for display and storage.
 */
package com.zalvotra.app.ui.workshop

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.data.WorkshopDraft
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.components.JddDatePickerPage
import com.zalvotra.app.ui.components.JddDetailTopBar
import com.zalvotra.app.ui.components.JddTimePickerPage
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.ticket.TicketFace
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

// 四个工坊（火车 / 登机牌 / 交通 / 场馆）共用的骨架与表单部件。

/**
 * 工坊骨架：顶栏、票面实时预览、票种与样式插槽、表单，底部是错误提示与保存按钮。
 */
@Composable
fun WorkshopScaffold(
    title: String,
    record: TicketRecord,
    onBack: () -> Unit,
    onSave: () -> Unit,
    saveLabel: String,
    recordLabel: String,
    isEditing: Boolean,
    faceMeta: String,
    errorText: String? = null,
    kind: (@Composable () -> Unit)? = null,
    style: @Composable () -> Unit = {},
    form: @Composable ColumnScope.() -> Unit,
) {
    val c = Jdd.colors
    // The outer column fills the screen. The inner column gets weight(1f) and its own scroll, so
    // the error text and save button stay fixed at the bottom.
    Column(Modifier.fillMaxSize().background(c.bg)) {
        JddDetailTopBar(title = title, onBack = onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.pageH),
        ) {
            // When no kind slot is given, nothing is drawn above the preview header.
            kind?.invoke()
            // 票面预览：随表单实时刷新
            Row(Modifier.fillMaxWidth().padding(bottom = Space.s2), verticalAlignment = Alignment.CenterVertically) {
                // For a new ticket, VenueWorkshopScreen passes "待生成", so the line reads "新票 ·
                // 待生成".
                Text(
                    (if (isEditing) "编辑存档 · " else "新票 · ") + recordLabel,
                    color = c.text2, style = Jdd.type.caption, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                Text(faceMeta, color = c.text3, style = Jdd.type.caption)
            }
            // The preview is capped at 240dp tall, so a long form does not push the face off
            // screen.
            TicketFace(record = record, maxHeight = 240.dp)
            Spacer(Modifier.height(Space.s4))
            style()
            Spacer(Modifier.height(Space.s3))
            form()
            Spacer(Modifier.height(Space.s4))
        }
        // navigationBarsPadding keeps the button above the system navigation bar.
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.pageH, vertical = Space.s3).navigationBarsPadding()) {
            if (errorText != null) {
                Text(errorText, color = c.danger, style = Jdd.type.bodySm, modifier = Modifier.padding(bottom = Space.s2))
            }
            // The button calls onSave without any check, so validation and error text are the
            // caller's job.
            JddButton(saveLabel, onSave, Modifier.fillMaxWidth())
        }
    }
}

/**
 * 新建时把表单草稿在离开页面时写入 [WorkshopDraft]（写入见 [PersistWorkshopDraftDisposable]）。
 * 返回「已存入」回调：存入后清掉草稿，离开时也不再写回。
 */
@Composable
fun PersistWorkshopDraft(key: String, enabled: Boolean, draft: JSONObject): () -> Unit {
    val ctx = LocalContext.current
    // rememberUpdatedState holds the latest JSON string from each recomposition. The effect
    // therefore reads the form's last state at dispose time, not the state it started with.
    val latest = rememberUpdatedState(draft.toString())
    // Unkeyed, so once a save marks it true it stays true for the rest of this composition.
    val saved = remember { mutableStateOf(false) }
    // Keyed on key and enabled, so a change of either disposes the old effect, which runs its
    // write unless saved, and starts a new one.
    DisposableEffect(key, enabled) {
        val persist = PersistWorkshopDraftDisposable(enabled, ctx, key, latest)
        onDispose { if (!saved.value) persist.dispose() }
    }
    // saved is set before the stored draft is cleared. The dispose that follows navigation then
    // skips persist.dispose() and does not write the draft back.
    return {
        saved.value = true
        WorkshopDraft.clear(ctx, key)
    }
}

/** 分区标题：编号徽标 + 标题 + 右侧计数说明。 */
@Composable
fun WsSection(tag: String, title: String, count: String) {
    val c = Jdd.colors
    Row(Modifier.fillMaxWidth().padding(top = Space.s4, bottom = Space.s2), verticalAlignment = Alignment.CenterVertically) {
        // Shows the section tag, for example "01", as a small monospace badge.
        Text(
            tag, color = c.blueDeep, style = Jdd.type.caption, fontFamily = FontFamily.Monospace,
            modifier = Modifier.background(c.blueSoft, RoundedCornerShape(Radii.r1)).padding(horizontal = 6.dp, vertical = 2.dp),
        )
        Spacer(Modifier.width(Space.s2))
        Text(title, color = c.text, style = Jdd.type.cardTitle, modifier = Modifier.weight(1f))
        // An empty count hides the right-hand text; the venue screen passes "" for section 03.
        if (count.isNotEmpty()) Text(count, color = c.text3, style = Jdd.type.caption)
    }
}

/** 表单卡片：标题行 + 内容。 */
@Composable
fun WsCard(title: String, note: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r3)
    // The same shape is used for the background and the border, so their rounded corners match.
    Column(Modifier.fillMaxWidth().background(c.surface, shape).border(1.dp, c.line, shape)) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp)) {
            Text(title, color = c.text2, style = Jdd.type.groupTitle, modifier = Modifier.weight(1f))
            if (note != null) Text(note, color = c.text3, style = Jdd.type.caption)
        }
        content()
    }
}

/** 可折叠的卡片：默认收起，标题行右侧显示徽标（如「已填 3 / 13」）。 */
@Composable
fun WsFoldCard(title: String, badge: String, content: @Composable ColumnScope.() -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r3)
    // Starts collapsed, and the state is lost when the card leaves composition. Its content is not
    // composed at all while collapsed.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(c.surface, shape).border(1.dp, c.line, shape)) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = c.text2, style = Jdd.type.groupTitle, modifier = Modifier.weight(1f))
            Text(badge, color = c.text3, style = Jdd.type.caption)
            Spacer(Modifier.width(Space.s1))
            // Both the icon and its spoken description switch with the open state, for example
            // 展开入册信息.
            Icon(if (open) Lucide.chevronDown else Lucide.chevronRight, if (open) "收起$title" else "展开$title", Modifier.size(Sizes.iconSm), tint = c.text3)
        }
        if (open) content()
    }
}

/** 卡片里的一行（两格之间用 [WsDivider] 隔开）。 */
@Composable
fun WsRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, content = content)
}

/** 行内两格之间的竖线。 */
@Composable
fun WsDivider() {
    // The line has a fixed 40dp height plus 10dp vertical padding and does not stretch to the
    // row's height.
    Box(Modifier.padding(vertical = 10.dp).width(1.dp).height(40.dp).background(Jdd.colors.line))
}

/** 卡片底部的说明文字。 */
@Composable
fun WsHint(text: String) {
    // Padding matches the cells' 14dp sides, so the hint lines up with the field text above it.
    Text(text, color = Jdd.colors.text3, style = Jdd.type.caption, modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 12.dp))
}

/** 恢复了上次未保存的草稿时的提示条；「清空重填」丢弃草稿。 */
@Composable
fun WsDraftNotice(onDismiss: () -> Unit) {
    val c = Jdd.colors
    Row(
        Modifier.fillMaxWidth().padding(bottom = Space.s3).background(c.infoSoft, RoundedCornerShape(Radii.r2)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("已恢复上次未保存的草稿", color = c.info, style = Jdd.type.bodySm, modifier = Modifier.weight(1f))
        // Only this text is clickable, not the whole bar.
        Text("清空重填", color = c.blueDeep, style = Jdd.type.bodySm, modifier = Modifier.clickable(onClick = onDismiss))
    }
}

/** 上传位：点按打开选择器。 */
@Composable
fun WsUpload(title: String, subtitle: String, onClick: () -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(Radii.r3)
    Row(
        Modifier.fillMaxWidth().padding(bottom = Space.s3).background(c.surface2, shape).border(1.dp, c.line2, shape).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.upload, null, Modifier.size(Sizes.iconLg), tint = c.blueDeep)
        Spacer(Modifier.width(Space.s3))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = Jdd.type.cardTitle)
            Text(subtitle, color = c.text3, style = Jdd.type.caption)
        }
    }
}

/** 格子的标签行：必填时附红色星号。 */
@Composable
private fun CellLabel(label: String, required: Boolean) {
    Row {
        Text(label, color = Jdd.colors.text3, style = Jdd.type.caption)
        if (required) Text(" *", color = Jdd.colors.danger, style = Jdd.type.caption)
    }
    // The spacer is emitted into the caller's column, below the label row.
    Spacer(Modifier.height(4.dp))
}

/** 格子里的裸输入框（占位字在下层）；语义描述取标签，便于读屏。 */
@Composable
private fun CellInput(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String, mono: Boolean, keyboardType: KeyboardType, modifier: Modifier = Modifier) {
    val c = Jdd.colors
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn under the text field and only while the value is empty. The
        // field has no background of its own, so the placeholder shows through.
        if (value.isEmpty()) Text(placeholder, color = c.text3, style = Jdd.type.t3, maxLines = 1)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = Jdd.type.t3.copy(color = c.text, fontFamily = if (mono) FontFamily.Monospace else Jdd.type.family),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(c.blueDeep),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
        )
    }
}

/** 文本格。 */
@Composable
fun RowScope.WsText(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    mono: Boolean = false,
    required: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Every cell takes weight(1f), so two cells in a WsRow split the width evenly, and a lone cell
    // fills the row.
    Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, required)
        CellInput(label, value, onValueChange, placeholder, mono, keyboardType)
    }
}

/** 带候选的输入格：键入时列出候选，点选后填入。 */
@Composable
private fun RowScope.SuggestCell(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    required: Boolean,
    open: MutableState<Boolean>,
    candidates: (String) -> List<String>,
    onPick: (String) -> Unit,
) {
    val c = Jdd.colors
    Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, required)
        // Any keystroke reopens the candidate list. The open flag belongs to the caller, which
        // lets AirportPickerField share it.
        CellInput(label, value, { onValueChange(it); open.value = true }, placeholder, false, KeyboardType.Text)
        // Candidates are listed only while open and for a non-blank value. The list shows at most
        // six names after values equal to the input are removed.
        if (open.value && value.isNotBlank()) {
            // 与输入完全相同的候选不再列出
            candidates(value).filter { it != value }.take(6).forEach { name ->
                Text(
                    name, color = c.blueDeep, style = Jdd.type.bodySm, maxLines = 1,
                    modifier = Modifier.fillMaxWidth().clickable { onValueChange(name); open.value = false; onPick(name) }.padding(vertical = 6.dp),
                )
            }
        }
    }
}

/** 模糊候选输入格；matcher 缺省用 [Fuzzy.match]。 */
@Composable
fun RowScope.WsSuggest(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    items: List<FuzzyItem>,
    placeholder: String = "",
    required: Boolean = false,
    onPick: (String) -> Unit = {},
    matcher: ((List<FuzzyItem>, String, Int) -> List<FuzzyItem>)? = null,
) {
    // Each suggest cell remembers its own open flag.
    val open = remember { mutableStateOf(false) }
    val match = matcher ?: Fuzzy::match
    // Asks the matcher for up to 6 items, maps them to names and drops duplicates. If one of them
    // equals the input, SuggestCell filters it out, so fewer than six may show.
    SuggestCell(label, value, onValueChange, placeholder, required, open, { q -> match(items, q, 6).map { it.name }.distinct() }, onPick)
}

/** 机场格：键入机场名，按包含关系列出机场候选；键入与点选都回调 onValueChange。 */
@Composable
fun RowScope.AirportPickerField(
    label: String,
    value: MutableState<String>,
    items: List<String>,
    onValueChange: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Candidates are the items containing the trimmed query, compared with case. Typing and
    // picking both write the MutableState first and then call onValueChange, and the pick callback
    // is a no-op.
    SuggestCell(
        label, value.value, { value.value = it; onValueChange(it) }, "机场名称", false, expanded,
        { q -> items.filter { it.contains(q.trim()) } }, {},
    )
}

/** 日期格（ISO yyyy-MM-dd）：可直接键入，日历按钮打开整页日期选择。 */
@Composable
fun RowScope.WsDate(label: String, value: String, onValueChange: (String) -> Unit, required: Boolean = false) {
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, required)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typed text is stored as it is; only the picker produces a normalised date.
            CellInput(label, value, onValueChange, "yyyy-MM-dd", true, KeyboardType.Number, Modifier.weight(1f))
            Icon(Lucide.calendar, "选择$label", Modifier.size(Sizes.iconMd).clickable { picking = true }, tint = Jdd.colors.text3)
        }
    }
    if (picking) {
        // A blank or unparseable value opens the picker on today's date.
        val d = runCatching { LocalDate.parse(value) }.getOrElse { LocalDate.now() }
        // usePlatformDefaultWidth = false lets the picker page fill the whole screen width.
        Dialog(onDismissRequest = { picking = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            JddDatePickerPage(
                initialYear = d.year, initialMonth = d.monthValue, initialDay = d.dayOfMonth,
                onBack = { picking = false },
                onConfirm = { y, m, day -> onValueChange(LocalDate.of(y, m, day).toString()); picking = false },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** 时间格（HH:mm）：可直接键入，按钮打开整页时间选择。 */
@Composable
fun RowScope.WsTime(label: String, value: String, onValueChange: (String) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            CellInput(label, value, onValueChange, "HH:mm", true, KeyboardType.Number, Modifier.weight(1f))
            Icon(Lucide.chevronDown, "选择$label", Modifier.size(Sizes.iconMd).clickable { picking = true }, tint = Jdd.colors.text3)
        }
    }
    if (picking) {
        // A blank or unparseable value opens the picker at the current time.
        val t = runCatching { LocalTime.parse(value) }.getOrElse { LocalTime.now() }
        Dialog(onDismissRequest = { picking = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            JddTimePickerPage(
                initialHour = t.hour, initialMinute = t.minute,
                onBack = { picking = false },
                onConfirm = { h, m -> onValueChange("%02d:%02d".format(h, m)); picking = false },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** 下拉格：可键入，也可从 items 里选。 */
@Composable
fun RowScope.WsCombo(label: String, value: String, items: List<String>, onValueChange: (String) -> Unit, placeholder: String = "") {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, false)
        // The Box anchors the dropdown under the input row.
        Box {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CellInput(label, value, onValueChange, placeholder, false, KeyboardType.Text, Modifier.weight(1f))
                Icon(Lucide.chevronDown, "选择$label", Modifier.size(Sizes.iconMd).clickable { open = true }, tint = Jdd.colors.text3)
            }
            // Choosing an item replaces the value and closes the menu. Free text typed into the
            // cell is accepted as well.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                items.forEach { item ->
                    DropdownMenuItem(text = { Text(item, style = Jdd.type.t3) }, onClick = { onValueChange(item); open = false })
                }
            }
        }
    }
}

/** 只读选择格：点按打开半屏选择。 */
@Composable
fun RowScope.WsPick(label: String, value: String, onClick: () -> Unit) {
    val c = Jdd.colors
    // clickable sits before the padding, so the whole cell opens the sheet. The value is shown as
    // plain text on a single line.
    Column(Modifier.weight(1f).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)) {
        CellLabel(label, false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, color = c.text, style = Jdd.type.t3, maxLines = 1, modifier = Modifier.weight(1f))
            Icon(Lucide.chevronDown, null, Modifier.size(Sizes.iconMd), tint = c.text3)
        }
    }
}

/** 票面样式横排：标签 + 可横滑的样式芯片。 */
@Composable
fun StylePicker(label: String, styles: List<Pair<String, String>>, active: String, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Jdd.colors.text3, style = Jdd.type.caption, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Space.s2))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // A chip is selected when its id equals active. The id goes to onPick and the name is
            // displayed.
            styles.forEach { (id, name) -> JddChip(label = name, selected = id == active, onClick = { onPick(id) }) }
        }
    }
}

/** 半屏单选：点选即回调并关闭。 */
@Composable
fun <T> PickSheet(title: String, items: List<T>, label: (T) -> String, selected: T?, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    val c = Jdd.colors
    JddBottomSheet(onDismiss = onDismiss, title = title) {
        items.forEach { item ->
            Row(
                Modifier.fillMaxWidth().clickable { onPick(item); onDismiss() }.padding(vertical = Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected item is compared with ==, so for data classes it matches by value.
                Text(label(item), color = if (item == selected) c.blueDeep else c.text, style = Jdd.type.t3, modifier = Modifier.weight(1f))
                if (item == selected) Icon(Lucide.check, null, Modifier.size(Sizes.iconMd), tint = c.blueDeep)
            }
        }
    }
}

/** 数字转文字：整数不带「.0」，null 为空串。 */
fun numberText(v: Double?): String = v?.numberText().orEmpty()

fun Double.numberText(): String =
    if (this % 1.0 == 0.0 && kotlin.math.abs(this) < 1e15) toLong().toString() else toString()

/** 位图转 JPEG data URL（海报存入记录用）。 */
fun toDataUrl(bmp: Bitmap): String {
    val out = ByteArrayOutputStream()
    // Always encodes JPEG at quality 85, whatever the source format.
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // NO_WRAP keeps the Base64 on one line, and decodeDataUrl in the venue screen reads back
    // everything after the first comma.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
