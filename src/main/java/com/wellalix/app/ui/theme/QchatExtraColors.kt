/*
 * Immutable value holding four named colours, with data-class equality and copy().
 */
package com.wellalix.app.ui.theme

import androidx.compose.ui.graphics.Color

data class QchatExtraColors(
    val accent: Color,
    val bubbleOut: Color,
    val bubbleIn: Color,
    val online: Color,
)
