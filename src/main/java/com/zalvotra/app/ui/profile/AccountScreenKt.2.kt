package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Radii

// Shows the one-time recovery code with a copy button and a button to continue.
@Composable
private fun RecoveryCard(
    code: String,
    afterReset: Boolean,
    copied: Boolean,
    onCopy: () -> Unit,
    onDone: () -> Unit
) {
    val j = Jdd.colors
    com.zalvotra.app.ui.profile.AccCard {
        // Title and body depend only on afterReset; after a reset the body also says the old code
        // is void.
        com.zalvotra.app.ui.profile.CardTitle(
            if (afterReset) "请保存新的恢复码" else "请保存恢复码",
            if (afterReset) "密码已重设，旧恢复码已作废。恢复码只显示这一次，请立刻抄下来妥善保管（不要只截图存在本机）。"
            else "恢复码只显示这一次，请立刻抄下来妥善保管（不要只截图存在本机）。忘记密码时，只有它能解开你的数据。"
        )
        // Clip and border share the Radii.r3 shape, so fill and outline corners match.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.r3))
                .background(j.blueWash)
                .border(1.dp, j.blue.copy(alpha = 0.35f), RoundedCornerShape(Radii.r3))
                .padding(horizontal = 10.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Monospace with wide letter spacing keeps each character distinct for copying by
            // hand.
            Text(
                code,
                style = Jdd.type.value.copy(fontFamily = FontFamily.Monospace, letterSpacing = 2.4.sp),
                color = j.blueDeep
            )
        }
        Spacer(Modifier.height(12.dp))
        // Only the label reflects copied; onCopy still runs on every tap.
        com.zalvotra.app.ui.profile.AccButton(
            if (copied) "已复制" else "复制恢复码",
            onCopy,
            true
        )
        Spacer(Modifier.height(10.dp))
        // Continuing does not depend on copied, so the user can leave without ever pressing copy.
        com.zalvotra.app.ui.profile.AccButton(
            "我已保存，进入云端",
            onDone
        )
        com.zalvotra.app.ui.profile.AccNote("云端备份已开放：在「数据与备份」里手动上传或恢复，包体用账号密码派生的密钥加密。")
    }
}
