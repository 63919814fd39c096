/*
 * Maps a photo to its id, returned as a Long key.
 */
package com.wellalix.app.ui.gallery

import com.wellalix.app.data.model.ProfileGalleryPhotoDto

private object PhotoIdKey : (ProfileGalleryPhotoDto) -> Long {
    override fun invoke(photo: ProfileGalleryPhotoDto): Long = photo.id
}
