/*
 * Each invocation sets the held Boolean state to true; repeated calls change nothing.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class GiftsGalleryOpener(private val showGiftsGallery: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showGiftsGallery.value = true
    }
}
