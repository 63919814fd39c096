/*
 * Fetches one photo's comments from the API by its id and stores them in the given Compose state,
 * replacing whatever list it held.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GalleryCommentDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto

// Any failure while loading leaves the comment list empty.
internal suspend fun loadGalleryComments(
    api: QchatApi,
    photo: ProfileGalleryPhotoDto,
    commentsState: MutableState<List<GalleryCommentDto>>,
) {
    commentsState.value = runCatching { api.galleryComments(photo.id) }.getOrDefault(emptyList())
}
