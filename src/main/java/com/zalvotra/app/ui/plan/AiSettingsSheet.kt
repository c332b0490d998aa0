/*
 * Shows a bottom sheet for choosing how AI requests are served: a built-in mode with an optional
 * personal key, or a user-supplied Chat Completions-compatible endpoint with URL, key and model.
 * Field edits live only in local Compose state until Save. Save checks the fields of the active
 * mode, then writes through AiConfigStore in a coroutine and closes the sheet only if the write
 * succeeds. In custom mode, a connection test uses the same normalized URL and trimmed inputs as
 * Save and reports its outcome in a coloured caption beside the button.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zalvotra.app.data.AiClient
import com.zalvotra.app.data.AiConfigStore
import com.zalvotra.app.data.AiSettings
import com.zalvotra.app.data.BuiltinAiKey
import com.zalvotra.app.ui.components.ButtonVariant
import com.zalvotra.app.ui.components.JddBottomSheet
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.JddSegmented
import com.zalvotra.app.ui.components.JddTextField
import com.zalvotra.app.ui.components.InfoBar
import com.zalvotra.app.ui.components.TagTone
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space

import kotlinx.coroutines.launch

/**
 * AI 设置。
 *
 * 两种模式，互斥：
 *  - 内置 Agnes 3.0：默认使用内置 Key，无需任何配置；可填写自己的 Agnes Key。
 *  - 自定义接口：任何兼容 OpenAI Chat Completions 的第三方。
 *
 * 配置通过 [AiConfigStore] 保存在本机。
 */
@Composable
fun AiSettingsSheet(initial: AiSettings, onDismiss: () -> Unit) {
    val colors = Jdd.colors
    val context = LocalContext.current
    // remember keeps one store instance across recompositions instead of building a new one each
    // time the sheet redraws.
    val store = remember { AiConfigStore(context) }
    // This scope is tied to the sheet's composition, so test and save coroutines are cancelled if
    // the sheet leaves the screen.
    val scope = rememberCoroutineScope()

    // 0 = 内置 Agnes 3.0，1 = 自定义接口
    var mode by remember { mutableStateOf(if (initial.isCustom) 1 else 0) }
    var baseUrl by remember { mutableStateOf(initial.baseUrl) }
    var model by remember { mutableStateOf(initial.model) }
    var key by remember { mutableStateOf(initial.key) }
    // Each mode has its own key holder, so typing in one mode's key field leaves the other's text
    // untouched; both start from initial.key.
    var builtinKey by remember { mutableStateOf(initial.key) }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf("") }
    // Three states drive the caption colour: null is neutral (idle or running), true is success,
    // false is failure.
    var testOk by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // This is recomputed on every recomposition from baseUrl, so the "actual request" caption
    // follows each keystroke.
    val effectiveUrl = AiClient.normalizeBaseUrl(baseUrl)
    val builtinAvailable = BuiltinAiKey.available

    JddBottomSheet(onDismiss = onDismiss, title = "AI 设置") {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            Text(
                "行程、地点与天气由 AI 生成。默认使用内置 Agnes 3.0，打开即可用；也可以接入任何兼容 OpenAI Chat Completions 格式的第三方服务。",
                color = colors.text2, style = Jdd.type.bodySm,
            )

            Spacer(Modifier.height(Space.s4))
            JddSegmented(
                options = listOf("内置 Agnes 3.0", "自定义接口"),
                selected = mode,
                onSelect = {
                    if (it != mode) { mode = it; testResult = ""; testOk = null; error = null }
                },
            )
            Spacer(Modifier.height(Space.s4))

            if (mode == 0) {
                // ── 内置 Agnes 3.0 ──
                KeyValue("接口", "https://api.agnes-ai.cn/v1/chat/completions")
                Spacer(Modifier.height(Space.s2))
                KeyValue("模型", "agnes-3.0-flash")
                Spacer(Modifier.height(Space.s2))
                KeyValue("状态", if (builtinAvailable) "内置 Key 可用，无需配置" else "内置 Key 不可用，请填写自己的 Key")

                Spacer(Modifier.height(Space.s4))
                JddTextField(
                    label = "自定义 Agnes Key（选填）",
                    value = builtinKey,
                    onValueChange = { builtinKey = it.trim() },
                    placeholder = "留空则使用内置 Key",
                )
                // The warning appears only when BuiltinAiKey reports no usable built-in key,
                // leaving the personal key or custom mode as the options.
                if (!builtinAvailable) {
                    Spacer(Modifier.height(Space.s3))
                    InfoBar(
                        "内置 Key 解码失败：可填写自己的 Agnes Key，或改用自定义接口。",
                        tone = TagTone.Warn,
                    )
                }
            } else {
                // ── 自定义接口 ──
                JddTextField("Base URL", baseUrl, { baseUrl = it },
                    placeholder = "https://api.openai.com/v1")
                Spacer(Modifier.height(Space.s1))
                // An empty normalized URL shows the input hint instead of the resolved address.
                Text(
                    if (effectiveUrl.isNotEmpty()) "实际请求：$effectiveUrl"
                    else "填到 /v1 即可，会自动补上 /chat/completions",
                    color = colors.text3, style = Jdd.type.caption,
                )
                Spacer(Modifier.height(Space.s3))
                JddTextField("API Key", key, { key = it }, placeholder = "sk-...（只存本机）")
                Spacer(Modifier.height(Space.s3))
                JddTextField("模型名称", model, { model = it },
                    placeholder = "gpt-4o-mini / deepseek-chat 等")
                Spacer(Modifier.height(Space.s3))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    JddButton(
                        text = if (testing) "测试中…" else "连接测试",
                        onClick = {
                            if (testing) return@JddButton
                            val url = AiClient.normalizeBaseUrl(baseUrl)
                            val m = model.trim()
                            val k = key.trim()
                            when {
                                // Checks run in this order and only the first failure is shown;
                                // for example, with both URL and key blank, only the Base URL
                                // message appears.
                                url.isEmpty() -> { testOk = false; testResult = "请先填写 Base URL" }
                                k.isEmpty() -> { testOk = false; testResult = "请先填写 API Key" }
                                m.isEmpty() -> { testOk = false; testResult = "请先填写模型名称" }
                                else -> {
                                    // Resetting testOk to null turns the caption neutral while the
                                    // request runs, and testing disables the button.
                                    testing = true; testOk = null
                                    testResult = "正在连接 ${AiClient.endpointHost(url)} …"
                                    scope.launch {
                                        try {
                                            val r = AiClient.testConnection(url, m, k)
                                            testOk = true
                                            // The caption joins model, reply text if it is
                                            // non-empty, and elapsed time; for example, model m1,
                                            // empty text and ms 320 give "连接成功 · m1 · 320ms".
                                            testResult = buildString {
                                                append("连接成功 · ").append(r.model)
                                                if (r.text.isNotEmpty()) append(" · ").append(r.text)
                                                append(" · ").append(r.ms).append("ms")
                                            }
                                        } catch (e: Exception) {
                                            testOk = false
                                            // The exception message is shown as is, with a generic
                                            // fallback only when the message is null.
                                            testResult = e.message ?: "连接失败"
                                        } finally {
                                            // Because this is in finally, the button is enabled
                                            // again after success, failure or cancellation.
                                            testing = false
                                        }
                                    }
                                }
                            }
                        },
                        variant = ButtonVariant.Secondary,
                        enabled = !testing,
                    )
                    Spacer(Modifier.width(Space.s3))
                    // weight(1f) lets the result text take the remaining row width and wrap rather
                    // than push the button out.
                    Text(testResult, modifier = Modifier.weight(1f), style = Jdd.type.caption,
                        color = when (testOk) {
                            true -> colors.ok
                            false -> colors.danger
                            null -> colors.text3
                        },
                    )
                }
            }

            Spacer(Modifier.height(Space.s4))
            listOf(
                "自定义配置只写入本机，不上传服务器",
                "接口需支持 OpenAI Chat Completions（POST <Base URL>/chat/completions）",
                "生成内容为 AI 推断，天气与票价属于预估",
            ).forEach {
                Text("· $it", color = colors.text3, style = Jdd.type.caption)
            }
            // Only Save sets this error, and each Save attempt clears it first, so a stale message
            // disappears on retry.
            error?.let {
                Spacer(Modifier.height(Space.s3))
                Text(it, color = colors.danger, style = Jdd.type.caption)
            }
            Spacer(Modifier.height(Space.s4))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                JddButton(
                    text = "保存",
                    onClick = {
                        error = null
                        if (mode == 1) {
                            // This repeats the test's checks with different wording, so Save can
                            // succeed without a prior connection test.
                            val url = AiClient.normalizeBaseUrl(baseUrl)
                            val m = model.trim()
                            val k = key.trim()
                            when {
                                url.isEmpty() -> error = "请填写 Base URL"
                                k.isEmpty() -> error = "请填写 API Key"
                                m.isEmpty() -> error = "请填写模型名称"
                                else -> scope.launch {
                                    try {
                                        // The store receives the trimmed raw Base URL, not the
                                        // normalized one used for validation and the test request.
                                        store.saveCustom(baseUrl.trim(), m, k)
                                        // Dismissal comes only after saveCustom returns, so a
                                        // failed write keeps the sheet open and shows the error.
                                        onDismiss()
                                    } catch (e: Exception) {
                                        error = "保存失败：${e.message ?: "未知错误"}"
                                    }
                                }
                            }
                        } else {
                            // bk may be empty; it is passed to saveBuiltin unchanged, and this
                            // mode has no validation.
                            val bk = builtinKey.trim()
                            scope.launch {
                                try {
                                    // Any exception from saveBuiltin is caught below and shown in
                                    // the error line instead of closing the sheet.
                                    store.saveBuiltin(bk)
                                    onDismiss()
                                } catch (e: Exception) {
                                    error = "保存失败：${e.message ?: "未知错误"}"
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(Space.s3))
                // Cancel only calls onDismiss; none of the local edits are written to the store.
                JddButton("取消", onDismiss, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
            }
            Spacer(Modifier.height(Space.s3))
            Text(
                "内容由 AI 生成，仅供参考；天气与票价属于预估，出行前请自行核实开放与预约信息。",
                color = colors.text3, style = Jdd.type.caption,
            )
        }
    }
}

/**
 * Draws a label followed by a full-width value that wraps within the remaining space, used for the
 * read-only details in built-in mode.
 */
@Composable
private fun KeyValue(label: String, value: String) {
    val colors = Jdd.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("$label：", color = colors.text3, style = Jdd.type.caption)
        Spacer(Modifier.width(Space.s1))
        Text(value, modifier = Modifier.weight(1f), color = colors.text2, style = Jdd.type.bodySm)
    }
}
