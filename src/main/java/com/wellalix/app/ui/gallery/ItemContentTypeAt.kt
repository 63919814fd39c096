package com.wellalix.app.ui.gallery

import com.wellalix.app.data.model.ProfileGalleryPhotoDto

private class ItemContentTypeAt(
    private val contentType: (ProfileGalleryPhotoDto) -> Any?,
    private val photos: List<ProfileGalleryPhotoDto>,
) : (Int) -> Any? {

    /**
     * Returns the content type of the photo at index, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(photos[index])
}
