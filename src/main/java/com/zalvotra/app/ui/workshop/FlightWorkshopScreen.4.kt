package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.FuzzyItem
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddChip
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd

private val AIR_PUNCT = listOf("准点", "早点", "晚点")

private val AIRLINE_ITEMS: List<FuzzyItem> = emptyList()

/**
 * Stateless form body: every field reads and writes its own hoisted MutableState, so the caller
 * keeps the draft across recompositions. The picker flags are only ever set to true here, so
 * whatever closes a picker must reset its flag.
 */
@Composable
private fun ColumnScope.FlightWorkshopBody(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    filledCount: Int,
    showDraftNotice: MutableState<Boolean>,
    onClear: () -> Unit,
    isLoading: MutableState<Boolean>,
    airlineName: MutableState<String>,
    airStyle: MutableState<String>,
    stylePickerOpen: MutableState<Boolean>,
    airlineLogoStyle: MutableState<String>,
    logoPickerOpen: MutableState<Boolean>,
    ticketHeadStyle: MutableState<String>,
    headPickerOpen: MutableState<Boolean>,
    ticketText: MutableState<String>,
    departureAirports: List<String>,
    onAirportPicked: (String) -> Unit,
    departureAirport: MutableState<String>,
    departurePickerOpen: MutableState<Boolean>,
    arrivalAirports: List<String>,
    arrivalAirport: MutableState<String>,
    arrivalPickerOpen: MutableState<Boolean>,
    departureTerminal: MutableState<String>,
    arrivalTerminal: MutableState<String>,
    flightNo: MutableState<String>,
    gate: MutableState<String>,
    boardingTime: MutableState<String>,
    takeoffTime: MutableState<String>,
    date: MutableState<String>,
    passengerName: MutableState<String>,
    passengerPinyin: MutableState<String>,
    seatNumber: MutableState<String>,
    cabin: MutableState<String>,
    sequenceNo: MutableState<String>,
    ticketNo: MutableState<String>,
    themeColor: MutableState<String>,
    colorPickerOpen: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
    showBarcode: MutableState<Boolean>,
    arrivalTime: MutableState<String>,
    distanceKm: MutableState<String>,
    ticketPrice: MutableState<String>,
    tailNumber: MutableState<String>,
    aircraftType: MutableState<String>,
    manufacturer: MutableState<String>,
    fleet: MutableState<String>,
    punctuality: MutableState<String>,
    delayMinutes: MutableState<String>,
) = run {
    // Dismissing the draft notice discards the draft: onClear runs before the notice hides, the
    // same as the clear-all footer.
    if (showDraftNotice.value) {
        WsDraftNotice(
            onDismiss = {
                onClear()
                showDraftNotice.value = false
            },
        )
    }

    // Shown above the upload tile while isLoading is true. This body never sets the flag itself.
    if (isLoading.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Jdd.colors.blueDeep,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text("正在识别登机牌…（需联网）", color = Jdd.colors.text2, style = Jdd.type.caption)
        }
    }


    WsUpload(
        "上传登机牌照片",
        "JPG / PNG · 自动识别航班、机场、登机口与座位",
        onClick = { launcher.launch("image/*") },
    )

    // ---------------------------------- A 票面外观 ----------------------------------
    WsSection("A", "票面外观", count = "票面样式 6 · 头部布局 4")
    WsCard(title = "版面与开关", note = null) {
        WsRow {
            WsSuggest(
                label = "航空公司",
                value = airlineName.value,
                onValueChange = { airlineName.value = it },
                items = AIRLINE_ITEMS,
                placeholder = "中国东方航空",
            )
            WsDivider()
            // AIR_STYLES holds (key, label) pairs. airStyle must always hold one of the keys,
            // because first throws NoSuchElementException when nothing matches.
            WsPick(
                label = "票面样式",
                value = AIR_STYLES.first { it.first == airStyle.value }.second,
                onClick = { stylePickerOpen.value = true },
            )
        }
        // airline-logo: Logo 展示方案 + 头部布局
        WsRow {
            // Same rule: airlineLogoStyle must match a key in AIR_LOGOS, or this throws.
            WsPick(
                label = "Logo 展示方案",
                value = AIR_LOGOS.first { it.first == airlineLogoStyle.value }.second,
                onClick = { logoPickerOpen.value = true },
            )
            WsDivider()
            // Same rule: ticketHeadStyle must match a key in AIR_HEADS, or this throws.
            WsPick(
                label = "头部布局",
                value = AIR_HEADS.first { it.first == ticketHeadStyle.value }.second,
                onClick = { headPickerOpen.value = true },
            )
        }
        WsRow {
            WsText(
                label = "纪念文案",
                value = ticketText.value,
                onValueChange = { ticketText.value = it },
                placeholder = "纪念票根，不具备登机效力",
            )
        }
    }

    // Custom logo upload only for the "plain" and "circle" logo styles.
    if (airlineLogoStyle.value == "plain" || airlineLogoStyle.value == "circle") {
        // Only composed while the logo style is "plain" or "circle". Switching to another style
        // removes the tile.
        WsUpload(
            "上传自定义 Logo",
            "PNG / SVG · 本机裁切，不上传",
            onClick = { Toast.makeText(context, "Logo 上传（接入后可用）", Toast.LENGTH_SHORT).show() },
        )
    }

    // ----------------------------------- B 航段 · 航班 -----------------------------------
    WsSection("B", "航段 · 航班", count = "8 项 · 机场填名称即可")
    WsCard(title = "航线与班次", note = null) {
        WsRow {
            AirportPickerField(
                label = "出发",
                value = departureAirport,
                items = departureAirports,
                onValueChange = onAirportPicked,
                expanded = departurePickerOpen,
            )
        }
        WsRow {
            AirportPickerField(
                label = "到达",
                value = arrivalAirport,
                items = arrivalAirports,
                onValueChange = onAirportPicked,
                expanded = arrivalPickerOpen,
            )
        }
        // Terminals are stored upper-cased as typed, e.g. "t2" becomes "T2".
        WsRow {
            WsText(
                "出发航站楼",
                departureTerminal.value,
                { departureTerminal.value = it.uppercase() },
                placeholder = "如 T2",
            )
            WsDivider()
            WsText(
                "到达航站楼",
                arrivalTerminal.value,
                { arrivalTerminal.value = it.uppercase() },
                placeholder = "如 T3",
            )
        }
        // Flight number and gate are upper-cased on every edit, e.g. "mu5101" becomes "MU5101".
        WsRow {
            WsText(
                "航班号",
                flightNo.value,
                { flightNo.value = it.uppercase() },
                placeholder = "MU5101",
                mono = true,
            )
            WsDivider()
            WsText(
                "登机口",
                gate.value,
                { gate.value = it.uppercase() },
                placeholder = "如 C12",
            )
        }
        WsRow {
            WsTime("登机时间", boardingTime.value, { boardingTime.value = it })
            WsDivider()
            WsTime("起飞时间", takeoffTime.value, { takeoffTime.value = it })
        }
        WsRow {
            WsDate("日期", date.value, { date.value = it }, required = true)
        }
        WsHint(
            "出发 / 到达机场直接写机场名（如 首都机场）；选中航空公司后票面自动加载 5.5 内置 logo。",
        )
    }

    // ----------------------------------- C 乘客 · 座位 -----------------------------------
    WsSection("C", "乘客 · 座位", count = "姓名必填")
    WsCard(title = "旅客与座位", note = null) {
        WsRow {
            WsText(
                "姓名（中文）",
                passengerName.value,
                { passengerName.value = it },
                placeholder = "阿杰",
                required = true,
            )
            WsDivider()
            // Pinyin is upper-cased, so "a jie" is stored as "A JIE". The Chinese name is kept
            // exactly as typed.
            WsText(
                "姓名（拼音）",
                passengerPinyin.value,
                { passengerPinyin.value = it.uppercase() },
                placeholder = "A JIE",
            )
        }
        WsRow {
            WsText(
                "座位号",
                seatNumber.value,
                { seatNumber.value = it.uppercase() },
                placeholder = "12A",
            )
            WsDivider()
            WsCombo(
                label = "舱位",
                value = cabin.value,
                items = AIR_CABINS,
                onValueChange = { cabin.value = it },
                placeholder = "请选择舱位",
            )
        }
        WsRow {
            // Only digits survive, so "No.018" becomes "018". The value stays a string, so leading
            // zeros are kept.
            WsText(
                "序号",
                sequenceNo.value,
                { sequenceNo.value = it.filter { ch -> ch.isDigit() } },
                placeholder = "018",
                mono = true,
                keyboardType = KeyboardType.Number,
            )
            WsDivider()
            // Stored unchanged; the hyphen in a number such as "781-2345678901" is not stripped.
            WsText(
                "电子客票号",
                ticketNo.value,
                { ticketNo.value = it },
                placeholder = "781-2345678901",
                mono = true,
            )
        }
    }

    // ----------------------------------- D 主题色 · 票面元素 -----------------------------------
    WsSection("D", "主题色 · 票面元素", count = "颜色实时生效")
    WsCard(title = "主题色与票面元素", note = "实时生效") {
        // 主题色：色块 + 色号输入（最多 7 位），箭头打开选色器。
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "主题色",
                    color = Jdd.colors.text3,
                    style = Jdd.type.caption,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The swatch is drawn from whatever text is in the field, so toneColor is
                    // called with partial values like "#ff" while the user types.
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(toneColor(themeColor.value)),
                    )
                    Spacer(Modifier.width(8.dp))
                    // take(7) fits "#" plus six hex digits. Pasting "#ff6a00cc" keeps "#ff6a00".
                    // Nothing else is validated here.
                    BasicTextField(
                        value = themeColor.value,
                        onValueChange = { themeColor.value = it.take(7) },
                        singleLine = true,
                        textStyle = Jdd.type.t3.copy(
                            color = Jdd.colors.text,
                            fontFamily = FontFamily.Monospace,
                        ),
                        cursorBrush = SolidColor(Jdd.colors.blue),
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        Lucide.chevronDown,
                        "选择主题色",
                        modifier = Modifier.size(14.dp).clickable { colorPickerOpen.value = true },
                        tint = Jdd.colors.text3,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Writes a fixed colour. It does not depend on airlineName.
            Text(
                "跟随航司配色",
                color = Jdd.colors.blueDeep,
                style = Jdd.type.bodySm,
                modifier = Modifier.clickable { themeColor.value = "#ff6a00" },
            )
        }
        // Boarding-pass element chip toggles (qr + barcode)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "票面元素",
                color = Jdd.colors.text3,
                style = Jdd.type.caption,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.width(14.dp))
            // Each chip flips its own flag, so the QR code and the barcode can be turned off
            // independently.
            JddChip(
                label = "二维码",
                active = showQr.value,
                onClick = { showQr.value = !showQr.value },
            )
            Spacer(Modifier.width(8.dp))
            JddChip(
                label = "条形码",
                active = showBarcode.value,
                onClick = { showBarcode.value = !showBarcode.value },
            )
        }
        WsHint(
            "主题色作用于票面条带与票根描边；二维码与条形码可单独关闭；" +
                "选「模式二 / 模式三」时出现自定义 Logo 上传位。",
        )
    }

    // ----------------------------------- E 登机牌详情 (折叠) -----------------------------------
    WsSection("E", "登机牌详情", count = "")
    // filledCount comes from the caller, and the denominator 13 is fixed here.
    WsFoldCard(
        title = "登机牌详情",
        badge = "已填 $filledCount / 13",
    ) {
        WsRow {
            WsTime("到达时间", arrivalTime.value, { arrivalTime.value = it })
            WsDivider()
            // Only digits and '.' survive, so "1,080 km" becomes "1080". The number of dots is not
            // limited, so "1.0.8" is kept as typed.
            WsText(
                "里程（km）",
                distanceKm.value,
                { distanceKm.value = it.filter { c -> c.isDigit() || c == '.' } },
                placeholder = "1080",
                mono = true,
                keyboardType = KeyboardType.Decimal,
            )
        }
        WsRow {
            // Same filter as distance: "¥990.00" becomes "990.00".
            WsText(
                "票价（元）",
                ticketPrice.value,
                { ticketPrice.value = it.filter { c -> c.isDigit() || c == '.' } },
                placeholder = "990.00",
                mono = true,
                keyboardType = KeyboardType.Decimal,
            )
            WsDivider()
            // Upper-cased but otherwise kept, so the hyphen in "b-306f" stays and it becomes
            // "B-306F".
            WsText(
                "机尾号",
                tailNumber.value,
                { tailNumber.value = it.uppercase() },
                placeholder = "如 B-306F",
                mono = true,
            )
        }
        WsRow {
            WsText("机型", aircraftType.value, { aircraftType.value = it }, placeholder = "如 A330-300")
            WsDivider()
            WsText("制造商", manufacturer.value, { manufacturer.value = it }, placeholder = "空客 / 波音")
        }
        WsRow {
            WsText("机队", fleet.value, { fleet.value = it }, placeholder = "如 东航 A330 机队")
            WsDivider()
            // Choices come from AIR_PUNCT. The stored value is the chosen label itself.
            WsCombo(
                label = "正晚点",
                value = punctuality.value,
                items = AIR_PUNCT,
                onValueChange = { punctuality.value = it },
                placeholder = "请选择",
            )
        }
        WsRow {
            // Only digits, '+' and '-' survive, so "+2分" becomes "+2". Sign position is not
            // checked, so "2-" is kept.
            WsText(
                "偏差（分钟）",
                delayMinutes.value,
                { delayMinutes.value = it.filter { c -> c.isDigit() || c == '+' || c == '-' } },
                placeholder = "+2 / -1",
                mono = true,
                keyboardType = KeyboardType.Number,
            )
            WsDivider()
            // This field edits ticketText, the same state as 纪念文案 in section A, so a change in
            // either shows in both.
            WsText(
                "备注补充",
                ticketText.value,
                { ticketText.value = it },
                placeholder = "追加到记录备注",
            )
        }
        WsHint(
            "正晚点与偏差分钟进账本统计；机尾号、机型只上票面细节，不参与筛选。",
        )
    }

    // Clear-all footer.
    JddButton(
        text = "清空全部",
        onClick = {
            onClear()
            showDraftNotice.value = false
        },
        variant = ButtonVariant.Secondary,
        modifier = Modifier.fillMaxWidth(),
    )
    // Trailing gap below the footer button.
    Spacer(Modifier.height(6.dp))
}
