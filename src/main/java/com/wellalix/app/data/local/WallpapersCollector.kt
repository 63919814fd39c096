/*
 * Converts each preferences snapshot into a map of Long ids to ChatWallpaperOverride by passing
 * the raw CHAT_WALLPAPERS value to AppPreferences.parseWallpapers.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WallpapersCollector<T>(
    private val collector: FlowCollector<Map<Long, ChatWallpaperOverride>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(appPreferences.parseWallpapers(prefs[AppPreferences.CHAT_WALLPAPERS]))
    }
}
