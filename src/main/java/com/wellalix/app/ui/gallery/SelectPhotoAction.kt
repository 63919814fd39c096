/*
 * Click callback that selects one photo and fetches its comments. The selected photo is set at
 * once, while the comments load in a coroutine on the given scope.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GalleryCommentDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SelectPhotoAction(
    private val photo: ProfileGalleryPhotoDto,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<ProfileGalleryPhotoDto?>,
    private val api: QchatApi,
    private val commentsState: MutableState<List<GalleryCommentDto>>,
) : () -> Unit {

    override fun invoke() {
        selectedState.value = photo
        // Until this load finishes, commentsState still holds the previous list.
        scope.launch { loadGalleryComments(api, photo, commentsState) }
    }
}
