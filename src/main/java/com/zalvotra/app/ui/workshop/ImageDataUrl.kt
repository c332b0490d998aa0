package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri

import com.zalvotra.app.data.TicketOcr

// 把选中的图片转成 data URL，供后续识别使用。
internal fun imageDataUrl(context: Context, uri: Uri): String? =
    TicketOcr.imageDataUrl(context, uri)
