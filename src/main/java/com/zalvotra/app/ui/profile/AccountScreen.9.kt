package com.zalvotra.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.JddPalette

// Card content for the login, register and recovery tabs.
@Composable
private fun ColumnScope.authCardContent(
  tab: AuthTab,
  email: String,
  onEmailChange: (String) -> Unit,
  password: String,
  onPasswordChange: (String) -> Unit,
  error: String,
  notice: String,
  busy: Boolean,
  onLogin: () -> Unit,
  confirmPassword: String,
  onConfirmPasswordChange: (String) -> Unit,
  onRegister: () -> Unit,
  recoveryCode: String,
  onRecoveryCodeChange: (String) -> Unit,
  onReset: () -> Unit,
  onForgotPassword: () -> Unit,
  palette: JddPalette,
  onGoRegister: () -> Unit,
  onBackToLogin: () -> Unit,
) {
  // Each branch lays out only its own fields and actions; callbacks that belong to the other tabs
  // go unused here.
  when (tab) {
    AuthTab.Login -> {
      CardTitle(
        "登录云端账号",
        "使用TraceDot需要先登录云端账号。6.0.3 已开放注册、登录与云端备份，换设备登录后可直接恢复。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboardType = KeyboardType.Email)
      AccField("密码", password, onPasswordChange, "请输入登录密码", password = true, keyboardType = KeyboardType.Password)
      // Both messages are passed every time; Feedback decides what to show when either one is
      // empty.
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      // While busy, the button is disabled and its label switches to the in-progress text. The
      // text links below check the same flag, so neither a second request nor a tab switch can
      // start before the current call returns.
      AccButton(if (busy) "登录中…" else "登录", onLogin, enabled = !busy, loading = busy)
      Row(
        Modifier.fillMaxWidth().padding(top = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          "忘记密码？",
          modifier = Modifier.clickable(enabled = !busy, onClick = onForgotPassword),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold),
          color = palette.blueDeep,
        )
        // The weighted spacer takes all leftover width, pinning the recovery link to the left edge
        // and the register link to the right.
        Spacer(Modifier.weight(1f))
        Text(
          "注册账号",
          modifier = Modifier.clickable(enabled = !busy, onClick = onGoRegister),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold),
          color = palette.blueDeep,
        )
      }
    }

    AuthTab.Register -> {
      CardTitle(
        "注册云端账号",
        "注册后会生成一串一次性恢复码，请立刻抄下并妥善保管。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboardType = KeyboardType.Email)
      AccField("密码", password, onPasswordChange, "至少 8 位，含字母和数字",
        hint = "至少 8 位，需同时包含字母和数字", password = true, keyboardType = KeyboardType.Password)
      AccField("确认密码", confirmPassword, onConfirmPasswordChange, "再次输入密码",
        password = true, keyboardType = KeyboardType.Password)
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      AccButton(if (busy) "注册中…" else "注册并生成恢复码", onRegister, enabled = !busy, loading = busy)
      Spacer(Modifier.height(10.dp))
      AccNote("注册后请立刻抄下恢复码：它是忘记密码时唯一能找回数据的凭据，只显示这一次。")
    }

    AuthTab.Recover -> {
      CardTitle(
        "找回密码",
        "用注册时抄下的恢复码重设密码，本机已收藏的票根不会被清除。",
      )
      AccField("邮箱", email, onEmailChange, "you@example.com", keyboardType = KeyboardType.Email)
      // The recovery code keeps the default keyboard type because it mixes letters and dashes, and
      // it is shown in monospace.
      AccField("恢复码", recoveryCode, onRecoveryCodeChange, "ABCDE-FGHJK-LMNPQ-RSTUV",
        hint = "形如 ABCDE-FGHJK-LMNPQ-RSTUV", monospace = true)
      // Login, Register and Recover share the same password and confirmPassword state, so anything
      // typed on one tab is still there after switching.
      AccField("新密码", password, onPasswordChange, "至少 8 位，含字母和数字",
        password = true, keyboardType = KeyboardType.Password)
      AccField("确认新密码", confirmPassword, onConfirmPasswordChange, "再次输入新密码",
        password = true, keyboardType = KeyboardType.Password)
      Feedback(error, notice)
      Spacer(Modifier.height(14.dp))
      AccButton(if (busy) "重设中…" else "重设密码", onReset, enabled = !busy, loading = busy)
      Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          "返回登录",
          modifier = Modifier.clickable(enabled = !busy, onClick = onBackToLogin),
          style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp),
          color = palette.blue,
        )
      }
    }
  }
}
