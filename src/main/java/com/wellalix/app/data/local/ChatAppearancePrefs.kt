/*
 * Holds a chat's appearance settings as an immutable value with defaults. It also has helpers that
 * check a night schedule given in minutes of the day, and that convert between a four-step text
 * size level and a scale factor.
 */
package com.wellalix.app.data.local

import java.util.Calendar

data class ChatAppearancePrefs(
    /** Уровень размера текста 0..3, см. scaleFromLevel. */
    val textSizeLevel: Int = 1,
    val textScale: Float = 0.95f,
    val uiScale: Float = 0.9f,
    val bubbleRadiusDp: Int = 18,
    val bubbleStyle: String = "default",
    val wallpaperMode: Int = 0,
    val wallpaperColorArgb: Int = 0xFF1B2836.toInt(),
    val wallpaperPath: String = "",
    val chatListLines: Int = 2,
    val swipeAction: Int = 0,
    val nightScheduleEnabled: Boolean = false,
    val nightStartMinutes: Int = 22 * 60,
    val nightEndMinutes: Int = 7 * 60,
    val accentColorArgb: Int = 0
) {
    /**
     * The end minute is exclusive, and clamping keeps both bounds within one day. Example: start
     * 1320 (22:00) and end 420 (07:00) gives start > end, so 1410 (23:30) and 360 (06:00) count as
     * night but 420 does not.
     */
    fun isNightNow(nowMinutes: Int = currentMinutesOfDay()): Boolean {
        if (!nightScheduleEnabled) return false
        val start = nightStartMinutes.coerceIn(0, 1439)
        val end = nightEndMinutes.coerceIn(0, 1439)
        // Интервал может переходить через полночь
        return if (start <= end) nowMinutes in start until end
        else nowMinutes >= start || nowMinutes < end
    }

    companion object {
        val BUBBLE_STYLES = listOf("default", "telegram", "mint", "coral", "violet", "glass")

        /**
         * Uses the default time zone's clock and returns 0..1439, matching the range isNightNow
         * clamps to.
         */
        fun currentMinutesOfDay(): Int {
            val c = Calendar.getInstance()
            return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        }

        fun scaleFromLevel(level: Int): Float = when (level.coerceIn(0, 3)) {
            0 -> 0.88f
            1 -> 1.0f
            2 -> 1.15f
            else -> 1.30f
        }

        /**
         * Each threshold lies between two neighbouring level scales, so
         * levelFromScale(scaleFromLevel(n)) returns n. The default textScale 0.95 maps to level 1.
         */
        fun levelFromScale(scale: Float): Int = when {
            scale < 0.94f -> 0
            scale < 1.08f -> 1
            scale < 1.22f -> 2
            else -> 3
        }
    }
}
