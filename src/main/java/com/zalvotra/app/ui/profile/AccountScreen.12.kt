/*
 * Renders a profile editing card with a nickname field, an avatar chooser built from AVATAR_COLORS
 * swatches, an optional error line, and cancel and save buttons. It keeps no state of its own. The
 * name, avatar index, photo, error and loading flag all come from the caller, and every edit goes
 * back out through onName, onAvatar, onSave or onCancel. The caller must feed the updated values
 * back in before anything on screen changes.
 */
package com.zalvotra.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd

/** 编辑卡：昵称 + 头像色 */
@Composable
private fun EditCard(
    name: String, onName: (String) -> Unit,
    avatar: Int, photo: String, onAvatar: (Int) -> Unit,
    error: String, loading: Boolean, onSave: () -> Unit, onCancel: () -> Unit,
) {
    AccCard {
        Text("编辑资料", style = Jdd.type.t2, color = Jdd.c.nv)
        Text("昵称", style = Jdd.type.c1, color = Jdd.c.tg, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
        // Each keystroke goes straight to onName, so the field shows only the name the caller
        // passes back.
        OutlinedTextField(
            value = name, onValueChange = onName, singleLine = true, modifier = Modifier.fillMaxWidth(),
            shape = Jdd.shape.md, placeholder = { Text("输入你的昵称", style = Jdd.type.c2) },
        )
        Text(
            "画廊的昵称作为作者署名展示", style = Jdd.type.c1, color = Jdd.c.sf,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )
        Text("头像", style = Jdd.type.c1, color = Jdd.c.tg, modifier = Modifier.padding(bottom = 6.dp))
        // 上传的照片（若有）— 点它不取消，由下方首字色改
        if (photo.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("当前上传的照片", style = Jdd.type.c1, color = Jdd.c.sf, modifier = Modifier.weight(1f))
                // This re-sends the avatar index already held, not a new one, and the caller
                // decides how to handle it.
                Text("点首字换回照片", style = Jdd.type.c1, color = Jdd.c.br, modifier = Modifier.clickable { onAvatar(avatar) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AVATAR_COLORS.forEachIndexed { i, c ->
                val sel = i == avatar && photo.isEmpty()
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(c)
                        .then(if (sel) Modifier.border(2.dp, Jdd.c.tp, CircleShape) else Modifier)
                        .clickable { onAvatar(i) },
                    contentAlignment = Alignment.Center,
                ) { Text("T", color = Color.White, style = Jdd.type.c2) }
            }
        }
        // An empty error string shows no message and takes up no space.
        if (error.isNotEmpty()) Text(error, style = Jdd.type.c2, color = Jdd.c.dg, modifier = Modifier.padding(top = 6.dp))
        Row(Modifier.fillMaxWidth().padding(top = 14.dp)) {
            JBtn("取消", JBtnVariant.GHOST, modifier = Modifier.weight(1f), onClick = onCancel)
            Spacer(Modifier.width(Jdd.space.sm))
            // takeIf gives null when loading is false, so the elvis operator falls back to the
            // plain label. The weights 1f and 2f make the save button twice as wide as cancel.
            JBtn("保存中…".takeIf { loading } ?: "保存", modifier = Modifier.weight(2f), onClick = onSave)
        }
    }
}
