/*
 * Renders a full-screen landscape trip map: a top bar, a stats sidebar and a map area built from
 * the records, with the selected city shared as one state value. The map plane can change the
 * selected city through its callback, the reset button sets it back to 北京, and the sidebar reads
 * the count and level for that city. The map Box draws itself into a graphics layer that the
 * export button turns into a bitmap and passes to saveBitmap on the IO dispatcher. LandscapeEffect
 * ties the orientation and system-bar changes to how long this screen stays in the composition.
 */
package com.zalvotra.app.ui.map

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Space
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 横屏全屏地图：顶栏 + 信息侧栏 + JddMapPlane + 南海示意岛 + 图例。
 * 进入时请求横屏、隐藏系统栏；离开时恢复。
 */
@Composable
fun MapFullScreen(records: List<TicketRecord>, onExit: () -> Unit) {
    // Recomputed only when the records list changes, not on every recomposition.
    val stats = remember(records) { MapStatsBuilder.safeBuild(records) }
    // Selected city for the sidebar and the map, starting at 北京; the reset button writes the same
    // value back.
    var state by remember { mutableStateOf("北京") }
    val colors = Jdd.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the map area's last drawn content so the export action can read it without drawing
    // again.
    val mapLayer = rememberGraphicsLayer()

    // 进入横屏 + 隐藏系统栏；退出时恢复原方向。
    LandscapeEffect()

    Column(Modifier.fillMaxSize().background(Color(0xFFF7FAFF))) {
        // 顶栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color(0xFBFFFFFF))
                .padding(horizontal = Space.s3),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back control that only calls onExit; restoring the orientation happens in
            // LandscapeEffect's dispose.
            Row(
                modifier = Modifier
                    .height(34.dp).clip(RoundedCornerShape(10.dp))
                    .border(1.dp, colors.line, RoundedCornerShape(10.dp))
                    .background(Color.White).clickable(onClick = onExit)
                    .padding(start = 7.dp, end = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Lucide.arrowLeft, null, Modifier.height(14.dp), tint = colors.text)
                Spacer(Modifier.width(6.dp))
                Text("退出全屏", color = colors.text, style = Jdd.type.button)
            }
            Column(Modifier.weight(1f)) {
                Text("行程地图", color = colors.text, style = Jdd.type.detailTitle)
                Text(
                    "${stats.range} · ${stats.total} 张票根",
                    color = colors.text3, style = Jdd.type.caption,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            MfButton("重置视角") { state = "北京" }
            // toImageBitmap suspends, so it runs in the composition scope. PNG encoding and the
            // file write then move to Dispatchers.IO to keep disk work off the main thread.
            MfButton("导出图片") {
                scope.launch(Dispatchers.Main) { exportLayerToGallery(context, mapLayer) }
            }
        }

        // 主体：侧栏 + 地图
        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 侧栏
            Column(
                modifier = Modifier
                    .width(212.dp).fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xD1FFFFFF))
                    .border(1.dp, Color(0x1A132F58), RoundedCornerShape(14.dp))
                    .padding(horizontal = 11.dp, vertical = 10.dp),
            ) {
                Column(Modifier.padding(bottom = 7.dp)) {
                    Text("当前城市", color = colors.text3, style = Jdd.type.eyebrow)
                    Spacer(Modifier.height(4.dp))
                    Text(state, color = colors.text, style = Jdd.type.t2)
                    Spacer(Modifier.height(3.dp))
                    // Both values follow the current selection, so they update whenever the map or
                    // the reset button changes the state.
                    val d = stats.countOf(state)
                    val lv = stats.levelOf(state)
                    // lv indexes a four-entry label list, so levelOf must return 0 to 3 or this
                    // throws. For example, d = 3 and lv = 1 shows "3 张票根 · 到过", and d = 0 ignores
                    // lv.
                    Text(
                        if (d > 0) "$d 张票根 · ${listOf("未点亮", "到过", "常来", "主场")[lv]}"
                        else "暂无票根 · 仅途经",
                        color = colors.text2, style = Jdd.type.caption,
                    )
                }
                Spacer(Modifier.height(4.dp))
                MfStat("票根", "${stats.total}", "张")
                MfStat("跨城", "${stats.trips}", "段")
                MfStat("累计里程", fmtKm(stats.km), "公里")
                MfStat("点亮城市", "${stats.lit}", "座")
                // Weighted spacer that pushes the hint text to the bottom of the fixed-height
                // sidebar.
                Spacer(Modifier.weight(1f))
                Text(
                    "点城市钉切换高亮 · 退出后保留选择",
                    color = colors.text3, style = Jdd.type.caption,
                )
            }

            // 地图面（画布区 = 截图范围）
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .drawWithContent { mapLayer.record { this@drawWithContent.drawContent() }; drawLayer(mapLayer) },
                contentAlignment = Alignment.Center,
            ) {
                // The selection and a setter lambda are passed in, so a tap on the map updates the
                // same state the sidebar shows.
                JddMapPlane(stats, state, { if (it != null) state = it }, Modifier, true, true)

                // 图例（左下）
                Row(
                    Modifier.align(Alignment.BottomStart).padding(start = 9.dp, bottom = 9.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xF2FFFFFF))
                        .border(1.dp, Color(0x1A132F58), RoundedCornerShape(9.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) { MapLegend() }

                // 南海诸岛示意岛（右下，堆在示意图注下方）
                NanhaiInset(Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 10.dp), 96.dp)
                // Aligned to the same corner as the inset and lifted by a fixed 168dp bottom
                // padding. If the inset's size or padding changes, this offset has to change with
                // it or the two will overlap.
                Text(
                    "示意图 · 依据公开地理边界",
                    Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 168.dp),
                    color = colors.text3, style = Jdd.type.caption.copy(letterSpacing = 0.8.sp),
                )
            }
        }
    }
}

/**
 * Fixed-height pill button used only in the top bar; the whole padded box is clickable.
 */
@Composable
private fun MfButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.height(30.dp).clip(RoundedCornerShape(9.dp))
            .border(1.dp, Jdd.colors.line, RoundedCornerShape(9.dp))
            .background(Color.White).clickable(onClick = onClick)
            .padding(horizontal = Space.s3),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Jdd.colors.text2, style = Jdd.type.button) }
}

/**
 * Emits a stat row followed by a 1dp divider as two siblings, so the caller's Column stacks the
 * divider under each row.
 */
@Composable
private fun MfStat(label: String, value: String, unit: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(label, color = Jdd.colors.text3, style = Jdd.type.caption)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Jdd.colors.text, style = Jdd.type.rowTitle)
            Text(unit, color = Jdd.colors.text3, style = Jdd.type.caption, modifier = Modifier.padding(start = 2.dp, bottom = 1.dp))
        }
    }
    // The divider is outside the Row, so it spans the parent's full width beneath the label and
    // value.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F132F58)))
}

/** 进入时请求横屏 + 隐藏系统栏；离开时恢复原方向并显示系统栏。 */
@Composable
private fun LandscapeEffect() {
    // Without an Activity in the context chain the effect is skipped, and neither orientation nor
    // bars are touched.
    val activity = findActivity(LocalContext.current) ?: return
    // Keyed on Unit, so this runs once when the screen enters the composition and disposes once
    // when it leaves.
    DisposableEffect(Unit) {
        // Read before the change so onDispose can restore whatever orientation the Activity had,
        // not a fixed default.
        val prev = activity.requestedOrientation
        val ctrl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Hidden bars can still be swiped in briefly without leaving immersive mode.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        LandscapeEffectDisposable(ctrl, activity, prev)
    }
}

/**
 * Walks the chain of ContextWrapper base contexts until it finds an Activity. Returns null when
 * the chain ends at a context that is not a wrapper.
 */
private fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** 把位图存为 PNG：Android 10+ 写入相册，否则写入应用的图片目录。失败返回 false。 */
internal fun saveBitmap(context: Context, bitmap: Bitmap): Boolean = runCatching {
    // The millisecond timestamp keeps repeated exports from reusing a file name.
    val name = "迹点点_行程地图_${System.currentTimeMillis()}.png"
    // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices take the direct-file
    // branch.
    if (Build.VERSION.SDK_INT >= 29) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/迹点点")
            // Marks the new entry as pending so it is not exposed while bytes are still being
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // runCatching is inline, so this return exits saveBitmap with false when the insert gives
        // no URI.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Cleared before the update so only IS_PENDING is written back, which publishes the
        // finished image.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    } else {
        // Uses the app-specific external Pictures directory and falls back to internal filesDir
        // when external storage is unavailable.
        val dir = context.getExternalFilesDir("Pictures") ?: context.filesDir
        FileOutputStream(File(dir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    // Reached only if no step threw; any exception is turned into false by getOrDefault.
    true
}.getOrDefault(false)
