/*
 * Asks the model for a film's IMDb-style Latin-script title, passing 60 to chat.
 */
package com.zalvotra.app.data

suspend fun AiClient.titleKeywordText(t: AiTarget, name: String): String = AiClient.chat(
    t,
    listOf(
        "system" to "你只输出电影片名本身，不要年份、书名号、引号或任何解释。",
        "user" to "把下面的电影名转换为 IMDb 使用的英文（或原始拉丁字母）片名：$name"
    ),
    60
)
