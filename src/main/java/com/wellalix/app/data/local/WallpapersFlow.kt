/*
 * Exposes an untyped preferences flow as a flow of wallpaper override maps, wrapping each
 * downstream collector in a WallpapersCollector with the shared AppPreferences.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class WallpapersFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
    private val appPreferences: AppPreferences,
) : kotlinx.coroutines.flow.Flow<Map<Long, ChatWallpaperOverride>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, ChatWallpaperOverride>>) {
        upstream.collect(WallpapersCollector(collector, appPreferences))
    }
}
