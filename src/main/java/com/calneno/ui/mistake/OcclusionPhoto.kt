/*
 * Shows a mistake photo decoded from a file and draws its occlusion shapes on a Canvas of exactly
 * the same size. The box takes the bitmap's aspect ratio and the image is stretched to fill it.
 * Because of that, drawShape can map the normalized 0..1 coordinates onto the picture by
 * multiplying them by the canvas width and height. covered switches the shapes between a solid
 * fill and an outline. The overlay modifier is applied to the canvas, so pointer input attached
 * there works in the same area the shapes are drawn in.
 */
package com.calneno.ui.mistake

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import com.calneno.ui.theme.AppTheme
import java.io.File

/**
 * A mistake photo with its occlusion [shapes] drawn on top: filled while [covered], outlined
 * otherwise. [overlay] receives the drawing area (e.g. the capture's drag input).
 */
@Composable
internal fun OcclusionPhoto(
    file: File,
    shapes: List<OcclusionShape>,
    covered: Boolean,
    modifier: Modifier = Modifier,
    overlay: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The image is decoded once per file through remember(file). BitmapFactory.decodeFile returns
    // null when the file cannot be decoded, and the null then falls back to the 4:3 area.
    val bitmap = remember(file) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }
    // An unreadable image keeps a 4:3 area, so its shapes still show.
    val ratio = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (4f / 3f)
    // With fillMaxWidth and aspectRatio, the height is the width divided by the ratio. The divider
    // colour shows through wherever no image is drawn.
    Box(modifier.fillMaxWidth().aspectRatio(ratio).background(colors.divider)) {
        if (bitmap != null) {
            // FillBounds can stretch without distortion here because the box already has the
            // bitmap's ratio, and it keeps image pixels aligned with the normalized shape
            // coordinates.
            Image(bitmap, contentDescription = "错题照片", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        }
        // Box draws its children in order, so the canvas sits above the image and covers the same
        // bounds.
        Canvas(overlay.fillMaxSize()) {
            shapes.forEach { drawShape(it, colors.accentInk, covered) }
        }
    }
}

/** Draws [shape] scaled to this area, filled when [filled], otherwise as an outline. */
internal fun DrawScope.drawShape(shape: OcclusionShape, color: Color, filled: Boolean) {
    val w = size.width
    val h = size.height
    // The outline stroke is 4 pixels wide whatever the canvas size is.
    val style = if (filled) Fill else Stroke(width = 4f)
    // This when covers a sealed interface with no else branch, so adding a new OcclusionShape
    // subtype will not compile until it is handled here.
    when (shape) {
        is OcclusionShape.Rect -> drawRect(
            color,
            Offset((shape.left * w).toFloat(), (shape.top * h).toFloat()),
            Size(((shape.right - shape.left) * w).toFloat(), ((shape.bottom - shape.top) * h).toFloat()),
            style = style,
        )
        is OcclusionShape.Ellipse -> drawOval(
            color,
            Offset(((shape.centerX - shape.radiusX) * w).toFloat(), ((shape.centerY - shape.radiusY) * h).toFloat()),
            Size((2 * shape.radiusX * w).toFloat(), (2 * shape.radiusY * h).toFloat()),
            style = style,
        )
        is OcclusionShape.Polygon -> drawPath(
            Path().apply {
                // The first point starts the path and every later point draws a line to it. For
                // example, the points (0.1,0.1), (0.5,0.1), (0.3,0.4) on a 1000×800 canvas become
                // (100,80), (500,80), (300,320).
                shape.points.forEachIndexed { i, p ->
                    if (i == 0) moveTo((p.x * w).toFloat(), (p.y * h).toFloat()) else lineTo((p.x * w).toFloat(), (p.y * h).toFloat())
                }
                // close joins the last point back to the first, so a fill covers the whole polygon
                // and an outline has no gap.
                close()
            },
            color,
            style = style,
        )
    }
}
