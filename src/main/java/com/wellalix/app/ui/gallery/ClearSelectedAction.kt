/*
 * Wraps clearing of the selected gallery photo as a no-argument callback that passes null to
 * setSelectedPhoto.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ProfileGalleryPhotoDto

private class ClearSelectedAction(
    private val selected: MutableState<ProfileGalleryPhotoDto?>,
) : () -> Unit {
    override fun invoke() {
setSelectedPhoto(selected, null)
    }
}
