/*
 * Sends a request that changes only whoSees and, when it succeeds, replaces the shown gallery with
 * the one the server returns.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest

internal suspend fun profileGalleryPrivacyUpdate(
    api: QchatApi,
    id: String,
    gallery: MutableState<ProfileGalleryDto?>,
) {
    // Failures are silently ignored.
    runCatching {
        val u = api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(whoSees = id))
        // This line runs only after the request returns, so a failed call keeps the previous
        // gallery on screen.
        gallery.value = u
    }
}
