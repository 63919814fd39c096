/*
 * Immutable value holding one tip's texts, accent color, resource id and angle in degrees.
 */
package com.wellalix.app.ui.clips

import androidx.compose.ui.graphics.Color

private data class InviteOrbitTip(
    val id: String,
    val label: String,
    val line: String,
    val body: String,
    val accent: Color,
    val resId: Int,
    val angleDeg: Float
)
