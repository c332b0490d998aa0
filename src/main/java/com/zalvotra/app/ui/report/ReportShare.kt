/*
 * Renders the report layer into a bitmap and passes it to sharePng with the title. runCatching
 * swallows any failure from either step, so the caller gets no error.
 */
package com.zalvotra.app.ui.report

import android.content.Context
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** 将 GraphicsLayer 导出为位图并走系统分享；失败时静默忽略。 */
suspend fun shareReportPng(layer: GraphicsLayer, context: Context, title: String) {
    runCatching {
        val bmp = layer.toImageBitmap()
        sharePng(context, bmp.asAndroidBitmap(), title)
    }
}
