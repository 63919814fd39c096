/*
 * Builds a 24-by-24 outlined star as an ImageVector on the first read of the qchatStar getter,
 * then keeps it in a private volatile field so later reads return that same instance.
 */
package com.wellalix.app.ui.stars

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Outlined five-point star, built on first use and cached. */
val qchatStar: ImageVector
    get() {
        // Reuses the stored vector once built; otherwise falls through to build and store it.
        if (_qchatStar != null) return _qchatStar!!
        _qchatStar = ImageVector.Builder(
            name = "QchatStar",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = PathBuilder().apply {
                // Ten points alternate outer tip and inner corner, clockwise from the top tip (12,
                // 3.4); close() joins the last inner corner (9.5, 8.5) back to it.
                moveTo(12f, 3.4f)
                lineTo(14.5f, 8.5f)
                lineTo(20.1f, 9.3f)
                lineTo(16.1f, 13.2f)
                lineTo(17.0f, 18.8f)
                lineTo(12f, 16.9f)
                lineTo(7.0f, 18.8f)
                lineTo(7.9f, 13.2f)
                lineTo(3.9f, 9.3f)
                lineTo(9.5f, 8.5f)
                close()
            }.nodes,
            fill = null as Brush?,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.85f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
        return _qchatStar!!
    }

/**
 * Volatile makes the stored vector visible to reads on other threads once written.
 */
@Volatile
private var _qchatStar: ImageVector? = null
