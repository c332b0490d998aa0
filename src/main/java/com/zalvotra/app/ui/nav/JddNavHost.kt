/*
 * JddNavHost keeps its own top page and, while a transition runs, a below page. Each incoming
 * route is compared with top to pick Tab, Push or Pop, and anim is driven from 0 to 1. That
 * progress is turned into offset, scale, dim and corner values for two PageLayer calls. A separate
 * pred value follows the predictive back gesture and overrides the transition values while it is
 * above 0.001 and a parent exists. For Pop, the new route stays underneath until the exit
 * animation ends, and only then becomes top. PageLayer paints background, content and a black dim
 * overlay inside a translate, a scale, an optional alpha layer and a round-rect clip.
 */
package com.zalvotra.app.ui.nav

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.theme.Jdd
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 统一页面转场容器。
 *
 * 维护内部「当前 top」路由 + 方向（由层级 levelOf 深浅与 tabOf 决定），渲染 top 页面；
 * 路由变化时做横向推入 / 推出动画。
 *
 *  - Push（层级下钻）：新页从右侧平推入位，底页左移 -0.10×（软层级 -0.06×）并缩小压暗。
 *  - Pop（层级返回）：当前页右移滑出并渐加圆角/压暗，底页从 -0.10×（软层级 -0.06×）回位并恢复缩放。
 *  - 预测性返回手势：当前页跟手右移，底页随进度恢复缩放、减轻压暗；取消时吸附收回。
 *  - Tab 切换：新页淡入并上移 10dp，旧页淡出。
 */

/** 总开关。 */
private const val NAV_HOST_ENABLED = true

// —— 缓动/时长 ——
private val PageEasing = CubicBezierEasing(0.22f, 0.61f, 0.36f, 1.0f)
/**
 * Durations are in milliseconds; Push is slightly slower than Pop, and Tab is the shortest.
 */
private const val PAGE_ENTER_MS = 340
private const val PAGE_EXIT_MS = 320
private const val TAB_MS = 280

/**
 * PageEnter serves Push, PageExit serves Pop and None, and TabEnter serves Tab, as chosen in the
 * route effect below.
 */
private val PageEnter = tween<Float>(PAGE_ENTER_MS, easing = PageEasing)
private val PageExit = tween<Float>(PAGE_EXIT_MS, easing = PageEasing)
private val TabEnter = tween<Float>(TAB_MS, easing = PageEasing)

@Composable
fun <T> JddNavHost(
    route: T,
    levelOf: (T) -> Int,
    tabOf: (T) -> String,
    parentOf: (T) -> T,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // 软层级：转场降视差（底页 -0.06×，无缩放无压暗）
    softNavOf: (T) -> Boolean = { false },
    content: @Composable (T) -> Unit,
) {
    // 内部维护的"当前页"。外部 route 变化 → 与之比较定方向并动画。
    var top by remember { mutableStateOf(route) }
    // While below is null, no under layer is composed, so outside transitions and gestures only
    // one page is drawn.
    var below by remember { mutableStateOf<T?>(null) } // Push/Tab：底层旧页；Pop 转场中：底层是新 route
    var modeState by remember { mutableStateOf(NavMode.None) }
    var softMotion by remember { mutableStateOf(false) } // 软层级：本次转场是否降视差（push 看目标 / pop 看离开页）
    val pred = remember { Animatable(0f) } // 预测性返回进度 0..1
    val anim = remember { Animatable(1f) } // 路由转场进度 0 起..1 落
    val density = LocalDensity.current

    // A new route while this effect is suspended cancels it, so the steps after animateTo are
    // skipped and the next run compares against whatever top was left.
    LaunchedEffect(route) {
        // On first composition top was initialised from route, so nothing animates.
        if (route == top) return@LaunchedEffect
        // The tab check comes first, so a tab change wins even if the level also differs; equal
        // levels in the same tab fall to Pop, e.g. level 1 to level 1.
        val newMode = when {
            tabOf(route) != tabOf(top) -> NavMode.Tab
            levelOf(route) > levelOf(top) -> NavMode.Push
            else -> NavMode.Pop
        }
        modeState = newMode
        // 软层级本次转场是否降视差：Push 看目标页、Pop 看离开页（路由先已 pop，用顶部记录 top）
        softMotion = when (newMode) {
            NavMode.Push -> softNavOf(route)
            NavMode.Pop -> softNavOf(top)
            else -> false
        }
        // Push/Tab：先露底层旧页再推入新页。Pop：底层是即将显示的新顶（route）
        below = if (newMode == NavMode.Pop) route else top
        // For Push and Tab, top switches at once so the new page is drawn above the old one from t
        // = 0.
        if (newMode != NavMode.Pop) top = route
        pred.snapTo(0f)
        // Snapping anim to 0 puts a Push page at topX = w, fully off screen to the right, before
        // the first frame.
        anim.snapTo(0f)
        val spec = when (newMode) {
            NavMode.Push -> PageEnter
            NavMode.Pop -> PageExit
            NavMode.Tab -> TabEnter
            NavMode.None -> PageExit
        }
        anim.animateTo(1f, spec)
        // Pop：此刻再露新顶，旧顶已出屏无感
        if (newMode == NavMode.Pop) top = route
        below = null
        modeState = NavMode.None
        // Setting anim to exactly 1 here leaves the None mapping with t = 1.
        anim.snapTo(1f)
    }

    // 顶层（无父）不开预测返回，交回系统原样
    val canBack = levelOf(top) > 0
    val backDest = if (canBack) parentOf(top) else null

    // iOS 式预测性返回；过渡动画期间不重复手势。
    PredictiveBackHandler(enabled = backDest != null && !anim.isRunning) { progress ->
        try {
            // seen is set only by a progress strictly between 0 and 1; a back that only reports 0
            // or 1 skips the early swap below.
            var seen = false
            progress.collect {
                if (it.progress > 0f && it.progress < 1f) seen = true
                pred.snapTo(it.progress) // 读数直接贴 → 零延迟跟手
            }
            // top is swapped to the parent before onBack, so when the matching route arrives it
            // equals top and the route effect returns early without a second Pop animation.
            if (seen) {
                // 完成（出现过中间帧）→ 先归零预测、显示返回目标，再触发真实返回
                val d = backDest ?: return@PredictiveBackHandler
                pred.snapTo(0f)
                top = d
                below = null
            } else {
                // 无中间帧：预测进度直接归零
                pred.snapTo(0f)
            }
            // In the branch without intermediate frames, the route change from onBack runs the
            // normal Pop animation instead.
            onBack()
        } catch (e: CancellationException) {
            // 取消：吸附收回
            withContext(NonCancellable) { pred.animateTo(0f, tween(TAB_MS, easing = PageEasing)) }
            throw e
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Width in pixels; every horizontal offset below is a fraction of it.
        val w = constraints.maxWidth.toFloat()
        val t = anim.value
        val p = pred.value
        // Gesture values take priority over modeState, and the 0.001 threshold ignores tiny
        // leftover progress.
        val gesturing = p > 0.001f && backDest != null

        // 背后页：手势期间为返回目标，否则为转场中的 below
        val undernew = if (gesturing) backDest else below

        // 当前页参数：默认全屏在位、无压暗/圆角/位移
        var topX = 0f
        var topAlpha = 1f
        var dimOverlay = 0f
        var cornerPx = 0f
        var shadowPx = 0f
        var topY = 0f
        val twentyEightPx = with(density) { 28.dp.toPx() }
        // 底下页参数：默认全屏在位、无效果
        var belowX = 0f
        var belowScale = 1f
        var belowAlpha = 1f
        var belowDim = 0f

        when {
            gesturing -> {
                // 预测性返回手势进行中：当前页跟手右移，底页随进度恢复缩放、减轻压暗
                topX = w * p
                topAlpha = 1f
                dimOverlay = 0.32f * p
                cornerPx = twentyEightPx * p
                shadowPx = with(density) { 18.dp.toPx() } * p
                topY = 0f
                belowX = 0f
                belowScale = 0.94f + 0.06f * p
                belowDim = 0.18f * (1f - p)
            }
            else -> when (modeState) {
                NavMode.Push -> {
                    // 推入下钻：新页从右平推入位，底页左移 -0.10×；软层级降视差 -0.06×
                    val softBelowGo = -0.06f
                    // Example with w = 1080: at t = 0, topX = 1080; at t = 1, topX = 0 and belowX
                    // = -108, or -64.8 when soft.
                    topX = w * (1f - t)
                    topAlpha = 1f
                    dimOverlay = 0f // 平推零压暗
                    cornerPx = 0f // 平推零圆角
                    shadowPx = 0f
                    topY = 0f
                    belowX = w * (if (softMotion) softBelowGo else -0.10f) * t
                    belowScale = if (softMotion) 1f else 1f - 0.04f * t // 软层级零缩放，主 0.96
                    belowDim = t * (if (softMotion) 0f else 0.18f) // 软层级无压暗，主 0.18
                }
                NavMode.Pop -> {
                    // 返回：当前页右移滑出，底页从 -0.10×（软层级 -0.06×）回位
                    val softBelowBack = -0.06f
                    // Pop mirrors Push: top goes from 0 to w while below returns from -0.10w to 0
                    // and from scale 0.94 to 1.
                    topX = w * t
                    topAlpha = 1f
                    dimOverlay = 0.32f * t
                    cornerPx = twentyEightPx * t
                    shadowPx = with(density) { 18.dp.toPx() } * t // 阴影 18dp
                    topY = 0f
                    belowX = w * (if (softMotion) softBelowBack else -0.10f) * (1f - t)
                    belowScale = if (softMotion) 1f else 0.94f + 0.06f * t // 软层级无缩放，主 0.94
                    belowDim = 0.18f * (1f - t) * (if (softMotion) 0f else 1f) // 软层级无压暗
                }
                NavMode.Tab -> {
                    // 淡入淡出：新页淡入并上移，旧页淡出
                    belowAlpha = 1f - t
                    topAlpha = t
                    // The new page starts 10dp lower and rises to 0 as t reaches 1.
                    topY = with(density) { 10.dp.toPx() } * (1f - t)
                }
                NavMode.None -> Unit
            }
        }

        // 底页：仅转场或手势期间存在
        undernew?.let { bt ->
            PageLayer(
                translationX = belowX,
                scale = belowScale,
                alpha = belowAlpha,
                dim = belowDim,
            ) { content(bt) }
        }

        // 当前页：恒画（全屏在位 + 必要时位移/圆角/淡入）
        PageLayer(
            translationX = topX,
            translationY = topY,
            alpha = topAlpha,
            dim = dimOverlay,
            cornerPx = cornerPx,
            shadowPx = shadowPx,
        ) { content(top) }
    }
}

/**
 * 页层绘制单元：以 drawWithContent 自绘，整体平移/缩放/透明度/压暗/圆角裁剪，图层自带底色。
 * shadowPx 不参与绘制。
 */
@Composable
private fun PageLayer(
    translationX: Float = 0f,
    translationY: Float = 0f,
    scale: Float = 1f,
    alpha: Float = 1f,
    dim: Float = 0f,
    cornerPx: Float = 0f,
    shadowPx: Float = 0f,
    content: @Composable () -> Unit,
) {
    // bg is read during composition and captured by the draw lambda.
    val bg = Jdd.colors.bg
    Box(
        Modifier
            .fillMaxSize()
            .drawWithContent {
                // Drawing order is background, content, then dim, so the dim darkens the content
                // rather than hiding behind it.
                val drawBody: DrawScope.() -> Unit = {
                    drawRect(bg) // 图层自带底色，防透底
                    this@drawWithContent.drawContent()
                    if (dim > 0.001f) drawRect(Color.Black.copy(alpha = dim))
                }
                // 圆角：clipPath 直接裁本层（位移后生效）；≤0.01 不裁
                val drawClipped: DrawScope.() -> Unit = {
                    if (cornerPx > 0.01f) clipPath(Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, cornerPx, cornerPx)) }) { drawBody() }
                    else drawBody()
                }
                // translate is outside the scale, so offsets stay in unscaled pixels; the
                // left-centre pivot shrinks the page toward its left edge.
                translate(left = translationX, top = translationY) {
                    withTransform({ scale(scale, scale, pivot = Offset(0f, size.height / 2f)) }) {
                        // An offscreen layer is used only when the page is visibly translucent, so
                        // background, content and dim fade as one image.
                        if (alpha < 0.999f) {
                            // saveLayer：整体合成透明度
                            drawIntoCanvas { canvas ->
                                canvas.saveLayer(
                                    Rect(0f, 0f, size.width, size.height),
                                    Paint().apply { this.alpha = alpha.coerceIn(0f, 1f) },
                                )
                                drawClipped()
                                // restore pairs with the saveLayer above; skipping it would leave
                                // the layer open for the rest of this draw.
                                canvas.restore()
                            }
                        } else {
                            drawClipped()
                        }
                    }
                }
            },
    ) { content() }
}
