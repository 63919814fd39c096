/*
 * Removes this chat's wallpaper through the view model, then closes the wallpaper sheet by setting
 * its state to false.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ClearWallpaper(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showWallpaperSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        vm.clearChatWallpaper(chatId)
        showWallpaperSheet.value = false
    }
}
