/*
 * Turns a preferences flow into a flow of the stored chat-wallpaper string. Each collect call
 * starts its own upstream collection, with a ChatWallpaperCollector wrapped around the caller's
 * collector.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import androidx.datastore.preferences.core.Preferences

internal class ChatWallpaperFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ChatWallpaperCollector(collector))
    }
}
