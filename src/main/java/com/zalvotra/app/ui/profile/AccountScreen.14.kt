package com.zalvotra.app.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.CloudException

/**
 * Stateless card: the caller owns every field value and reacts to each change. While loading is
 * true, every editable field and the submit button are disabled, so the values being sent cannot
 * change mid-request.
 */
@Composable
private fun PasswordCard(
    email: String,
    recovery: String,
    onRecovery: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    password2: String,
    onPassword2: (String) -> Unit,
    error: String,
    loading: Boolean,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    AccCard {
        CardTitle("修改密码", "用恢复码重置密码，本机记录不会被清除。修改成功后需要重新登录。")
        // The account field is shown read-only.
        AccField("账号", email, {}, "", enabled = false)
        // Monospace keeps similar-looking characters in the recovery code easy to tell apart.
        AccField(
            "恢复码", recovery, onRecovery,
            "注册时生成的那串验证码",
            monospace = true, enabled = !loading,
        )
        AccField(
            "新密码", password, onPassword,
            "至少 8 位，含字母和数字",
            password = true, keyboard = KeyboardType.Password,
            enabled = !loading,
        )
        AccField(
            "确认新密码", password2, onPassword2,
            "再次输入新密码",
            password = true, keyboard = KeyboardType.Password,
            enabled = !loading,
        )
        Feedback(error, "")
        Spacer(Modifier.height(14.dp))
        // Disabling the button during loading means a second tap cannot submit the same request
        // again.
        AccButton(
            text = if (loading) "提交中…" else "确认修改",
            onClick = onSubmit,
            enabled = !loading, loading = loading,
        )
        Spacer(Modifier.height(9.dp))
        AccButton("取消", onCancel, true, !loading)
    }
}

/** 把云端错误码映射成用户能看懂的中文。 */
private fun cloudMessage(e: CloudException, action: String?): String =
    when (e.code) {
        "BAD_EMAIL" -> "邮箱格式不正确"
        "EMAIL_TAKEN" -> "该邮箱已注册，请直接登录或找回密码"
        "BAD_CREDENTIALS" ->
            if (action == "login") "登录失败：邮箱或密码不正确，请重试。"
            else "密码或凭据不正确，请重试"
        "BAD_RECOVERY" -> "恢复码不正确，请检查后重试"
        "BAD_PASSWORD" -> e.message ?: "密码不符合要求"
        "RATE_LIMITED" -> e.message ?: "操作过于频繁，请稍后再试"
        "NO_RECOVERY" -> "该账号没有设置恢复码，无法用恢复码重设密码"
        "ACCOUNT_DISABLED" -> "账号已被停用，请联系支持"
        "NETWORK" -> "网络连接失败，请检查网络后重试"
        "TIMEOUT" -> "请求超时，请稍后重试"
        "VAULT" -> "密钥解开失败，密码或恢复码不正确"
        else -> e.message ?: "请求失败，请稍后重试"
    }
