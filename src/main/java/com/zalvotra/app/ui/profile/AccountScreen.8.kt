/*
 * A stateless sign-in card: every field value, message and the loading flag come from the caller,
 * and each edit or button press goes back out through a callback, so the card holds no state of
 * its own. The tab picks one of three layouts. The email, password and password2 values and their
 * callbacks are shared between the layouts, so text typed on one tab is still there after
 * switching. The success banner appears only on the login and recovery layouts, and loading only
 * changes button labels and is forwarded to the primary button.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp


// Login, register and recovery form, chosen by the current tab.
@Composable
private fun AuthCard(
    tab: AuthTab, email: String, onEmail: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    password2: String, onPassword2: (String) -> Unit,
    recovery: String, onRecovery: (String) -> Unit,
    error: String?, success: String?, loading: Boolean,
    onLogin: () -> Unit, onRegister: () -> Unit,
    onRecover: () -> Unit, onForgot: () -> Unit,
    onGoRegister: () -> Unit, onGoLogin: () -> Unit,
) {
    // Read once per composition; the muted, cream, sage, green, faint, hairline and ink entries
    // below all come from this theme object.
    val c = com.zalvotra.app.ui.theme.Jdd.colors

    AccCard {
        // The error colours are fixed ARGB literals rather than theme entries, so they stay the
        // same whatever the theme supplies, and all three tabs share them.
        val errBg = androidx.compose.ui.graphics.Color(0xFFFDF1EC)
        val errText = androidx.compose.ui.graphics.Color(0xFFB35A36)

        // Each AuthTab value has its own branch, so a new tab value needs a new branch here.
        when (tab) {
            AuthTab.LOGIN -> {
                // The same email and onEmail pair is used in every branch, which is why the
                // address persists across tab switches.
                AccTextField(email, onEmail, "邮箱", "你的邮箱地址",
                    keyboardType = KeyboardType.Email, leading = { AccIcon("mail", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                AccTextField(password, onPassword, "密码", "输入密码",
                    keyboardType = KeyboardType.Password, isPassword = true,
                    leading = { AccIcon("lock", 18.dp, c.muted) })
                Spacer(Modifier.height(12.dp))
                // Error and success are checked independently, so if the caller sets both, the
                // error box is drawn above the success row.
                if (error != null) AccColorBox(error, errBg, errText)
                if (success != null) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                            .background(c.sage).padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AccIcon("check", 14.dp, c.green)
                        Spacer(Modifier.width(6.dp))
                        Text(success, color = c.green, style = com.zalvotra.app.ui.theme.Jdd.type.caption)
                    }
                }
                // Loading both swaps the label and is passed to the button; no field contents are
                // inspected before onLogin runs.
                AccPrimaryButton(if (loading) "登录中…" else "登录", onLogin, loading,
                    leading = { AccIcon("login", 16.dp, c.cream) })
                AccNote("账号由管理员在后台开通。没有账号？请联系管理员。")
                // The link row is wrapped in a Column so that
                // Modifier.align(Alignment.CenterHorizontally) is available to centre it.
                Column(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(12.dp))
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AccLink("注册新账号", onGoRegister)
                        Spacer(Modifier.width(8.dp))
                        Text("·", color = c.faint, style = com.zalvotra.app.ui.theme.Jdd.type.caption)
                        Spacer(Modifier.width(8.dp))
                        AccLink("忘记密码", onForgot)
                    }
                }
            }

            AuthTab.REGISTER -> {
                AccNote("每台设备可注册一个账号。注册成功即自动登录并完成初始化。")
                Spacer(Modifier.height(10.dp))
                AccTextField(email, onEmail, "邮箱", "i.e. you@example.com",
                    keyboardType = KeyboardType.Email, leading = { AccIcon("mail", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                // The hint mentions a six-character minimum, but this composable checks neither
                // length nor whether password2 matches; onRegister fires with whatever is in
                // state.
                AccTextField(password, onPassword, "密码", "≥ 6 位 · 只有你自己知道",
                    keyboardType = KeyboardType.Password, isPassword = true,
                    leading = { AccIcon("lock", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                // password2 is also the confirmation field on the recovery tab, so a value typed
                // here carries over there.
                AccTextField(password2, onPassword2, "确认密码", "再输入一次密码",
                    keyboardType = KeyboardType.Password, isPassword = true,
                    leading = { AccIcon("lock", 18.dp, c.muted) })
                Spacer(Modifier.height(12.dp))
                // This branch has no success row, so a success message set while on the register
                // tab is not displayed.
                if (error != null) AccColorBox(error, errBg, errText)
                AccPrimaryButton(if (loading) "注册中…" else "注册", onRegister, loading,
                    leading = { AccIcon("check", 16.dp, c.cream) })
                Spacer(Modifier.height(12.dp))
                Divider(color = c.hairline, thickness = 0.5.dp)
                Spacer(Modifier.height(12.dp))
                // Copies the body style with only the weight changed to SemiBold, keeping the size
                // and other settings.
                Text("已有账号", color = c.ink,
                    style = com.zalvotra.app.ui.theme.Jdd.type.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold))
                Spacer(Modifier.height(2.dp))
                AccLink("返回登录 →", onGoLogin)
            }

            // The recovery layout reuses password and onPassword as the new-password field rather
            // than having separate state.
            AuthTab.RECOVER -> {
                AccTextField(email, onEmail, "邮箱", "用于找回账号",
                    keyboardType = KeyboardType.Email, leading = { AccIcon("mail", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                // No keyboardType is passed here, unlike the email and password fields, so
                // AccTextField's default applies.
                AccTextField(recovery, onRecovery, "恢复码", "从注册成功时拿到的 6 字符",
                    leading = { AccIcon("shield", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                AccTextField(password, onPassword, "新密码", "≥ 6 位",
                    keyboardType = KeyboardType.Password, isPassword = true,
                    leading = { AccIcon("lock", 18.dp, c.muted) })
                Spacer(Modifier.height(10.dp))
                AccTextField(password2, onPassword2, "确认密码", "再输入一次新密码",
                    keyboardType = KeyboardType.Password, isPassword = true,
                    leading = { AccIcon("lock", 18.dp, c.muted) })
                Spacer(Modifier.height(12.dp))
                if (error != null) AccColorBox(error, errBg, errText)
                // This success row is identical to the one in the login branch; a change to one
                // needs the same change in the other.
                if (success != null) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                            .background(c.sage).padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AccIcon("check", 14.dp, c.green)
                        Spacer(Modifier.width(6.dp))
                        Text(success, color = c.green, style = com.zalvotra.app.ui.theme.Jdd.type.caption)
                    }
                }
                // The label switches to its in-progress form while loading, mirroring the other
                // two primary buttons.
                AccPrimaryButton(if (loading) "重置中…" else "用恢复码重置", onRecover, loading,
                    leading = { AccIcon("check", 16.dp, c.cream) })
                // The back button receives no loading flag, so its state does not depend on a
                // reset in progress.
                AccSecondaryButton("← 返回登录", onGoLogin)
            }
        }
    }
}
