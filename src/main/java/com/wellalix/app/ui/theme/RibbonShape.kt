package com.wellalix.app.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection

/**
 * Traces a closed hexagon whose left and right ends come to points at half height, each cut in by
 * 35% of the height. The layout direction is ignored. At 200×40, notch is 14, so the top edge runs
 * from x 14 to x 186.
 */
internal val RibbonShape: (Path, androidx.compose.ui.geometry.Size, LayoutDirection) -> Unit =
    { path, size, _ ->
        val notch = size.height * 0.35f
        path.moveTo(notch, 0f)
        path.lineTo(size.width - notch, 0f)
        path.lineTo(size.width, size.height / 2f)
        path.lineTo(size.width - notch, size.height)
        path.lineTo(notch, size.height)
        path.lineTo(0f, size.height / 2f)
        path.close()
    }
