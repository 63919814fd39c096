/*
 * Clears the chat wallpaper through the view model, then hides the wallpaper sheet.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearWallpaperAndHideSheet(
    private val viewModel: ChatViewModel,
    private val showWallpaperSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearChatWallpaper()
        showWallpaperSheet.value = false
    }
}
