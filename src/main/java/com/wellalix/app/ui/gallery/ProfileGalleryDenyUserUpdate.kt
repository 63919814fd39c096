/*
 * Looks up the user id for a username, sends the extended deny list, and on success replaces the
 * shown gallery and clears the input.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest

internal suspend fun profileGalleryDenyUserUpdate(
    api: QchatApi,
    raw: String,
    dto: ProfileGalleryDto,
    gallery: MutableState<ProfileGalleryDto?>,
    denyUsername: MutableState<String>,
    error: MutableState<String?>,
) {
    runCatching {
        val u = api.getUserByUsername(raw)
        // The list is built from dto, not gallery.value, and distinct keeps an id that is already
        // denied from being sent twice, e.g. [3, 5] plus 5 stays [3, 5].
        val newDenied = (dto.deniedUserIds + u.id).distinct()
        val updated = api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(deniedUserIds = newDenied))
        gallery.value = updated
        denyUsername.value = ""
    }.onFailure {
        // A failure in either the lookup or the update leaves the gallery and the input unchanged
        // and shows the exception message, which may be null.
        error.value = it.message
    }
}
