/*
 * Holds the provider identifiers, the builtin endpoint and model, the request timeouts and the
 * disclaimer text.
 */
package com.zalvotra.app.data

object AiDefaults {
    const val PROVIDER_BUILTIN = "builtin"
    const val PROVIDER_CUSTOM = "custom"

    const val ENDPOINT = "https://api.agnes-ai.cn/v1/chat/completions"
    const val MODEL = "agnes-3.0-flash"

    // 生成内容用长超时。
    const val CONNECT_TIMEOUT_MS = 30_000
    const val READ_TIMEOUT_MS = 300_000
    /**
     * Equals connect plus read timeout: 30,000 + 300,000 = 330,000 ms.
     */
    const val GENERATE_TIMEOUT_MS = 330_000L

    // 测试接口用短超时。
    const val TEST_TIMEOUT_MS = 25_000L

    const val DISCLAIMER = "内容由 AI 生成，仅供参考；天气与票价属于预估，出行前请自行核实开放与预约信息。"
}
