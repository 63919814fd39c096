/*
 * Click handler that launches a coroutine, sends the gallery's denied-user ids without this user
 * as a privacy update, and stores the returned gallery in galleryState.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDeniedUserDto
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemoveDeniedUserAction(
    private val scope: CoroutineScope,
    private val gallery: ProfileGalleryDto,
    private val api: QchatApi,
    private val deniedUser: ProfileGalleryDeniedUserDto,
    private val galleryState: MutableState<ProfileGalleryDto?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Keep every denied id except the one being removed.
            val ids = mutableListOf<Long>()
            // Filters the gallery snapshot passed at construction, not galleryState's current
            // value, and drops every repeat of the id.
            for (id in gallery.deniedUserIds) {
                if (id != deniedUser.id) ids.add(id)
            }
            val req = UpdateGalleryPrivacyRequest(deniedUserIds = ids)
            try {
                val updated = api.updateGalleryPrivacy(req)
                galleryState.value = updated
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine can end; any other failure is dropped
                // and galleryState keeps its old value.
                if (e is CancellationException) throw e
            }
        }
    }
}
