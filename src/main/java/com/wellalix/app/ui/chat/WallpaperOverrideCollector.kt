/*
 * Turns each per-chat wallpaper map into the current chat's override, or a default one when
 * absent.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.local.ChatWallpaperOverride

internal class WallpaperOverrideCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<ChatWallpaperOverride>,
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.FlowCollector<Map<Long, ChatWallpaperOverride>> {
    override suspend fun emit(value: Map<Long, ChatWallpaperOverride>) {
        // viewModel.chatId is read on every emission.
        downstream.emit(
            value[viewModel.chatId] ?: ChatWallpaperOverride(),
        )
    }
}
