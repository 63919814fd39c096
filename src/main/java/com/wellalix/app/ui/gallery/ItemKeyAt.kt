/*
 * Turns a per-photo key function into an index-based key lookup over the captured list.
 */
package com.wellalix.app.ui.gallery

import com.wellalix.app.data.model.ProfileGalleryPhotoDto

private class ItemKeyAt(
    private val key: (ProfileGalleryPhotoDto) -> Any,
    private val photos: List<ProfileGalleryPhotoDto>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(photos[i])
}
