/*
 * Sends a JSON string as an authenticated POST to the target endpoint and returns the raw response
 * body, turning failures into AiException or cancellation.
 */
package com.zalvotra.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

private suspend fun AiClient.postRequest(t: AiTarget, content: String): String = coroutineScope {
    val conn = URL(t.endpoint).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 30_000
    // The 300-second read timeout matches the limit named in the timeout message below.
    conn.readTimeout = 300_000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${t.key}")
    // Abort the blocking connection as soon as the surrounding job is cancelled.
    val cancellation = coroutineContext[Job]?.invokeOnCompletion { error ->
        if (error is CancellationException) {
            runCatching { conn.disconnect() }
        }
    }
    try {
        AiClient.run {
            conn.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Non-2xx responses are read from errorStream, which may be null, so the body falls
            // back to an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                throw httpError(status, raw, t.endpoint)
            }
            raw
        }
    } catch (cause: AiException) {
        throw cause
    } catch (cause: SocketTimeoutException) {
        throw AiException("AI 生成超时（300 秒）", cause)
    } catch (cause: IOException) {
        // After cancellation, an IOException here comes from the disconnect triggered above, so it
        // is reported as cancellation rather than as a network error.
        if (!isActive) {
            throw CancellationException("请求已取消", cause)
        }
        throw AiException(
            "无法连接 AI 接口：${cause.message ?: "网络异常"}（${AiClient.endpointHost(t.endpoint)}）",
            cause
        )
    } finally {
        // The handler is disposed first so it cannot fire after the request ends; disconnect runs
        // on every path.
        cancellation?.dispose()
        runCatching { conn.disconnect() }
    }
}
