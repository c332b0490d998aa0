/*
 * Loads the map's vector outlines from SVG assets once per process and hands the same BasePaths to
 * every caller. basePaths reads the volatile cache, then locks and checks again, so only the first
 * call reads and parses the assets. load pulls every d attribute from the land and province files
 * and splits the nanhai file by class into island and jd paths.
 */
package com.zalvotra.app.ui.map

import android.content.Context
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.PathParser

object MapData {
    /**
     * Size and top-left offset of the map window in path coordinates; the renderer sizes its
     * bitmaps from MAP_W and MAP_H and translates by MAP_X and MAP_Y.
     */
    const val MAP_W = 1189f
    const val MAP_H = 838f
    const val MAP_X = 141f
    const val MAP_Y = 32f

    class BasePaths(
        val land: Path,
        val prov: Path,
        val nanhaiIsl: Path,
        val nanhaiJd: Path,
    )

    @Volatile private var cachedPaths: BasePaths? = null
    private val lock = Any()

    fun basePaths(context: Context): BasePaths =
            cachedPaths
                    ?: synchronized(lock) {
                        cachedPaths ?: run {
                            // The cache is filled from the application context, so it keeps no
                            // reference to the calling Activity or service.
                            val paths = load(context.applicationContext)
                            cachedPaths = paths
                            paths
                        }
                    }

    private fun load(context: Context): BasePaths {
        val land = parseSvg(context.assetText("map/map-land.svg"))
        val prov = parseSvg(context.assetText("map/map-prov.svg"))
        val nanhai = context.assetText("map/map-nanhai.svg")
        val nanhaiIsl = parseSvgByClass(nanhai, "isl")
        val nanhaiJd = parseSvgByClass(nanhai, "jd")
        return BasePaths(land, prov, nanhaiIsl, nanhaiJd)
    }

    private fun Context.assetText(name: String): String =
            assets.open(name).bufferedReader().use { it.readText() }

    /**
     * Requires whitespace before d=, so an attribute such as id="x" does not match; only
     * double-quoted values are captured.
     */
    private val D_ATTR = Regex("""\sd="([^"]+)"""")

    /** 解析 SVG 里所有 d 属性，合并成一个 Path */
    private fun parseSvg(svg: String): Path {
        val combined = Path()
        for (match in D_ATTR.findAll(svg)) {
            combined.addPath(parsePath(match.groupValues[1]))
        }
        return combined
    }

    /** 只解析带指定 class 的 path（如 nanhai 岛/九段线） */
    private fun parseSvgByClass(svg: String, cls: String): Path {
        val combined = Path()
        // Matches only when d comes directly before class and the class value equals cls exactly,
        // e.g. class="isl". Other attribute orders or extra class names are skipped, and cls is
        // inserted into the pattern unescaped.
        val re = Regex("""<path\s+d="([^"]+)"\s+class="$cls"""")
        for (match in re.findAll(svg)) {
            combined.addPath(parsePath(match.groupValues[1]))
        }
        return combined
    }

    private fun parsePath(d: String): Path {
        // A path string that fails to parse becomes an empty Path, so bad data silently drops that
        // shape instead of throwing.
        val p =
                runCatching { PathParser().parsePathString(d).toPath() }
                        .getOrElse { Path() }
        p.fillType = PathFillType.NonZero
        return p
    }
}
