package com.zalvotra.app.data

/** 最终发起请求用的目标；custom 表示是否为用户自定义接口。 */
data class AiTarget(val endpoint: String, val model: String, val key: String, val custom: Boolean)
