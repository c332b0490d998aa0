/*
 * Renders the profile tab as one scrolling column: a summary header, a user card, and grouped
 * entry rows that hand navigation back to the caller through callbacks. Ticket statistics and the
 * review year are derived from `records` and recomputed only when that list changes. The name and
 * avatar come from `SettingsStore` flows, and the message badge comes from the shared
 * `MessageCenter` state, which an effect refreshes whenever the session token changes. Two local
 * flags drive overlays: the AI sheet (its config is loaded lazily on first open) and the avatar
 * editor.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.components.JddIconButton
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.map.fmtKm
import com.zalvotra.app.ui.plan.AiSettingsSheet
import com.zalvotra.app.ui.theme.Jdd
import java.util.Locale

// 我的 tab：用户信息 + 分组入口（消息/智能查询/数据设置）。
@Composable
fun ProfileScreen(
    records: List<com.zalvotra.app.data.TicketRecord>,
    session: com.zalvotra.app.data.CloudSession?,
    onOpenReport: () -> Unit,
    onOpenQuery: () -> Unit,
    onOpenData: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAi: (String) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMessages: () -> Unit,
) {
    val c = Jdd.colors
    val ctx = LocalContext.current
    // Unkeyed `remember` keeps one store instance across recompositions instead of building a new
    // one each frame.
    val store = remember { com.zalvotra.app.data.SettingsStore(ctx) }
    val aiStore = remember { com.zalvotra.app.data.AiConfigStore(ctx) }
    val inbox by com.zalvotra.app.data.MessageCenter.state.collectAsState()
    // 头像名/形象走 SettingsStore。名 = profileName。
    val name by store.profileName.collectAsState(initial = "TraceDot用户")
    val avatar by store.profileAvatar.collectAsState(initial = "0")
    // Stays null until the sheet is first requested, so the config is not read while the screen is
    // merely shown.
    var aiCfg by remember { mutableStateOf<com.zalvotra.app.data.AiSettings?>(null) }
    var openAi by remember { mutableStateOf(false) }
    var openAvatar by remember { mutableStateOf(false) }
    // Keyed on the flag, so this reruns on every open and close. It loads only when opening with
    // no cached config. Dismissal resets `aiCfg` to null, so the next open reads fresh settings.
    LaunchedEffect(openAi) {
        if (openAi && aiCfg == null) aiCfg = aiStore.load()
    }
    // `safeBuild` runs again only when `records` changes, not on every recomposition.
    val stats = remember(records) { com.zalvotra.app.ui.map.MapStatsBuilder.safeBuild(records) }
    // Records whose date yields no year are skipped, and the latest year wins: dates in two
    // different years show the later one. An empty or fully unparseable list falls back to "2026".
    val year = remember(records) { records.mapNotNull { com.zalvotra.app.data.DateText.year(it.date) }.maxOrNull() ?: "2026" }

    // 进"我的"页/登录态变化后同步一次站内消息（拿红点）：先读缓存，再 refresh。
    // 以 session?.token 为 key：签出(null)→登入/重登(新 token) 都重跑 refresh。
    LaunchedEffect(session?.token) {
        // With no token, the cache read is skipped, but `refresh` is still called with the session
        // so signed-out state can be applied.
        val t = com.zalvotra.app.data.MessageCenter.tokenOf(ctx, session)
        if (t != null) com.zalvotra.app.data.MessageCenter.loadCache(ctx, t)
        com.zalvotra.app.data.MessageCenter.refresh(ctx, session)
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 108.dp),
    ) {
        // 顶部大标题
        item {
            Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 14.dp)) {
                Text("我的", style = Jdd.type.pageTitle.copy(letterSpacing = 0.78.sp), color = c.blueDeep)
                Spacer(Modifier.height(8.dp))
                // `stats.spend` passes through `money`, so a total of 12345.6 shows as "¥12,346".
                Text("${stats.total} 张票根 · ${stats.lit} 座城市 · ${fmtKm(stats.km)} 公里 · ¥${money(stats.spend)} 票面合计",
                    style = Jdd.type.bodySm.copy(letterSpacing = 0.2.sp), color = c.text2)
            }
        }
        // 用户卡片：头像可点（打开形象编辑器），编辑按钮进「账号与资料」。
        item {
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(name = name, avatar = avatar, onClick = { openAvatar = true })
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, style = Jdd.type.t2.copy(letterSpacing = 0.3.sp), color = c.text)
                    Spacer(Modifier.height(6.dp))
                    Text(session?.user?.email ?: "未登录 · 本机档案", style = Jdd.type.bodySm.copy(letterSpacing = 0.6.sp), color = c.text2)
                }
                // 编辑图标 → 账号与资料。
                JddIconButton(Lucide.edit, contentDescription = "账号与资料", onClick = onOpenAccount)
            }
        }
        // 分组：消息与通知
        item {
            ProfileGroup(title = "消息与通知", en = "MESSAGES") {
                ProfileRow(
                    icon = Lucide.mail,
                    title = "站内消息",
                    sub = when {
                        // The signed-out case is checked first, so it takes priority over any
                        // unread count left in state.
                        inbox.signedOut -> "登录或激活后接收系统通知"
                        inbox.unread > 0 -> "系统通知 · ${inbox.unread} 条未读"
                        else -> "系统通知 · 暂无未读"
                    },
                    badge = inbox.unread,
                    onClick = onOpenMessages,
                )
            }
        }
        // 分组：智能与查询
        item {
            ProfileGroup(title = "智能与查询", en = "AI · QUERY") {
                ProfileRow(Lucide.sparkles, title = "AI 设置", sub = "供应商 · 模型 · 连接测试",
                    onClick = { openAi = true })
                ProfileRow(Lucide.distance, title = "行程规划", sub = "按收藏偏好生成路线", onClick = { onOpenAi("") })
                ProfileRow(Lucide.trainFront, title = "铁路查询", sub = "按车次号查时刻表与正晚点 · 可存成票根", onClick = onOpenQuery)
                ProfileRow(Lucide.barChart, title = "年度回顾", sub = "$year 年，${stats.total} 张票根", onClick = onOpenReport)
            }
        }
        // 分组：数据与设置
        item {
            ProfileGroup(title = "数据与设置", en = "DATA · SETTINGS") {
                ProfileRow(Lucide.cloud, title = "数据与备份", sub = "导出 · 清除全部", onClick = onOpenData)
                ProfileRow(Lucide.settings, title = "设置与关于", sub = "账号 · 外观字号 · 版本 · 隐私", onClick = onOpenSettings)
            }
        }
        // 底部留白
        item {
            Spacer(Modifier.height(8.dp))
        }
    }
    // Nothing appears between the tap and the end of the load. The sheet composes only once
    // `aiCfg` is non-null.
    if (openAi) {
        aiCfg?.let { AiSettingsSheet(it, onDismiss = { openAi = false; aiCfg = null }) }
    }
    // 形象编辑器。
    AvatarEditorSheet(
        visible = openAvatar, session = session,
        onDismiss = { openAvatar = false },
        onNeedLogin = { openAvatar = false; onOpenAccount() },  // 关形象页 + 进账号与资料
    )
}

/**
 * `Math.round` on a `Double` rounds half up to a `Long`. For example, 999.4 becomes "999", while
 * 999.6 rounds to 1000 and becomes "1,000". `Locale.US` keeps the comma as the grouping separator
 * whatever the device locale. Values below 1000, including all negatives, skip grouping, so -1500
 * prints as "-1500".
 */
private fun money(v: Double): String {
    val r = Math.round(v)
    return if (r >= 1000) String.format(Locale.US, "%,d", r) else r.toString()
}
