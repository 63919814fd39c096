/*
 * Applies a like on one gallery photo as a no-argument callback: invoke launches a coroutine and
 * sends the like request. It then writes the returned count and liked flag into both the selected
 * photo and the matching gallery entry.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LikeGalleryPhotoAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val photo: ProfileGalleryPhotoDto,
    private val selected: MutableState<ProfileGalleryPhotoDto?>,
    private val gallery: MutableState<ProfileGalleryDto?>,
) : () -> Unit {
    override fun invoke() {
scope.launch {
    runCatching {
        val response = api.likeGalleryPhoto(photo.id)
        // The copy starts from the photo captured at construction, not from whatever the selection
        // currently holds.
        setSelectedPhoto(
            selected,
            photo.copy(likeCount = response.likeCount, likedByMe = response.liked),
        )
        setGalleryValue(
            gallery,
            galleryValue(gallery)?.let { current ->
                current.copy(
                    photos = galleryValue(gallery)!!.photos.map {
                        if (it.id == photo.id) {
                            it.copy(likeCount = response.likeCount, likedByMe = response.liked)
                        } else {
                            it
                        }
                    },
                )
            },
        )
    }
}
    }
}
