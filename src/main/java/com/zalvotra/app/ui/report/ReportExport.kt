package com.zalvotra.app.ui.report

import androidx.compose.ui.graphics.layer.GraphicsLayer

/** 报告分享所需：GraphicsLayer 与导出触发。 */
class ReportExport(val layer: GraphicsLayer, val share: (String) -> Unit)
