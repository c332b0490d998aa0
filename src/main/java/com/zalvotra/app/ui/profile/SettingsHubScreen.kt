/*
 * Renders the settings hub: a scrolling list of account, display and about rows, plus at most one
 * bottom sheet chosen by a string key held in a single MutableState. Clicking a row writes a key.
 * SettingsHubScreen shows JddBottomSheet while that key is non-empty, and both sheetTitle and
 * SettingsSheet switch on the same key; every sheet closes by writing the empty string back. The
 * appearance sheet reads and writes SettingsStore through coroutines. The beta sheet fetches the
 * account's status from CloudApi, re-fetches on retry, and submits applications whose outcome
 * updates the shown status locally.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.ui.theme.Jdd
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.icons.Lucide
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.theme.Radii
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.zalvotra.app.data.BetaChannel
import com.zalvotra.app.data.BetaStatus
import com.zalvotra.app.data.CloudApi
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.snapshotFlow
import com.zalvotra.app.ui.update.UpdateGateController
import kotlinx.coroutines.flow.first

/**
 * Reads the open sheet key. The empty string means no sheet is shown; any other value selects
 * content in SettingsSheet and a title in sheetTitle.
 */
private fun sheetKey(state: MutableState<String>): String {
    return state.value
}

private fun setSheetKey(state: MutableState<String>, value: String) {
    state.value = value
}

// 检查新版本：立即刷新一次更新清单；有更新时强制更新遮罩会自己弹出，没有则提示已是最新。
private fun checkForUpdate(context: Context, versionName: String, scope: CoroutineScope) {
    UpdateGateController.refresh(context, fresh = true)
    // The coroutine suspends until UpdateGateController.checking reads false. snapshotFlow turns
    // that Compose state into a flow, so the coroutine resumes when it changes. Only after that is
    // info inspected, and a null info means the "latest version" toast is shown.
    scope.launch(Dispatchers.Main) {
        snapshotFlow { UpdateGateController.checking }.first { !it }
        if (UpdateGateController.info == null) showLatestToast(context, versionName)
    }
}

/**
 * The label gets a "V" in front of it, so a versionName of "0.9.3" shows "已是最新版本 V0.9.3".
 */
private fun showLatestToast(context: Context, label: String) {
    Toast.makeText(context, "已是最新版本 V$label", Toast.LENGTH_SHORT).show()
}

// Bottom-sheet content for the settings entry whose key is held in [state]; every sheet closes by clearing the key.
@Composable
private fun ColumnScope.SettingsSheet(
    session: CloudSession?,
    version: String,
    onOpenAccount: () -> Unit,
    state: MutableState<String>,
) {
    // The keys "appearance", "beta", "privacy" and "thanks" each pick their own sheet. "about" and
    // any other non-empty key fall through to the else branch, which shows the version blurb; this
    // matches the else title in sheetTitle.
    when (sheetKey(state)) {
        "appearance" -> {
            AppearanceSheet({ setSheetKey(state, "") })
        }

        "beta" -> {
            // Signed out, "去登录" closes the sheet first and then opens the account. The plain
            // dismiss callback only closes it.
            BetaSheet(session, version, { closeAndInvoke(onOpenAccount, state) }, { setSheetKey(state, "") })
        }

        "privacy" -> {
            // Static privacy text. As in every other branch, the confirm button clears the key,
            // and that is what closes the sheet.
            SheetBody(
                listOf(
                    "票根、计划与偏好都保存在本机，不上传服务器。",
                    "调用 AI 规划时只把你在输入框里写的需求发给所配置的模型服务；不发送账本记录。",
                    "AI Key 存在本机加密偏好里，随时可在 AI 设置里清除。",
                    "导出的备份与表格由你自己保管，路径在「下载/迹点点」。",
                )
            ) { setSheetKey(state, "") }
        }

        "thanks" -> {
            SheetBody(
                listOf(
                    "TraceDot站在许多开源作品肩上。以下按类别列出本版本实际使用的项目、许可与作者；完整原文见官网「致谢」与仓库同名的致谢文件。",
                    "一、票面与工坊内核",
                    "12306 火车票票根编辑器（MIT）· 火车票工坊由其 V6.2.x 内核演化而来，Canvas 绘制管线、六款底图、PDF 导入与 OCR 均源自该项目。",
                    "pdf.js 3.11.174（Apache-2.0，Mozilla Foundation）· 解析 12306「行程信息提示」PDF；维护者 Alex Morgan，主要贡献者 contrib-one、contrib-two、contrib-three、contrib-four、contrib-five 等。",
                    "html2canvas 1.4.1（MIT）· 登机牌 / 交通票 / 影演票的票面导出管线。",
                    "qrcode-generator（MIT，© 2009 Sam Lee / qr-author.example）· 票面二维码。",
                    "bwip-js（MIT）· 交通票与影演票的真条码渲染（Code128 / Code39）。",
                    "LZ-String（MIT）· 行程数据压缩进分享链接。",
                    "二、识别与推理",
                    "PaddleOCR PP-OCRv5 / PP-OCRv6（Apache-2.0）· 本地高精度 OCR 引擎。",
                    "Tesseract.js 5.0.4（Apache-2.0）· 本地轻量 OCR 回退；By @dev-alpha、@dev-beta、@dev-gamma，主要贡献者 dev-gamma、dev-delta、dev-epsilon 等。",
                    "ONNX Runtime Web（MIT）· 本地 OCR 的浏览器端推理运行时。",
                    "三、数据",
                    "OpenStreetMap（ODbL 1.0，© OpenStreetMap contributors）· 车站坐标主源，约 87.8%；由全球数十万志愿者共同绘制，按惯例统一署名。",
                    "China-Railway-Station-Database（CC0-1.0，作者 station-author）· 车站坐标补缺源，约 12.1%。",
                    "OurAirports（Unlicense，Chris Taylor）· 机场坐标数据源。",
                    "RailGo（MIT，RailGoApps · railgo.dev）· 车次、车站、动车组与列车图鉴数据接口。",
                    "中国铁路 12306 官方车站表 · 现役客运站站名与所属城市来源。",
                    "四、界面与字体",
                    "MiSans 小米兰亭（小米科技有限责任公司，MiSans 字体知识产权许可协议，免费商用、允许嵌入）· 全站显示字体，内嵌 GB2312 常用子集；由小米联合蒙纳、汉仪共同制作。",
                    "Lucide（ISC）· 全站图标，按原路径使用，未做自绘近似。",
                    "Material Symbols（Apache-2.0）· 行程地图航班图标。",
                    "五、运行壳与基础组件",
                    "Capacitor 8 与官方插件（MIT）· 安卓原生壳、文件落盘与分享、相册导出、返回键与状态栏。",
                    "AndroidX（Apache-2.0）· AppCompat / Core / CoordinatorLayout / Splashscreen / WebKit。",
                    "六、其他",
                    "系统字体 PingFang SC（Apple）、Microsoft YaHei（Microsoft）与 sans-serif · 作为 MiSans 未覆盖时的回退。",
                    "第三方 AI 识别服务仅被调用，不参与开源致谢；收到的是你在输入框里写的需求，不包含账本记录。",
                    "再次感谢以上项目、数据库与字体的作者与维护者。若你是其中一员并希望调整署名方式，请通过官网联系我们。",
                )
            ) { setSheetKey(state, "") }
        }

        else -> {
            // The version string is interpolated, so a version of "0.9.3" reads "TraceDot 0.9.3
            // 预览版".
            SheetBody(
                listOf(
                    "TraceDot $version 预览版",
                    "把每一张票根留成抵达的证据：飞机、火车、大巴、自驾，演出与电影。",
                    "预览版仍在补齐功能，遇到问题请先导出备份。",
                )
            ) { setSheetKey(state, "") }
        }
    }
}

/**
 * The key is cleared before the action runs, so the sheet is already closed when onOpenAccount is
 * called.
 */
private fun closeAndInvoke(action: () -> Unit, state: MutableState<String>) {
    setSheetKey(state, "")
    action()
}

/**
 * Must stay in step with SettingsSheet: the keys are the same, and "about" gets its title
 * "关于TraceDot" through the else fallback rather than a branch of its own.
 */
private fun sheetTitle(key: String): String {
    return when (key) {
        "appearance" -> {
            "界面与显示"
        }

        "privacy" -> {
            "隐私与数据"
        }

        "beta" -> {
            "申请内测版"
        }

        "thanks" -> {
            "致谢"
        }

        else -> {
            "关于TraceDot"
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = Jdd.type.eyebrow,
        color = Jdd.colors.text3,
    )
}

/**
 * Top-level settings screen. It owns the sheet key and the coroutine scope used by the update
 * check. The account row calls onOpenAccount directly, while the other rows either set the sheet
 * key or start the update check.
 */
@Composable
fun SettingsHubScreen(
    versionName: String,
    session: CloudSession?,
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    val colors = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Key of the open bottom sheet; empty when no sheet is shown.
    val sheetState = remember { mutableStateOf("") }
    // `sheet` delegates to the same MutableState that is handed to SettingsSheet. Row clicks, the
    // sheet's dismiss action and each sheet's own buttons therefore all change one value.
    var sheet by sheetState
    LazyColumn(
            modifier = Modifier
                    .fillMaxSize()
                    .background(colors.bg)
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        item { HubHead(title = "设置与关于", sub = "账号、外观与版本信息", onBack = onBack) }
        item {
            ProfileGroup("账号", "ACCOUNT") {
                ProfileRow(
                        Lucide.user,
                        "账号与安全",
                        sub = if (session == null) "点击登录 / 注册" else ("已登录 · ${session.user.email}"),
                        onClick = onOpenAccount)
            }
        }
        item {
            ProfileGroup("显示", "DISPLAY") {
                ProfileRow(
                        Lucide.settings,
                        "界面与显示",
                        sub = "明暗 · 字体大小 · 界面大小",
                        onClick = { sheet = "appearance" })
            }
        }
        item {
            ProfileGroup("关于", "ABOUT") {
                // Unlike the other about rows, this one opens no sheet; it starts the update check
                // on the remembered scope.
                ProfileRow(
                        Lucide.rotateCcw,
                        "检查新版本",
                        sub = "当前 V" + versionName + " · 预览版",
                        onClick = { checkForUpdate(context, versionName, scope) })
                ProfileRow(
                        Lucide.shield,
                        "申请内测版",
                        sub = "按账号提交申请 · 审核后开通",
                        onClick = { sheet = "beta" })
                ProfileRow(
                        Lucide.shield,
                        "隐私与数据",
                        sub = "本机存储 · 账号 · AI Key",
                        onClick = { sheet = "privacy" })
                ProfileRow(
                        Lucide.info,
                        "致谢",
                        sub = "开源字体与地理边界数据",
                        onClick = { sheet = "thanks" })
                // The key "about" has no branch of its own in either switch and is served by their
                // else branches.
                ProfileRow(
                        Lucide.info,
                        "关于TraceDot",
                        sub = "V" + versionName + " · 票根档案",
                        onClick = { sheet = "about" })
            }
        }
        item { ProfileFoot("TraceDot · V" + versionName + " 预览版", "票根是抵达的证据") }
    }
    // The sheet is composed only while the key is non-empty. Dismissing through onDismiss clears
    // it the same way the sheets' buttons do.
    if (sheet.isNotEmpty()) {
        JddBottomSheet(onDismiss = { sheet = "" }, title = sheetTitle(sheet)) {
            SettingsSheet(session, versionName, onOpenAccount, sheetState)
        }
    }
}

// A row of equally wide, selectable options; the selected key is highlighted.
@Composable
private fun OptionRow(
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit,
) {
    // Each option takes weight(1f), so all boxes share the row width equally whatever their label
    // length. An option is highlighted only when its key equals `selected` exactly; if `selected`
    // matches no key, nothing is highlighted.
    val c = Jdd.colors
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, label) ->
            val on = key == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (on) c.blueDeep else c.surface)
                    .border(1.dp, if (on) c.blueDeep else c.line, RoundedCornerShape(11.dp))
                    .clickable { onPick(key) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = Jdd.type.t4.copy(
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal
                    ),
                    color = if (on) Color.White else c.text2,
                    maxLines = 1,
                )
            }
        }
    }
}

// Sheet content listing lines of text, followed by a confirm button.
@Composable
private fun SheetBody(lines: List<String>, onDone: () -> Unit) {
    val c = Jdd.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // A spacer follows every line except the last, so n lines get n-1 gaps, and the 18 dp
        // spacer before the button is the only gap after the last line.
        lines.forEachIndexed { i, line ->
            Text(line, style = Jdd.type.bodySm, color = c.text2)
            if (i != lines.lastIndex) Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(18.dp))
        JddButton("知道了", onDone, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Secondary)
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun AppearanceSheet(onDone: () -> Unit) {
    val jdd = Jdd.colors
    val ctx = LocalContext.current
    // remember keeps a single SettingsStore instance for this sheet across recompositions instead
    // of building a new one on each pass.
    val store = remember { SettingsStore(ctx) }
    // The initial values ("auto", 100, 100) are what the sheet shows until each store flow emits
    // its first value.
    val theme by store.theme.collectAsState(initial = "auto")
    val fontScale by store.fontScale.collectAsState(initial = 100)
    // The State object itself is kept so the slider handler can compare a snapped value against
    // the current stored scale before writing.
    val uiScaleState = store.uiScale.collectAsState(initial = 100)
    val uiScale by uiScaleState
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
        SectionLabel("明暗")
        Spacer(Modifier.height(8.dp))
        OptionRow(
            listOf("light" to "浅色", "dark" to "深色", "auto" to "跟随系统"),
            selected = theme,
            onPick = { appearanceSheetSelectTheme(scope, store, it) },
        )
        Spacer(Modifier.height(18.dp))

        SectionLabel("字体大小")
        Spacer(Modifier.height(8.dp))
        // Keys are integer percentages written as strings. Selection compares against
        // fontScale.toString(), and applyFontScale parses the picked key back with toInt. A stored
        // value of 105, for example, would highlight no option.
        OptionRow(
            listOf("90" to "小", "100" to "标准", "112" to "大", "124" to "特大"),
            selected = fontScale.toString(),
            onPick = { appearanceSheetSelectFontScale(scope, store, it) },
        )
        Spacer(Modifier.height(18.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("界面大小")
            Spacer(Modifier.weight(1f))
            // tnum asks for tabular figures, so the percentage keeps a steady width as the slider
            // moves.
            Text("$uiScale%", color = jdd.blueDeep, style = Jdd.type.t4.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"))
        }
        // 80..110 split into 5% steps
        Slider(
            value = uiScale.toFloat(),
            onValueChange = { appearanceSheetSizeChanged(scope, uiScaleState, store, it) },
            valueRange = 80f..110f,
            steps = 5,
            colors = SliderDefaults.colors(
                thumbColor = jdd.blue,
                activeTrackColor = jdd.blue,
                inactiveTrackColor = jdd.line2,
            ),
            modifier = Modifier.fillMaxWidth().height(34.dp),
        )
        Spacer(Modifier.height(14.dp))
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r3))
                .background(jdd.surface2)
                .padding(14.dp),
        ) {
            Text("票根是抵达的证据", color = jdd.navy, style = Jdd.type.sectionTitle)
            Spacer(Modifier.height(4.dp))
            // Both percentages come from the collected store flows, so this preview updates as
            // soon as the store emits a new value.
            Text(
                "现在是字号 $fontScale% · 界面 $uiScale%",
                color = jdd.text2, style = Jdd.type.caption,
            )
        }
        Spacer(Modifier.height(16.dp))
        JddButton("完成", modifier = Modifier.fillMaxWidth(), onClick = onDone)
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * The pick is written through a coroutine on the remembered scope; the highlighted option changes
 * only when store.theme emits the new value.
 */
private fun appearanceSheetSelectTheme(
    scope: CoroutineScope,
    store: SettingsStore,
    key: String,
) {
    scope.launch(Dispatchers.Main) { applyTheme(store, key) }
}

private fun appearanceSheetSelectFontScale(
    scope: CoroutineScope,
    store: SettingsStore,
    key: String,
) {
    scope.launch(Dispatchers.Main) { applyFontScale(store, key) }
}

/**
 * Snaps the raw slider value to a multiple of 5 and clamps it to 80..110. For example, 93.4 →
 * 93.4/5 = 18.68 → 19 → 95, and 111.2 → 22.24 → 22 → 110.
 */
private fun appearanceSheetSizeChanged(
    scope: CoroutineScope,
    sizeValue: State<Int>,
    store: SettingsStore,
    raw: Float,
) {
    // Snap the slider to steps of 5 within 80..110.
    val next = (raw / 5f).roundToInt() * 5
    val clamped = next.coerceIn(80, 110)
    // Drag events fire repeatedly at the same snapped position. Only a value different from the
    // current stored scale launches a write, so each distinct step produces one setUiScale call.
    if (clamped != sizeValue.value) {
        scope.launch(Dispatchers.Main) {
            applyUiScale(store, clamped)
        }
    }
}
@Composable
private fun BetaSheet(
    session: CloudSession?,
    versionName: String,
    onNeedLogin: () -> Unit,
    onDone: () -> Unit,
) {
    // Beta-application sheet. Fetch state (loading, status, loadError) and form state (reason,
    // email, two checkboxes, submitting, applyError) all live in remembered MutableStates. The
    // fetch fills `status`, and a successful submit overwrites it locally.
    val colors = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val retryCount = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<BetaStatus?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val reason = remember { mutableStateOf("") }
    // The email field starts with the signed-in account's email, or empty when there is no
    // session.
    val email = remember { mutableStateOf(session?.user?.email.orEmpty()) }
    val subscribed = remember { mutableStateOf(false) }
    val followTikTok = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val applyError = remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever the session token or retryCount changes, so the retry button
    // re-fetches by incrementing the counter. With no session it returns before touching loading
    // or the error.
    LaunchedEffect(session?.token, retryCount.value) {
        val token = session?.token ?: return@LaunchedEffect
        loading.value = true
        loadError.value = null
        // runCatching routes any exception from betaStatus to the error branch. loading is set
        // back to false after either outcome.
        val result = runCatching { CloudApi.betaStatus(token) }
        result.onSuccess { fetched ->
            status.value = fetched
            // Only a successful fetch is stored and passed to BetaChannel.sync. A failed fetch
            // keeps the previously stored status and sets only loadError.
            BetaChannel.sync(context, fetched)
        }
        // A failure with no message falls back to the fixed text "内测状态读取失败".
        result.exceptionOrNull()?.let { error ->
            loadError.value = error.message ?: "内测状态读取失败"
        }
        loading.value = false
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
    ) {
        // The early returns give a fixed priority: signed out, then loading, then load error, then
        // a missing status. Each of them hides everything below it, including the close button.
        if (session == null) {
            Text(
                "内测按账号开通，需要先登录云端账号。登录只是换取一枚内测授权，票根仍保存在本机。",
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
            Spacer(Modifier.height(16.dp))
            JddButton("去登录", onClick = onNeedLogin, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            return@Column
        }
        if (loading.value) {
            Text("正在读取内测状态…", color = colors.text2, style = Jdd.type.bodySm)
            return@Column
        }
        loadError.value?.let { errText ->
            Text(errText, color = colors.danger, style = Jdd.type.bodySm)
            Spacer(Modifier.height(12.dp))
            JddButton(
                "重试",
                onClick = { retryCount.value = retryCount.value + 1 },
                modifier = Modifier.fillMaxWidth(),
                variant = ButtonVariant.Secondary,
            )
            Spacer(Modifier.height(4.dp))
            return@Column
        }
        // Until a status has been stored, for instance on the first frame before the effect sets
        // loading, the column renders nothing at all.
        val current = status.value ?: return@Column
        // Either granted or a "beta" channel overrides appStatus. For example, granted = false,
        // channel = "beta", appStatus = "rejected" still shows "已开通内测".
        val satisfied = current.granted || current.channel == "beta"
        val (statusText, statusColor) = if (satisfied) {
            "已开通内测" to colors.blueDeep
        } else {
            when (current.appStatus) {
                "pending" -> "审核中" to colors.orangeInk
                "approved" -> "已通过审核" to colors.blueDeep
                "rejected", "revoked" -> "未通过" to colors.danger
                else -> "未申请" to colors.text3
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(statusText, color = statusColor, style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold))
            }
            Spacer(Modifier.width(8.dp))
            Text(
                current.betaVersionName?.let { "内测版本 $it" } ?: "当前为正式通道",
                color = colors.text2,
                style = Jdd.type.bodySm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This notice is added whatever the application status is, whenever the server reports no
        // beta build.
        if (!current.hasBeta) {
            Spacer(Modifier.height(12.dp))
            Text(
                "当前没有可用的内测版本，正式版 V$versionName 已是最新。",
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
        }
        // The review note is shown only for a rejection; a note attached to "revoked" or any other
        // status is not displayed.
        if (current.appStatus == "rejected" && current.reviewNote != null) {
            Spacer(Modifier.height(12.dp))
            Text("审核备注：${current.reviewNote}", color = colors.text2, style = Jdd.type.bodySm)
        }
        if (current.canApply) {
            Spacer(Modifier.height(16.dp))
            SectionLabel("申请用途")
            Spacer(Modifier.height(8.dp))
            // Input is cut to its first 500 characters on every change, so pasting longer text
            // keeps only the first 500.
            SheetField(
                reason.value,
                "想在内测里验证什么？常用哪类票根？",
                { v -> reason.value = v.take(500) },
                84.dp,
            )
            Spacer(Modifier.height(14.dp))
            SectionLabel("接收通知的邮箱（可选）")
            Spacer(Modifier.height(8.dp))
            // The email is trimmed and capped at 120 characters on every keystroke, so leading and
            // trailing spaces never reach the stored value.
            SheetField(
                email.value,
                "name@example.com",
                { v -> email.value = v.trim().take(120) },
                44.dp,
            )
            Spacer(Modifier.height(12.dp))
            CheckRow(
                followTikTok.value,
                "我的抖音已关注TraceDot",
                { followTikTok.value = !followTikTok.value },
            )
            Spacer(Modifier.height(4.dp))
            CheckRow(
                subscribed.value,
                "审核结果同时发到上面的邮箱",
                { subscribed.value = !subscribed.value },
            )
            applyError.value?.let { errText ->
                Spacer(Modifier.height(10.dp))
                Text(errText, color = colors.danger, style = Jdd.type.bodySm)
            }
            Spacer(Modifier.height(16.dp))
            // The lambda is remembered per scope, session, status and context. It reads
            // reason.value and email.value only when clicked, so it submits the latest text even
            // though the text fields are not keys. The submitting flag is set before launching,
            // and the button stays disabled until the submit call clears it.
            val submit = remember<() -> Unit>(scope, session, current, context) {
                {
                    submitting.value = true
                    applyError.value = null
                    scope.launch(Dispatchers.Main) {
                        submitBetaApplication(
                            session,
                            reason.value.trim(),
                            email.value,
                            followTikTok,
                            subscribed,
                            current,
                            context,
                            status,
                            applyError,
                            submitting,
                        )
                    }
                }
            }
            JddButton(
                "提交申请",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value && reason.value.isNotBlank(),
                loading = submitting.value,
            )
        } else {
            // When applying is not allowed, the explanation comes from blockedReason, with
            // appStatus used as a fallback inside blockedText.
            Spacer(Modifier.height(12.dp))
            Text(
                blockedText(current.blockedReason, current),
                color = colors.text2,
                style = Jdd.type.bodySm,
            )
        }
        Spacer(Modifier.height(14.dp))
        JddButton("关闭", onClick = onDone, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Quiet)
        Spacer(Modifier.height(4.dp))
    }
}

/** 按不可申请原因给出文案。 */
private fun blockedText(reason: String?, s: BetaStatus): String = when (reason) {
    "granted" -> "你已拥有当前版本的内测权限，无需重复申请。"
    "applied" -> "当前版本已提交过申请，新版本发布后可再次申请。"
    "pending" -> "申请已提交，正在等待审核。"
    "no_beta" -> "当前没有可用的内测版本。"
    else -> if (s.appStatus != null) "当前版本已提交过申请。" else "暂不可申请，请稍后再试。"
}

/**
 * The whole row, not just the box, toggles the value, and the caller owns the state.
 */
@Composable
private fun CheckRow(
    checked: Boolean,
    label: String,
    onToggle: () -> Unit,
) {
    val c = Jdd.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(19.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (checked) c.blueDeep else c.surface)
                .border(1.dp, if (checked) c.blueDeep else c.line2, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon is drawn only when checked; an unchecked box is left as an empty
            // outlined square.
            if (checked) {
                Icon(Lucide.check, null, Modifier.size(13.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(9.dp))
        Text(label, color = c.text2, style = Jdd.type.bodySm)
    }
}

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
    // The placeholder and the text field are stacked in the same Box, so the placeholder sits
    // underneath where typing starts and disappears once the value is non-empty.
    val colors = Jdd.colors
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
        // The field has no line limit. Callers set only the minimum height, 84 dp for the purpose
        // and 44 dp for the email, and heightIn lets the box grow with the text.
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
    state.value = value
}

private fun getStringField(state: State<String>) = state.value

private fun getIntField1(state: State<Int>) = state.value

private fun getIntField2(state: State<Int>) = state.value

// ── Beta申请 sheet ──────────────────────────────────────────────────────────

private fun setBetaStatus(state: MutableState<BetaStatus>, value: BetaStatus) {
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

/**
 * Suspend wrappers around the store setters, launched from the appearance handlers.
 */
private suspend fun applyTheme(store: SettingsStore, theme: String) {
    store.setTheme(theme)
}

private suspend fun applyFontScale(store: SettingsStore, value: String) {
    // The string keys come from the font OptionRow, so they are integer literals such as "112" and
    // parse with toInt.
    store.setFontScale(value.toInt())
}

private suspend fun applyUiScale(store: SettingsStore, rounded: Int) {
    store.setUiScale(rounded)
}

private suspend fun submitBetaApplication(
    session: CloudSession, purpose: String, mail: String, douyin: MutableState<Boolean>, consentMail: MutableState<Boolean>, status: BetaStatus, context: Context, statusState: MutableState<BetaStatus?>, submitError: MutableState<String?>, submitting: MutableState<Boolean>
) {
    // runCatching sends any exception from betaApply to onFailure, so a failed submit shows the
    // message, or the fallback text, under the form instead of crashing. The fixed platform string
    // "android" is passed alongside the two checkbox values and the email. On success, the local
    // copy sets canApply = false and keeps blockedReason, which moves the sheet to its blocked
    // text; a null blockedReason with appStatus "pending" shows "当前版本已提交过申请。".
    runCatching {
        CloudApi.betaApply(
            session.token,
            purpose,
            "android",
            douyin.value,
            consentMail.value,
            mail,
        )
    }.onSuccess {
        // Mark the application as pending locally until the server reviews it
        statusState.value = status.copy(canApply = false, appStatus = "pending", betaVersionName = status.betaVersionName)
        Toast.makeText(context, "申请已提交，审核结果会按你的选择通知", Toast.LENGTH_SHORT).show()
    }.onFailure {
        submitError.value = it.message ?: "提交失败，请稍后重试"
    }
    // submitting is cleared after both outcomes, which re-enables the button and ends its loading
    // state.
    submitting.value = false
}
