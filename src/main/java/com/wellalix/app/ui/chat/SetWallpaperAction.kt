/*
 * Applies a solid colour wallpaper by passing mode 1 and the stored ARGB colour to the view model,
 * the same call a swatch tap makes.
 */
package com.wellalix.app.ui.chat

import kotlin.jvm.internal.Lambda

private class SetWallpaperAction(

    private val viewModel: ChatViewModel,

    private val argb: Int

) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {

        viewModel.setChatWallpaper(1, argb)

    }

}
