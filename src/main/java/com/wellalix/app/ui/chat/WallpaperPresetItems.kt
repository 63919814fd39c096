/*
 * Supplies LazyRow content that emits one wallpaper preset swatch per color.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

import com.wellalix.app.data.local.ChatWallpaperOverride

internal class WallpaperPresetItems(
    private val presetColors: List<Int>,
    private val wallpaperOverride: State<ChatWallpaperOverride>,
    private val viewModel: ChatViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Each swatch receives the shared override state, so it can reflect the current selection.
        // Items are keyed by position by default, so duplicate colors still get separate swatches.
        lazyRow.items(presetColors) { color ->
            WallpaperPresetSwatch(
                color,
                wallpaperOverride,
                viewModel
            )
        }
    }
}
