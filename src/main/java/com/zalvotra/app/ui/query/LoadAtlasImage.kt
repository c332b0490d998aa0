package com.zalvotra.app.ui.query

import androidx.compose.ui.graphics.ImageBitmap

/** 详情页加载原图解码。 */
internal fun loadAtlasImage(url: String, maxPx: Int): ImageBitmap? = decodePhoto(url, maxPx)
