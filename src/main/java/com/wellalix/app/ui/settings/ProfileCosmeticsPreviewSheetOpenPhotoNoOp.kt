package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetOpenPhotoNoOp : (Long) -> Unit {
    /**
     * Ignores the photo id, so no photo opens from here.
     */
    override fun invoke(photoId: Long) {
    }
}
