package com.zalvotra.app.data

/** 测试接口的结果：模型原话、模型名、请求的端点、耗时。 */
data class AiTestResult(val text: String, val model: String, val endpoint: String, val ms: Long)
