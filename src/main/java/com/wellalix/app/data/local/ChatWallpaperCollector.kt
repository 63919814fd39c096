/*
 * Reads the chat-wallpaper entry from each preferences snapshot it receives and forwards that
 * string to the wrapped collector, or null when the key is unset.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ChatWallpaperCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences): Unit {
        downstream.emit(value[AppPreferences.CHAT_WALLPAPERS])
    }
}
