/*
 * A no-argument action that sets the gifts gallery flag to true.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

private class ShowGiftsGalleryAction(private val showGiftsGallery: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showGiftsGallery.value = true }
}
