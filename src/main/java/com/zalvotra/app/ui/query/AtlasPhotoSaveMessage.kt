package com.zalvotra.app.ui.query

import android.content.Context

import com.zalvotra.app.data.RailGo

/** 保存原图，返回提示语。 */
internal fun atlasPhotoSaveMessage(ctx: Context, cur: RailGo.AtlasPhoto): String? = saveAtlasPhoto(ctx, cur.full)
