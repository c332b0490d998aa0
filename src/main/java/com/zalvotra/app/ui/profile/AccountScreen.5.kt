/*
 * Draws the account route as one of two layouts, picked on each composition by whether loginStatus
 * contains the substring "成功". When it does, AccountScreen passes the profile state, actions,
 * plans and the five navigation callbacks straight to AccountPanel. Otherwise it builds a sign-in
 * form whose only local state is the remembered AuthTab choice, with a primary button wired to
 * actions.login. Quick-login icons come from authProviderItems, and their clicks go through
 * handleAuthProvider, which gates Google on BuildConfig.ENABLE_GOOGLE_QUICK_LOGIN and ignores
 * WeChat. Four previews cover both layouts, the provider row and the logo on its own.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvotra.app.BuildConfig
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddTheme
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.jddShadow

/**
 * 两态复用同一路由：
 * - Auth: 账号登录页 + Google / WeChat 快捷登录。
 * - Profile / Signed-in: AccountPanel 个人中心。
 */
@Composable
fun AccountScreen(
    loginStatus: String,
    state: ProfileState,
    actions: ContentActions,
    plans: List<PlanCardModel>,
    onManagePlans: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenCloudPhones: () -> Unit,
    onOpenKeys: () -> Unit,
    onOpenTopup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tab choice is held with remember, so it lasts across recompositions but starts at LOGIN
    // again once the screen leaves composition. Only the sign-in layout reads it, for the tab
    // highlight and the button label.
    var authTab by remember { mutableStateOf(AuthTab.LOGIN) }
    // This is a substring test, not equality. The profile preview's "邮箱登录成功" matches and shows the
    // panel, while the auth preview's "登录" does not and falls through to the form.
    val isProfile = loginStatus.contains("成功")

    if (isProfile) {
        Raised(modifier.fillMaxSize()) {
            // The key is advKey, or uid when advKey is empty or whitespace only, so an account
            // without an advKey still gets a key of its own. The sign-in branch passes the
            // constant 0 instead.
            Demo.Phone(Modifier.fillMaxSize(), key = state.account.advKey.ifBlank { state.account.uid }) {
                AccountPanel(
                    state = state,
                    actions = actions,
                    plans = plans,
                    modifier = Modifier.fillMaxSize(),
                    onManagePlans = onManagePlans,
                    onManageContacts = onOpenContacts,
                    onManageCloudPhones = onOpenCloudPhones,
                    onManageKeys = onOpenKeys,
                    onTopup = onOpenTopup,
                )
            }
        }
        // Returning early keeps the sign-in tree below from being emitted alongside the panel.
        return
    }

    // Read once here and used only for the tab track background; the rest of the form takes its
    // colours from Aura.
    val colors = Jdd.colors

    Raised(modifier.fillMaxSize()) {
        Demo.ArcSurfaceBleed(Modifier.fillMaxSize()) {
            Demo.Phone(Modifier.fillMaxSize(), key = 0) {
                Box(Modifier.fillMaxSize().background(Aura.Cream)) {
                    AuroraBackdrop()
                    Column(
                        Modifier.fillMaxSize().responsivePhoneContent().padding(horizontal = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(60.dp))
                        // A 62dp tile with 18dp corners. The second background lays a 22% white
                        // layer over the Aura.Grad fill, lightening it.
                        Box(
                            Modifier.size(62.dp).clip(RoundedCornerShape(18.dp))
                                .background(Aura.Grad).background(Color.White.copy(alpha = 0.22f)),
                            contentAlignment = Alignment.Center,
                        ) { Text("集", color = Aura.Blue, style = Jdd.type.h1, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.height(10.dp))
                        Text("集点点 · 云手机", style = Jdd.type.h3, color = Aura.Text, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                                .background(colors.surface3).padding(3.dp),
                        ) {
                            // Each AuthTab entry gets one equal-width segment, in declaration
                            // order, so LOGIN sits on the left and REGISTER on the right; adding
                            // an entry adds a segment. A tap writes authTab, which recomposes
                            // every segment and the button label.
                            AuthTab.entries.forEach { tab ->
                                val on = authTab == tab
                                // The selected segment gets a 1dp shadow, the Cream fill and blue
                                // semibold text. The others stay transparent, with normal-weight
                                // Text3 text.
                                Box(
                                    Modifier.weight(1f).clickable { authTab = tab }
                                        .clip(RoundedCornerShape(7.dp))
                                        .shadow(if (on) 1.dp else 0.dp, RoundedCornerShape(7.dp))
                                        .background(if (on) Aura.Cream else Color.Transparent)
                                        .padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        tab.label,
                                        style = Jdd.type.body,
                                        color = if (on) Aura.Blue else Aura.Text3,
                                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))

                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Two fixed 44dp rows, spaced 10dp apart by the column, each showing
                            // its hint string in Text3.
                            listOf("邮箱或手机号", "密码").forEach { ph ->
                                Box(
                                    Modifier.fillMaxWidth().height(44.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(Aura.Card)
                                        .border(0.5.dp, Aura.Line, RoundedCornerShape(10.dp))
                                        .padding(horizontal = 12.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(ph, style = Jdd.type.body, color = Aura.Text3)
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))

                        // A full-width 44dp button whose label switches between the login and
                        // register text as authTab changes.
                        Box(
                            Modifier.fillMaxWidth().height(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Aura.Grad)
                                .shadow(10.dp, RoundedCornerShape(10.dp))
                                .clickable(onClick = actions.login),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (authTab == AuthTab.LOGIN) "登录" else "注册",
                                style = Jdd.type.body,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }

                        Spacer(Modifier.height(16.dp))
                        // Both 0.5dp lines have weight 1f, so they split the width left over after
                        // the separator text evenly, which keeps the text centred.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f).height(0.5.dp).background(Aura.Line))
                            Text(
                                "  或  ",
                                style = Jdd.type.micro,
                                color = Aura.Text3,
                            )
                            Box(Modifier.weight(1f).height(0.5.dp).background(Aura.Line))
                        }
                        Spacer(Modifier.height(14.dp))

                        Text("快捷登录", style = Jdd.type.caption, color = Aura.Text3)
                        Spacer(Modifier.height(10.dp))
                        // Each icon has weight 1f, so with two providers and one 12dp gap, each
                        // gets half of the width that remains after the gap.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Every click goes through handleAuthProvider. The icon's clickable is
                            // disabled when its item is marked disabled, so a disabled provider's
                            // lambda never runs.
                            authProviderItems().forEach { provider ->
                                AuthProviderIcon(
                                    provider = provider,
                                    modifier = Modifier.weight(1f),
                                    onClick = { handleAuthProvider(provider.provider, actions) },
                                )
                            }
                        }

                        // The weighted spacer takes all the leftover height of the full-size
                        // column, which pins the footer text and the 21dp bottom gap to the bottom
                        // edge.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "登录 / 注册 / 快捷登录后进入工作台",
                            style = Jdd.type.micro,
                            color = Aura.Text3,
                        )
                        Spacer(Modifier.height(21.dp))
                    }
                }
            }
        }
    }
}

/**
 * Labels feed the segmented tab row, and the entry order sets the segment order.
 */
private enum class AuthTab(val label: String) {
    LOGIN("登录"),
    REGISTER("注册"),
}

/**
 * label is the caption under each quick-login icon. Both handleAuthProvider and AuthProviderIcon
 * match the entries exhaustively, so a new provider needs a branch in both when expressions.
 */
private enum class AuthProvider(val label: String) {
    Google("Google"),
    WeChat("微信"),
}

/**
 * disabled drives both the icon's clickable state and its caption colour in AuthProviderIcon.
 */
private data class AuthProviderItem(
    val provider: AuthProvider,
    val disabled: Boolean,
)

/**
 * Worked case: with the build flag false, Google gets disabled = true and WeChat is disabled
 * regardless, so no icon responds to taps. The icon preview passes enableGoogle = true to show an
 * enabled Google item. List order is the on-screen order from left to right.
 */
private fun authProviderItems(enableGoogle: Boolean = BuildConfig.ENABLE_GOOGLE_QUICK_LOGIN) = listOf(
    AuthProviderItem(AuthProvider.Google, disabled = !enableGoogle),
    AuthProviderItem(AuthProvider.WeChat, disabled = true),
)

/**
 * The Google branch checks the build flag again rather than the item's disabled field, so with the
 * flag off a call here does nothing even if the item was built enabled. The WeChat branch does
 * nothing.
 */
private fun handleAuthProvider(provider: AuthProvider, actions: ContentActions) {
    when (provider) {
        AuthProvider.Google -> if (BuildConfig.ENABLE_GOOGLE_QUICK_LOGIN) actions.googleLogin()
        AuthProvider.WeChat -> Unit
    }
}

@Composable
private fun AuthProviderIcon(provider: AuthProviderItem, modifier: Modifier, onClick: () -> Unit) {
    // Only the clickable state and the caption colour react to disabled; the circle and the mark
    // look the same either way.
    Column(
        modifier = modifier.clickable(enabled = !provider.disabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 48dp circle with a 0.5dp hairline border, holding the provider mark.
        Box(
            Modifier.size(48.dp)
                .clip(CircleShape)
                .background(Aura.Card)
                .border(0.5.dp, Aura.Line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            when (provider.provider) {
                AuthProvider.Google -> GoogleLogoMark()
                AuthProvider.WeChat -> Svg("wechat", Modifier.size(23.dp), color = Aura.Green, stroke = 2.1f)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Enabled providers use Text2 for the caption, and disabled ones use the fainter Text3.
        Text(
            provider.provider.label,
            style = Jdd.type.micro,
            color = if (provider.disabled) Aura.Text3 else Aura.Text2,
        )
    }
}

@Composable
private fun GoogleLogoMark() {
    // Compose measures arc angles clockwise from three o'clock, so 90 is six o'clock and 270 is
    // twelve.
    androidx.compose.foundation.Canvas(Modifier.size(26.dp)) {
        // The first arc spans -45 to 180 degrees. The arcs drawn after it paint over 0 to 90 and
        // 90 to 180, so only its -45 to 0 stretch stays visible in this colour. Nothing covers 270
        // to 315, which leaves the ring open between twelve o'clock and the upper right.
        // Reordering these calls changes which colour shows where arcs overlap.
        drawArc(Color(0xFF4285F4), startAngle = -45f, sweepAngle = 225f, useCenter = false, style = Stroke(width = 4.2f))
        // Covers 180 to 270, the upper-left quarter from nine to twelve o'clock.
        drawArc(Color(0xFFEA4335), startAngle = 180f, sweepAngle = 90f, useCenter = false, style = Stroke(width = 4.2f))
        // Covers 90 to 180, the lower-left quarter from six to nine o'clock.
        drawArc(Color(0xFFFBBC04), startAngle = 90f, sweepAngle = 90f, useCenter = false, style = Stroke(width = 4.2f))
        // Covers 0 to 90, the lower-right quarter from three to six o'clock.
        drawArc(Color(0xFF34A853), startAngle = 0f, sweepAngle = 90f, useCenter = false, style = Stroke(width = 4.2f))
        // A horizontal bar at half height, from 44% to 82% of the width, in the first arc's
        // colour. Stroke widths here are raw pixels, not dp, so the strokes look relatively
        // thinner as the 26dp canvas grows on denser screens.
        drawLine(
            color = Color(0xFF4285F4),
            start = androidx.compose.ui.geometry.Offset(size.width * 0.44f, size.height * 0.50f),
            end = androidx.compose.ui.geometry.Offset(size.width * 0.82f, size.height * 0.50f),
            strokeWidth = 4.2f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
    }
}

/**
 * Shows the sign-in layout at a 390 by 780 dp phone size, with preview data and empty callbacks.
 */
@Preview(name = "AccountScreen · auth", widthDp = 390, heightDp = 780, backgroundColor = 0xfffaf6ee)
@Composable
private fun AccountScreenAuthPreview() {
    JddTheme {
        AccountScreen(
            loginStatus = "登录",
            state = previewProfileState(),
            actions = previewContentActions(),
            plans = preview().plans,
            onManagePlans = {},
            onOpenContacts = {},
            onOpenCloudPhones = {},
            onOpenKeys = {},
            onOpenTopup = {},
        )
    }
}

/**
 * Uses the same inputs except the status text, which selects the panel branch.
 */
@Preview(name = "AccountScreen · profile", widthDp = 390, heightDp = 780)
@Composable
private fun AccountScreenProfilePreview() {
    JddTheme {
        AccountScreen(
            loginStatus = "邮箱登录成功",
            state = previewProfileState(),
            actions = previewContentActions(),
            plans = preview().plans,
            onManagePlans = {},
            onOpenContacts = {},
            onOpenCloudPhones = {},
            onOpenKeys = {},
            onOpenTopup = {},
        )
    }
}

/**
 * Forces enableGoogle = true so an enabled and a disabled item appear side by side; the click
 * handlers are empty.
 */
@Preview(name = "AuthProviderIcon", widthDp = 160, heightDp = 100, backgroundColor = 0xffffffff)
@Composable
private fun AuthProviderIconPreview() {
    JddTheme {
        Row(
            Modifier.fillMaxSize().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            authProviderItems(enableGoogle = true).forEach { item ->
                AuthProviderIcon(
                    provider = item,
                    modifier = Modifier.weight(1f),
                    onClick = {},
                )
            }
        }
    }
}

/**
 * Shows the logo alone on its 26dp canvas, for checking how the arcs overlap.
 */
@Preview(name = "GoogleLogoMark", widthDp = 80, heightDp = 80, backgroundColor = 0xffffffff)
@Composable
private fun GoogleLogoMarkPreview() {
    JddTheme {
        GoogleLogoMark()
    }
}
