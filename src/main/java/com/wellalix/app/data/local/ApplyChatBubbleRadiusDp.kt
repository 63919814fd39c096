package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.math.abs

internal fun applyChatBubbleRadiusDp(preferences: MutablePreferences, allowed: List<Int>, radius: Int) {
    // Snap to the nearest allowed radius; fall back to 20 when nothing is allowed.
    val bestRadius = allowed.minByOrNull { abs(it - radius) }
    preferences[AppPreferences.CHAT_BUBBLE_RADIUS] = bestRadius ?: 20
}
