/*
 * Exposes the current chat's wallpaper override by collecting the per-chat map through
 * WallpaperOverrideCollector.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.local.ChatWallpaperOverride

internal class WallpaperOverrideFlow(
    private val source: kotlinx.coroutines.flow.Flow<Map<Long, ChatWallpaperOverride>>,
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.Flow<ChatWallpaperOverride> {
    /**
     * Each map emission yields one override, even when other chats changed.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ChatWallpaperOverride>) {
        source.collect(WallpaperOverrideCollector(collector, viewModel))
    }
}
