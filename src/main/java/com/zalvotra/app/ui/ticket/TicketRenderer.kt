/*
 * Turns a TicketRecord into a bitmap by running a hidden WebView page and decoding the PNG data
 * URL it reports back, with memory and disk caches in front. render checks memory, then the
 * failure set, then the disk file, and only then switches to the main thread, takes the mutex and
 * calls renderOnWebView. That call loads the WebView once, polls the page's ready flag and
 * evaluates the render call. The page answers through Bridge, which matches the request id against
 * activeId and resumes the waiting coroutine through pending. The decoded result is written to
 * disk on the IO dispatcher, and prune trims the folder once per process.
 */
package com.zalvotra.app.ui.ticket

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.LruCache
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.zalvotra.app.data.RecordRepository
import com.zalvotra.app.data.TicketRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.LinkedHashSet
import kotlin.coroutines.resume

/**
 * 券离线渲染器。
 *
 *  - 复用进程内单例离屏 [WebView]（1×1），通过 [WebViewAssetLoader] 从
 *    `https://appassets.androidplatform.net/assets/www/` 加载内置 harness 页，由页面把记录渲染为图片。
 *  - 渲染走串行通道，JS 结果带硬超时。
 *  - 两级缓存：内存 [LruCache] 24MB + 盘 `filesDir/ticket-cache`（PNG，SHA-1 key，≤300 张，30 天淘汰）。
 *    只缓存成功结果；失败的 key 记入失败集合，免重复重渲。
 *  - 缓存 key 含 VERSION：版本号变 → key 变 → 旧 PNG 不再命中，按淘汰规则自然清理。
 */
object TicketRenderer {

    private const val VERSION = "6.0.1-2"
    private const val THUMB_WIDTH = 480
    private const val MAX_FILES = 300
    /**
     * The L suffix makes the product a Long: 2,592,000,000 ms would overflow Int.
     */
    private const val MAX_AGE_MS = 30L * 24 * 3600 * 1000  // 30 天

    /** 当前设备是否装有可用的 WebView 实现。 */
    fun isAvailable(context: Context): Boolean = runCatching {
        // Any exception from the lookup is reported as unavailable.
        WebView.getCurrentWebViewPackage() != null
    }.getOrDefault(false)

    // —— 分级缓存 ——
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Sizes are counted in bytes. A 480×800 ARGB_8888 bitmap is 1,536,000 bytes, so about 16
        // fit in the 25,165,824-byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    // 本 key 已失败过：免每次重复重渲。
    private val failed = LinkedHashSet<String>()

    /** WebView 渲染共用的串行通道。 */
    private val mutex = Mutex()
    /**
     * activeId and pending describe the single in-flight request. Bridge reads them from another
     * thread, and they are set and cleared together.
     */
    @Volatile private var activeId: String? = null
    @Volatile private var pending: ((String?) -> Unit)? = null
    /**
     * Incremented only inside renderOnWebView, which runs on the main thread under the mutex.
     */
    private var seq = 0

    private var webView: WebView? = null
    /**
     * Set by the first prune call, so trimming runs once per process.
     */
    private var pruned = false

    /** 同步取已缓存位图（内存→盘）；无则 null。 */
    fun cached(context: Context, record: TicketRecord, mode: String): Bitmap? {
        // Unlike render, this skips the WebView availability check and the failure set, so it can
        // serve disk hits without a WebView.
        val key = cacheKey(record, mode)
        mem.get(key)?.let { return it }
        val f = File(cacheDir(context), "$key.png")
        if (!f.isFile) return null
        // A file that cannot be decoded just yields null here; only render deletes it.
        val bm = runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull() ?: return null
        mem.put(key, bm)
        return bm
    }

    /**
     * 渲染指定 mode 的离线 PNG 位图；WebView 不可用或渲染结果为空时返回 null。
     * 命中缓存直接返回。
     */
    suspend fun render(context: Context, record: TicketRecord, mode: String): Bitmap? {
        val app = context.applicationContext
        // Checked before any cache lookup, so without a WebView even cached bitmaps are not
        // returned.
        if (!isAvailable(app)) return null
        val key = cacheKey(record, mode)
        mem.get(key)?.let { return it }
        if (key in failed) return null
        val file = File(cacheDir(app), "$key.png")
        if (file.isFile) {
            val fromDisk = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            if (fromDisk != null) {
                mem.put(key, fromDisk)
                return fromDisk
            }
            // The unreadable file is removed so the new render replaces it.
            runCatching { file.delete() }
        }
        // The WebView must be used on the main thread. The mutex ensures only one request owns
        // activeId and pending at a time.
        val dataUrl = withContext(Dispatchers.Main) {
            mutex.withLock { renderOnWebView(app, renderJson(record), mode) }
        }
        if (dataUrl.isNullOrBlank()) {
            // The whole set is cleared once it passes 200 entries, so it holds at most 201 keys.
            if (failed.size > 200) failed.clear()  // 防无界（单次进程内）
            failed.add(key)
            return null
        }
        // data URL → 位图，成功后落盘并按需淘汰旧文件
        val bmp = withContext(Dispatchers.IO) {
            runCatching {
                // The Base64 payload follows the first comma of the data URL.
                val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                // Thumb renders are stored already scaled: 960×1600 becomes 480×800.
                val out = if (mode == "thumb") fitWidth(decoded, THUMB_WIDTH) else decoded
                file.writeBytes(compressPng(out))
                // Runs after the write and only acts on its first call in this process.
                prune(app)
                out
            }.getOrNull()
        }
        // Decode or write failures also mark the key as failed.
        if (bmp != null) mem.put(key, bmp) else failed.add(key)
        return bmp
    }

    /** 清空内存缓存、失败记录与盘缓存。 */
    fun clearAll(context: Context) {
        mem.evictAll()
        failed.clear()
        // Only files are deleted; the directory, webView and the pruned flag remain.
        runCatching { cacheDir(context).listFiles()?.forEach { it.delete() } }
    }

    /** 生成列表缩略图（Base64 编码）；失败返回 null。 */
    suspend fun makeThumb(context: Context, record: TicketRecord): String? {
        val app = context.applicationContext
        // Thumb renders are already at most 480 wide, so fitWidth below usually returns the same
        // bitmap before JPEG encoding at quality 72.
        val bmp = render(app, record, "thumb") ?: return null
        return withContext(Dispatchers.IO) {
            val fit = fitWidth(bmp, THUMB_WIDTH)
            val out = ByteArrayOutputStream()
            fit.compress(Bitmap.CompressFormat.JPEG, 72, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }

    // —— WebView 渲染（须在主线程）——

    internal suspend fun renderOnWebView(app: Context, json: String, mode: String): String? {
        // A null here makes render record the key as failed.
        val wv = ensureWebView(app) ?: return null
        if (!awaitReady(wv)) return null  // harness 未就绪 → 优雅降级
        // The unique id lets Bridge ignore late replies from a request that already timed out.
        val id = (++seq).toString()
        // JSONObject.quote turns each argument into a quoted, escaped string literal, so the
        // record JSON cannot break the call expression.
        val js = "window.jddRenderToBridge(" +
            JSONObject.quote(id) + "," +
            JSONObject.quote(json) + "," +
            JSONObject.quote(mode) + ")"
        // JS 渲染结果硬超时 20s。
        return withTimeoutOrNull(20_000L) {
            suspendCancellableCoroutine<String?> { cont ->
                activeId = id
                // pending is set before the script runs so an immediate reply finds it.
                pending = { cont.resume(it) }
                wv.evaluateJavascript(js, null)
                cont.invokeOnCancellation {
                    // Clears the slot only if it still belongs to this request, because a reply
                    // may have already cleared it.
                    if (activeId == id) { activeId = null; pending = null }
                }
            }
        }
    }

    private fun ensureWebView(app: Context): WebView? {
        webView?.let { return it }
        return try {
            // 创建失败（WebView 未安装 / 初始化异常）时返回 null。
            val wv = WebView(app)
            wv.setBackgroundColor(Color.TRANSPARENT)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            // With file and content access off, the page reaches assets only through the asset
            // loader's https origin.
            wv.settings.allowFileAccess = false
            wv.settings.allowContentAccess = false
            wv.addJavascriptInterface(Bridge(), "JddBridge")
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(app))
                .build()
            wv.webViewClient = object : WebViewClient() {
                // Requests outside /assets/ get null from the loader, which lets the WebView
                // handle them normally.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)
            }
            wv.webChromeClient = object : WebChromeClient() {
                // Returning true marks every console message as handled.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = true
            }
            // The view is never attached to a window; this gives it a fixed 1×1 size.
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, 1, 1)
            wv.loadUrl("https://appassets.androidplatform.net/assets/www/ticket-harness.html")
            // Stored only after setup succeeds. If setup throws, webView stays null and the next
            // call retries.
            webView = wv
            wv
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun awaitReady(wv: WebView): Boolean {
        // 120 × 50 ms gives 6,000 ms of delays, plus the evaluation round trips.
        repeat(120) {  // 最多约 6s
            // evaluateJavascript returns a JSON-encoded result, so boolean true arrives as the
            // string "true".
            val v = eval(wv, "window.jddHarnessReady===true")
            if (v == "true") return true
            delay(50)
        }
        return false
    }

    /**
     * This has no timeout of its own; it waits for the callback.
     */
    private suspend fun eval(wv: WebView, js: String): String? =
        suspendCancellableCoroutine { cont ->
            wv.evaluateJavascript(js) { cont.resume(it) }
        }

    /** JS → 桥回调（在后台线程）。 */
    class Bridge {
        @JavascriptInterface
        fun onResult(id: String, dataUrl: String?) {
            // Replies for an old or timed-out id are dropped.
            if (id != activeId) return
            val cb = pending
            // Cleared before invoking, so a second reply for the same id is ignored.
            activeId = null; pending = null
            cb?.invoke(dataUrl)
        }

        @JavascriptInterface
        fun onError(id: String, message: String?) {
            if (id != activeId) return
            val cb = pending
            activeId = null; pending = null
            // The message is discarded; render treats the null as a failure.
            cb?.invoke(null)
        }
    }

    // —— 工具 ——

    /** 版本 + mode + 渲染 JSON 的 SHA-1（内容变 → key 变 → 缓存自动失效）。 */
    internal fun cacheKey(record: TicketRecord, mode: String): String {
        val s = "$VERSION|$mode|${renderJson(record)}"
        val md = MessageDigest.getInstance("SHA-1")
        // A 20-byte digest becomes 40 lowercase hex characters, used as the PNG file name.
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /** harness 渲染输入：RecordRepository 序列化，剥离与渲染无关字段（避免无关改动致缓存失效）。 */
    internal fun renderJson(record: TicketRecord): String {
        val o = RecordRepository.toJson(record)
        o.remove("thumb")
        o.remove("adjust")
        o.remove("tk")
        return o.toString()
    }

    internal fun fitWidth(src: Bitmap, maxWidth: Int): Bitmap {
        if (src.width <= maxWidth) return src
        // Height keeps the aspect ratio: 1080×1920 at width 480 gives 853. coerceAtLeast stops
        // very flat images, such as 5000×5 (0.48 → 0), from reaching zero height.
        val h = (src.height.toFloat() * maxWidth / src.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, maxWidth, h, true)
    }

    internal fun compressPng(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    // —— 磁盘缓存目录 + 淘汰 ——

    internal fun cacheDir(context: Context): File =
        File(context.filesDir, "ticket-cache").also { if (!it.exists()) it.mkdirs() }

    /**
     * 每进程仅首次执行：删 30 天前的文件；仍超过 MAX_FILES 时按 mtime 升序删最旧的，直到 ≤MAX_FILES。
     */
    internal fun prune(context: Context) {
        if (pruned) return
        // The flag is set before any deletion, so a failure partway still prevents a retry.
        pruned = true
        val dir = cacheDir(context)
        val now = System.currentTimeMillis()
        dir.listFiles()?.filter { it.isFile }?.filter { now - it.lastModified() > MAX_AGE_MS }?.forEach { it.delete() }
        // The folder is listed again so the count reflects only surviving files.
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        if (files.size > MAX_FILES) {
            // With 310 files, the 10 with the oldest modification time are deleted.
            files.sortedBy { it.lastModified() }.take(files.size - MAX_FILES).forEach { it.delete() }
        }
    }
}
