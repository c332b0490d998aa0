package com.zalvotra.app.ui.studios

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// 工作流定义
private data class Studio(
    val id: String,
    val name: String,
    val desc: String,
    val color: Color,
    val icon: ImageVector,
    val chips: List<String>,
)
