/*
 * Tracks one query tab's progress as Compose state: load starts a request, and then ok, err or
 * fail ends it.
 */
package com.zalvotra.app.ui.query

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvotra.app.data.RailGo

/** A tab's loading/data/error state. */
open class TabState<T> {
    var loading by mutableStateOf(false)
    var data by mutableStateOf<T?>(null)
    var title by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Keeps the previous data, so it stays visible while the new request loads.
     */
    open fun load() { loading = true; error = null; title = null }
    fun ok(v: T) { loading = false; data = v }
    fun fail(t: String, msg: String) { loading = false; title = t; error = msg }
    fun err(e: Throwable) {
        loading = false
        val re = e as? RailGo.RailError
        // A blank or missing RailError title falls back to a fixed default.
        title = re?.title?.takeIf { it.isNotBlank() } ?: "查询失败"
        error = re?.message ?: e.message ?: "未知错误，请稍后重试。"
    }
}
