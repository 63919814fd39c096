package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ApplyWallpaper(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val argb: Int,
    private val showWallpaperSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Solid color wallpaper (type 1) with the picked ARGB value
        vm.setChatWallpaper(chatId, 1, argb)
        // The sheet closes after the request is made, so one tap applies and dismisses.
        showWallpaperSheet.value = false
    }
}
