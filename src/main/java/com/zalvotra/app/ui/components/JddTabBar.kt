/*
 * Draws a floating bottom tab bar, and a scaffold that layers that bar over page content.
 * JddTabBar walks the tab list in order and gives each tab an equal weighted share of a Row inside
 * a GlassPanel. Tabs flagged isMainAction render through AddTab as a circular button; all others
 * render through TabItem as an icon, a label and an optional Badge. No selection state is held
 * here: each tab compares its key with current and reports clicks through onSelect after a haptic
 * tap, so the caller must pass the new key back in for the highlight to move.
 */
package com.zalvotra.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Motion
import com.zalvotra.app.ui.theme.Sizes
import com.zalvotra.app.ui.theme.Springs
import com.zalvotra.app.ui.theme.jddShadow

/**
 * Shared by the bar panel and by each TabItem's clip, background, border and rim, so all their
 * corners match.
 */
private val shape28 = RoundedCornerShape(28.dp)

/**
 * JDD 玻璃胶囊 tab 组件
 *
 * 在页面底部悬空显示 tab，“+” tab 以圆形主按钮呈现。
 *
 * @param tabs 全部 tab 列表
 * @param current 当前选中 tab key
 * @param onSelect 选中变更回调
 */
@Composable
fun JddTabBar(
    tabs: List<JddTab>,
    current: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: GraphicsLayer? = null,
) {
    val shape = shape28
    // Every tab click performs a Tap through this handle before onSelect runs, so the feedback
    // fires even if the caller ignores the selection.
    val haptics = rememberJddHaptics()

    // Modifier order matters: the horizontal padding comes first, then the system navigation bar
    // inset, then an 8dp bottom gap, then the full width and fixed height. This keeps the panel
    // floating above the navigation bar rather than under it. The tint is slightly stronger in
    // dark theme (0.56 against 0.50).
    GlassPanel(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .navigationBarsPadding()
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .height(Sizes.tabBar),
        shape = shape,
        backdrop = backdrop,
        elevation = Elev.e3,
        tintAlpha = if (Jdd.colors.isDark) 0.56f else 0.50f,
    ) {
        // Every tab gets weight(1f), so N tabs split the width left after the 4dp inset evenly.
        // For example, five tabs each take a fifth, and the main action gets no more room than the
        // others.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is plain key equality with current. Two tabs sharing a key would both show
            // as selected, and a current that matches no key leaves every tab unselected.
            tabs.forEach { tab ->
                if (tab.isMainAction) {
                    AddTab(
                        tab = tab,
                        selected = tab.key == current,
                        onClick = {
                            haptics.perform(JddHaptic.Tap)
                            onSelect(tab.key)
                        },
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    TabItem(
                        tab = tab,
                        selected = tab.key == current,
                        onClick = {
                            haptics.perform(JddHaptic.Tap)
                            onSelect(tab.key)
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun TabItem(
    tab: JddTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Jdd.colors
    // Selected wins over theme; an unselected tab uses text2 in dark theme and text3 in light. All
    // three colour animations share the same 140ms tween, so foreground, fill and border change
    // together.
    val fg by animateColorAsState(
        targetValue = when {
            selected -> colors.blueDeep
            colors.isDark -> colors.text2
            else -> colors.text3
        },
        animationSpec = tween(140, easing = Motion.ease),
        label = "tabFg",
    )
    val bg by animateColorAsState(
        targetValue = if (selected) colors.blue.copy(alpha = 0.18f) else Color.Transparent,
        animationSpec = tween(140, easing = Motion.ease),
        label = "tabBg",
    )
    // The white border shows only when the tab is selected, at alpha 0.24 in dark theme and 0.62
    // in light.
    val border by animateColorAsState(
        targetValue = if (selected) Color.White.copy(alpha = if (colors.isDark) 0.24f else 0.62f) else Color.Transparent,
        animationSpec = tween(140, easing = Motion.ease),
        label = "tabBorder",
    )

    // 按下微缩 + 选中时 pop（跟随 tokens spring）
    val src = remember { MutableInteractionSource() }
    // Fed by the clickable below through the shared src, so pressing the tab drives pressScale.
    val pressed by src.collectIsPressedAsState()
    val pop = remember { Animatable(1f) }
    // Keyed on selected. When a tab becomes selected, including on its first composition, the pop
    // scale snaps to 0.9 and springs back to 1. Deselecting does nothing. If selected flips
    // mid-spring, the effect is cancelled and relaunched.
    LaunchedEffect(selected) {
        if (selected) {
            pop.snapTo(0.9f)
            pop.animateTo(1f, Springs.fadeIn())
        }
    }
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = Springs.exit(),
        label = "tabPress",
    )
    // Gloss runs from 0 to 1 and multiplies the rim alpha, so the rim fades in with selection. For
    // example, in dark theme at gloss 0.5 the rim alpha is 0.26 × 0.5 = 0.13.
    val gloss by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = Springs.tab(),
        label = "tabGloss",
    )

    Box(
        modifier = modifier
            .fillMaxHeight()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The graphicsLayer is added only while either scale differs from 1, and the two scales
        // multiply. For example, pop 0.9 during a press of 0.96 gives 0.864. It comes before clip,
        // background and border, so all of them scale together. The indication is null, so scaling
        // is the only press feedback.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (pop.value != 1f || pressScale != 1f) Modifier.graphicsLayer {
                        scaleX = pop.value * pressScale
                        scaleY = pop.value * pressScale
                    } else Modifier
                )
                .clip(shape28)
                .background(bg, shape28)
                .border(1.dp, border, shape28)
                .glassRim(
                    shape28,
                    Color.Transparent,
                    Color.White.copy(alpha = (if (colors.isDark) 0.26f else 0.85f) * gloss),
                    0.55f,
                )
                .clickable(
                    interactionSource = src,
                    indication = null,
                    onClick = onClick,
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Icon has no content description; the label text below names the tab.
            Icon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(Sizes.iconTab),
                tint = fg,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = tab.label,
                color = fg,
                maxLines = 1,
                style = Jdd.type.t5.copy(letterSpacing = 0.6.sp),
            )
        }
        // Only positive counts show a badge. The badge is a sibling of the Column, so it is
        // neither scaled by pop or press nor clipped to the tab's shape.
        if (tab.badge > 0) {
            Badge(
                count = tab.badge,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * Draws the main-action tab as a 54dp filled circle with a dashed inner ring. When selected, a
 * 64dp halo with a white border surrounds the circle. Pressing shrinks the whole cell to 0.94,
 * with no pop on selection.
 */
@Composable
private fun AddTab(
    tab: JddTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Jdd.colors

    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = Springs.exit(),
        label = "addPress",
    )

    // The whole weighted cell is clickable, not only the circle, and the scale applies to the halo
    // and the button together.
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (scale != 1f) Modifier.graphicsLayer {
                    scaleX = scale; scaleY = scale
                } else Modifier
            )
            .clickable(
                interactionSource = src,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 选中时的外圈光环
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(
                    if (selected) colors.blue.copy(alpha = 0.13f) else Color.Transparent,
                    CircleShape,
                )
                .then(
                    if (selected) Modifier.border(1.dp, Color(0x9EFFFFFF), CircleShape) else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // 主按钮
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .jddShadow(Elev.e2, CircleShape)
                    .clip(CircleShape)
                    .background(colors.blueDeep, CircleShape)
                    .border(4.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The Canvas fills the 54dp button. The ring radius is half the smaller side minus
                // 7dp: 27 − 7 = 20dp. That places the ring inside the 4dp white border. The dashes
                // run 3dp on and 3dp off.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val r = size.minDimension / 2f - 7.dp.toPx()
                    drawCircle(
                        color = Color(0x8CFFFFFF),
                        radius = r,
                        center = Offset(size.width / 2f, size.height / 2f),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                            ),
                        ),
                    )
                }
                // Drawn after the Canvas, so the icon sits on top of the dashed ring.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = "\u65b0\u5efa\u7968\u6839 \u00b7 \u5de5\u574a",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Draws a red count pill offset from the top centre of its tab.
 */
@Composable
private fun Badge(count: Int, modifier: Modifier = Modifier) {
    val colors = Jdd.colors
    // The 16dp minimum size with 8dp corners gives a circle for short text and widens into a pill
    // as the 4dp-padded text grows.
    Box(
        modifier = modifier
            .offset(x = 14.dp, y = 3.dp)
            .widthIn(min = 16.dp)
            .heightIn(min = 16.dp)
            .jddShadow(Elev.e1, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(colors.danger, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 999 are capped, so 1500 shows "999+" while 999 shows "999".
        val text = if (count > 999) "999+" else count.toString()
        Text(
            text = text,
            color = Color.White,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = Jdd.type.t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, lineHeight = 16.sp),
        )
    }
}

/** 页面底部给 tab bar 预留空间 */
@Composable
fun TabBarSpacer() {
    // Pages place this last in their scrolling content so their final items can scroll clear of
    // the overlaid bar.
    Spacer(Modifier.height(Sizes.contentBottom))
}

/** 包装：带底部 tab bar 的 scaffold（容器渲染器，业务页面嵌入其中） */
@Composable
fun TabBarScaffold(
    tabs: List<JddTab>,
    current: String,
    onSelect: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // The Box does not fill the height, so its size comes from its children. The content is drawn
    // first and the bar second, so the bar is drawn over the content at the Box's bottom edge.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // No backdrop is passed, so the bar gets GlassPanel's null backdrop.
        JddTabBar(
            tabs = tabs,
            current = current,
            onSelect = onSelect,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
