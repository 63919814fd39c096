/*
 * Maps each preferences snapshot to a ChatAppearancePrefs value and emits it downstream, filling
 * absent keys with fixed defaults and clamping several values into allowed ranges.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChatAppearanceCollector<T>(
    private val collector: FlowCollector<ChatAppearancePrefs>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if the upstream emits anything other than
        // Preferences.
        val prefs = value as Preferences
        val chatTextSize = prefs[AppPreferences.CHAT_TEXT_SIZE] ?: 1
        val chatTextScale = prefs[AppPreferences.CHAT_TEXT_SCALE] ?: 0.95f
        val appUiScale = prefs[AppPreferences.APP_UI_SCALE] ?: 0.9f
        val bubbleRadius = prefs[AppPreferences.CHAT_BUBBLE_RADIUS] ?: 18
        // A stored style that is not in ChatAppearancePrefs.BUBBLE_STYLES is handled like a
        // missing one and falls back to "default".
        val bubbleStyle =
            prefs[AppPreferences.CHAT_BUBBLE_STYLE]?.takeIf { it in ChatAppearancePrefs.BUBBLE_STYLES } ?: "default"
        val wallpaperMode = prefs[AppPreferences.CHAT_WALLPAPER_MODE] ?: 0
        val wallpaperColor = prefs[AppPreferences.CHAT_WALLPAPER_COLOR] ?: 0xFF1B2836.toInt()
        val wallpaperPath = prefs[AppPreferences.CHAT_WALLPAPER_PATH] ?: ""
        // Stored values are clamped, so a list line count of 5 becomes 3 and a swipe action of -1
        // becomes 0.
        val chatListLines = (prefs[AppPreferences.CHAT_LIST_LINES] ?: 2).coerceIn(2, 3)
        val chatSwipeAction = (prefs[AppPreferences.CHAT_SWIPE_ACTION] ?: 0).coerceIn(0, 3)
        val nightSchedule = prefs[AppPreferences.NIGHT_SCHEDULE] ?: false
        // Night start and end are counted in minutes, with defaults of 1320 (22:00) and 420
        // (07:00).
        val nightStart = prefs[AppPreferences.NIGHT_START] ?: (22 * 60)
        val nightEnd = prefs[AppPreferences.NIGHT_END] ?: (7 * 60)
        val accentColor = prefs[AppPreferences.ACCENT_COLOR] ?: 0
        collector.emit(
            ChatAppearancePrefs(
                textSizeLevel = chatTextSize,
                textScale = chatTextScale.coerceIn(0.85f, 1.4f),
                uiScale = appUiScale.coerceIn(0.85f, 1.4f),
                bubbleRadiusDp = bubbleRadius,
                bubbleStyle = bubbleStyle,
                wallpaperMode = wallpaperMode,
                wallpaperColorArgb = wallpaperColor,
                wallpaperPath = wallpaperPath,
                chatListLines = chatListLines,
                swipeAction = chatSwipeAction,
                nightScheduleEnabled = nightSchedule,
                nightStartMinutes = nightStart,
                nightEndMinutes = nightEnd,
                accentColorArgb = accentColor,
            ),
        )
    }
}
