/*
 * Closes the wallpaper sheet without changing the wallpaper by setting its state to false.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class WallpaperDismiss(
    private val showWallpaperSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWallpaperSheet.value = false
    }
}
