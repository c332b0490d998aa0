/*
 * Renders three static map layers into bitmaps on first request and keeps them for the life of the
 * process: the land and province base, a blurred shadow of the land outline, and the nanhai inset.
 * Each layer has a light and a dark variant in its own field, so up to six bitmaps exist, and a
 * variant is drawn only when it is first asked for. Each public getter checks its field, locks on
 * this object and checks again, so concurrent first calls render a variant once and later calls
 * return the cached bitmap without locking. All vector data comes from MapData.basePaths, and
 * renderLift copies the land path before transforming it.
 */
package com.zalvotra.app.ui.map

import android.content.Context
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * 把底图（陆地、省界）、外圈投影和南海插图烤进 ImageBitmap。
 * 暗色版（D 前缀）按需渲染并缓存。
 */
object MapBaseRenderer {
    /**
     * Cached base bitmaps, light and dark; each stays null until its variant is first requested
     * and is then reused for every later call.
     */
    private var base: ImageBitmap? = null
    private var baseDark: ImageBitmap? = null

    /**
     * The dark flag picks which cache field is read and filled, so the two variants never share a
     * bitmap.
     */
    fun baseImage(context: Context, dark: Boolean = false): ImageBitmap {
        if (dark) return baseDark ?: synchronized(this) {
            baseDark ?: renderBase(context, true).also { baseDark = it }
        }
        return base ?: synchronized(this) {
            base ?: renderBase(context, false).also { base = it }
        }
    }

    // 外圈投影：陆地轮廓的模糊阴影
    private var lift: ImageBitmap? = null
    private var liftDark: ImageBitmap? = null

    fun liftImage(context: Context, dark: Boolean = false): ImageBitmap {
        if (dark) return liftDark ?: synchronized(this) {
            liftDark ?: renderLift(context, true).also { liftDark = it }
        }
        return lift ?: synchronized(this) {
            lift ?: renderLift(context, false).also { lift = it }
        }
    }

    private var inset: ImageBitmap? = null
    private var insetDark: ImageBitmap? = null

    /**
     * Same caching pattern as baseImage; the inset is a fixed 200 by 283 bitmap whose size does
     * not depend on MAP_W or MAP_H.
     */
    fun nanhaiImage(context: Context, dark: Boolean = false): ImageBitmap {
        if (dark) return insetDark ?: synchronized(this) {
            insetDark ?: renderNanhai(context, true).also { insetDark = it }
        }
        return inset ?: synchronized(this) {
            inset ?: renderNanhai(context, false).also { inset = it }
        }
    }

    private fun renderNanhai(context: Context, dark: Boolean): ImageBitmap {
        // The inset paths are drawn with no translation, so their coordinates are treated as
        // pixels in this 200 by 283 area and anything outside it is clipped.
        val wPx = 200; val hPx = 283
        val bitmap = ImageBitmap(wPx, hPx)
        val canvas = Canvas(bitmap)
        val paths = MapData.basePaths(context)
        // 用 DrawScope 按 1:1 像素渲染矢量路径
        val scope = CanvasDrawScope()
        // Density 1 makes one drawing unit equal one pixel, so the stroke widths below are pixel
        // widths.
        val density = Density(1f, 1f)
        scope.draw(density, LayoutDirection.Ltr, canvas,
                androidx.compose.ui.geometry.Size(wPx.toFloat(), hPx.toFloat())) {
            // Island fill first, then its 1.2px outline, then the jd line at 2.4px, so the jd line
            // is drawn on top of the islands.
            drawPath(paths.nanhaiIsl, if (dark) D_ISL_FILL else ISL_FILL, alpha = 1f)
            drawPath(paths.nanhaiIsl, if (dark) D_ISL_STROKE else ISL_STROKE,
                    alpha = 1f, style = Stroke(width = 1.2f))
            drawPath(paths.nanhaiJd, if (dark) D_JD_STROKE else JD_STROKE,
                    alpha = 1f, style = Stroke(width = 2.4f))
        }
        return bitmap
    }

    private fun renderLift(context: Context, dark: Boolean): ImageBitmap {
        // The shadow uses the same size as the base bitmap, 1189 by 838 after rounding, so the two
        // can be stacked in alignment.
        val w = MapData.MAP_W.roundToInt(); val h = MapData.MAP_H.roundToInt()
        val bitmap = ImageBitmap(w, h)
        val canvas = bitmap.asAndroidBitmap().let { android.graphics.Canvas(it) }

        // 复制 land 路径，避免改动缓存里的共享路径
        val androidPath = android.graphics.Path(MapData.basePaths(context).land.asAndroidPath())
        val matrix = android.graphics.Matrix().apply {
            // 比底图少上移 6px，阴影略向下偏
            postTranslate(-MapData.MAP_X, -26f)
        }
        androidPath.transform(matrix)

        // 阴影颜色带 alpha
        val ink = if (dark) 0x2E6E93C4 else 0x38122B4A
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            // A 14px NORMAL blur softens both sides of the filled outline, so the shadow forms a
            // halo that extends past the land edge.
            maskFilter = android.graphics.BlurMaskFilter(14f, android.graphics.BlurMaskFilter.Blur.NORMAL)
        }
        // 模糊填充作为柔和阴影
        canvas.drawPath(androidPath, paint)
        return bitmap
    }

    private fun renderBase(context: Context, dark: Boolean): ImageBitmap {
        val w = MapData.MAP_W.roundToInt(); val h = MapData.MAP_H.roundToInt()
        val bitmap = ImageBitmap(w, h)
        val canvas = Canvas(bitmap)
        val paths = MapData.basePaths(context)
        val scope = CanvasDrawScope()
        val density = Density(1f, 1f)
        scope.draw(density, LayoutDirection.Ltr, canvas,
                androidx.compose.ui.geometry.Size(w.toFloat(), h.toFloat())) {
            // Shifting by (-141, -32) moves the map corner at (MAP_X, MAP_Y) to the bitmap origin,
            // so the MAP_W by MAP_H window fills the bitmap exactly.
            withTransform({ translate(left = -MapData.MAP_X, top = -MapData.MAP_Y) }) {
                // Drawn in order: the fill, then the 0.9px land outline, then the 0.7px province
                // lines last, so borders stay visible over the fill.
                drawPath(paths.land, if (dark) D_LAND_FILL else LAND_FILL, alpha = 1f)
                drawPath(paths.land, if (dark) D_LAND_STROKE else LAND_STROKE, alpha = 1f,
                        style = Stroke(width = 0.9f))
                drawPath(paths.prov, if (dark) D_PROV_STROKE else PROV_STROKE, alpha = 1f,
                        style = Stroke(width = 0.7f))
            }
        }
        return bitmap
    }

    // 底图矢量颜色：浅色与暗色（D 前缀）
    private val LAND_FILL = Color(0xFFE9F1FC)
    private val LAND_STROKE = Color(0xFF8FA9CB)
    private val PROV_STROKE = Color(0xFFBED0E6)
    private val ISL_FILL = Color(0xFFE3EEFB)
    private val ISL_STROKE = Color(0xFF7C9AC2)
    private val JD_STROKE = Color(0xFF2E7FF2)
    private val D_LAND_FILL = Color(0xFF1B2735)
    private val D_LAND_STROKE = Color(0xFF3A5170)
    private val D_PROV_STROKE = Color(0xFF2C3E54)
    private val D_ISL_FILL = Color(0xFF1E2C3D)
    private val D_ISL_STROKE = Color(0xFF3A5170)
    private val D_JD_STROKE = Color(0xFF4B8FE6)
}
