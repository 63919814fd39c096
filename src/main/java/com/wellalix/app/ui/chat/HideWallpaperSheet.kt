/*
 * Closes the wallpaper sheet by setting its shared visibility flag to false. Calling it when the
 * sheet is already hidden changes nothing.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class HideWallpaperSheet(

    private val showWallpaperSheet: MutableState<Boolean>

) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {

        showWallpaperSheet.value = false

    }

}
