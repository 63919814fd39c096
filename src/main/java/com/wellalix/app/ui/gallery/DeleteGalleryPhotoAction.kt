/*
 * Deletes one gallery photo as a no-argument callback: invoke launches a coroutine in the given
 * scope and calls the API. On success it passes the shared loading, error and gallery states and
 * userId to the reload step.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteGalleryPhotoAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val photo: ProfileGalleryPhotoDto,
    private val selected: MutableState<ProfileGalleryPhotoDto?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val userId: Long,
    private val gallery: MutableState<ProfileGalleryDto?>,
) : () -> Unit {
    override fun invoke() {
scope.launch {
    // The selection is cleared and the gallery reloaded only after the delete succeeded.
    runCatching { api.deleteGalleryPhoto(photo.id) }
        .onSuccess {
            setSelectedPhoto(selected, null)
            reloadGallery(loading, error, api, userId, gallery)
        }
        .onFailure { error.value = it.message ?: "Ошибка удаления" }
}
    }
}
