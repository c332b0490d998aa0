/*
 * Renders the in-app message inbox list and a single-message detail view, both reading the shared
 * MessageCenter state flow. On entry, the list screen loads cached messages for the session's
 * token and then refreshes from the cloud. It then shows one of these: an offline banner, a
 * loading placeholder, a signed-out, error or empty state, or the inbox rows. Tapping a row hands
 * the message id to the caller. The detail screen looks that id up in the same state and marks the
 * message read when its readAt is null. Helpers build the header subtitle, format timestamps and
 * open a message's link through an ACTION_VIEW intent.
 */
package com.zalvotra.app.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.data.CloudMessage
import com.zalvotra.app.data.CloudSession
import com.zalvotra.app.data.InboxState
import com.zalvotra.app.data.MessageCenter
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddEmptyState
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 消息中心列表页。
 *
 * 未读消息左侧蓝色实心小圆点，已读无点。点击 → onOpen(messageId) 进详情页。
 *
 * 数据来自 MessageCenter 单例。进入时先载入本地缓存再拉一次云端；
 * 拉取失败但有旧内容时，顶部显示「离线内容」横幅。
 */
@Composable
fun MessageCenterScreen(
    session: CloudSession?,
    onBack: () -> Unit,
    onOpen: (messageId: String) -> Unit,
) {
    val colors = Jdd.colors
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes this screen on every emission of MessageCenter.state. The detail
    // screen reads the same flow, so a change it causes in the shared state also reaches this
    // list.
    val state by MessageCenter.state.collectAsState()

    // session token 变化时先载入本地缓存，再拉一次云端列表。
    LaunchedEffect(session?.token) {
        // The cache is loaded only when tokenOf returns a non-null token, while refresh runs
        // either way. When the token changes, the effect restarts and the old run is cancelled, so
        // a sign-in or sign-out triggers a fresh load.
        MessageCenter.tokenOf(context, session)?.let { MessageCenter.loadCache(context, it) }
        MessageCenter.refresh(context, session)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        HubHead(title = "站内消息", sub = headSub(state), onBack = onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
            // 离线横幅（失败但有旧内容）
            if (state.error != null && state.messages.isNotEmpty()) {
                item {
                    OfflineBar(
                        text = "离线内容 · " + state.error,
                        onRetry = { scope.launch { MessageCenter.refresh(context, session) } },
                    )
                }
            }

            // 首次加载且无任何数据：占位提示
            if (state.loading && state.messages.isEmpty()) {
                item {
                    Text(
                        "正在同步消息…",
                        color = colors.text3,
                        style = Jdd.type.bodySm,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 22.dp, vertical = 48.dp),
                    )
                }
            } else if (state.messages.isEmpty()) {
                // 空态分流：未登录 / 错误 / 空收件箱
                when {
                    // signedOut is checked before error, so a signed-out user sees the sign-in
                    // prompt even when an error is also set.
                    state.signedOut -> item { SignedOutState() }
                    state.error != null -> item {
                        JddEmptyState(
                            icon = Lucide.mail,
                            title = "暂时连不上云端",
                            description = state.error ?: "请检查网络后重试",
                            action = {
                                JddButton(
                                    text = "重试",
                                    onClick = { scope.launch { MessageCenter.refresh(context, session) } },
                                    variant = ButtonVariant.Secondary,
                                )
                            },
                        )
                    }
                    else -> item { EmptyInboxState() }
                }
            } else {
                item {
                    // The whole inbox is composed inside one LazyColumn item, so the rows are laid
                    // out together rather than lazily one per item.
                    ProfileGroup(title = "收件箱", en = "INBOX") {
                        state.messages.forEach { msg ->
                            MessageRow(
                                msg = msg,
                                onClick = { onOpen(msg.id) },
                            )
                        }
                    }
                }
            }
            // The footer is appended after every branch, including the placeholder and the empty
            // states.
            item { InboxFooter() }
        }
    }
}

/**
 * Shows an info icon, then the error text, which takes the remaining width and is cut to two
 * lines, then a tappable retry label. The label calls the caller's onRetry, which relaunches
 * refresh.
 */
@Composable
private fun OfflineBar(
    text: String,
    onRetry: () -> Unit,
) {
    val colors = Jdd.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 4.dp, end = 22.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.info, null, modifier = Modifier.size(14.dp), tint = colors.text3)
        Spacer(Modifier.width(7.dp))
        Text(
            text,
            style = Jdd.type.caption,
            color = colors.text3,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // clickable comes before padding in the modifier chain, so the padded area is also part of
        // the tap target.
        Text(
            "重试",
            style = Jdd.type.caption.copy(letterSpacing = 0.6.sp),
            color = colors.blueDeep,
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(start = 10.dp, top = 4.dp, bottom = 4.dp),
        )
    }
}

@Composable
private fun MessageRow(
    msg: CloudMessage,
    onClick: () -> Unit,
) {
    val colors = Jdd.colors
    // Unread status comes only from readAt being null; no other field is consulted.
    val unread = msg.readAt == null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 14.dp, end = 15.dp, bottom = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 未读蓝点 / 已读空位（保证标题左对齐，避免行间错位）
        Box(
            modifier = Modifier
                .padding(top = 7.dp)
                .size(7.dp)
                .clip(CircleShape)
                .background(if (unread) colors.blue else Color.Transparent),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread titles use the primary text color and read titles the dimmer text2,
                // alongside the blue dot.
                Text(
                    msg.title,
                    color = if (unread) colors.text else colors.text2,
                    style = Jdd.type.cardTitle,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // The time text has no weight, so it keeps its full width and the weighted title
                // is the one that gets ellipsized when space runs out.
                Text(
                    fmtMessageTime(msg.createdAt),
                    color = colors.text3,
                    style = Jdd.type.caption,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                msg.body,
                color = colors.text2,
                style = Jdd.type.bodySm,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            Lucide.chevronRight,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 4.dp)
                .size(13.dp),
            tint = colors.text3,
        )
    }
}

/**
 * 消息详情页（进入时自动标已读）。
 */
@Composable
fun MessageDetailScreen(
    messageId: String,
    session: CloudSession?,
    onBack: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val state by MessageCenter.state.collectAsState()
    // Recomputed whenever the message list or the id changes. It is null while the id is absent
    // from the current list, for example before the cache has loaded.
    val msg = remember(state.messages, messageId) {
        state.messages.firstOrNull { it.id == messageId }
    }
    val colors = Jdd.colors

    // 进入详情页时，消息未读则标为已读
    // Keyed on whether the message is found, not on its readAt: markRead's own read mark would
    // otherwise restart this effect and cancel markRead before the server answers.
    LaunchedEffect(messageId, msg != null) {
        // Because the key is msg != null, the effect reruns when the message first appears. For
        // example, if the detail opens before the cache loads, msg is null and nothing happens;
        // once the list fills in, the key flips to true and markRead runs.
        if (msg != null && msg.readAt == null) {
            MessageCenter.markRead(context, session, messageId)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        HubHead(title = "消息详情", sub = "SYSTEM NOTICE", onBack = onBack)
        // When the id is not found, only the header and this empty state render, and return@Column
        // leaves the outer content lambda early.
        if (msg == null) {
            // 找不到该消息：显示空态
            JddEmptyState(
                icon = Lucide.mail,
                title = "消息不存在或已失效",
                description = "可能已被管理员撤回，返回列表刷新试试",
            )
            return@Column
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, top = 6.dp, end = 22.dp, bottom = 36.dp),
        ) {
            Text(
                msg.title,
                style = Jdd.type.detailTitle,
                color = colors.text,
            )
            Spacer(Modifier.height(8.dp))
            // Example: with expiresAt null the line ends with " · 长期有效". Otherwise it appends the
            // expiry as a date only, via fmtMessageDate.
            Text(
                "发布于 " + fmtMessageTime(msg.createdAt) +
                    (msg.expiresAt?.let { " · 有效期至 " + fmtMessageDate(it) } ?: " · 长期有效"),
                style = Jdd.type.caption.copy(letterSpacing = 0.4.sp),
                color = colors.text3,
            )
            Spacer(Modifier.height(14.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surface)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                Text(
                    msg.body,
                    color = colors.text,
                    style = Jdd.type.body.copy(lineHeight = 24.sp),
                )
            }
            // 外链按钮（linkUrl 非空白时显示）
            msg.linkUrl?.let { url ->
                if (url.isNotBlank()) {
                    // The spacer sits inside the blank check, so no gap is left when there is no
                    // usable link.
                    Spacer(Modifier.height(16.dp))
                    JddButton(
                        text = "打开链接",
                        onClick = { openLink(context, url) },
                        icon = Lucide.externalLink,
                        variant = ButtonVariant.Secondary,
                    )
                }
            }
            Spacer(Modifier.height(26.dp))
            ProfileFoot(first = "TraceDot · 系统消息", second = null)
        }
    }
}

/**
 * 用 Intent.ACTION_VIEW 打开链接；打开失败时提示没有可用的应用。
 */
private fun openLink(context: Context, url: String) {
    // runCatching wraps both the parse and startActivity. Any exception thrown there, such as no
    // activity handling the URI, leads to the toast instead of a crash.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(context, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show()
    }
}

// ---------------------------------------------------------------------------
// 副文案 / 格式化工具
// ---------------------------------------------------------------------------

/** Hub 副标题：区分未登录 / 加载中 / 离线缓存 / 在线未读 4 态。 */
private fun headSub(inbox: InboxState): String = when {
    // The branches are tested in order. For example, offline set with a null error falls through
    // to the unread count, and loading with cached rows also shows the count rather than the
    // syncing text.
    inbox.signedOut -> "登录或激活后接收系统通知"
    inbox.loading && inbox.messages.isEmpty() -> "正在同步…"
    inbox.offline && inbox.error != null -> "系统通知 · 离线内容"
    else -> "系统通知 · 未读 ${inbox.unread}"
}

/** 时间格式：今年内 MM-dd HH:mm，跨年 yyyy-MM-dd。 */
private fun fmtMessageTime(ms: Long): String {
    // Non-positive timestamps yield an empty string, so the row or detail line shows no time at
    // all.
    if (ms <= 0) return ""
    val d = Date(ms)
    val now = Date()
    // The year is compared by formatting both dates with "yyyy" in the default locale and time
    // zone. A message from a previous year therefore shows "yyyy-MM-dd" and drops the hour and
    // minute. New formatter instances are made on each call, so no formatter state is shared.
    val yearSame =
        SimpleDateFormat("yyyy", Locale.getDefault()).format(d) ==
            SimpleDateFormat("yyyy", Locale.getDefault()).format(now)
    val pattern = if (yearSame) "MM-dd HH:mm" else "yyyy-MM-dd"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(d)
}

/**
 * Gives a date without time, used for the expiry part of the detail header; non-positive values
 * give an empty string.
 */
private fun fmtMessageDate(ms: Long): String {
    if (ms <= 0) return ""
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))
}

// ---------------------------------------------------------------------------
// 空态与页脚
// ---------------------------------------------------------------------------

/** 未登录：收件箱按账号下发，登录后才有内容。 */
@Composable
private fun SignedOutState() {
    // Selected by the list only when the message list is empty and signedOut is true, ahead of any
    // error.
    JddEmptyState(
        icon = Lucide.mail,
        title = "登录后接收系统通知",
        description = "站内消息按账号下发；登录或激活后会在这里显示。",
    )
}

/** 已登录但收件箱为空。 */
@Composable
private fun EmptyInboxState() {
    // Reached when the list is empty, the user is not signed out and no error is set.
    JddEmptyState(
        icon = Lucide.mail,
        title = "暂无消息",
        description = "有新的系统通知时会显示在这里。",
    )
}

/** 列表页脚。 */
@Composable
private fun InboxFooter() {
    // The spacer separates the footer from whatever branch rendered above it. Unlike the detail
    // screen, which passes null, the footer adds a second line.
    Spacer(Modifier.height(18.dp))
    ProfileFoot(first = "TraceDot · 系统消息", second = "过期的消息会自动隐藏")
}
