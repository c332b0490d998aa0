/*
 * Renders the body of a settings bottom sheet chosen by a string key, and maps those keys to sheet
 * titles. SettingsSheetContent switches on the key. Some keys hand off to separate sheet
 * composables, passing the session and callbacks through. Others build the content inline from
 * static text and a confirm button that calls onClose. The update branch uses the result of
 * UpdateLauncher.current() to decide its title, text and button action. sheetTitle is a separate
 * lookup keyed by the same strings, so a new sheet key needs a branch in both to get its own title
 * and body.
 */
package com.zalvotra.app.ui.profile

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd


/**
 * Builds one sheet body per call, with sheet as the selector. The sheet key is matched exactly and
 * is case-sensitive, so a key no branch names falls to the final else, which shows only a confirm
 * button.
 */
@Composable
private fun SettingsSheetContent(
    sheet: String,
    session: CloudSession?,
    versionName: String,
    onOpenAccount: () -> Unit,
    onClose: () -> Unit,
) {
    // Read once and shared by every inline branch, so all text and button labels use the same
    // palette.
    val colors = Jdd.colors
    // Only the update branch uses this, as the Context for its Toast.
    val context = LocalContext.current
    // Evaluated on every composition whatever the key, although only the "update" branch reads it.
    // A null result switches that branch to its "up to date" wording and to closing the sheet on
    // click.
    val info = UpdateLauncher.current()
    // Rendered ahead of the body only for the "appearance" sheet key.
    if (sheet == "appearance") TypeScaleSheet()
    // "account" and "logout" render the same AccountSheetBody with the same arguments.
    // "appearance" shows TypeScaleSheet from the check above, followed by AppearanceSettingsPanel
    // here, so that sheet stacks two bodies.
    when (sheet) {
        "account" -> AccountSheetBody(session, onOpenAccount, onClose)
        "datascope" -> DataScopeCard(onClose)
        "beta" -> BetaApplySheet(onClose)
        "update" -> {
            // The headline depends only on whether info is null, not on comparing its version with
            // versionName.
            Text(
                    if (info != null) "发现新版本" else "已经是最新版本",
                    style = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            color = colors.ink
                    )
            )
            // The second line appears only when info is non-null. For example, version
            // "1.3.0" with verCode 42 reads "可用：V1.3.0 · 42".
            Text(
                    "当前：V$versionName · 预览版" +
                            (if (info != null)
                                    "\n可用：V${info.version} · ${info.verCode}" else ""),
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 19.sp)
            )
            // The button behaves in two ways. When info is present, the click only shows the
            // changelog and does not call onClose, so the sheet stays open. When info is null, the
            // click is onClose itself. The label follows the same null check.
            Button(
                    onClick = if (info != null) ({
                        // An empty changelog makes the click do nothing visible. For example, info
                        // with changelog "" neither shows a toast nor closes the sheet.
                        if (info.changelog.isNotEmpty()) android.widget.Toast.makeText(
                                context,
                                info.changelog,
                                android.widget.Toast.LENGTH_LONG
                        ).show()
                    }) else onClose,
                    secondModifier = Modifier.fillMaxWidth(),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text(if (info != null) "立即下载" else "好", color = colors.paper) }
        }
        "logout" -> AccountSheetBody(session, onOpenAccount, onClose)
        "privacy" -> {
            // Unlike the other inline branches, the privacy heading uses 17.sp, as the update
            // heading does. Guide, thanks and reminder use 16.sp.
            Text(
                    "隐私与数据 · 透明声明",
                    style = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            color = colors.ink
                    )
            )
            // Static statement text. The bullet lines are joined with "\n" into one Text, so they
            // wrap as a single block with a 21.sp line height.
            Text(
                    "• 你的账本、仅本机：登录并同步到云端；未登录数据仅存本机。\n" +
                            "• 卸载即在本机删除 App 自身数据。\n" +
                            "• 当前没有广告，也没有把数据售卖给第三方。\n" +
                            "• AI Key 仅在需要时填写，并保存在本机。",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 21.sp)
            )
            // Dismiss-only button, the same shape as the one in each static branch below.
            Button(
                    onClick = onClose,
                    secondModifier = Modifier.fillMaxWidth(),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text("好", color = colors.paper) }
        }
        "about" -> {
            // Interpolates versionName directly, so the title reads the same value shown in the
            // update sheet's "当前" line.
            Text(
                    "关于TraceDot · 当前 $versionName",
                    style = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            color = colors.ink
                    )
            )
            // The bold 13.sp styling in ink sets this block apart as a lead paragraph, while the
            // following ink2 blocks act as body text. The strings are joined at compile time and
            // carry no runtime data.
            Text(
                    "TraceDot（票根）是一本本机优先的旅行账本：你只想记下「那里花了多少钱」，它就替你把" +
                    "日期、币种、汇率、凭证图片，整理成一份能对ara抵达的旅行档案。\n" +
                            "• 抵达记录：票根、机票与酒店",
                    style = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = colors.ink
                    )
            )
            Text(
                    "抵达记录" +
                            "\n在中国不可避免跨越海关" +
                            "（换成实际过海关已完成" +
                            "·提供定位点与式样图）",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 21.sp)
            )
            // Alternates with the blocks before and after it, bold ink then regular ink2, to form
            // heading and body pairs.
            Text(
                    "票根 · 好记" +
                            "\n喜欢不用创这标注过梦想" +
                            "几选择为以开始",
                    style = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = colors.ink
                    )
            )
            Text(
                    "® Ticket" + " 好记\n各热的研究",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 21.sp)
            )
            Button(
                    onClick = onClose,
                    secondModifier = Modifier.fillMaxWidth(),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text("好", color = colors.paper) }
        }
        "guide" -> {
            // Guide heading. The following Text lists troubleshooting bullets as one "\n"-joined
            // string.
            Text(
                    "遇到问题",
                    style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = colors.ink)
            )
            Text(
                    "• 记不下：确认已登录或愿意只存本机。\n" +
                            "• 汇率不更新：进设置里『刷新汇率』（需联网）。\n" +
                            "• 车票显示无法识别：看详情里的 warnings（站名/模板），对照原文件修正字段。\n" +
                            "• 重复账单：TraceDot 会自动跳过同一项；若仍异常到票根对比处理。\n" +
                            "• 盘点在地图里纠错：点亮被误判的省/国家可改正记录。",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 21.sp)
            )
            Button(
                    onClick = onClose,
                    secondModifier = Modifier.fillMaxWidth(),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text("好", color = colors.paper) }
        }
        "thanks" -> {
            Text(
                    "致谢",
                    style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = colors.ink)
            )
            // Single static credits line with a 20.sp line height, slightly tighter than the
            // privacy and guide bodies.
            Text(
                    "感谢 Inter、NotoSans SC（Latin/SC）字体，天地图提供地理边界数据支持。",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 20.sp)
            )
            Button(
                    onClick = onClose,
                    secondModifier = Modifier.fillMaxWidth(),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text("好", color = colors.paper) }
        }
        "reminder" -> {
            Text(
                    "提醒与通知",
                    style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = colors.ink)
            )
            Text(
                    "旅行途中每天顺手记一笔，年末才不会对着一堆文件头疼。",
                    style = TextStyle(fontSize = 13.sp, color = colors.ink2, lineHeight = 20.sp)
            )
            // The Row holds a single Text, so SpaceBetween has nothing to spread and the label
            // sits at the start. The end padding keeps room on the right edge.
            Row(
                    modifier = Modifier.fillMaxWidth().padding(end = 10.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
            ) { Text("每日 20:30 记一笔") }
            // Only closes the sheet. Nothing in this branch stores or schedules the time shown
            // above, and the extra top padding separates the button from that Row.
            Button(
                    onClick = {
                        onClose()
                    },
                    secondModifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    secondColors = ButtonSpec.Primary,
                    size = Size.Md
            ) { Text("好", color = colors.paper) }
        }
        "appearance" -> AppearanceSettingsPanel(onDone = onClose)
        else -> Button(
                onClick = onClose,
                secondModifier = Modifier.fillMaxWidth(),
                secondColors = ButtonSpec.Primary,
                size = Size.Md
        ) { Text("好", color = colors.paper) }
    }
}

/**
 * Keys not listed here, such as "account", "guide" and "appearance", get the generic "设置" title.
 * "logout" has its own title even though its body is the same as the one for "account".
 */
private fun sheetTitle(sheet: String): String = when (sheet) {
    "reminder" -> "提醒"
    "beta" -> "申请内测版资格"
    "datascope" -> "数据范围"
    "privacy" -> "隐私与数据"
    "about" -> "关于TraceDot"
    "thanks" -> "致谢"
    "update" -> "检查更新"
    "logout" -> "登出"
    else -> "设置"
}
