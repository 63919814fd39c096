/*
 * Sets showWallpaperSheet to true when invoked, so composables reading that state can show the
 * wallpaper sheet.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class WallpaperSheetOpener(private val showWallpaperSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showWallpaperSheet.value = true }
}
