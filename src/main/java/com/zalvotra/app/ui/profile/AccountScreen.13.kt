package com.zalvotra.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd

@Composable
private fun EditCard(
    avatar: String, nickname: String, onNicknameChange: (String) -> Unit,
    saving: Boolean, feedback: String, onSave: () -> Unit, onCancel: () -> Unit,
    selectedIndex: Int, onPickColor: (Int) -> Unit,
) = AccCard {
    CardTitle("个人资料", "昵称与头像会随账号同步；换个设备登录也能恢复。")

    // Existing photo avatar preview.
    if (avatar.isNotBlank()) {
        // Decoding runs again only when the avatar string changes, not on every recomposition. A
        // null result leaves the 46dp circle empty instead of failing.
        val bmp = remember(avatar) { decodeAvatar(avatar) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(46.dp).clip(CircleShape)) {
                bmp?.let {
                    Image(
                        bitmap = it.asImageBitmap(), contentDescription = "当前头像",
                        modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "当前使用相册头像；选下方颜色会替换掉它",
                style = Jdd.type.caption, color = Jdd.colors.text3,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    Text("头像", style = Jdd.type.eyebrow, color = Jdd.colors.text3)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Swatches are matched to selectedIndex by position. An index outside AVATAR_COLORS
        // highlights none of them.
        AVATAR_COLORS.forEachIndexed { i, c ->
            val selected = i == selectedIndex
            // The outer 48dp box takes the click and tints the selected swatch. This leaves a 3dp
            // ring around the 42dp colour circle inside it.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(if (selected) Color(0x242E7FF2) else Color.Transparent, CircleShape)
                    .clickable { onPickColor(i) },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(c)
                        .border(2.dp, if (selected) Jdd.colors.blue else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Every swatch shows the same letter: the first character of the nickname,
                    // uppercased, or "T" when the nickname is empty.
                    val initial = nickname.take(1).ifEmpty { "T" }.uppercase()
                    Text(initial, style = Jdd.type.t2, color = Color.White)
                }
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // While saving, the field and both buttons are disabled, so the nickname can't be edited or
    // the form cancelled before the save finishes.
    AccField("昵称", nickname, onNicknameChange, placeholder = "输入昵称", enabled = !saving)
    Feedback(feedback, "")
    Spacer(Modifier.height(14.dp))
    AccButton(if (saving) "保存中…" else "保存资料", onSave, enabled = !saving, loading = saving)
    Spacer(Modifier.height(10.dp))
    AccButton("取消", onCancel, outlined = true, enabled = !saving)
}
