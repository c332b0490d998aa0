/*
 * Saves an atlas photo's full image on the IO dispatcher, then clears the saving flag and shows a
 * short toast.
 */
package com.zalvotra.app.ui.query

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalvotra.app.data.RailGo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 后台保存原图并 Toast 提示结果。 */
internal suspend fun saveAtlasPhotoAndToast(
    ctx: Context,
    cur: RailGo.AtlasPhoto,
    saving: MutableState<Boolean>,
) {
    val s = withContext(Dispatchers.IO) { atlasPhotoSaveMessage(ctx, cur) }
    saving.value = false
    // A null message falls back to the network-failure text.
    Toast.makeText(ctx, s ?: "下载失败，请检查网络", Toast.LENGTH_SHORT).show()
}
