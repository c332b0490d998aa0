package com.zalvotra.app.ui.map

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/** 在协程中取外圈投影位图 */
suspend fun liftImageAsync(context: Context, dark: Boolean): ImageBitmap =
    MapBaseRenderer.liftImage(context, dark)
