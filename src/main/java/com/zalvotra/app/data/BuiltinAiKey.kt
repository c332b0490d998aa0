package com.zalvotra.app.data

/**
 * 内置接口的 Key。应用对读者隐藏的这把 Key 不在本仓库里：value 为空、available 为 false，
 * 内置模式下请求会因缺少 Key 被拦下，需在「AI 设置」填写自己的 Key 或改用自定义接口。
 */
object BuiltinAiKey {
    val value: String = ""
    val available: Boolean get() = value.isNotEmpty()
}
