/*
 * Supplies a reusable Material close icon, drawn white at 85% opacity, with a screen-reader label.
 */
package com.wellalix.app.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object MediaSaveOverlayIcons {
    /** Иконка закрытия для скрытия оверлея сохранения. */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Скрыть",
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}
