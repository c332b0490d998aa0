/*
 * Builds a set of 24×24 outline icons for the plan screens from SVG path strings. Each public
 * property lazily calls icon() once, on first read, and keeps the resulting ImageVector. icon()
 * parses every path string into its own unfilled black path. All paths share the same
 * round-capped, round-joined stroke width, so the set looks uniform.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object PlanIcons {
    /**
     * Stroke width in viewport units; since the viewport and default size are both 24, one unit is
     * one dp at default size, so lines draw 1.8 dp wide.
     */
    private const val STROKE = 1.8f

    /**
     * Paths are drawn in the order given, later ones over earlier ones; passing no path strings
     * yields an empty icon.
     */
    private fun icon(name: String, vararg paths: String): ImageVector {
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        )
        // Each string becomes a separate path with its own stroke and a null fill, so closed
        // outlines such as the tag or the location pin stay hollow.
        paths.forEach { pathData ->
            builder.addPath(
                pathData = PathParser().parsePathString(pathData).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        return builder.build()
    }

    /**
     * by lazy parses the strings only on first access, synchronized by default, and later reads
     * return the same instance.
     */
    val spark: ImageVector by lazy {
        icon(
            "spark",
            "M12 3.4 13.8 8.3l4.9 1.8-4.9 1.8L12 16.8l-1.8-4.9L5.3 10.1l4.9-1.8z",
            "M18.6 15.6 19.2 17 20.6 17.6 19.2 18.2 18.6 19.6 18 18.2 16.6 17.6 18 17z"
        )
    }
    val plan: ImageVector by lazy {
        icon(
            "plan",
            "M7 4.8h10.2a3.6 3.6 0 0 1 3.6 3.6v8.2a3.6 3.6 0 0 1-3.6 3.6H7a3.6 3.6 0 0 1-3.6-3.6V8.4A3.6 3.6 0 0 1 7 4.8z",
            "M7.8 3.4v3", "M16.2 3.4v3", "M3.4 9.8h17.2"
        )
    }
    val route: ImageVector by lazy {
        icon(
            "route",
            "M3.9 17.8a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0",
            "M15.1 6.2a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0",
            "M8.9 17.8h6.2a3 3 0 0 0 0-6H8.9a3 3 0 0 1 0-6h6.2"
        )
    }
    val tag: ImageVector by lazy {
        icon("tag", "M4.4 11.2V5.6A1.6 1.6 0 0 1 6 4h5.6l8.4 8.4-7.2 7.2z", "M7.3 8.6a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0-2.6 0")
    }
    val flag: ImageVector by lazy {
        icon("flag", "M6 20.6V3.8", "M6.4 4.6h10.6l-2.4 3.4 2.4 3.4H6.4")
    }
    val info: ImageVector by lazy {
        // Full circles here are two half-circle arcs because one SVG arc cannot end where it
        // starts; the trailing h.01 segment renders as a dot through its round cap.
        icon("info", "M4 12a8 8 0 1 0 16 0a8 8 0 1 0-16 0", "M12 11.2v5", "M12 7.8h.01")
    }
    val location: ImageVector by lazy {
        icon("location", "M12 20.8S5.8 15.4 5.8 10.6a6.2 6.2 0 1 1 12.4 0C18.2 15.4 12 20.8 12 20.8z", "M9.7 10.4a2.3 2.3 0 1 0 4.6 0a2.3 2.3 0 1 0-4.6 0")
    }
    val cloud: ImageVector by lazy {
        icon("cloud", "M7.2 18.4h9.6a3.6 3.6 0 0 0 .5-7.2 5.6 5.6 0 0 0-10.7-2 3.9 3.9 0 0 0 .6 9.2z")
    }
    val check: ImageVector by lazy {
        icon("check", "M4.8 12.8 9.4 17.4 19.2 7.2")
    }
    val sliders: ImageVector by lazy {
        icon(
            "sliders",
            "M4 7.4h4.2", "M15 7.4H20", "M4 16.6h6.6", "M17.4 16.6H20",
            "M9.2 7.4a2.4 2.4 0 1 0 4.8 0a2.4 2.4 0 1 0-4.8 0",
            "M11.6 16.6a2.4 2.4 0 1 0 4.8 0a2.4 2.4 0 1 0-4.8 0"
        )
    }
    val trash: ImageVector by lazy {
        icon(
            "trash",
            "M4.4 6.8h15.2",
            "M9.6 6.8V5.6A1.6 1.6 0 0 1 11.2 4h1.6A1.6 1.6 0 0 1 14.4 5.6v1.2",
            "M6.6 6.8 7.4 19.2A1.6 1.6 0 0 0 9 20.8h6a1.6 1.6 0 0 0 1.6-1.6l.8-12.4"
        )
    }
}
